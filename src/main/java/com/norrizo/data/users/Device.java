/*
 * Holds a device's id, name and owner's e-mail. Gson uses the exposed fields, and Parcelable
 * writes the same three fields in a fixed order so a Device can pass between Android components.
 */
package com.norrizo.data.users;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * A phone or tablet registered to a user; the CU identifies it by id and userEmail.
 */
public class Device implements Parcelable {
    @Expose
    public int id;
    @Expose
    public String name;
    @Expose
    public String userEmail;

    public Device() {
    }

    public Device(int id, String name, String userEmail) {
        this.id = id;
        this.name = name;
        this.userEmail = userEmail;
    }

    protected Device(Parcel in) {
        // Reads in the order writeToParcel writes: int id, then name, then userEmail. Adding a
        // field means changing both methods together.
        id = in.readInt();
        name = in.readString();
        userEmail = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(userEmail);
    }

    /**
     * Parcelable needs this static CREATOR to rebuild a Device and its arrays from a parcel.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
