/*
 * Fallbacks for absent text: null, or in the two-argument form also empty, gives the default;
 * validInt gives its default for null or unparsable input.
 */
package com.brarora.util;

public class StringTool {

    public static String validString(String s) {

        return (s == null ? "" : s);
    }

    public static String validString(String s, String def) {

        return (s == null || s.equals("") ? def : s);
    }

    public static int validInt(String s, int def) {

        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
