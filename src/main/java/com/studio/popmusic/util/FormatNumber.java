package com.studio.popmusic.util;

/**
 * Compact counts: 999 stays "999", 1234 gives "1.2K", 2500000 gives "2.5M". The decimal is cut,
 * not rounded, and a ".0" is dropped.
 */
public class FormatNumber {
    private static final String[] UNITS = {"K", "M", "B"};

    public static String format(int number) {
        if (number < 1000) {
            return String.valueOf(number);
        }
        long divisor = 1000;
        int unit = 0;
        while (unit < UNITS.length - 1 && number >= divisor * 1000) {
            divisor *= 1000;
            unit++;
        }
        long tenths = number * 10L / divisor;
        String value = tenths % 10 == 0 ? String.valueOf(tenths / 10) : (tenths / 10) + "." + (tenths % 10);
        return value + UNITS[unit];
    }
}
