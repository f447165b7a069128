/*
 * CONVERTS COLOR TRIPLES BETWEEN SRGB, CIEXYZ, CIELAB AND SEVERAL LINEAR RGB SPACES, APPLIES 3 BY
 * 3 ADAPTATION MATRICES TO XYZ, AND MEASURES DISTANCES BETWEEN LAB COLORS. EACH TABLE-DRIVEN
 * METHOD PASSES ITS OBSERVER FLAG (TRUE MEANS 2 DEGREES, FALSE 10 DEGREES) AND ILLUMINANT NAME TO
 * A GETTER, WHICH PICKS ONE MAP OF A PAIR AND RETURNS THE ENTRY FOR THAT NAME. THE METHOD THEN
 * SCALES BY THAT ENTRY OR MULTIPLIES BY IT. CHAINED CONVERSIONS SUCH AS LABTORGB TURN EACH
 * INTERMEDIATE RESULT INTO TEXT AND PARSE IT BACK TO A DOUBLE BEFORE THE NEXT STEP. XYZD50TORGB
 * AND THE ACES AND LINEAR SRGB METHODS USE FIXED MATRICES AND IGNORE THE FLAG AND THE NAME.
 */
package com.zenvetra.nixsensor.util;

import java.util.HashMap;
import java.util.Locale;

/**
 * STATIC COLOR CONVERSIONS. THE OBSERVER FLAG AND ILLUMINANT NAME PICK ENTRIES FROM TABLES FILLED
 * ONCE IN THE STATIC BLOCK. RESULTS COME BACK AS COLORVALUES WHOSE FIRST, SECOND AND THIRD FIELDS
 * HOLD TEXT FOR CALLERS TO PARSE.
 */
public class ColorConverter {
    private static final String TAG = "d";


    /*********************************************************************** VARIABLES*/

    //ILLUMINANT WHITE POINTS BY OBSERVER ANGLE
    private static HashMap<String, ColorValues> WHITE_POINTS_2DEG = new HashMap<String, ColorValues>();
    /**
     * THE 10 DEGREE TABLE USES THE SAME TWELVE NAMES AS THE 2 DEGREE ONE. EVERY WHITE POINT HAS A
     * Y OF 100, SO XYZ VALUES GOING INTO XYZTOLAB AND COMING OUT OF LABTOXYZ ARE ON A 0 TO 100
     * SCALE, NOT 0 TO 1.
     */
    private static HashMap<String, ColorValues> WHITE_POINTS_10DEG = new HashMap<String, ColorValues>();

    //BRADFORD MATRIX SETTINGS
    //STORE MATRICES FOR TWO OBSERVER ANGLES (2 AND 10)
    private static HashMap<String, Double[][]> BRADFORD_2DEG = new HashMap<String, Double[][]>();
    /**
     * EACH MATRIX MAP HERE HOLDS ONLY EIGHT NAMES: DAYLIGHT, INCANDESCENT, A, C, D50, D55, D65 AND
     * D75. FLOURESCENT, F2, F7 AND F11 HAVE WHITE POINTS BUT NO MATRICES. A LOOKUP FOR ONE OF THEM
     * RETURNS NULL, AND THE CALLER THROWS A NULLPOINTEREXCEPTION WHEN IT INDEXES THE MATRIX.
     */
    private static HashMap<String, Double[][]> BRADFORD_10DEG = new HashMap<String, Double[][]>();

    //RGB TO XYZ
    //XYZ TO RGB
    //STORE MATRICES FOR TWO OBSERVER ANGLES (2 AND 10)
    private static HashMap<String, Double[][]> RGB_TO_XYZ_2DEG = new HashMap<String, Double[][]>();
    /**
     * RGBTOXYZ MULTIPLIES THESE MATRICES BY LINEARIZED RGB THAT HAS BEEN SCALED TO 0 TO 100, SO
     * THE RESULTING XYZ LANDS ON THE SAME SCALE AS THE WHITE POINT TABLES.
     */
    private static HashMap<String, Double[][]> RGB_TO_XYZ_10DEG = new HashMap<String, Double[][]>();
    /**
     * XYZTORGBCLAMPED APPLIES THESE MATRICES TO XYZ DIVIDED BY 100, SO EACH ENTRY WORKS ON INPUT
     * IN 0 TO 1 AND GIVES LINEAR RGB IN ROUGHLY 0 TO 1.
     */
    private static HashMap<String, Double[][]> XYZ_TO_RGB_2DEG = new HashMap<String, Double[][]>();
    private static HashMap<String, Double[][]> XYZ_TO_RGB_10DEG = new HashMap<String, Double[][]>();

    //ADAPTATION MATRICES
    //STORE MATRICES FOR TWO OBSERVER ANGLES (2 AND 10)
    private static HashMap<String, Double[][]> ADAPTATION_2DEG = new HashMap<String, Double[][]>();
    /**
     * ONLY GETADAPTATIONMATRIXALT READS THESE MAPS, ON BEHALF OF ADAPTXYZALTERNATE. AT 2 DEGREES
     * THE D50 ENTRY IS THE IDENTITY, AS IN BRADFORD_2DEG. THE 10 DEGREE D50 ENTRIES IN BOTH
     * FAMILIES ARE NOT THE IDENTITY.
     */
    private static HashMap<String, Double[][]> ADAPTATION_10DEG = new HashMap<String, Double[][]>();

    //FIXED XYZ TO RGB MATRICES USED BY xyzToAcesCg, xyzToAces AND xyzToLinearSrgb
    private static Double[][] XYZ_TO_ACESCG = {{1.5927052098, -0.3517754955, -0.2229041358}, {-0.6759128372, 1.6392606135, 0.0151089570}, {0.0199490925, -0.0225402080, 1.2158176635}};
    /**
     * LIKE XYZ_TO_ACESCG ABOVE AND XYZ_TO_LINEAR_SRGB BELOW, THIS MATRIX HAS NO KEY FOR OBSERVER
     * OR ILLUMINANT. THAT IS WHY THE METHODS THAT USE THESE MATRICES IGNORE THOSE TWO PARAMETERS.
     * EACH OF THE THREE IS APPLIED TO XYZ DIVIDED BY 100.
     */
    private static Double[][] XYZ_TO_ACES = {{1.0158329102, -0.0177276532, 0.0463412278}, {-0.5078123874, 1.3913140120, 0.1191561520}, {0.0084572362, -0.0140317947, 1.2189347661}};
    private static Double[][] XYZ_TO_LINEAR_SRGB = {{3.1342599364, -1.6171978187, -0.4906851556}, {-0.9787550704, 1.9161350495, 0.0334462312}, {0.0719422668, -0.2289582063, 1.4052059886}};

    /*********************************************************************** METHODS*/

