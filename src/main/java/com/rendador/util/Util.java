package com.rendador.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parsers for the values in server XML.
 */
public class Util {

    /**
     * 0 for null or anything that is not a decimal int; surrounding white space is ignored.
     */
    public static int getInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 0 for null or anything that is not a decimal long; surrounding white space is ignored.
     */
    public static long getLong(String s) {
        try {
            return s == null ? 0L : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Dates are sent as "yyyy-MM-dd" or, when only the year is known, "yyyy". Null when the value
     * has neither form.
     */
    public static Date getDate(String s) {
        if (s == null) {
            return null;
        }
        String v = s.trim();
        String pattern = v.length() == 4 ? "yyyy" : "yyyy-MM-dd";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(v);
        } catch (ParseException e) {
            return null;
        }
    }
}
