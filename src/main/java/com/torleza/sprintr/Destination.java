/*
 * Serializable holder for one stop of an order. DataRequest fills it field by field, and its own
 * helpers format its dates for display. Until those fields are set it is an OPEN stop with status
 * AVAILABLE. Dates are formatted as dd/MM/yy and times as HH:mm in the Brussels zone. When a
 * Context is given, a date that falls on the current day is replaced by the localised "today"
 * string.
 */
package com.torleza.sprintr;

import android.content.Context;
import android.text.format.DateUtils;

import com.torleza.sprintr.asxsprint.DestinationStatus;
import com.torleza.sprintr.sprinternet.InstructionSet;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Destination implements Serializable {
    private static final long serialVersionUID = 1L;

    public int destId;
    public DestinationType type;
    public String company;
    public int prefixTime;
    public Date fromTime;
    public Date toTime;

    public String address1;
    public String address2;
    public double latTo;
    public double lonTo;
    public String zipcode;
    public String countryCode;
    public String city;
    public String contactp;
    public String phone;
    public String clientRef;
    public String dremarks;
    public String signersName;
    public String signersArrival;
    public String signersDeparture;
    public String signersGender;
    public String signersRemarks;
    public InstructionSet instructionSet;
    public OrderStatus orderStatus = OrderStatus.AVAILABLE;
    public DestinationStatus dlock = DestinationStatus.OPEN;

    public boolean isNextStop = false;
    public int stopNr;
    public boolean hasDocs = false;

    /**
     * Any dlock other than OPEN counts as finished.
     */
    public boolean isFinished() {
        return (dlock != DestinationStatus.OPEN);
    }

    public boolean hasInstructionSet() {
        // True only when there is a set with at least one instruction.
        if(instructionSet != null && instructionSet.instructions != null && instructionSet.instructions.size() > 0) {
            return true;
        }
        return false;
    }

    public String getFromDateString(Context context) {
        return getDateString(context, fromTime);
    }

    public String getToDateString(Context context) {
        return getDateString(context, toTime);
    }

    private String getDateString(Context context, Date timeToDate) {
        String time = "";

        if (timeToDate != null) {
            try {
                if (context != null) {

                    // DateUtils.isToday compares against the device clock and its default time
                    // zone, while the formatted text below uses the Brussels zone.
                    if (DateUtils.isToday(timeToDate.getTime())) {
                        time = context.getResources().getString(R.string.today);
                    } else {
                        SimpleDateFormat dateFormatter = DateFormat.format("dd/MM/yy", true);
                        time = dateFormatter.format(timeToDate);
                    }
                } else {
                    // Without a Context the "today" check is skipped, because the string resource
                    // cannot be read.
                    SimpleDateFormat dateFormatter = DateFormat.format("dd/MM/yy", true);
                    time = dateFormatter.format(timeToDate);
                }
            } catch (Exception e) {
                Log.d("destination getdate", e);
            }
        }

        return time;
    }

    public String getFromTimeString() {
        return getTimeString(fromTime);
    }

    public String getToTimeString() {
        return getTimeString(toTime);
    }

    private String getTimeString(Date timeToDate) {
        String time = "";

        // A null time gives an empty string, and so does a formatting failure, which is reported
        // through the package's Log.
        if (timeToDate != null) {
            try {
                SimpleDateFormat dateFormatter = DateFormat.format("HH:mm", true);
                time = dateFormatter.format(timeToDate);
            } catch (Exception e) {
                Log.d("destination gettime", e);
            }
        }

        return time;
    }
}
