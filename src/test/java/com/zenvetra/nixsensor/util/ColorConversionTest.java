package com.zenvetra.nixsensor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The scanned colour XYZ (40, 30, 20), relative to D50 on the 0 to 100 scale, through the
 * conversions the screens use. Expected figures are worked by hand from the CIE and sRGB formulas.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorConversionTest {

    private static double d(String text) {
        return Double.parseDouble(text);
    }

    private static void assertTriple(double[] expected, ColorValues v, double tolerance) {
        assertEquals(expected[0], d(v.first), tolerance);
        assertEquals(expected[1], d(v.second), tolerance);
        assertEquals(expected[2], d(v.third), tolerance);
    }

    @Test
    public void xyzToLabAsScanShowsIt() {
        ColorValues d50 = ColorConverter.adaptXyz(true, "D50", 40, 30, 20);
        assertTriple(new double[]{61.65, 38.14, 9.18},
                ColorConverter.xyzToLab(true, "D50", d(d50.first), d(d50.second), d(d50.third)), 0.05);

        // Bradford D50 -> D65 first: XYZ 38.80, 29.59, 26.48
        ColorValues d65 = ColorConverter.adaptXyz(true, "D65", 40, 30, 20);
        assertTriple(new double[]{38.80, 29.59, 26.48}, d65, 0.01);
        assertTriple(new double[]{61.3, 37.7, 8.4},
                ColorConverter.xyzToLab(true, "D65", d(d65.first), d(d65.second), d(d65.third)), 0.05);
    }

    @Test
    public void xyzToRgb() {
        ColorValues rgb = ColorConverter.xyzD50ToRgb(true, "D50", 40, 30, 20);
        assertEquals("214", rgb.first);
        assertEquals("121", rgb.second);
        assertEquals("135", rgb.third);
    }

    @Test
    public void cmykBothWays() {
        // RGB 214, 121, 135: K = 1 - 214/255, C = 0, M = 93/214, Y = 79/214
        ColorValues cmyk = CmykConverter.xyzToCmyk(40, 30, 20);
        assertEquals("0", cmyk.first);
        assertEquals("43", cmyk.second);
        assertEquals("37", cmyk.third);
        assertEquals("16", cmyk.fourth);

        // back from the rounded percentages: close to where it started
        ColorValues xyz = CmykConverter.cmykToXyz(0, 0.43, 0.37, 0.16);
        assertTriple(new double[]{40, 30, 20}, xyz, 0.5);
        assertTriple(new double[]{214, 122, 135},
                ColorConverter.xyzD50ToRgb(true, "D50", d(xyz.first), d(xyz.second), d(xyz.third)), 0);

        // paper white and full black
        assertTriple(new double[]{96.42, 100, 82.52}, CmykConverter.cmykToXyz(0, 0, 0, 0), 0.02);
        ColorValues black = CmykConverter.xyzToCmyk(0, 0, 0);
        assertEquals("0 0 0 100", black.first + " " + black.second + " " + black.third + " " + black.fourth);

        // Lab is the D50 / 2 degree Lab of the CMYK's XYZ
        ColorValues lab = CmykConverter.cmykToLab(0.2, 0.5, 0.1, 0.3);
        ColorValues viaXyz = CmykConverter.cmykToXyz(0.2, 0.5, 0.1, 0.3);
        assertTriple(new double[]{d(lab.first), d(lab.second), d(lab.third)},
                ColorConverter.xyzToLab(true, "D50", d(viaXyz.first), d(viaXyz.second), d(viaXyz.third)), 1e-9);
    }

    @Test
    public void sampleSurvivesEncodeAndParse() {
        ColorValues hex = new ColorValues("-65536", "", "");
        String text = ColorSample.encode(new ColorSample(ColorSample.ColorModel.HEX, "2°", "D65", hex));
        assertNotEquals("", text);

        ColorSample back = ColorSample.parse(text);
        assertEquals(ColorSample.ColorModel.HEX, back.model);
        assertEquals("2°", back.observer);
        assertEquals("D65", back.illuminant);
        assertEquals("-65536", back.values.first);
        assertEquals("", back.values.second);
        assertEquals("", back.values.fourth);
    }
}
