package com.galranor.galranor.api.responses;

import com.galranor.galranor.R;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class UserDataResponse {
    /**
     * The JSON holds the user as a list.
     */
    private List<UserData> user;

    public List<UserData> getUser() {
        return user;
    }

    /**
     * The user's profile and the saved card's type and last digits. Serializable so it can be
     * handed to the edit screen as an intent extra. sex is 1 for man, 2 for woman.
     */
    public static class UserData implements Serializable {
        private String name;
        private String surname;
        private int sex;
        /**
         * The JSON key is userAddress.
         */
        @SerializedName("userAddress")
        private String address;
        private String postalCode;
        private String telephone;
        /**
         * Null when the date is missing from the JSON.
         */
        private Date birthday;
        private String subtype;
        /**
         * Only the card's type and last four digits are held.
         */
        private String lastFourDigits;

        public String getName() {
            return name;
        }

        public String getSurname() {
            return surname;
        }

        public int getSex() {
            return sex;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        /**
         * String resource naming the sex; the empty string when it is unknown.
         */
        public int getSexStringResource() {
            // Any value other than 1 or 2, including 0, gives the empty string.
            return sex == 1 ? R.string.man : sex == 2 ? R.string.woman : R.string.emptyString;
        }

        public String getAddress() {
            return address;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public String getTelephone() {
            return telephone;
        }

        public Date getBirthday() {
            return birthday;
        }

        public void setBirthday(Date birthday) {
            this.birthday = birthday;
        }

        public String getSubtype() {
            return subtype;
        }

        public String getLastFourDigits() {
            return lastFourDigits;
        }
    }
}
