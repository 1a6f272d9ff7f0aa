/*
 * Holds one position fix as strings (latitude, longitude and epoch-millisecond time) tagged with a
 * LocationType, and optionally a reverse-geocoded street, city, zip and country. The Location
 * constructor converts its numbers with String.valueOf and delegates to the four-argument
 * constructor. The address constructor also delegates there, then marks the object as
 * reverse-geocoded, which decides whether toString prints the address lines.
 */
package com.torleza.sprintr.sprinternet;

import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AddressLocation implements Serializable {

    public final String lat, lon, timestamp;
    public final LocationType type;
    /**
     * These stay null unless the address constructor sets them.
     */
    public String street, city, zip, country;
    private boolean isRevGeo;

    public AddressLocation(Location loc, LocationType type){
        this(String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()), String.valueOf(loc.getTime()), type);
    }

    public AddressLocation(String lat, String lon, String timestamp, LocationType type){
        this.lat = lat;
        this.lon = lon;
        this.timestamp = timestamp;
        this.isRevGeo = false;
        this.type = type;
    }

    public AddressLocation(String lat, String lon, String street, String city, String country, String zip, String timestamp, LocationType type){
        this(lat, lon, timestamp, type);
        this.street = street;
        this.city = city;
        this.zip = zip;
        this.country = country;
        this.isRevGeo = true;
    }

    /**
     * Reads timestamp as epoch milliseconds and formats it in the default time zone; for example
     * "0" in UTC gives 1970-01-01 00:00:00. An empty timestamp or "-1" gives an empty string. Text
     * that is not a number makes Long.valueOf throw NumberFormatException, which is outside the
     * try.
     */
    public String getDateTime() {

        String dateTimeStr = "";
        Long time = 0L;
        if(!TextUtils.isEmpty(this.timestamp)) {
            time = Long.valueOf(this.timestamp);
            if(!time.equals(-1L)) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date netDate = (new Date(time));
                    dateTimeStr = sdf.format(netDate);
                } catch (Exception ignored) {}
            }
        }
        return dateTimeStr;
    }

    @NonNull
    @Override
    public String toString() {
        String result = "";
        result += "Lat: " + lat + "\n";
        result += "Lon: " + lon + "\n";
        result += "Time: " + getDateTime() + "\n";
        if(isRevGeo){
            result += street + "\n";
            result += city + "\n";
            result += zip + "\n";
            result += country + "\n";
        }
        return result;
    }
}
