/*
 * Builds a new SimpleDateFormat for the given pattern with the Dutch (Netherlands) locale,
 * optionally fixed to the Europe/Brussels time zone instead of the device default.
 */
package com.torleza.sprintr;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormat {

        static public SimpleDateFormat format(String pattern, boolean brusselsZone) {
            SimpleDateFormat format = new SimpleDateFormat(pattern,  new Locale("nl", "NL"));
            if(brusselsZone) {
                format.setTimeZone(TimeZone.getTimeZone("Europe/Brussels"));
            }
            return format;
        }

}
