/*
 * Parcelable record of a player connection: a display name, an endpoint id, a device id and a seat
 * position, where -1 means standing. Seating changes only through sit and stand, and isSeated
 * treats any position of 0 or more as a seat, so seat 0 counts as seated. The parcel constructor
 * and writeToParcel must keep the same field order.
 */
package com.obvaren.sourcandy;

import android.os.Parcel;
import android.os.Parcelable;

public class Client implements Parcelable {

    /* Fields */

    public static final Creator CREATOR = new Creator() {
        @Override
        public Client createFromParcel(Parcel in) {
            return new Client(in);
        }

        @Override
        public Client[] newArray(int size) {
            return new Client[size];
        }
    };

    public int position;

    public String name;

    public String endpointId;

    public final String deviceId;

    /* Constructors */

    public Client(Parcel in) {
        // Reads in exactly the order writeToParcel writes, an int then three strings; reordering
        // either side shifts every field.
        this.position = in.readInt();
        this.name = in.readString();
        this.endpointId = in.readString();
        this.deviceId = in.readString();
    }

    public Client(String name, String endpointId, String deviceId) {
        this.endpointId = endpointId;
        this.deviceId = deviceId;
        this.name = name;
        this.position = -1;
    }

    public Client(String name) {
        // Name-only clients get empty endpoint and device ids and start standing.
        this(name, "", "");
    }

    /* Methods */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelableFlag) {
        dest.writeInt(this.position);
        dest.writeString(this.name);
        dest.writeString(this.endpointId);
        dest.writeString(this.deviceId);
    }

    public int getPosition() {
        return position;
    }

    public boolean isSeated() {
        return position > -1;
    }

    public void stand() {
        this.position = -1;
    }

    public void sit(int position) {
        this.position = position;
    }

}
