/*
 * Holds a sticker as a string value and a drawable resource id, plus an optional timestamp.
 * Equality depends on the value alone. Parceling carries the icon and value but not the timestamp,
 * so a sticker read back from a Parcel has a null timestamp.
 */
package com.elvotra.siju.stickers;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import java.sql.Timestamp;

public class Sticker implements Parcelable {
    @DrawableRes private int iconRes;
    private String value;
    private Timestamp timestamp;

    /**
     * The only way shown to set both fields outside parceling; the timestamp stays null until
     * setTimestamp.
     */
    public static Sticker create(String value, @DrawableRes int iconRes){
        Sticker sticker = new Sticker();
        sticker.iconRes = iconRes;
        sticker.value = value;
        return sticker;
    }
    public String getValue(){
        return value;
    }
    public void setTimestamp(Timestamp timestamp){
        this.timestamp = timestamp;
    }

    @DrawableRes
    public int getIconRes() {
        return iconRes;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Sticker && value.equals(((Sticker) obj).value);
    }

    @NonNull
    @Override
    public String toString() {
        return "icon: " + iconRes + "\nvalue: " + value + "\ntimestampp: " + timestamp;
    }

    public Sticker(){}
    /**
     * Reads fields in the order writeToParcel writes them, icon first and then value; changing one
     * order without the other breaks unparceling.
     */
    public Sticker(Parcel in){
        iconRes = in.readInt();
        value = in.readString();
    }
    public static final Parcelable.Creator<Sticker> CREATOR = new Parcelable.Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(iconRes);
        dest.writeString(value);
    }
}
