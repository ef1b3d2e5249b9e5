/*
 * Holds one gym's map data, filled either from a search result or from a gym's detail, and lets it
 * be written to and rebuilt from a Parcel. writeToParcel and the private Parcel constructor handle
 * the fields in the same order: id, name, latitude, longitude, address, average, image URL,
 * prices. CREATOR hands each Parcel to that constructor, so a new field must go at the same place
 * in both. The getters return the stored values as they are, the prices array included.
 */
package com.galranor.galranor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.galranor.galranor.api.responses.GymDetailResponse;
import com.galranor.galranor.api.responses.GymSearchResponse;

/**
 * The data of a gym that the map needs (position, name, address, rate, image and prices), in a
 * form that travels in intents and fragment arguments.
 */
public class ParcelableGym implements Parcelable {
    private int id;
    private String name;
    private double latitude;
    private double longitude;
    private String address;
    private float average;
    private String urlImage;
    private GymSearchResponse.GymTicketPrice[] prices;

    public ParcelableGym(GymSearchResponse gym) {
        id = gym.getId();
        name = gym.getName();
        latitude = gym.getLocation().getLat();
        longitude = gym.getLocation().getLon();
        address = gym.addressString();
        average = gym.getAverage();
        urlImage = gym.mainPictureUrlForMapDetail();
        // A search result's price array may hold null entries; writeTypedArray and
        // createTypedArray carry a null entry through as null, so the array keeps its length and
        // positions.
        prices = gym.getPricesArray();
    }

    /**
     * The detail carries no gym id nor main picture, so id stays 0 and urlImage null.
     */
    public ParcelableGym(GymDetailResponse.GymDetail gym) {
        name = gym.getBasicData().getName();
        latitude = gym.getAddress().getLatitude();
        longitude = gym.getAddress().getLongitude();
        address = gym.getAddress().toString();
        average = gym.getAverageGym();
        // Passing a zero-length array lets toArray allocate a GymTicketPrice array of the list's
        // own size; an empty list gives an empty array, not null.
        prices = gym.getPrices().toArray(new GymSearchResponse.GymTicketPrice[0]);
    }

    /**
     * Reads in exactly the order writeToParcel writes; reading one field out of turn would shift
     * every value after it.
     */
    private ParcelableGym(Parcel pc) {
        id = pc.readInt();
        name = pc.readString();
        latitude = pc.readDouble();
        longitude = pc.readDouble();
        address = pc.readString();
        average = pc.readFloat();
        urlImage = pc.readString();
        prices = pc.createTypedArray(GymSearchResponse.GymTicketPrice.CREATOR);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public float getAverage() {
        return average;
    }

    public String getUrlImage() {
        return urlImage;
    }

    /**
     * May hold null entries (prices a search result did not include).
     */
    public GymSearchResponse.GymTicketPrice[] getPrices() {
        return prices;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(address);
        dest.writeFloat(average);
        dest.writeString(urlImage);
        // flags is passed on, so each GymTicketPrice writes itself with the same flags.
        dest.writeTypedArray(prices, flags);
    }

    public static final Parcelable.Creator<ParcelableGym> CREATOR = new Parcelable.Creator<ParcelableGym>() {
        public ParcelableGym createFromParcel(Parcel pc) {
            return new ParcelableGym(pc);
        }

        public ParcelableGym[] newArray(int size) {
            return new ParcelableGym[size];
        }
    };
}
