/*
 * Holds a color as a model tag, an observer, an illuminant and four text components, all public
 * and mutable. encode and parse convert it to and from a JSON array of seven elements in fixed
 * order: model name, observer, illuminant, then the four components. A LAB sample with no fourth
 * component encodes that element as "".
 */
package com.zenvetra.nixsensor.util;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A color in one model, tagged with the observer and illuminant it was taken under. It travels
 * through Bundles and preferences as the text from encode, a JSON array that is never "" and that
 * parse reads back exactly.
 */
public class ColorSample {
    public enum ColorModel { LAB, XYZ, HEX, CMYK }

    public ColorModel model;
    public String observer;
    public String illuminant;
    public ColorValues values;

    public ColorSample(ColorModel model, String observer, String illuminant, ColorValues values) {
        this.model = model;
        this.observer = observer;
        this.illuminant = illuminant;
        this.values = values;
    }

    public static String encode(ColorSample s) {
        return new JSONArray().put(s.model.name()).put(s.observer).put(s.illuminant)
                .put(s.values.first).put(s.values.second).put(s.values.third).put(s.values.fourth)
                .toString();
    }

    public static ColorSample parse(String s) {
        try {
            JSONArray array = new JSONArray(s);
            // A missing element makes getString throw JSONException, which is wrapped below. An
            // unknown model name makes valueOf throw IllegalArgumentException itself, so every
            // malformed text ends in IllegalArgumentException.
            ColorValues values = new ColorValues(array.getString(3), array.getString(4), array.getString(5));
            values.fourth = array.getString(6);
            return new ColorSample(ColorModel.valueOf(array.getString(0)), array.getString(1),
                    array.getString(2), values);
        } catch (JSONException e) {
            throw new IllegalArgumentException(s, e);
        }
    }
}
