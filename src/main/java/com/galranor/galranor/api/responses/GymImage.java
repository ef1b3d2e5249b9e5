package com.galranor.galranor.api.responses;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture of a gym. id is the picture id; the image URLs are built from gymId and id
 * (Utils.mainPictureUrlForLists, Utils.getBigImageUrl).
 */
public class GymImage implements Parcelable {
    private int id;
    private int gymId;

    public int getId() {
        return id;
    }

    public int getGymId() {
        return gymId;
    }

    public void setGymId(int gymId) {
        this.gymId = gymId;
    }

    /**
     * Reads id and then gymId, the order writeToParcel writes them. Change both together.
     */
    public GymImage(Parcel pc) {
        id = pc.readInt();
        gymId = pc.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(gymId);
    }

    /**
     * Parcelable requires a static field with exactly this name to rebuild instances.
     */
    public static final Parcelable.Creator<GymImage> CREATOR = new Parcelable.Creator<GymImage>() {
        public GymImage createFromParcel(Parcel pc) {
            return new GymImage(pc);
        }

        public GymImage[] newArray(int size) {
            return new GymImage[size];
        }
    };
}
