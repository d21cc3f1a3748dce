/*
 * Wraps a single string so it can travel as a Parcelable. The parcel holds only that string,
 * written by writeToParcel and read back by the Parcel constructor.
 */
package com.norrizo.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A text message passed as the "sb-param" extra of a local broadcast, such as "format",
 * "sync_time" or "new_pin_code:1234".
 */
public class BroadCastMessage implements Parcelable {
    public String message;

    public BroadCastMessage(String message) {
        this.message = message;
    }

    protected BroadCastMessage(Parcel in) {
        // Must read exactly what writeToParcel writes, in the same order.
        message = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
    }

    /**
     * Parcelable needs this static CREATOR to rebuild a message and its arrays from a parcel.
     */
    public static final Creator<BroadCastMessage> CREATOR = new Creator<BroadCastMessage>() {
        @Override
        public BroadCastMessage createFromParcel(Parcel in) {
            return new BroadCastMessage(in);
        }

        @Override
        public BroadCastMessage[] newArray(int size) {
            return new BroadCastMessage[size];
        }
    };
}
