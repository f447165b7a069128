/*
 * Checks that XYZ (0, 0, 0) converts to C, M and Y at 0 and K at 100. The four values are joined
 * into one string, so a single failure message shows them all.
 */
package com.zenvetra.nixsensor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The CMYK branch that no screen reaches with a scanned or entered colour: pure black.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorConversionTest {

    @Test
    public void pureBlackIsBlackInkAlone() {
        ColorValues black = CmykConverter.xyzToCmyk(0, 0, 0);
        assertEquals("0 0 0 100", black.first + " " + black.second + " " + black.third + " " + black.fourth);
    }
}
