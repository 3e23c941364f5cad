/*
 * Formats a color as "#RRGGBB", masking off the top byte: 0xFF336699 gives "#336699".
 */
package com.cydelin.android.poolCare.util.helpers;

public class ColorHelper {

    public static String colorToHex(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

}