    static {
        //STATIC BLOCK FOR CONSTANTS

        //INITIALIZE DEFAULT WHITEPOINT HASH MAPS WITH ALL WHITEPOINT VALUES
        WHITE_POINTS_2DEG.put("Daylight", new ColorValues("95.047", "100", "108.883"));
        // DAYLIGHT HOLDS THE SAME VALUES AS D65, INCANDESCENT THE SAME AS A, AND FLOURESCENT THE
        // SAME AS F2, SO EACH PAIR OF NAMES GIVES IDENTICAL RESULTS. THE KEYS ARE CASE-SENSITIVE
        // HASHMAP KEYS, SO A CALLER MUST PASS THESE EXACT SPELLINGS.
        WHITE_POINTS_2DEG.put("Incandescent", new ColorValues("109.850", "100", "35.585"));
        WHITE_POINTS_2DEG.put("Flourescent", new ColorValues("99.187", "100", "67.395"));
        WHITE_POINTS_2DEG.put("A", new ColorValues("109.850", "100", "35.585"));
        WHITE_POINTS_2DEG.put("C", new ColorValues("98.074", "100", "118.232"));
        WHITE_POINTS_2DEG.put("D50", new ColorValues("96.422", "100", "82.521"));
        WHITE_POINTS_2DEG.put("D55", new ColorValues("95.682", "100", "92.149"));
        WHITE_POINTS_2DEG.put("D65", new ColorValues("95.047", "100", "108.883"));
        WHITE_POINTS_2DEG.put("D75", new ColorValues("94.972", "100", "122.638"));
        WHITE_POINTS_2DEG.put("F2", new ColorValues("99.187", "100", "67.395"));
        WHITE_POINTS_2DEG.put("F7", new ColorValues("95.044", "100", "108.775"));
        WHITE_POINTS_2DEG.put("F11", new ColorValues("100.966", "100", "64.370"));

        // SAME NAMES AS ABOVE WITH THE 10 DEGREE VALUES. GETWHITEPOINT READS THIS TABLE WHEN ITS
        // FLAG IS FALSE.
        WHITE_POINTS_10DEG.put("Daylight", new ColorValues("94.811", "100", "107.304"));
        WHITE_POINTS_10DEG.put("Incandescent", new ColorValues("111.144", "100", "35.200"));
        WHITE_POINTS_10DEG.put("Flourescent", new ColorValues("103.280", "100", "69.026"));
        WHITE_POINTS_10DEG.put("A", new ColorValues("111.144", "100", "35.200"));
        WHITE_POINTS_10DEG.put("C", new ColorValues("97.285", "100", "116.145"));
        WHITE_POINTS_10DEG.put("D50", new ColorValues("96.720", "100", "81.427"));
        WHITE_POINTS_10DEG.put("D55", new ColorValues("95.799", "100", "90.926"));
        WHITE_POINTS_10DEG.put("D65", new ColorValues("94.811", "100", "107.304"));
        WHITE_POINTS_10DEG.put("D75", new ColorValues("94.416", "100", "120.641"));
        WHITE_POINTS_10DEG.put("F2", new ColorValues("103.280", "100", "69.026"));
        WHITE_POINTS_10DEG.put("F7", new ColorValues("95.792", "100", "107.687"));
        WHITE_POINTS_10DEG.put("F11", new ColorValues("103.866", "100", "65.627"));

        //BRADFORD MATRIX
        BRADFORD_2DEG.put("Daylight", new Double[][]{{0.9555766, -0.0230393, 0.0631636}, {-0.0282895, 1.0099416, 0.0210077}, {0.0122982, -0.0204830, 1.3299098}});
        BRADFORD_2DEG.put("Incandescent", new Double[][]{{1.1573713, 0.0872411, -0.1268788}, {0.1199410, 0.9219445, -0.0455568}, {-0.0200278, 0.0303599, 0.4178345}});
        BRADFORD_2DEG.put("A", new Double[][]{{1.1573713, 0.0872411, -0.1268788}, {0.1199410, 0.9219445, -0.0455568}, {-0.0200278, 0.0303599, 0.4178345}});
        BRADFORD_2DEG.put("C", new Double[][]{{0.9648789, -0.0164148, 0.0809482}, {-0.0160520, 0.9941478, 0.0258478}, {0.0172576, -0.0297025, 1.4485796}});
        // THE 2 DEGREE D50 ENTRY IS THE IDENTITY, SO ADAPTXYZ WITH TRUE AND D50 RETURNS THE INPUT
        // X, Y AND Z UNCHANGED, ONLY CONVERTED TO TEXT.
        BRADFORD_2DEG.put("D50", new Double[][]{{1.0, 0.0, 0.0}, {0.0, 1.0, 0.0}, {0.0, 0.0, 1.0}});
        BRADFORD_2DEG.put("D55", new Double[][]{{0.9820801, -0.0094156, 0.0233811}, {-0.0118389, 1.0049382, 0.0078491}, {0.0044511, -0.0073485, 1.1203775}});
        BRADFORD_2DEG.put("D65", new Double[][]{{0.9555766, -0.0230393, 0.0631636}, {-0.0282895, 1.0099416, 0.0210077}, {0.0122982, -0.0204830, 1.3299098}});
        BRADFORD_2DEG.put("D75", new Double[][]{{0.9369777, -0.0323563, 0.0952771}, {-0.0389795, 1.0115975, 0.0314918}, {0.0188243, -0.0315280, 1.5023535}});

        BRADFORD_10DEG.put("Daylight", new Double[][]{{0.9559678, -0.0229995, 0.0597984}, {-0.0286123, 1.0110961, 0.0199858}, {0.0115074, -0.0190790, 1.3099979}});
        BRADFORD_10DEG.put("Incandescent", new Double[][]{{1.1671022, 0.0929403, -0.1294743}, {0.1284262, 0.9147967, -0.0468096}, {-0.0199906, 0.0299503, 0.4136220}});
        BRADFORD_10DEG.put("A", new Double[][]{{1.1671022, 0.0929403, -0.1294743}, {0.1284262, 0.9147967, -0.0468096}, {-0.0199906, 0.0299503, 0.4136220}});
        BRADFORD_10DEG.put("C", new Double[][]{{0.9619948, -0.0183705, 0.0771269}, {-0.0195016, 0.9982962, 0.0248514}, {0.0161313, -0.0275814, 1.4220348}});
        // THE 10 DEGREE D50 ENTRY IS CLOSE TO THE IDENTITY BUT NOT EQUAL TO IT, SO IT STILL
        // CHANGES THE INPUT SLIGHTLY.
        BRADFORD_10DEG.put("D50", new Double[][]{{1.0035612, 0.0019704, -0.0029377}, {0.0027007, 0.9982630, -0.0010507}, {-0.0004694, 0.0007160, 0.9864236}});
        BRADFORD_10DEG.put("D55", new Double[][]{{0.9845204, -0.0081228, 0.0203809}, {-0.0101893, 1.0041845, 0.0068350}, {0.0038870, -0.0064279, 1.1050974}});
        BRADFORD_10DEG.put("D65", new Double[][]{{0.9559678, -0.0229995, 0.0597984}, {-0.0286123, 1.0110961, 0.0199858}, {0.0115074, -0.0190790, 1.3099979}});
        BRADFORD_10DEG.put("D75", new Double[][]{{0.9356365, -0.0333900, 0.0913592}, {-0.0410196, 1.0144732, 0.0303907}, {0.0177804, -0.0296090, 1.4770480}});

        //RGB TO CIEXYZ
        RGB_TO_XYZ_2DEG.put("Daylight", new Double[][]{{0.4124564, 0.3575761, 0.1804375}, {0.2126729, 0.7151522, 0.0721750}, {0.0193339, 0.1191920, 0.9503041}});
        RGB_TO_XYZ_2DEG.put("Incandescent", new Double[][]{{0.5223442, 0.4958840, 0.0802720}, {0.2568053, 0.7026836, 0.0405112}, {0.0038430, 0.0546260, 0.2973810}});
        RGB_TO_XYZ_2DEG.put("A", new Double[][]{{0.5223442, 0.4958840, 0.0802720}, {0.2568053, 0.7026836, 0.0405112}, {0.0038430, 0.0546260, 0.2973810}});
        RGB_TO_XYZ_2DEG.put("C", new Double[][]{{0.4182347, 0.3676340, 0.1948713}, {0.2145626, 0.7090122, 0.0764253}, {0.0210985, 0.1260158, 1.0352056}});
        RGB_TO_XYZ_2DEG.put("D50", new Double[][]{{0.4360747, 0.3850649, 0.1430804}, {0.2225045, 0.7168786, 0.0606169}, {0.0139322, 0.0971045, 0.7141733}});
        RGB_TO_XYZ_2DEG.put("D55", new Double[][]{{0.4264910, 0.3736852, 0.1566438}, {0.2185500, 0.7166221, 0.0648280}, {0.0159152, 0.1052397, 0.8003351}});
        RGB_TO_XYZ_2DEG.put("D65", new Double[][]{{0.4124564, 0.3575761, 0.1804375}, {0.2126729, 0.7151522, 0.0721750}, {0.0193339, 0.1191920, 0.9503041}});
        RGB_TO_XYZ_2DEG.put("D75", new Double[][]{{0.4027203, 0.3468536, 0.2001462}, {0.2085258, 0.7132410, 0.0782334}, {0.0221248, 0.1305322, 1.0737230}});

        RGB_TO_XYZ_10DEG.put("Daylight", new Double[][]{{0.4125890, 0.3574285, 0.1780925}, {0.2127748, 0.7157563, 0.0714690}, {0.0190240, 0.1179605, 0.9360555}});
        RGB_TO_XYZ_10DEG.put("Incandescent", new Double[][]{{0.5278194, 0.5034645, 0.0801561}, {0.2588976, 0.7007052, 0.0403972}, {0.0037093, 0.0539376, 0.2943530}});
        RGB_TO_XYZ_10DEG.put("A", new Double[][]{{0.5278194, 0.5034645, 0.0801561}, {0.2588976, 0.7007052, 0.0403972}, {0.0037093, 0.0539376, 0.2943530}});
        RGB_TO_XYZ_10DEG.put("C", new Double[][]{{0.4164886, 0.3647504, 0.1916110}, {0.2139675, 0.7105610, 0.0754716}, {0.0207095, 0.1245250, 1.0162155}});
        RGB_TO_XYZ_10DEG.put("D50", new Double[][]{{0.4380251, 0.3875635, 0.1416114}, {0.2232811, 0.7165713, 0.0601477}, {0.0136977, 0.0961187, 0.7044536}});
        RGB_TO_XYZ_10DEG.put("D55", new Double[][]{{0.4278010, 0.3752603, 0.1549287}, {0.2190875, 0.7166185, 0.0642941}, {0.0156623, 0.1041997, 0.7893980}});
        RGB_TO_XYZ_10DEG.put("D65", new Double[][]{{0.4125890, 0.3574285, 0.1780925}, {0.2127748, 0.7157563, 0.0714690}, {0.0190240, 0.1179605, 0.9360555}});
        RGB_TO_XYZ_10DEG.put("D75", new Double[][]{{0.4018508, 0.3452156, 0.1970936}, {0.2082607, 0.7144100, 0.0773294}, {0.0217439, 0.1290486, 1.0556175}});

        //CIEXYZ TO RGB
        XYZ_TO_RGB_2DEG.put("Daylight", new Double[][]{{3.2404542, -1.5371385, -0.4985314}, {-0.9692660, 1.8760108, 0.0415560}, {0.0556434, -0.2040259, 1.0572252}});
        XYZ_TO_RGB_2DEG.put("Incandescent", new Double[][]{{2.9074129, -2.0120601, -0.5107009}, {-1.0717374, 2.1800384, -0.0076855}, {0.1592962, -0.3744508, 3.3707009}});
        XYZ_TO_RGB_2DEG.put("A", new Double[][]{{2.9074129, -2.0120601, -0.5107009}, {-1.0717374, 2.1800384, -0.0076855}, {0.1592962, -0.3744508, 3.3707009}});
        XYZ_TO_RGB_2DEG.put("C", new Double[][]{{3.2302928, -1.5877135, -0.4908687}, {-0.9833637, 1.9124965, 0.0439201}, {0.0538684, -0.2004495, 0.9706497}});
        // THESE COEFFICIENTS ARE THE SAME ONES XYZD50TORGB WRITES OUT INLINE. THAT METHOD
        // THEREFORE GIVES THE SAME RESULT AS XYZTORGBCLAMPED WITH TRUE AND D50.
        XYZ_TO_RGB_2DEG.put("D50", new Double[][]{{3.1338561, -1.6168667, -0.4906146}, {-0.9787684, 1.9161415, 0.0334540}, {0.0719453, -0.2289914, 1.4052427}});
        XYZ_TO_RGB_2DEG.put("D55", new Double[][]{{3.1741936, -1.5827869, -0.4930547}, {-0.97391631, 1.8978705, 0.0368882}, {0.0649436, -0.2180847, 1.2544308}});
        XYZ_TO_RGB_2DEG.put("D65", new Double[][]{{3.2404542, -1.5371385, -0.4985314}, {-0.9692660, 1.8760108, 0.0415560}, {0.0556434, -0.2040259, 1.0572252}});
        XYZ_TO_RGB_2DEG.put("D75", new Double[][]{{3.2919976, -1.5087334, -0.5037121}, {-0.9679269, 1.8646033, 0.044567}, {0.0498368, -0.1955909, 0.9363002}});

        XYZ_TO_RGB_10DEG.put("Daylight", new Double[][]{{3.2382692, -1.5348757, -0.4989186}, {-0.9682609, 1.8738643, 0.0411480}, {0.0562056, -0.2049477, 1.0732672}});
        XYZ_TO_RGB_10DEG.put("Incandescent", new Double[][]{{2.9015264, -2.0455681, -0.5093873}, {-1.0813763, 2.2047386, -0.0081075}, {0.1615887, -0.3782216, 3.4051860}});
        XYZ_TO_RGB_10DEG.put("A", new Double[][]{{2.9015264, -2.0455681, -0.5093873}, {-1.0813763, 2.2047386, -0.0081075}, {0.1615887, -0.3782216, 3.4051860}});
        XYZ_TO_RGB_10DEG.put("C", new Double[][]{{3.2340271, -1.5737325, -0.4929103}, {-0.9795949, 1.9025847, 0.0434062}, {0.0541313, -0.2010679, 0.9887694}});
        XYZ_TO_RGB_10DEG.put("D50", new Double[][]{{3.1268807, -1.6255005, -0.4897864}, {-0.9804503, 1.9213870, 0.0330412}, {0.0729767, -0.2305556, 1.4245552}});
        XYZ_TO_RGB_10DEG.put("D55", new Double[][]{{3.1686445, -1.5876513, -0.4925746}, {-0.9746324, 1.9005067, 0.0364927}, {0.0657818, -0.2193645, 1.2717443}});
        XYZ_TO_RGB_10DEG.put("D65", new Double[][]{{3.2382692, -1.5348757, -0.4989186}, {-0.9682609, 1.8738643, 0.0411480}, {0.0562056, -0.2049477, 1.0732672}});
        XYZ_TO_RGB_10DEG.put("D75", new Double[][]{{3.2932659, -1.5001450, -0.5049899}, {-0.9654665, 1.8583154, 0.0441304}, {0.0501920, -0.1962775, 0.9523199}});

        //ALTERNATE ADAPTATION MATRICES
        ADAPTATION_2DEG.put("Daylight", new Double[][]{{1.0478112, 0.0228866, -0.0501270}, {0.0295424, 0.9904844, -0.0170491}, {-0.0092345, 0.0150436, 0.7521316}});
        ADAPTATION_2DEG.put("Incandescent", new Double[][]{{0.8779529, -0.0915288, 0.2566181}, {-0.1117372, 1.0924325, 0.0851788}, {0.0502012, -0.0837636, 2.3994031}});
        ADAPTATION_2DEG.put("A", new Double[][]{{0.8779529, -0.0915288, 0.2566181}, {-0.1117372, 1.0924325, 0.0851788}, {0.0502012, -0.0837636, 2.3994031}});
        ADAPTATION_2DEG.put("C", new Double[][]{{1.0376976, 0.0153932, -0.0582624}, {0.0170675, 1.0056038, -0.0188973}, {-0.0120126, 0.0204361, 0.6906380}});
        ADAPTATION_2DEG.put("D50", new Double[][]{{1.0, 0.0, 0.0}, {0.0, 1.0, 0.0}, {0.0, 0.0, 1.0}});
        ADAPTATION_2DEG.put("D55", new Double[][]{{1.0184567, 0.0093864, -0.0213199}, {0.0120291, 0.9951460, -0.0072228}, {-0.0039673, 0.0064899, 0.8925936}});
        ADAPTATION_2DEG.put("D65", new Double[][]{{1.0478112, 0.0228866, -0.0501270}, {0.0295424, 0.9904844, -0.0170491}, {-0.0092345, 0.0150436, 0.7521316}});
        ADAPTATION_2DEG.put("D75", new Double[][]{{1.0699729, 0.0320876, -0.0685287}, {0.0416191, 0.9891382, -0.0233734}, {-0.0125333, 0.0203557, 0.6659904}});

        ADAPTATION_10DEG.put("Daylight", new Double[][]{{1.0473259, 0.0229149, -0.0481576}, {0.0298108, 0.9893933, -0.0164553}, {-0.0087658, 0.0142084, 0.7635434}});
        ADAPTATION_10DEG.put("Incandescent", new Double[][]{{0.8720024, -0.0971691, 0.2619625}, {-0.1198179, 1.1024553, 0.0872589}, {0.0508204, -0.0845249, 2.4240087}});
        ADAPTATION_10DEG.put("A", new Double[][]{{0.8720024, -0.0971691, 0.2619625}, {-0.1198179, 1.1024553, 0.0872589}, {0.0508204, -0.0845249, 2.4240087}});
        ADAPTATION_10DEG.put("C", new Double[][]{{1.0408149, 0.0175848, -0.0567580}, {0.0206161, 1.0015716, -0.0186216}, {-0.0114069, 0.0192268, 0.7035003}});
        ADAPTATION_10DEG.put("D50", new Double[][]{{0.9964581, -0.0019689, 0.0029654}, {-0.0026953, 1.0017446, 0.0010590}, {0.0004761, -0.0007280, 1.0137639}});
        ADAPTATION_10DEG.put("D55", new Double[][]{{1.0158810, 0.0080971, -0.0187856}, {0.0103319, 0.9958759, -0.0063500}, {-0.0035155, 0.0057641, 0.9049268}});
        ADAPTATION_10DEG.put("D65", new Double[][]{{1.0473259, 0.0229149, -0.0481576}, {0.0298108, 0.9893933, -0.0164553}, {-0.0087658, 0.0142084, 0.7635434}});
        ADAPTATION_10DEG.put("D75", new Double[][]{{1.0715240, 0.0333133, -0.0669619}, {0.0436866, 0.9864999, -0.0229996}, {-0.0120230, 0.0193744, 0.6773711}});
    }

