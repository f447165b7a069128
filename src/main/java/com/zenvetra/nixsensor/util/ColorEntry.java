/*
 * Holds one row of a color list, which is either a color with its Lab value or a grouping level
 * such as country or brand, together with a sort value. It is passed between Android components as
 * a Parcelable. writeToParcel and CREATOR must keep the same field order, and VALUE_COMPARATOR
 * orders entries by their sort value.
 */
package com.zenvetra.nixsensor.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * Parcelable entry of a color list
 */
public class ColorEntry implements Parcelable {
    /**
     * COLOR marks a real color, and the other levels are grouping rows.
     */
    public enum FilterLevel { COUNTRY, STATE, BRAND, COLLECTION, COLOR, ALL_BRANDS, ALL_COLLECTIONS }

    String name;
    String description;
    String collection;
    LabColor color;
    int id;
    FilterLevel type;
    /**
     * sortValue stays 0 until setSortValue is called.
     */
    double sortValue;

    /**
     * For a color entry the type is COLOR, the description is empty and the collection stays null.
     */
    public ColorEntry(int id, String name, LabColor color) {
        this.id = id;
        this.name = name;
        this.description = "";
        this.type = FilterLevel.COLOR;
        this.color = color;
    }

    /**
     * A non-color entry gets a fixed color of 0,0,0, so writeToParcel always has a color to read.
     */
    public ColorEntry(int id, String name, String description, FilterLevel type) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.color = new LabColor(0.0, 0.0, 0.0);
    }

    public int getId() {
        return this.id;
    }

    public void setSortValue(double val) {
        this.sortValue = val;
    }

    public void setType(FilterLevel type) {
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public LabColor getColor() {
        return this.color;
    }

    public FilterLevel getType() {
        return this.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDescription() { return this.description; }

    public double getSortValue() {
        return this.sortValue;
    }

    public String getCollection() { return this.collection; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        // The enum is written by name and read back with FilterLevel.valueOf, so both sides must
        // agree on the constant names.
        dest.writeString(this.type.toString());
        // The three LabColor fields a, b and c are written in order and read back as lightness, a*
        // and b*.
        dest.writeDouble(this.color.a);
        dest.writeDouble(this.color.b);
        dest.writeDouble(this.color.c);
        dest.writeDouble(this.sortValue);
        dest.writeString(this.collection);
    }

    public static Parcelable.Creator<ColorEntry> CREATOR = new Parcelable.Creator<ColorEntry>() {
        public ColorEntry createFromParcel(Parcel in) {
            return readEntry(in);
        }

        // read the parcel
        public ColorEntry readEntry(Parcel in) {
            // Each read must follow the exact order used in writeToParcel.
            int id = in.readInt();
            String name = in.readString();
            String description = in.readString();
            FilterLevel type = FilterLevel.valueOf(in.readString());
            double lightness = in.readDouble();
            double aStar = in.readDouble();
            double bStar = in.readDouble();
            LabColor color = new LabColor(lightness, aStar, bStar);
            double sortValue = in.readDouble();
            String collection = in.readString();

            // The entry is rebuilt through the color constructor, and then the type, description,
            // sort value and collection are restored.
            ColorEntry entry = new ColorEntry(id, name, color);
            entry.setType(type);
            entry.setDescription(description);
            entry.setSortValue(sortValue);
            entry.setCollection(collection);

            return entry;
        }

        public ColorEntry[] newArray(int size) {
            return createEntryArray(size);
        }

        public ColorEntry[] createEntryArray(int size) {
            return new ColorEntry[size];
        }

    };

    public static Comparator<ColorEntry> VALUE_COMPARATOR = new Comparator<ColorEntry>(){
        @Override
        public int compare(ColorEntry left, ColorEntry right) {
            // Entries sort in ascending order of sort value, and Double.compare places NaN after
            // all numbers.
            return Double.compare(left.getSortValue(), right.getSortValue());
        }
    };
}
