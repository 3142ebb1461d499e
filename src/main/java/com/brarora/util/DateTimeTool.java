/*
 * Formats the current moment in the default time zone, as a yyyy-MM-dd date or a 24-hour HH:mm:ss
 * time.
 */
package com.brarora.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeTool {

    public static String dateString() {

        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static String timeString() {

        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }
}