    //DEGREES TO RADIANS
    public static double toRadians(double degrees) {
        // 180 DEGREES GIVES MATH.PI AND 90 GIVES MATH.PI / 2. DELTAE2000 NEEDS THIS BECAUSE IT
        // KEEPS ITS HUE ANGLES IN DEGREES WHILE MATH.COS AND MATH.SIN TAKE RADIANS.
        return degrees * Math.PI / 180;
    }

    //SQUARED DIFFERENCE
    public static double squaredDifference(double one, double two) {
        // THE RESULT IS NEVER NEGATIVE. FOR 3 AND 5 IT RETURNS 4. DELTAE76 ADDS UP THREE OF THESE,
        // ONE PER LAB COMPONENT.
        return (one - two) * (one - two);
    }

    //DELTA E 2000 (CIEDE2000) COLOR DIFFERENCE
    public static double deltaE2000(LabColor firstColor, LabColor secondColor) {
        // TAKING STANDARD WEIGHTING VALUES FOR LAB COMPARISONS
        double  kL              = 1;        //INITIALZE CONSTANT TO 1
        // KC AND KH, LIKE KL, DIVIDE THE CHROMA AND HUE TERMS FURTHER DOWN. WITH ALL THREE AT 1,
        // ONLY THE WEIGHTING FUNCTIONS SL, SC AND SH SCALE THE THREE DIFFERENCES.
        double  kC              = 1;        //INITIALZE CONSTANT TO 1
        double  kH              = 1;        //INITIALZE CONSTANT TO 1
        double  deltaL          = 0;        //INITIALZE VALUE
        double  deltaC          = 0;        //INITIALZE VALUE
        double  deltaH          = 0;        //INITIALZE VALUE
        double  l1              = 0;        //INITIALZE VALUE
        double  l2              = 0;        //INITIALZE VALUE
        double  a1              = 0;        //INITIALZE VALUE
        double  a2              = 0;        //INITIALZE VALUE
        double  b1              = 0;        //INITIALZE VALUE
        double  b2              = 0;        //INITIALZE VALUE
        double  cStarAverage    = 0;        //INITIALZE VALUE
        double  cStarAverageX7  = 0;        //INITIALZE VALUE
        double  G               = 0;        //INITIALZE VALUE
        double  a1Prime         = 0;        //INITIALZE VALUE
        double  a2Prime         = 0;        //INITIALZE VALUE
        double  c1Prime         = 0;        //INITIALZE VALUE
        double  c2Prime         = 0;        //INITIALZE VALUE
        double  h1Prime         = 0;        //INITIALZE VALUE
        double  h2Prime         = 0;        //INITIALZE VALUE
        double  deltaHPrime     = 0;        //INITIALZE VALUE
        double  cPrimeProduct   = 0;        //INITIALZE VALUE
        double  lMeanPrime      = 0;        //INITIALZE VALUE
        double  cMeanPrime      = 0;        //INITIALZE VALUE
        double  hMeanPrime      = 0;        //INITIALZE VALUE
        double  t               = 0;        //INITIALZE VALUE
        double  rC              = 0;        //INITIALZE VALUE
        double  lOffsetSquared  = 0;        //INITIALZE VALUE
        double  sL              = 0;        //INITIALZE VALUE
        double  sC              = 0;        //INITIALZE VALUE
        double  sH              = 0;        //INITIALZE VALUE
        double  dHPrime         = 0;        //INITIALZE VALUE
        double  lightnessTerm   = 0;        //INITIALZE VALUE
        double  chromaTerm      = 0;        //INITIALZE VALUE
        double  hueTerm         = 0;        //INITIALZE VALUE
        double  rotationTerm    = 0;        //INITIALZE VALUE
        double  rotationSine    = 0;        //INITIALZE VALUE
        double  cMeanPrimeX7    = 0;        //INITIALZE VALUE

        // THE STEPS ARE: STRETCH THE A* AXIS BY G, COMPUTE THE PRIMED CHROMA AND HUE OF EACH
        // COLOR, FORM THE LIGHTNESS, CHROMA AND HUE DIFFERENCES, DIVIDE EACH BY A WEIGHT THAT
        // DEPENDS ON THE MEAN COLOR, AND FINALLY ADD A ROTATION TERM THAT COUPLES CHROMA AND HUE.
        l1      = firstColor.a;             //GET FIRST COLOR L* VALUE
        l2      = secondColor.a;            //GET SECOND COLOR L* VALUE
        a1      = firstColor.b;             //GET FIRST COLOR a* VALUE
        a2      = secondColor.b;            //GET SECOND COLOR a* VALUE
        b1      = firstColor.c;             //GET FIRST COLOR b* VALUE
        b2      = secondColor.c;            //GET SECOND COLOR b* VALUE

        // G, COMPUTED BELOW FROM THIS MEAN OF THE TWO ORIGINAL CHROMAS, SCALES THE A* AXIS. G IS
        // 0.5 FOR NEUTRAL COLORS AND FALLS TOWARD 0 AS CHROMA GROWS. EXAMPLE: A MEAN CHROMA OF 25
        // MAKES THE RATIO 0.5, ITS SQUARE ROOT 0.7071, AND G = 0.5 * 0.2929 = 0.1464.
        cStarAverage = (Math.sqrt(Math.pow(a1, 2) + Math.pow(b1, 2)) + Math.sqrt(Math.pow(a2, 2) + Math.pow(b2, 2))) / 2;
        cStarAverageX7 = Math.pow(cStarAverage, 7);
        // 6103515625 IS 25^7
        G = 0.5 * (1 - Math.sqrt(cStarAverageX7 / (cStarAverageX7 + 6103515625l)));
        a1Prime = (1 + G) * a1;
        a2Prime = (1 + G) * a2;
        // ONLY A* IS STRETCHED. B* ENTERS THE NEW CHROMA UNCHANGED.
        c1Prime = Math.sqrt(Math.pow(a1Prime, 2) + Math.pow(b1, 2));
        c2Prime = Math.sqrt(Math.pow(a2Prime, 2) + Math.pow(b2, 2));
        // ATAN2 RETURNS AN ANGLE FROM -180 TO 180 DEGREES. ADDING 360 AND TAKING THE REMAINDER
        // MOVES IT INTO 0 UP TO 360. EXAMPLE: B* OF -1 WITH A' OF 0 GIVES -90, WHICH BECOMES 270.
        // WHEN A' AND B* ARE BOTH ZERO THE HUE IS 0.
        h1Prime = (Math.atan2(b1, a1Prime) * 180 / Math.PI + 360) % 360;
        h2Prime = (Math.atan2(b2, a2Prime) * 180 / Math.PI + 360) % 360;
        // SWAPPING THE TWO COLORS FLIPS THE SIGN OF EVERY DIFFERENCE. THE SQUARES AND THE CHROMA
        // TIMES HUE PRODUCT IN THE ROTATION TERM STAY THE SAME, SO THE ORDER OF THE ARGUMENTS DOES
        // NOT CHANGE THE RESULT. IDENTICAL COLORS GIVE ZERO.
        deltaL = l2 - l1;
        deltaC = c2Prime - c1Prime;
        // THIS ABSOLUTE GAP ONLY CHOOSES BRANCHES. THE SIGNED HUE DIFFERENCE IS BUILT IN DELTAH
        // BELOW.
        deltaHPrime = Math.abs(h1Prime - h2Prime);
        cPrimeProduct = c1Prime * c2Prime;

        // IF EITHER CHROMA IS ZERO THE HUE IS UNDEFINED, SO DELTAH IS SET TO ZERO. OTHERWISE THE
        // SIGNED DIFFERENCE IS WRAPPED INTO -180 TO 180. EXAMPLE: H1 350 AND H2 10 GIVE A GAP OF
        // 340, AND H2 IS NOT ABOVE H1, SO DELTAH = 10 - 350 + 360 = 20.
        if (cPrimeProduct == 0)
            deltaH = 0;
        else if (deltaHPrime <= 180)
            deltaH = h2Prime - h1Prime;
        else if ((deltaHPrime > 180) && (h2Prime <= h1Prime))
            deltaH = h2Prime - h1Prime + 360;
        else
            deltaH = h2Prime - h1Prime - 360;

        // MULTIPLYING DEGREES BY PI / 360 GIVES HALF THE ANGLE IN RADIANS, SO THIS IS 2 * SQRT(C1'
        // * C2') * SIN(DELTAH / 2). FROM HERE ON THE VARIABLE HOLDS A CHROMA-SCALED HUE
        // DIFFERENCE, NOT AN ANGLE.
        deltaH = 2 * Math.sqrt(cPrimeProduct) * Math.sin(deltaH * Math.PI / 360);
        lMeanPrime = (l1 + l2) / 2;
        cMeanPrime = (c1Prime + c2Prime) / 2;

        // THE MEAN HUE FOLLOWS THE SHORTER ARC. EXAMPLE: FOR H1 350 AND H2 10 THE GAP IS OVER 180
        // AND THE SUM OF 360 IS NOT BELOW 360, SO THE MEAN IS (360 - 360) / 2 = 0 RATHER THAN 180.
        // A ZERO CHROMA PRODUCT SETS THE MEAN HUE TO 0.
        if (cPrimeProduct == 0) {
            hMeanPrime = 0;
        } else {
            if (deltaHPrime <= 180) {
                hMeanPrime = (h1Prime + h2Prime) / 2;
            } else if ((deltaHPrime > 180) && ((h1Prime + h2Prime) < 360)) {
                hMeanPrime = ((h1Prime + h2Prime) + 360) / 2;
            } else {
                hMeanPrime = ((h1Prime + h2Prime) - 360) / 2;
            }
        }

        // SL GROWS AS THE MEAN LIGHTNESS MOVES AWAY FROM 50. EXAMPLE: AT A MEAN L* OF 50, SL IS 1.
        // AT 60 THE SQUARED OFFSET IS 100, SO SL = 1 + 1.5 / SQRT(120), ABOUT 1.137.
        lOffsetSquared = Math.pow((lMeanPrime - 50), 2);
        sL = 1 + ((0.015 * lOffsetSquared) / (Math.sqrt(20 + lOffsetSquared)));
        // T WEIGHTS THE HUE TERM ACCORDING TO THE MEAN HUE. EXAMPLE: AT A MEAN HUE OF 0, T = 1 -
        // 0.1472 + 0.24 + 0.3182 - 0.0908, ABOUT 1.320.
        t = 1 - 0.17 * Math.cos(toRadians(hMeanPrime - 30)) +
                0.24 * Math.cos(toRadians(2 * hMeanPrime)) +
                0.32 * Math.cos(toRadians((3 * hMeanPrime) + 6)) -
                0.2 * Math.cos(toRadians((4 * hMeanPrime) - 63));
        // SC AND SH GROW WITH MEAN CHROMA, SO THE SAME CHROMA OR HUE STEP COUNTS FOR LESS BETWEEN
        // SATURATED COLORS. EXAMPLE: AT A MEAN CHROMA OF 20, SC IS 1.9.
        sC = 1 + 0.045 * cMeanPrime;
        sH = 1 + 0.015 * cMeanPrime * t;
        // DHPRIME PEAKS AT 30 DEGREES WHEN THE MEAN HUE IS 275, AND FALLS OFF OVER A WIDTH OF 25
        // DEGREES. EXAMPLE: AT A MEAN HUE OF 300 IT IS 30 * E^-1, ABOUT 11.04.
        dHPrime = 30 * Math.exp(-Math.pow((hMeanPrime - 275) / 25, 2));
        cMeanPrimeX7 = Math.pow(cMeanPrime, 7);
        // RC USES THE SAME 25^7 RATIO AS G, BUT ON THE PRIMED MEAN CHROMA, AND IT IS DOUBLED. IT
        // THEREFORE RUNS FROM 0 TO JUST UNDER 2.
        rC = Math.sqrt(cMeanPrimeX7 / (cMeanPrimeX7 + 6103515625l)) * 2;
        lightnessTerm = deltaL / (kL * sL);
        chromaTerm = deltaC / (kC * sC);
        hueTerm = deltaH / (kH * sH);
        // THE ANGLE IS 2 * DHPRIME DEGREES, AND THE SINE IS NEGATED. DHPRIME IS NEAR ZERO FAR FROM
        // A MEAN HUE OF 275, SO THE ROTATION TERM ONLY MATTERS IN THAT HUE REGION.
        rotationSine = -Math.sin(toRadians(2 * dHPrime));
        // ROTATION TERM
        rotationTerm = rotationSine * rC * chromaTerm * hueTerm;
        // THE ROTATION TERM IS ADDED WITHOUT SQUARING, SO IT CAN BE NEGATIVE AND REDUCE THE SUM.
        return Math.sqrt(lightnessTerm * lightnessTerm + chromaTerm * chromaTerm + hueTerm * hueTerm + rotationTerm);
    }

