package com.talriza.watchbase.service.sportservice.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exact decimal arithmetic for the sport totals: values go through their decimal text, so 0.1f -
 * 0.2f gives -0.1 and not a binary remainder.
 */
public class SportMathUtil {

    private static final int DIV_SCALE = 10;

    public static float add(float v1, float v2) {
        // Float.toString gives the shortest text, so 0.1f enters as 0.1 and not as its longer
        // binary expansion.
        return new BigDecimal(Float.toString(v1)).add(new BigDecimal(Float.toString(v2))).floatValue();
    }

    public static float sub(float v1, float v2) {
        return new BigDecimal(Float.toString(v1)).subtract(new BigDecimal(Float.toString(v2))).floatValue();
    }

    public static double sub(double v1, double v2) {
        return new BigDecimal(Double.toString(v1)).subtract(new BigDecimal(Double.toString(v2))).doubleValue();
    }

    public static float div(float v1, int v2) {
        return new BigDecimal(Float.toString(v1))
                .divide(new BigDecimal(v2), DIV_SCALE, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * Rounds half up to the given number of decimals, e.g. round(1.2345, 3) gives 1.235.
     */
    public static double round(double v, int scale) {
        return new BigDecimal(Double.toString(v)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }
}
