package com.vallavio.android.flashcards.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable card of image, name and sound strings; it can be passed between components as a
 * Parcelable.
 */
public class Card implements Parcelable {

    // variables
    private String mImage;
    private String mName;
    private String mSound;

    /**
     * Card allows to create a model
     *
     * @param image refers to picture
     * @param name refers to name of picture
     * @param sound refers to sound name
     */
    public Card(String image, String name, String sound) {
        this.mImage = image;
        this.mName = name;
        this.mSound = sound;
    }

    public String getImage() {
        return mImage;
    }

    public String getName() {
        return mName;
    }

    public String getSound() {
        return mSound;
    }

    /**
     * equals compares two Cards by image, sound and name
     *
     * @param obj is object compare
     * @return whether image, sound and name are all equal
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Card) {
            Card card = (Card) obj;
            // Throws if any field of the compared card is null; hashCode is not overridden, so
            // equal cards may still land in different hash buckets.
            return card.getImage().equals(getImage())
                    && card.getSound().equals(getSound())
                    && card.getName().equals(getName());
        }
        // For a non-Card argument this falls back to identity, which is always false here.
        return super.equals(obj);
    }

    /*
     * No special objects are contained in the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write method receives a Parcel and primitive values
     * are written directly to it
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields must be written in the same order the Parcel constructor reads them: image, name,
        // sound.
        dest.writeString(mImage);
        dest.writeString(mName);
        dest.writeString(mSound);
    }

    /*
     * The read method has to read in values in the same order you
     * wrote to the Parcel
     */
    protected Card(Parcel in) {
        mImage = in.readString();
        mName = in.readString();
        mSound = in.readString();
    }

    /*
     * This is a static second object which is of type Creator which
     * needs to exist in any object implementing Parcelable
     */
    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