    //GET 2 OR 10 DEGREE WHITEPOINT VALUES OF GIVEN ILLUMINANT
    public static ColorValues getWhitePoint(String illuminant, boolean two_deg) {
        // A NAME THAT IS NOT IN THE TABLE RETURNS NULL, AND XYZTOLAB OR LABTOXYZ THEN THROWS A
        // NULLPOINTEREXCEPTION WHEN READING ITS FIELDS. THE RETURNED OBJECT IS THE ONE STORED IN
        // THE MAP, SO ASSIGNING TO ITS FIELDS WOULD CHANGE EVERY LATER LOOKUP.
        HashMap<String, ColorValues> whitePoints;
        if(two_deg) {
            whitePoints = WHITE_POINTS_2DEG;
        } else {
            whitePoints = WHITE_POINTS_10DEG;
        }
        return whitePoints.get(illuminant);
    }

    //ADAPT XYZ VALUES USING THE BRADFORD MATRICES
    public static ColorValues adaptXyz(boolean two_deg, String illuminant, double theX, double theY, double theZ) {

        // EACH OUTPUT IS ONE MATRIX ROW MULTIPLIED BY THE INPUT VECTOR, AND THE INPUT SCALE IS
        // KEPT. EXAMPLE: WITH TRUE AND D65, THE INPUT 0, 100, 0 PICKS OUT THE MIDDLE COLUMN,
        // GIVING ABOUT -2.304, 100.994 AND -2.048.
        Double[][] adaptationMatrix = getAdaptationMatrix( illuminant, two_deg );
        double adaptedX = adaptationMatrix[0][0] * theX + adaptationMatrix[0][1] * theY + adaptationMatrix[0][2] * theZ;
        double adaptedY = adaptationMatrix[1][0] * theX + adaptationMatrix[1][1] * theY + adaptationMatrix[1][2] * theZ;
        double adaptedZ = adaptationMatrix[2][0] * theX + adaptationMatrix[2][1] * theY + adaptationMatrix[2][2] * theZ;

        // STRING.VALUEOF WRITES THE FULL DOUBLE WITH A DOT AS THE DECIMAL SEPARATOR, WHATEVER THE
        // LOCALE, SO DOUBLE.PARSEDOUBLE READS BACK THE SAME VALUE.
        ColorValues xyzColors = new ColorValues();
        xyzColors.first = String.valueOf(adaptedX);
        xyzColors.second = String.valueOf(adaptedY);
        xyzColors.third = String.valueOf(adaptedZ);

        return xyzColors;
    }

