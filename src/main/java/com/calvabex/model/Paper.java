/*
 * Holds one publication's id, name, logo and coordinates, and can travel in a Parcel between
 * components. writeToParcel and the Parcel constructor pair up to rebuild the same values.
 */
package com.calvabex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A publication of the publications list.
 */
public class Paper implements Parcelable {

    /**
     * Gson fills these fields by name when the publications list is parsed, so renaming one
     * changes which JSON key it reads.
     */
    private int id;
    private String name;
    private String logo;
    private double latitude;
    private double longitude;

    public Paper(int id, String name, String logo, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.logo = logo;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    protected Paper(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them (int, two strings, two
        // doubles); reordering either side scrambles the values.
        this(in.readInt(), in.readString(), in.readString(), in.readDouble(), in.readDouble());
    }

    /**
     * Android looks up this static field by name to unparcel Paper objects and arrays.
     */
    public static final Creator<Paper> CREATOR = new Creator<Paper>() {
        @Override
        public Paper createFromParcel(Parcel in) {
            return new Paper(in);
        }

        @Override
        public Paper[] newArray(int size) {
            return new Paper[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(logo);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}
