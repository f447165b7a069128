/*
 * Immutable: both ints are final and set only by the constructor, so a tag read back from a row
 * still names that row.
 */
package com.zenvetra.nixsensor.util;

/**
 * Row tag of a color list: the provider row _id and the displayed ARGB color.
 */
public class ColorItem {
    private final int id;
    private final int color;

    public ColorItem(int id, int color) {
        this.id = id;
        this.color = color;
    }

    public int getId() {
        return this.id;
    }

    public int getColor() {
        return this.color;
    }
}
