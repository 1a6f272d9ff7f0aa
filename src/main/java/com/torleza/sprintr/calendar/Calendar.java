/*
 * A plain record of one absence entry that round-trips to JSON with Gson for storage and formats
 * its start and end days for display. Callers fill the public fields directly. The JSON
 * constructor parses into a temporary instance and copies each field across.
 */
package com.torleza.sprintr.calendar;

import com.google.gson.Gson;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Calendar {
    public String reason;
    public String description;
    public CalendarDay startDay;
    public String startTime;
    public CalendarDay endDay;
    public String endTime;

    public Calendar() {
    }

    public Calendar(String json) {
        Gson gson = new Gson();
        Calendar calendar = gson.fromJson(json, Calendar.class);
        this.reason = calendar.reason;
        this.description = calendar.description;
        this.startDay = calendar.startDay;
        this.endDay = calendar.endDay;
        this.endTime = calendar.endTime;
        this.startTime = calendar.startTime;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String formatStart() {
        return format(startDay);
    }

    public String formatEnd() {
        return format(endDay);
    }

    /**
     * Returns null for a missing day. Otherwise it gives the day, month and two-digit year joined
     * by dashes.
     */
    private String format(CalendarDay day) {
        String formatted = null;
        if (day != null) {
            Date d = day.getDate();
            formatted = new SimpleDateFormat("dd-MM-yy").format(d);
        }

        return formatted;
    }
}
