/*
 * Converts between CMYK and XYZ by way of 8-bit RGB, in two different ways. xyzToCmyk asks
 * ColorConverter for the RGB of an XYZ and applies the formulas above. cmykToXyz turns CMYK into
 * RGB and adds up three rows of a lookup table that holds 3 × 256 entries. cmykToLab chains
 * cmykToXyz into ColorConverter.xyzToLab.
 */
package com.zenvetra.nixsensor.util;

import android.content.Context;

/**
 * CMYK to and from XYZ relative to D50 (0 to 100 scale), through 8-bit sRGB with ColorConverter's
 * D50 paths: K = 1 - max(R', G', B') and C = (1 - R' - K) / (1 - K), likewise M and Y; back, R' =
 * (1 - C)(1 - K). CMYK goes in as fractions 0 to 1 and comes out as whole percentages in text.
 */
public class CmykConverter {
    // XYZ of each 8-bit level of red, green and blue alone; the XYZ of a color is their sum
    private static double[][][] levels;

    /**
     * Fills the level table once through ColorConverter.rgbToXyz; later calls do nothing. The
     * conversions fill it themselves if init has not run. No profile is bundled, so the context
     * is not read.
     */
    public static synchronized void init(Context context) {
        if (levels != null)
            return;
        // Built in a local array and published only at the end, so a caller never sees levels half
        // filled. Each entry holds X, Y and Z at indices 0, 1 and 2.
        double[][][] table = new double[3][256][];
        for (int level = 0; level < 256; level++) {
            table[0][level] = parse(ColorConverter.rgbToXyz(true, "D50", level, 0, 0));
            table[1][level] = parse(ColorConverter.rgbToXyz(true, "D50", 0, level, 0));
            table[2][level] = parse(ColorConverter.rgbToXyz(true, "D50", 0, 0, level));
        }
        levels = table;
    }

    public static ColorValues xyzToCmyk(double x, double y, double z) {
        ColorValues rgb = ColorConverter.xyzD50ToRgb(true, "D50", x, y, z);
        double r = Double.parseDouble(rgb.first) / 255;
        double g = Double.parseDouble(rgb.second) / 255;
        double b = Double.parseDouble(rgb.third) / 255;
        // Example: RGB 214, 121, 135 gives r 0.839, g 0.475 and b 0.529, so K = 0.161 (16%), C =
        // 0, M = (1 - 0.475 - 0.161) / 0.839 = 0.43 (43%) and Y = 0.37 (37%).
        double k = 1 - Math.max(r, Math.max(g, b));

        // pure black leaves no room for the colored inks, which stay 0
        ColorValues cmyk = new ColorValues();
        cmyk.first = percent(k == 1 ? 0 : (1 - r - k) / (1 - k));
        cmyk.second = percent(k == 1 ? 0 : (1 - g - k) / (1 - k));
        cmyk.third = percent(k == 1 ? 0 : (1 - b - k) / (1 - k));
        cmyk.fourth = percent(k);
        return cmyk;
    }

    public static ColorValues cmykToXyz(double c, double m, double y, double k) {
        // Fills the table on first use, so the conversion works even if init never ran.
        init(null);
        // Fractions outside 0 to 1 give an index outside 0 to 255, and the lookups throw. Example:
        // C 0, M 0.43, Y 0.37, K 0.16 gives R round(214.2) = 214, G round(122.09) = 122 and B
        // round(134.95) = 135.
        int r = (int) Math.round((1 - c) * (1 - k) * 255);
        int g = (int) Math.round((1 - m) * (1 - k) * 255);
        int b = (int) Math.round((1 - y) * (1 - k) * 255);

        ColorValues xyz = new ColorValues();
        xyz.first = String.valueOf(levels[0][r][0] + levels[1][g][0] + levels[2][b][0]);
        xyz.second = String.valueOf(levels[0][r][1] + levels[1][g][1] + levels[2][b][1]);
        xyz.third = String.valueOf(levels[0][r][2] + levels[1][g][2] + levels[2][b][2]);
        return xyz;
    }

    /**
     * Lab relative to D50 at 2 degrees.
     */
    public static ColorValues cmykToLab(double c, double m, double y, double k) {
        ColorValues xyz = cmykToXyz(c, m, y, k);
        return ColorConverter.xyzToLab(true, "D50", Double.parseDouble(xyz.first),
                Double.parseDouble(xyz.second), Double.parseDouble(xyz.third));
    }

    private static String percent(double fraction) {
        // Math.round returns a long, so the text is a whole number such as "43", not "43.0".
        return String.valueOf(Math.round(fraction * 100));
    }

    private static double[] parse(ColorValues xyz) {
        return new double[]{Double.parseDouble(xyz.first), Double.parseDouble(xyz.second),
                Double.parseDouble(xyz.third)};
    }
}
