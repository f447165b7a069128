/*
 * Mutable holder of three doubles. The constructor takes L*, a* and b* and stores them in a, b and
 * c in that order.
 */
package com.zenvetra.nixsensor.util;

/**
 * A CIELAB color: a holds L*, b holds a* and c holds b*.
 */
public class LabColor {
    public double a;
    public double b;
    public double c;

    public LabColor(double lightness, double aStar, double bStar) {
        this.a = lightness;
        this.b = aStar;
        this.c = bStar;
    }
}