    //DELTA E DISTANCE
    //ALTERNATE NAME CIE76
    public static double deltaE76(LabColor color1, LabColor color2) {
        // THIS IS THE PLAIN EUCLIDEAN DISTANCE IN LAB, WITH NO WEIGHTING. EXAMPLE: (50, 0, 0) AND
        // (53, 4, 0) DIFFER BY 3 AND 4, SO THE RESULT IS 5.
        return Math.sqrt(squaredDifference(color1.a, color2.a) + squaredDifference(color1.b, color2.b) + squaredDifference(color1.c, color2.c));
    }

    //ADAPT XYZ VALUES USING THE ALTERNATE ADAPTATION MATRICES
    public static ColorValues adaptXyzAlternate(boolean two_deg, String illuminant, double theX, double theY, double theZ) {
        //OBSERVER ANGLE SELECTED BY BOOLEAN TWO_DEG
        Double[][] adaptationMatrix = getAdaptationMatrixAlt( illuminant, two_deg);
        // THIS IS THE SAME ROW BY VECTOR PRODUCT AS ADAPTXYZ; ONLY THE TABLE IS DIFFERENT. AN
        // ILLUMINANT WITHOUT AN ENTRY MAKES THE FIRST INDEXING THROW.
        double adaptedX = adaptationMatrix[0][0] * theX + adaptationMatrix[0][1] * theY + adaptationMatrix[0][2] * theZ;
        double adaptedY = adaptationMatrix[1][0] * theX + adaptationMatrix[1][1] * theY + adaptationMatrix[1][2] * theZ;
        double adaptedZ = adaptationMatrix[2][0] * theX + adaptationMatrix[2][1] * theY + adaptationMatrix[2][2] * theZ;

        ColorValues adaptedTriStim = new ColorValues();
        adaptedTriStim.first = String.valueOf(adaptedX);
        adaptedTriStim.second = String.valueOf(adaptedY);
        adaptedTriStim.third = String.valueOf(adaptedZ);

        return adaptedTriStim;
    }

