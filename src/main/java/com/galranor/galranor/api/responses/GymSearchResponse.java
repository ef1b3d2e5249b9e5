/*
 * Holds one gym search result as Gson fills it from the server reply, with annotated fields
 * mapping the server's snake_case keys, and derives display values from it. Twelve ticket prices
 * arrive as separate keys, and getPricesArray gathers them into one fixed array. addressString
 * joins the address parts into one line, and the gym id plus the main picture id form two image
 * URLs. The nested GymTicketPrice can also travel through Android Parcels; its constructor reads
 * fields in the same order writeToParcel writes them.
 */
package com.galranor.galranor.api.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class GymSearchResponse {
    /**
     * Number of price slots. getPricesArray always returns an array of this length, so this value
     * and the price fields must change together.
     */
    public static final int TOTAL_PRICES = 12;
    private int id;
    private String name;
    private float average;
    private String email;
    private GymLocation location;
    private String urlImage;
    private String shortDescription;
    /**
     * Each price comes under its own JSON key numbered 0 to 11, not as a JSON array. A key absent
     * from the reply leaves its field null.
     */
    @SerializedName("gym_tickets_prices_0")
    private GymTicketPrice price0;
    @SerializedName("gym_tickets_prices_1")
    private GymTicketPrice price1;
    @SerializedName("gym_tickets_prices_2")
    private GymTicketPrice price2;
    @SerializedName("gym_tickets_prices_3")
    private GymTicketPrice price3;
    @SerializedName("gym_tickets_prices_4")
    private GymTicketPrice price4;
    @SerializedName("gym_tickets_prices_5")
    private GymTicketPrice price5;
    @SerializedName("gym_tickets_prices_6")
    private GymTicketPrice price6;
    @SerializedName("gym_tickets_prices_7")
    private GymTicketPrice price7;
    @SerializedName("gym_tickets_prices_8")
    private GymTicketPrice price8;
    @SerializedName("gym_tickets_prices_9")
    private GymTicketPrice price9;
    @SerializedName("gym_tickets_prices_10")
    private GymTicketPrice price10;
    @SerializedName("gym_tickets_prices_11")
    private GymTicketPrice price11;

    @SerializedName("has_prices")
    private boolean hasPrices;

    @SerializedName("address_street")
    private String street;

    @SerializedName("address_streetnumber")
    private String streetNumber;

    @SerializedName("address_city_es")
    private String city;

    @SerializedName("address_postal_code")
    private String postalCode;

    @SerializedName("gym_main_picture_id")
    private int mainPictureId;

    /**
     * Has no key annotation, so Gson matches it by the field name itself. The setter lets callers
     * flag the result locally.
     */
    private boolean isInWishList;

    public boolean isInWishList() {
        return isInWishList;
    }

    public void setInWishList(boolean inWishList) {
        isInWishList = inWishList;
    }

    public GymLocation getLocation() {
        return location;
    }

    public void setLocation(GymLocation location) {
        this.location = location;
    }

    public float getAverage() {
        return average;
    }

    public void setAverage(float average) {
        this.average = average;
    }

    /**
     * Builds a new array on every call in slot order, with price0 at index 0. Entries may be null,
     * so callers check each one; hasPrices is a separate server flag.
     */
    public GymTicketPrice[] getPricesArray() {
        return new GymTicketPrice[]{price0, price1, price2,
                price3, price4, price5, price6,
                price7, price8, price9, price10, price11};
    }

    public boolean isHasPrices() {
        return hasPrices;
    }

    public void setHasPrices(boolean hasPrices) {
        this.hasPrices = hasPrices;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setUrlImage(String urlImage) {
        this.urlImage = urlImage;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    /**
     * Joins the parts as street, number, postal code and city. For example, street Main, number 5,
     * postal 12345 and city Town give "Main, 5. 12345 Town". If street, number or city is null, it
     * returns an empty string.
     */
    public String addressString() {
        if (street != null && city != null && streetNumber != null)
            return street + ", " + streetNumber + ". " + postalCode + " " + city;
        else
            return "";
    }

    public int getMainPictureId() {
        return mainPictureId;
    }

    public void setMainPictureId(int mainPictureId) {
        this.mainPictureId = mainPictureId;
    }

    /**
     * Both picture URLs use the gym id as a folder and the main picture id in the file name. This
     * one uses the image_ prefix; the map-detail variant uses list_.
     */
    public String mainPictureUrlForList() {
        return "https://static.media.example/media/gym/image/" + id + "/image_" + mainPictureId + ".jpg";
    }

    public String mainPictureUrlForMapDetail() {
        return "https://static.media.example/media/gym/image/" + id + "/list_" + mainPictureId + ".jpg";
    }

    /**
     * Plain latitude and longitude pair filled from the location object of the reply.
     */
    public static class GymLocation {
        private double lat;
        private double lon;

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLon() {
            return lon;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }
    }

    /**
     * One ticket price entry, made Parcelable so it can be passed in Android Bundles or Intents.
     */
    public static class GymTicketPrice implements Parcelable {
        private int id;
        private int type;
        private float price;
        private String discount;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public float getPrice() {
            return price;
        }

        public void setPrice(float price) {
            this.price = price;
        }

        public String getDiscount() {
            return discount;
        }

        public void setDiscount(String discount) {
            this.discount = discount;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them: id, type, price, discount.
         * Changing one side without the other scrambles the values.
         */
        public GymTicketPrice(Parcel pc) {
            id = pc.readInt();
            type = pc.readInt();
            price = pc.readFloat();
            discount = pc.readString();
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no special content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeInt(type);
            dest.writeFloat(price);
            dest.writeString(discount);
        }

        /**
         * Required by the Parcelable contract; Android uses it to rebuild single instances and
         * arrays from a Parcel.
         */
        public static final Parcelable.Creator<GymTicketPrice> CREATOR = new android.os.Parcelable.Creator<GymTicketPrice>() {
            public GymTicketPrice createFromParcel(Parcel pc) {
                return new GymTicketPrice(pc);
            }

            public GymTicketPrice[] newArray(int size) {
                return new GymTicketPrice[size];
            }
        };
    }
}
