/*
 * Plain mutable holder. The three-argument constructor leaves fourth as "", and callers set it
 * separately when a model needs it, as ColorSample.parse does.
 */
package com.zenvetra.nixsensor.util;

/**
 * Up to four color components kept as text for callers to parse, e.g. L, a, b or C, M, Y, K.
 * Components that are not set stay "".
 */
public class ColorValues {
    public String first = "";
    public String second = "";
    public String third = "";
    public String fourth = "";

    public ColorValues() {
    }

    public ColorValues(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