    //GET 2 OR 10 DEGREE BRADFORD MATRIX TO ADAPT CIEXYZ VALUES
    public static Double[][] getAdaptationMatrix(String illuminant, boolean two_deg) {
        Double[][] adaptationMatrix;
        HashMap<String, Double[][]> matrix;

        // THE GETTER RETURNS THE ARRAY STORED IN THE MAP, NOT A COPY, SO A CALLER THAT WRITES INTO
        // IT CHANGES ALL LATER CONVERSIONS. THE SAME HOLDS FOR THE OTHER THREE MATRIX GETTERS.
        if(two_deg) {
            matrix = BRADFORD_2DEG;
            adaptationMatrix = matrix.get(illuminant);
        } else {
            matrix = BRADFORD_10DEG;
            adaptationMatrix = matrix.get(illuminant);
        }
        return adaptationMatrix;
    }

    //CONVERT XYZ VALUES TO CIELAB USING THE ILLUMINANT WHITE POINT
    public static ColorValues xyzToLab(boolean two_deg, String illuminant, double theX, double theY, double theZ) {
        // EACH COMPONENT IS DIVIDED BY THE WHITE POINT FOR THE CHOSEN ILLUMINANT AND OBSERVER, SO
        // X, Y AND Z MUST BE ON THE SAME 0 TO 100 SCALE AS THE TABLE. ALL TWELVE NAMES WORK HERE
        // BECAUSE NO MATRIX IS NEEDED.
        double XR, YR, ZR;
        double xVal = 0.0f;
        double yVal = 0.0f;
        double zVal = 0.0f;
        ColorValues labColors = new ColorValues();

        ColorValues whitePoint = getWhitePoint(illuminant, two_deg);
        xVal = Double.parseDouble( whitePoint.first );
        yVal = Double.parseDouble( whitePoint.second );
        zVal = Double.parseDouble( whitePoint.third  );

        // EXAMPLE: THE 2 DEGREE D65 WHITE POINT ITSELF GIVES RATIOS OF 1, SO FX, FY AND FZ ARE ALL
        // 1 AND THE LAB RESULT IS 100, 0, 0.
        XR = theX / xVal;
        YR = theY / yVal;
        ZR = theZ / zVal;

        double FX, FY, FZ;
        // ABOVE THE THRESHOLD THE CUBE ROOT IS USED. AT OR BELOW IT A STRAIGHT LINE IS USED, WHICH
        // AVOIDS THE STEEP SLOPE OF THE CUBE ROOT NEAR ZERO. NEGATIVE RATIOS ALSO TAKE THE LINEAR
        // BRANCH, SO THEY GIVE FINITE VALUES RATHER THAN THE NAN THAT MATH.POW WOULD RETURN.
        // EXAMPLE: YR 0.005 GIVES FY = (4.5165 + 16) / 116 = 0.17687 AND L* = 4.5165.
        if (XR > 0.008856451679035631)
            FX = Math.pow(XR, 1.0 / 3.0);
        else
            FX = (903.2962962962963 * XR + 16.0) / 116.0;

        if (YR > 0.008856451679035631)
            FY = Math.pow(YR, 1.0 / 3.0);
        else
            FY = (903.2962962962963 * YR + 16.0) / 116.0;

        if (ZR > 0.008856451679035631)
            FZ = Math.pow(ZR, 1.0 / 3.0);
        else
            FZ = (903.2962962962963 * ZR + 16.0) / 116.0;

        // L* DEPENDS ONLY ON FY, A* COMPARES X WITH Y, AND B* COMPARES Y WITH Z.
        labColors.first = String.valueOf( (116 * FY) - 16 );
        labColors.second = String.valueOf( 500 * (FX - FY) );
        labColors.third = String.valueOf( 200 * (FY - FZ) );

        return labColors;
    }

    //GET 2 OR 10 DEGREE RGB TO XYZ MATRIX TRANSFORMATION
    public static Double[][] getRgbToXyzMatrix(String illuminant, boolean two_deg) {
        Double[][] rgbToXyzMatrix;
        HashMap<String, Double[][]> matrix;

        // RGBTOXYZ IS THE ONLY CALLER IN THIS CLASS. A NAME WITHOUT A MATRIX GIVES NULL.
        if(two_deg) {
            matrix = RGB_TO_XYZ_2DEG;
            rgbToXyzMatrix = matrix.get(illuminant);
        } else {
            matrix = RGB_TO_XYZ_10DEG;
            rgbToXyzMatrix = matrix.get(illuminant);
        }
        return rgbToXyzMatrix;
    }

    //CONVERT CIELAB VALUES TO CLAMPED SRGB VALUES VIA CIEXYZ
    public static ColorValues labToRgb(boolean theTwoDeg, String theIlluminant, double theL, double theA, double theB) {
        //FIRST CONVERT LAB TO XYZ COLOR VALUES
        ColorValues firstIntermediateColors = labToXyz(theTwoDeg, theIlluminant, theL, theA, theB);
        //PARSE THE INTERMEDIATE XYZ VALUES
        double secondIntermediateX = Double.parseDouble( firstIntermediateColors.first );
        double secondIntermediateY = Double.parseDouble( firstIntermediateColors.second );
        double secondIntermediateZ = Double.parseDouble( firstIntermediateColors.third );
        //FINAL COLORS ARE LIMITED TO RANGE OF VALID COLORS
        // EXAMPLE: L* 100, a* 0, b* 0 WITH D65 AT 2 DEGREES GIVES THE D65 WHITE POINT AND THEN
        // 255, 255, 255.
        return xyzToRgbClamped(theTwoDeg, theIlluminant, secondIntermediateX, secondIntermediateY, secondIntermediateZ);
    }

    //GET 2 OR 10 DEGREE XYZ TO RGB MATRIX TRANSFORMATION
    public static Double[][] getXyzToRgbInverseMatrix(String illuminant, boolean two_deg) {
        Double[][] xyzToRgbMatrix;
        HashMap<String, Double[][]> matrix;

        // XYZTORGBCLAMPED IS THE ONLY CALLER IN THIS CLASS. AS WITH THE OTHER GETTERS, ONLY THE
        // EIGHT NAMES THAT HAVE MATRICES RETURN NON-NULL.
        if(two_deg) {
            matrix = XYZ_TO_RGB_2DEG;
            xyzToRgbMatrix = matrix.get(illuminant);
        } else {
            matrix = XYZ_TO_RGB_10DEG;
            xyzToRgbMatrix = matrix.get(illuminant);
        }
        return xyzToRgbMatrix;
    }


