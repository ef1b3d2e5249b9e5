/*
 * Holds the gym detail payload that Gson fills field by field from JSON, so field names must match
 * the response keys unless a @SerializedName says otherwise. GymDetail is the root and holds basic
 * data, feature lists, review summaries, prices, address, images and weekly schedules; the nested
 * types are plain data holders. Two GymDetail methods turn that data into display strings.
 * schedulesString groups days that share the same hours, using localized text from the app
 * singleton, and locationString yields either coordinates or an encoded address. GymReview adds an
 * average over its item scores.
 */
package com.galranor.galranor.api.responses;

import com.google.gson.annotations.SerializedName;
import com.galranor.galranor.GalraNorApp;
import com.galranor.galranor.R;
import com.galranor.galranor.utils.Utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GymDetailResponse {
    /**
     * Null until deserialization or setGym runs; it carries the single object found under the JSON
     * key gym.
     */
    private GymDetail gym;

    public GymDetail getGym() {
        return gym;
    }

    public void setGym(GymDetail gym) {
        this.gym = gym;
    }

    public static class GymDetail {
        private GymBasicData basicData;
        /**
         * Filled from the JSON key isInWishList, which matches the field name.
         */
        private boolean isInWishList;
        private int totalReviews;

        private List<GymFeature> facilities;
        private List<GymFeature> activities;
        private List<GymFeature> equipments;
        private List<GymFeature> goodies;

        private List<SummaryItem> summaryItems;
        private List<SummaryReview> summaryReviews;
        private List<GymReview> reviews;

        /**
         * Ticket prices reuse the price type from the search response instead of a detail-specific
         * one.
         */
        private ArrayList<GymSearchResponse.GymTicketPrice> prices;
        private float averageGym;
        private GymAddress address;

        private ArrayList<GymImage> images;
        /**
         * Read only by schedulesString. It has no accessor, so only deserialization fills it.
         */
        private List<GymSchedule> schedules;

        public List<GymFeature> getFacilities() {
            return facilities;
        }

        public void setFacilities(List<GymFeature> facilities) {
            this.facilities = facilities;
        }

        public List<GymFeature> getActivities() {
            return activities;
        }

        public void setActivities(List<GymFeature> activities) {
            this.activities = activities;
        }

        public List<GymFeature> getEquipments() {
            return equipments;
        }

        public void setEquipments(List<GymFeature> equipments) {
            this.equipments = equipments;
        }

        public List<GymFeature> getGoodies() {
            return goodies;
        }

        public void setGoodies(List<GymFeature> goodies) {
            this.goodies = goodies;
        }

        public List<SummaryItem> getSummaryItems() {
            return summaryItems;
        }

        public void setSummaryItems(List<SummaryItem> summaryItems) {
            this.summaryItems = summaryItems;
        }

        public List<SummaryReview> getSummaryReviews() {
            return summaryReviews;
        }

        public void setSummaryReviews(List<SummaryReview> summaryReviews) {
            this.summaryReviews = summaryReviews;
        }

        public int getTotalReviews() {
            return totalReviews;
        }

        public void setTotalReviews(int totalReviews) {
            this.totalReviews = totalReviews;
        }

        public boolean isInWishList() {
            return isInWishList;
        }

        public void setInWishList(boolean isInWishList) {
            this.isInWishList = isInWishList;
        }

        public List<GymReview> getReviews() {
            return reviews;
        }

        public void setReviews(List<GymReview> reviews) {
            this.reviews = reviews;
        }

        public float getAverageGym() {
            return averageGym;
        }

        public void setAverageGym(float averageGym) {
            this.averageGym = averageGym;
        }

        public ArrayList<GymSearchResponse.GymTicketPrice> getPrices() {
            return prices;
        }

        public void setPrices(ArrayList<GymSearchResponse.GymTicketPrice> prices) {
            this.prices = prices;
        }

        public GymBasicData getBasicData() {
            return basicData;
        }

        public void setBasicData(GymBasicData basicData) {
            this.basicData = basicData;
        }

        public GymAddress getAddress() {
            return address;
        }

        public void setAddress(GymAddress address) {
            this.address = address;
        }

        public ArrayList<GymImage> getImages() {
            return images;
        }

        public void setImages(ArrayList<GymImage> images) {
            this.images = images;
        }

        /**
         * Returns an empty string when schedules is null or empty. Otherwise slot dayOfWeek - 1 of
         * a 7-entry array holds each day's text, so dayOfWeek must be 1 to 7 or the index throws.
         * Several ranges on one day are joined with the localized and text.
         */
        public String schedulesString() {
            String result = "";
            if (schedules != null && !schedules.isEmpty()) {
                String[] schedulesForDays = new String[7];
                for (GymSchedule schedule : schedules) {
                    if (schedulesForDays[schedule.dayOfWeek - 1] == null) {
                        schedulesForDays[schedule.dayOfWeek - 1] = schedule.toString();
                    } else {
                        schedulesForDays[schedule.dayOfWeek - 1] += GalraNorApp.getSingleton().getString(R.string.and_with_spaces) + schedule.toString();
                    }
                }


                // Slots 0-4 and 5-6 are grouped in separate calls, so a run of equal hours never
                // spans from the fifth slot into the sixth.
                String schedulesMonToFri = schedulesString(schedulesForDays, 0, 5);
                result += schedulesMonToFri;

                String schedulesSatToSun = schedulesString(schedulesForDays, 5, 7);
                result += schedulesSatToSun;

                // Each grouped line ends with a newline, and this drops the final one. The length
                // check avoids substring(0, -1) on an empty result.
                if (result.length() > 0) {
                    result = result.substring(0, result.length() - 1);
                }
            }

            return result;
        }

        /**
         * Walks from dayInitInclusive up to and including dayEndExclusive; that last step reads
         * the sentinel instead of the array. A line is written only when the schedule changes and
         * the previous run had hours, so null slots print nothing. Example: slots 0-4 all A give a
         * counter of 5 and lastDay from slot 4, and the sentinel at i=5 writes firstDay, the to
         * text, lastDay, ": A" and a newline.
         */
        private String schedulesString(String[] schedulesForDays, int dayInitInclusive, int dayEndExclusive) {
            String result = "";
            String lastSchedule = null;
            String firsDay = null, lastDay = null;
            int dayCounter = 0;
            for (int i = dayInitInclusive; i <= dayEndExclusive; i ++) {
                String schedule;
                // The extra iteration uses a sentinel so the last run of days gets flushed
                if (i < dayEndExclusive)
                    schedule = schedulesForDays[i];
                else
                    schedule = "fakeperferlultim";

                if (schedules != null) {
                    // Null slots also enter here. While lastSchedule is null nothing is flushed
                    // but firsDay is reset, so a run of hours starts at its first non-null slot.
                    if (lastSchedule == null || !lastSchedule.equals(schedule)) {
                        if (lastSchedule != null) {
                            result += firsDay;

                            // dayCounter is the run length. Three or more days print first to
                            // last, exactly two print first and last, and one prints only the
                            // first day.
                            if (dayCounter > 2) {
                                result += GalraNorApp.getSingleton().getString(R.string.to_with_spaces) + lastDay;
                            } else if (dayCounter == 2) {
                                result += GalraNorApp.getSingleton().getString(R.string.and_with_spaces) + lastDay;
                            }

                            result += ": " + lastSchedule + "\n";
                        }
                        // A new run starts here. The counter is zeroed now and incremented just
                        // below, so a fresh run counts 1.
                        firsDay = Utils.getDayOfWeek(i, true);
                        dayCounter = 0;
                    }

                    lastSchedule = schedule;
                    dayCounter++;
                    // Updated on every pass, so it names the latest day of the current run when
                    // that run is flushed.
                    lastDay = Utils.getDayOfWeek(i, false);
                }
            }
            return result;
        }

        /**
         * Returns null when there is no address. Coordinates are used only when latitude and
         * longitude are both non-zero: 40.4 and -3.7 give "40.4,-3.7". If either is exactly 0, the
         * address text is used instead, URL-encoded as form data so spaces become plus signs. An
         * address missing street, number or city encodes to an empty string.
         */
        public String locationString() {
            String locationString = null;
            if (address != null) {
                if ((address.getLatitude() != 0) && (address.getLongitude() != 0)) {
                    locationString = address.getLatitude() + "," + address.getLongitude();
                } else {
                    locationString = address.toString();
                    try {
                        locationString = URLEncoder.encode(locationString, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            return locationString;
        }
    }

    public static class GymFeature {
        private int id;
        private String name;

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
    }

    public static class GymSchedule {
        /**
         * One formatter is shared by every schedule. HH:mm is a 24-hour clock, and times are shown
         * in the formatter's default time zone.
         */
        private static final DateFormat df = new SimpleDateFormat("HH:mm");

        private int dayOfWeek;
        private Date start;
        private Date end;

        public int getDayOfWeek() {
            return dayOfWeek;
        }

        public void setDayOfWeek(int dayOfWeek) {
            this.dayOfWeek = dayOfWeek;
        }

        public Date getStart() {
            return start;
        }

        public void setStart(Date start) {
            this.start = start;
        }

        public Date getEnd() {
            return end;
        }

        public void setEnd(Date end) {
            this.end = end;
        }

        @Override
        public String toString() {
            // Joins the localized from word, the start time, the to word and the end time: 09:00
            // and 14:00 give the from text, 09:00, the to text, then 14:00.
            return GalraNorApp.getSingleton().getString(R.string.from) + df.format(start) + GalraNorApp.getSingleton().getString(R.string.to_with_spaces) + df.format(end);
        }
    }

    public static class GymBasicData {
        private String name;
        private String shortDescription;
        private float minPrice;
        private boolean hasPrices;
        private String accessRules;

        /**
         * The JSON key is telephone; the annotation lets the field be named phone.
         */
        @SerializedName("telephone")
        private String phone;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isHasPrices() {
            return hasPrices;
        }

        public void setHasPrices(boolean hasPrices) {
            this.hasPrices = hasPrices;
        }

        public float getMinPrice() {
            return minPrice;
        }

        public void setMinPrice(float minPrice) {
            this.minPrice = minPrice;
        }

        public String getShortDescription() {
            return shortDescription;
        }

        public void setShortDescription(String shortDescription) {
            this.shortDescription = shortDescription;
        }

        public String getAccessRules() {
            return accessRules;
        }

        public void setAccessRules(String accessRules) {
            this.accessRules = accessRules;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }
    }

    public static class SummaryItem {
        private int item;
        private int total;
        private float counter;

        public int getItem() {
            return item;
        }

        public void setItem(int item) {
            this.item = item;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public float getCounter() {
            return counter;
        }

        public void setCounter(float counter) {
            this.counter = counter;
        }
    }

    public static class SummaryReview {
        /**
         * These fields are package-private, unlike the private fields of the other holders; Gson
         * fills them either way.
         */
        int score;
        int counter;

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public int getCounter() {
            return counter;
        }

        public void setCounter(int counter) {
            this.counter = counter;
        }
    }

    public static class GymAddress {
        private String city;
        private String street;
        private String streetNumber;
        private String postalCode;
        private double latitude;
        private double longitude;

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getStreet() {
            return street;
        }

        public void setStreet(String street) {
            this.street = street;
        }

        public String getStreetNumber() {
            return streetNumber;
        }

        public void setStreetNumber(String streetNumber) {
            this.streetNumber = streetNumber;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public void setPostalCode(String postalCode) {
            this.postalCode = postalCode;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        @Override
        public String toString() {
            // Returns an empty string unless street, number and city are all set; postalCode is
            // not required. Street "High St", number "5", postal code "1000" and city "Town" give
            // "High St, 5. 1000 Town".
            if ((street != null) && (city != null) && (streetNumber != null)) {
                return street + ", " + streetNumber + ". " + postalCode + " " + city;
            }
            return "";
        }
    }

    /**
     * Serializable, so GymReview can be serialized together with the list of these it holds.
     */
    public static class GymReviewItem implements Serializable{
        private int score;
        private String item;

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public String getItem() {
            return item;
        }

        public void setItem(String item) {
            this.item = item;
        }
    }

    /**
     * Implements Serializable; its Date field and its GymReviewItem elements are serializable too.
     */
    public static class GymReview implements Serializable{
        private int id;
        private int goodLikes;
        private int badLikes;
        private int reviewsUser;
        private int likesUser;
        private String title;
        private String message;
        private String response;
        private Date createdAt;
        private String userName;
        private List<GymReviewItem> items;

        public int getGoodLikes() {
            return goodLikes;
        }

        public void setGoodLikes(int goodLikes) {
            this.goodLikes = goodLikes;
        }

        public int getBadLikes() {
            return badLikes;
        }

        public void setBadLikes(int badLikes) {
            this.badLikes = badLikes;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public int getReviewsUser() {
            return reviewsUser;
        }

        public void setReviewsUser(int reviewsUser) {
            this.reviewsUser = reviewsUser;
        }

        public int getLikesUser() {
            return likesUser;
        }

        public void setLikesUser(int likesUser) {
            this.likesUser = likesUser;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getResponse() {
            return response;
        }

        public void setResponse(String response) {
            this.response = response;
        }

        public Date getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(Date createdAt) {
            this.createdAt = createdAt;
        }

        public List<GymReviewItem> getItems() {
            return items;
        }

        public void setItems(List<GymReviewItem> items) {
            this.items = items;
        }

        /**
         * Mean of the item scores, or 0 for a null or empty list, so it never divides by zero.
         * Both accumulators are floats, so the fraction is kept: scores 4 and 5 give 9 / 2 = 4.5.
         */
        public float average() {
            if (items == null || items.isEmpty()) return 0;
            float total = 0;
            float size = 0;
            for (GymReviewItem actualGymReviewItem : items) {
                total += actualGymReviewItem.score;
                size++;
            }
            return total / size;
        }
    }
}
