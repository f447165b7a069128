package com.zenvetra.nixsensor.util;

public class ColorMath {

    /**
     * For example, pi/2 gives 90.
     */
    public static double radiansToDegrees(double rad)
    {
        return rad / Math.PI * 180D;
    }


    /**
     * Returns L, chroma and hue in degrees, with hue in [0, 360). For example, a = 0, b = -10
     * gives C = 10, atan2 gives -pi/2, which is shifted to 3pi/2, or 270 degrees.
     */
    public static double[] labToLch(double[] lab) {
        double L = lab[0];
        double c = Math.sqrt(Math.pow(lab[1], 2) + Math.pow(lab[2], 2));
        double h = Math.atan2(lab[2], lab[1]);

        if (h < 0D)
            h = (2D * Math.PI) + h;

        else if (h >= (2D * Math.PI))
            h -= 2D * Math.PI;

        return new double[]{L, c, radiansToDegrees(h)};
    }

    /**
     * whitePoint is the reference white, and each component must be nonzero. When xyz equals
     * whitePoint, all ratios are 1, which gives L = 100 and a = b = 0.
     */
    public static double[] xyzToLab(double [] xyz, double [] whitePoint) {
        double [] f = new double [] { 0D, 0D, 0D };
        double [] ratio = new double [] { 0D, 0D, 0D };
        double[] lab = new double [] { 0D, 0D, 0D };

        for(int i = 0; i < 3; i++) {
            // ratio to the reference white
            ratio[i] = xyz[i] / whitePoint[i];

            // Above the threshold the cube root is used; below it, a linear segment keeps the
            // curve finite in slope near black.
            if (ratio[i] > 0.008856451679035631D)
                f[i] = Math.pow(ratio[i], 0.3333333333333333D);
            else
                f[i] = (ratio[i] * 903.2962962962963D + 16D) / 116D;
        }

        lab[0] = 116D * f[1] - 16D;
        lab[1] = 500D * ( f[0] - f[1] );
        lab[2] = 200D * ( f[1] - f[2] );

        return lab;
    }


}