    /*
     * CONVERT XYZ TO SRGB USING A FIXED D50 MATRIX, CLAMPED TO 0 TO 255
     * THE OBSERVER AND ILLUMINANT PARAMETERS ARE NOT USED
     */
    public static ColorValues xyzD50ToRgb(boolean theTwoDeg, String theIlluminant, double theX, double theY, double theZ) {
        // THE INPUT IS EXPECTED ON A 0 TO 100 SCALE AND IS DIVIDED DOWN TO 0 TO 1 BEFORE THE
        // MATRIX.
        double xNormal = theX / 100;
        double yNormal = theY / 100;
        double zNormal = theZ / 100;

        double redNew = (3.1338561 * xNormal) - (1.6168667 * yNormal) - (0.4906146 * zNormal);
        double greenNew = (-0.9787684 * xNormal) + (1.9161415 * yNormal) + (0.0334540 * zNormal);
        double blueNew = (0.0719453 * xNormal) - (0.2289914 * yNormal) + (1.4052427 * zNormal);

        // THIS IS THE SRGB ENCODING. VALUES ABOVE THE THRESHOLD GO THROUGH THE 1 / 2.4 POWER
        // CURVE, AND THE REST GET A LINEAR SLOPE OF 12.92, WHICH ALSO KEEPS NEGATIVE VALUES AWAY
        // FROM MATH.POW. 2.4 IS A DOUBLE LITERAL, SO 1 / 2.4 IS ABOUT 0.4167, NOT INTEGER ZERO.
        if (redNew > 0.0031308)
            redNew = (1.055 * Math.pow(redNew, (1 / 2.4))) - 0.055;
        else
            redNew = 12.92 * redNew;

        if (greenNew > 0.0031308)
            greenNew = (1.055 * Math.pow(greenNew, (1 / 2.4))) - 0.055;
        else
            greenNew = 12.92 * greenNew;

        if (blueNew > 0.0031308)
            blueNew = (1.055 * Math.pow(blueNew, (1 / 2.4))) - 0.055;
        else
            blueNew = 12.92 * blueNew;

        // MATH.ROUND ON A DOUBLE RETURNS A LONG, HENCE THE CAST. ROUNDING HAPPENS BEFORE CLAMPING.
        int finalRed = (int) Math.round(redNew * 255);
        int finalGreen = (int) Math.round(greenNew * 255);
        int finalBlue = (int) Math.round(blueNew * 255);

        // EACH CHANNEL IS CLAMPED ON ITS OWN, SO AN OUT-OF-GAMUT COLOR CAN COME OUT WITH A
        // DIFFERENT HUE.
        if (finalRed > 255)
            finalRed = 255;
        else if (finalRed < 0)
            finalRed = 0;

        if (finalGreen > 255)
            finalGreen = 255;
        else if (finalGreen < 0)
            finalGreen = 0;

        if (finalBlue > 255)
            finalBlue = 255;
        else if (finalBlue < 0)
            finalBlue = 0;

        ColorValues rgbColors = new ColorValues();
        rgbColors.first = String.valueOf(finalRed);
        rgbColors.second = String.valueOf(finalGreen);
        rgbColors.third = String.valueOf(finalBlue);

        return rgbColors;
    }

    //GET 2 OR 10 DEGREE ALTERNATE ADAPTATION MATRIX
    public static Double[][] getAdaptationMatrixAlt(String illuminant, boolean two_deg) {
        Double[][] adaptationMatrixAlt;
        HashMap<String, Double[][]> matrix;

        if(two_deg) {
            matrix = ADAPTATION_2DEG;
            adaptationMatrixAlt = matrix.get(illuminant);
        } else {
            matrix = ADAPTATION_10DEG;
            adaptationMatrixAlt = matrix.get(illuminant);
        }
        return adaptationMatrixAlt;
    }

    //CONVERT XYZ TO SRGB, CLAMPED TO INTEGER VALUES 0 TO 255
    public static ColorValues xyzToRgbClamped(boolean theTwoDeg, String theIlluminant, double theXValueRaw, double theYValueRaw, double theZValueRaw ){
        // UNLIKE XYZD50TORGB, THIS METHOD TAKES ITS MATRIX FROM THE TABLES, SO THE FLAG AND NAME
        // MUST SELECT ONE OF THE EIGHT ENTRIES.
        double xNormal = theXValueRaw / 100;
        double yNormal = theYValueRaw / 100;
        double zNormal = theZValueRaw / 100;

        Double[][] xyzToRgbMatrix = getXyzToRgbInverseMatrix(theIlluminant, theTwoDeg);

        // THE MATRIX PRODUCT GIVES LINEAR RGB. OUT-OF-GAMUT COLORS CAN PUSH A CHANNEL BELOW 0 OR
        // ABOVE 1 HERE, AND ONLY THE FINAL CLAMP BRINGS IT BACK.
        double redNew = xyzToRgbMatrix[0][0] * xNormal + xyzToRgbMatrix[0][1] * yNormal + xyzToRgbMatrix[0][2] * zNormal;
        double      greenNew = xyzToRgbMatrix[1][0] * xNormal + xyzToRgbMatrix[1][1] * yNormal + xyzToRgbMatrix[1][2] * zNormal;
        double      blueNew = xyzToRgbMatrix[2][0] * xNormal + xyzToRgbMatrix[2][1] * yNormal + xyzToRgbMatrix[2][2] * zNormal;

        if (redNew > 0.0031308)
            redNew = (1.055 * Math.pow(redNew, (1 / 2.4))) - 0.055;
        else
            redNew = 12.92 * redNew;

        if (greenNew > 0.0031308)
            greenNew = ( 1.055 * Math.pow(greenNew, (1/2.4 ) ) ) - 0.055;
        else
            greenNew = 12.92 * greenNew;

        if (blueNew > 0.0031308)
            blueNew = ( 1.055 * Math.pow(blueNew, (1/2.4 ) ) ) - 0.055;
        else
            blueNew = 12.92 * blueNew;

        // EXAMPLE: A LINEAR RED OF 0.5 IS ENCODED AS 1.055 * 0.5^0.4167 - 0.055, ABOUT 0.7354, AND
        // ROUNDS TO 188.
        int finalRed = (int) Math.round( redNew * 255);
         int finalGreen = (int) Math.round( greenNew * 255);
         int finalBlue = (int) Math.round( blueNew * 255);

        // CLAMPING RUNS AFTER ROUNDING. EXAMPLE: A LINEAR 1.2 ENCODES TO ABOUT 1.083, WHICH GIVES
        // 276 AND THEN 255. A LINEAR -0.01 GIVES -33 AND THEN 0.
        if (finalRed > 255)
            finalRed = 255;
        else if (finalRed < 0)
            finalRed = 0;

        if (finalGreen > 255)
            finalGreen = 255;
        else if (finalGreen < 0)
            finalGreen = 0;

        if (finalBlue > 255)
            finalBlue = 255;
        else if (finalBlue < 0)
            finalBlue = 0;

        ColorValues rgbColors = new ColorValues();
        rgbColors.first = String.valueOf(finalRed);
        rgbColors.second = String.valueOf(finalGreen);
        rgbColors.third = String.valueOf(finalBlue);

        return rgbColors;
    }

    //CONVERT SRGB VALUES INTO CIEXYZ VALUES 0 TO 100 RANGE
    public static ColorValues rgbToXyz(boolean two_deg, String illuminant, double r, double g, double b) {
        //SCALE TO 0 TO 1
        double varR = r / 255;
        // THE INPUTS ARE EXPECTED IN 0 TO 255, BUT NOTHING CLAMPS THEM, SO VALUES OUTSIDE THAT
        // RANGE GIVE XYZ OUTSIDE THE WHITE POINT RANGE.
        double varG = g / 255;
        double varB = b / 255;

        // THIS UNDOES THE SRGB ENCODING IN XYZTORGBCLAMPED: THE 2.4 POWER ABOVE THE THRESHOLD,
        // DIVISION BY 12.92 BELOW IT. EXAMPLE: 128 / 255 = 0.50196, WHICH GIVES ((0.50196 + 0.055)
        // / 1.055)^2.4, ABOUT 0.2159.
        if (varR > 0.04045)
            varR = Math.pow((varR + 0.055) / 1.055, 2.4);
        else
            varR = varR / 12.92;

        if (varG > 0.04045)
            varG = Math.pow((varG + 0.055) / 1.055, 2.4);
        else
            varG = varG / 12.92;

        if (varB > 0.04045)
            varB = Math.pow((varB + 0.055) / 1.055, 2.4);
        else
            varB = varB / 12.92;

        //SCALE TO 0 TO 100 RANGE
        varR = varR * 100;
        // THE 0 TO 100 SCALE MATCHES THE WHITE POINT TABLES, SO THE RESULT CAN GO STRAIGHT INTO
        // XYZTOLAB. EXAMPLE: 255, 255, 255 WITH TRUE AND D65 GIVES ABOUT 95.047, 100 AND 108.883,
        // THE D65 WHITE POINT.
        varG = varG * 100;
        varB = varB * 100;

        Double[][] rgbToXyzMatrix = getRgbToXyzMatrix(illuminant, two_deg );

        ColorValues xyzColors = new ColorValues();
        xyzColors.first = String.valueOf( rgbToXyzMatrix[0][0] * varR + rgbToXyzMatrix[0][1] * varG + rgbToXyzMatrix[0][2] * varB);
        xyzColors.second = String.valueOf( rgbToXyzMatrix[1][0] * varR + rgbToXyzMatrix[1][1] * varG + rgbToXyzMatrix[1][2] * varB);
        xyzColors.third = String.valueOf( rgbToXyzMatrix[2][0] * varR + rgbToXyzMatrix[2][1] * varG + rgbToXyzMatrix[2][2] * varB);

        return xyzColors;
    }

    /**
     * CONVERT CIELAB VALUES TO CIEXYZ USING THE ILLUMINANT WHITE POINT
     */
    public static ColorValues labToXyz(boolean two_deg, String illuminant, double theL, double theA, double theB) {
        double xRatio;
        double yRatio;
        double zRatio;

        // THIS REVERSES XYZTOLAB. FY COMES FROM L* ALONE, FX ADDS A* / 500 TO IT, AND FZ SUBTRACTS
        // B* / 200.
        double FY = (theL + 16) / 116.0;
        double FX = theA / 500 + FY;
        double FZ = FY - theB / 200;

        // THE CUBE IS USED WHEN IT EXCEEDS THE SAME THRESHOLD XYZTOLAB TESTS. OTHERWISE THE LINEAR
        // SEGMENT IS SOLVED FOR THE RATIO.
        if (Math.pow(FX, 3) > 0.008856451679035631)
            xRatio = Math.pow(FX, 3);
        else
            xRatio = ((FX * 116) - 16) / 903.2962962962963;


        // THE Y BRANCH TESTS L* AGAINST 8 DIRECTLY, INSTEAD OF CUBING FY. EXAMPLE: L* 50 GIVES FY
        // = 0.568966 AND A Y RATIO OF 0.18419. L* 4 GIVES 4 / 903.296 = 0.004428.
        if (theL > 8.0)
            yRatio = Math.pow(FY, 3);
        else
            yRatio = theL / 903.2962962962963;

        if (Math.pow(FZ, 3) > 0.008856451679035631)
            zRatio = Math.pow(FZ, 3);
        else
            zRatio = ((116 * FZ) - 16) / 903.2962962962963;

        //SCALE BY THE ILLUMINANT WHITE POINT
        ColorValues whitePoint = getWhitePoint(illuminant, two_deg );
        // THE WHITE POINT IS ONLY READ AFTER THE RATIOS ARE COMPUTED. ANY OF THE TWELVE NAMES
        // WORKS. EXAMPLE: L* 50, A* 0, B* 0 WITH TRUE AND D65 GIVES ABOUT 17.506, 18.419 AND
        // 20.055.
        double whitePointX = Double.parseDouble( whitePoint.first );
        double whitePointY = Double.parseDouble( whitePoint.second);
        double whitePointZ = Double.parseDouble( whitePoint.third );

        ColorValues xyzColors = new ColorValues();
        xyzColors.first = String.valueOf( whitePointX * xRatio );
        xyzColors.second = String.valueOf( whitePointY * yRatio );
        xyzColors.third = String.valueOf( whitePointZ * zRatio );

        return xyzColors;
    }

    //CONVERT XYZ TO LINEAR ACESCG RGB, FORMATTED TO FOUR DECIMALS
    public static ColorValues xyzToAcesCg(boolean two_deg, String illuminant, double theX, double theY, double theZ) {

        // THE FLAG AND NAME ARE IGNORED. ONLY THE FIXED MATRIX IS USED, AND RESULTS BELOW 0 OR
        // ABOVE 1 ARE KEPT AS THEY ARE.
        double varX = theX / 100.00;
        double varY = theY / 100.00;
        double varZ = theZ / 100.00;

        // EXAMPLE: X 0, Y 100, Z 0 PICKS OUT THE MIDDLE COLUMN, GIVING -0.3518, 1.6393 AND -0.0225
        // AFTER FORMATTING.
        double red = XYZ_TO_ACESCG[0][0] * varX + XYZ_TO_ACESCG[0][1] * varY + XYZ_TO_ACESCG[0][2] * varZ;
        double green = XYZ_TO_ACESCG[1][0] * varX + XYZ_TO_ACESCG[1][1] * varY + XYZ_TO_ACESCG[1][2] * varZ;
        double blue = XYZ_TO_ACESCG[2][0] * varX + XYZ_TO_ACESCG[2][1] * varY + XYZ_TO_ACESCG[2][2] * varZ;

        ColorValues rgbColors = new ColorValues();
        // LOCALE.US FORCES A DOT AS THE DECIMAL SEPARATOR WHATEVER THE DEVICE LOCALE, SO
        // DOUBLE.PARSEDOUBLE CAN READ THE TEXT BACK. ONLY FOUR DECIMALS ARE KEPT.
        rgbColors.first = String.format(Locale.US, "%.4f", red );
        rgbColors.second = String.format(Locale.US, "%.4f", green );
        rgbColors.third = String.format(Locale.US, "%.4f", blue );

        return rgbColors;
    }

    //CONVERT XYZ TO LINEAR ACES RGB, FORMATTED TO FOUR DECIMALS
    public static ColorValues xyzToAces(boolean two_deg, String illuminant, double theX, double theY, double theZ) {

        // SAME STEPS AS XYZTOACESCG WITH THE ACES MATRIX. THE RESULTS ARE LINEAR AND UNCLAMPED,
        // AND THE OBSERVER AND ILLUMINANT ARE IGNORED.
        double varX = theX / 100.00;
        double varY = theY / 100.00;
        double varZ = theZ / 100.00;

        // EXAMPLE: X 100, Y 0, Z 0 GIVES THE FIRST COLUMN: 1.0158, -0.5078 AND 0.0085.
        double red = XYZ_TO_ACES[0][0] * varX + XYZ_TO_ACES[0][1] * varY + XYZ_TO_ACES[0][2] * varZ;
        double green = XYZ_TO_ACES[1][0] * varX + XYZ_TO_ACES[1][1] * varY + XYZ_TO_ACES[1][2] * varZ;
        double blue = XYZ_TO_ACES[2][0] * varX + XYZ_TO_ACES[2][1] * varY + XYZ_TO_ACES[2][2] * varZ;

        ColorValues rgbColors = new ColorValues();
        rgbColors.first = String.format(Locale.US, "%.4f", red );
        rgbColors.second = String.format(Locale.US, "%.4f", green );
        rgbColors.third = String.format(Locale.US, "%.4f", blue );

        return rgbColors;
    }

    //CONVERT XYZ TO LINEAR SRGB, FORMATTED TO FOUR DECIMALS
    public static ColorValues xyzToLinearSrgb(boolean two_deg, String illuminant, double theX, double theY, double theZ) {

        // SAME STEPS AS XYZTOACESCG WITH THE LINEAR SRGB MATRIX. THE RESULTS ARE LINEAR AND
        // UNCLAMPED, AND THE OBSERVER AND ILLUMINANT ARE IGNORED.
        double varX = theX / 100.00;
        double varY = theY / 100.00;
        double varZ = theZ / 100.00;

        // EXAMPLE: X 0, Y 0, Z 100 GIVES THE LAST COLUMN: -0.4907, 0.0334 AND 1.4052.
        double red = XYZ_TO_LINEAR_SRGB[0][0] * varX + XYZ_TO_LINEAR_SRGB[0][1] * varY + XYZ_TO_LINEAR_SRGB[0][2] * varZ;
        double green = XYZ_TO_LINEAR_SRGB[1][0] * varX + XYZ_TO_LINEAR_SRGB[1][1] * varY + XYZ_TO_LINEAR_SRGB[1][2] * varZ;
        double blue = XYZ_TO_LINEAR_SRGB[2][0] * varX + XYZ_TO_LINEAR_SRGB[2][1] * varY + XYZ_TO_LINEAR_SRGB[2][2] * varZ;

        ColorValues rgbColors = new ColorValues();
        rgbColors.first = String.format(Locale.US, "%.4f", red );
        rgbColors.second = String.format(Locale.US, "%.4f", green );
        rgbColors.third = String.format(Locale.US, "%.4f", blue );

        return rgbColors;
    }
}
