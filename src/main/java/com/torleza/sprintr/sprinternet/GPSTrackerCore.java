/*
 * Android bound service that takes location fixes from the GPS and network providers and posts
 * each one, with battery level and a reverse-geocoded address, to the devicedata REST endpoint.
 * onCreate registers a battery receiver. Neither onCreate nor onBind calls start, so a caller must
 * invoke it to create the LocationManager and register both listeners; onDestroy undoes both.
 * Every fix is stored in the static lastLocation and sent on a new thread. A GPS status listener
 * and the provider callbacks keep the static lastStatus string describing permission, provider and
 * fix state.
 */
package com.torleza.sprintr.sprinternet;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.torleza.sprintr.register.Keys;
import com.torleza.sprintr.register.MyPreferences;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GPSTrackerCore extends Service {

    /**
     * Static, so code outside the service can read the newest fix from either provider. It is null
     * until the first onLocationChanged.
     */
    public static Location lastLocation = null;
    /**
     * Holds one of the GPS_* strings set by checkOverallStatus or statusChanged. It is null until
     * the first check runs.
     */
    public static String lastStatus;
    private final LocationServiceBinder binder = new LocationServiceBinder();
    private final String TAG = "gpstrackercore";
    protected LocationManager mLocationManager = null;
    /**
     * One listener per provider, with GPS first. start registers them and onDestroy removes them.
     */
    protected LocationListener[] mLocationListeners = new LocationListener[] {
        new LocationListener(LocationManager.GPS_PROVIDER),
        new LocationListener(LocationManager.NETWORK_PROVIDER)
    };
    private Context context;
    /**
     * The raw "level" extra of the battery broadcast (0 if absent), kept as text. It is null until
     * the first broadcast; a null value makes JSONObject.put drop batLev from the payload.
     */
    private String batteryLevel;
    private GpsStatus.Listener gpsStatusListener;
    /**
     * True from GPS_EVENT_FIRST_FIX until the next started or stopped event.
     */
    private boolean gpsFixed;
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra("level", 0);
            batteryLevel = String.valueOf(level);
        }
    };

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // soon after registering.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        super.onCreate();
        context = getApplicationContext();
    }

    protected void start() {
        initializeLocationManager();
        for (LocationListener listener : mLocationListeners) {
            // GPS is registered before network. An exception on one provider does not skip the
            // other.
            try {
                mLocationManager.requestLocationUpdates(listener.provider, Globals.LOCATION_INTERVAL, Globals.LOCATION_DISTANCE, listener);
            } catch (SecurityException e) {
                Log.i(TAG, "fail to request location update, ignore", e);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "gps provider does not exist " + e.getMessage());
            }
        }
    }

    /**
     * Its body runs only while mLocationManager is null, so it runs at most once. Without
     * fine-location permission it returns right after getting the manager: no status listener is
     * added and lastStatus is not set here. start then still calls requestLocationUpdates and
     * catches the SecurityException that follows.
     */
    private void initializeLocationManager() {
        Log.e(TAG, "initializeLocationManager - LOCATION_INTERVAL: " + Globals.LOCATION_INTERVAL + " LOCATION_DISTANCE: " + Globals.LOCATION_DISTANCE);
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            try {
                GpsStatus.Listener listener = new GpsStatus.Listener() {
                    @Override
                    public void onGpsStatusChanged(int event)
                    {
                        statusChanged(event);
                    }
                };
                mLocationManager.addGpsStatusListener(listener);
                // Kept once added, so onDestroy removes it.
                gpsStatusListener = listener;
                checkOverallStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The event code refines lastStatus only when everything is enabled. Otherwise the value set
     * by checkOverallStatus stays. Satellite updates after the first fix keep it fixed until the
     * GPS starts or stops again.
     */
    private void statusChanged(int event) {
        if(checkOverallStatus()) {
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    gpsFixed = true;
                    lastStatus = "GPS_FIXED";
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    lastStatus = gpsFixed ? "GPS_FIXED" : "GPS_SEARCHING";
                    break;
                case GpsStatus.GPS_EVENT_STARTED:
                    gpsFixed = false;
                    lastStatus = "GPS_SEARCHING";
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    gpsFixed = false;
                    lastStatus = "GPS_STOPPED";
                    break;
            }
        }
        Log.d(TAG, "status: " + lastStatus);
    }

    /**
     * Sets lastStatus from permission and provider settings and returns true only for GPS_ENABLED.
     * When isLocationGPSValid fails, network-enabled is checked before GPS-enabled, so an enabled
     * network provider gives GPS_ENABLED_NETWORK_ONLY whatever the GPS setting is.
     */
    private boolean checkOverallStatus() {
        if(!PermissionsActivity.isLocationPermissionValid(this)){
            lastStatus = "GPS_NO_PERMISSION";
        }else if(!PermissionsActivity.isLocationGPSValid(this)){
            if(PermissionsActivity.isLocationNetworkEnabled(this)){
                lastStatus = "GPS_ENABLED_NETWORK_ONLY";
            }else if(PermissionsActivity.isLocationGPSEnabled(this)){
                lastStatus = "GPS_ENABLED_GPS_ONLY";
            }else{
                lastStatus = "GPS_NOT_ENABLED";
            }
        }else{
            lastStatus = "GPS_ENABLED";
            return true;
        }
        Log.d(TAG, "status: " + lastStatus);
        return false;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy called");
        unregisterReceiver(batteryReceiver);
        if (mLocationManager != null) {
            if (gpsStatusListener != null)
                mLocationManager.removeGpsStatusListener(gpsStatusListener);
            for (LocationListener mLocationListener : mLocationListeners) {
                try {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    mLocationManager.removeUpdates(mLocationListener);
                } catch (Exception ex) {
                    Log.i(TAG, "fail to remove location listener, ignore", ex);
                }
            }
        }
        super.onDestroy();
    }

    /**
     * onBind hands this binder to clients. getService gives them the running instance, for example
     * so they can call start.
     */
    public class LocationServiceBinder extends Binder {
        public GPSTrackerCore getService() {
            return GPSTrackerCore.this;
        }
    }

    protected class LocationListener implements android.location.LocationListener
    {
        public final String provider;

        public LocationListener(String provider)
        {
            this.provider = provider;
            Log.e(TAG, "LocationListener " + provider);
        }

        @Override
        public void onLocationChanged(Location location)
        {
            Log.e(TAG, "onLocationChanged: " + location + " " + location.getProvider());
            lastLocation = location;
            // Sending looks up the address, which blocks, so it runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendLocation(location);
                }
            }).start();
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Log.e(TAG, "onProviderDisabled: " + provider);
            // Re-evaluates lastStatus, so turning a provider off or on in settings shows up
            // without waiting for a GPS event.
            checkOverallStatus();
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Log.e(TAG, "onProviderEnabled: " + provider);
            checkOverallStatus();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            Log.e(TAG, "onStatusChanged: " + provider);
        }
    }

    /**
     * Builds the devicedata payload from the driver id in preferences, the coordinates, the
     * battery level, the provider code from parseProvider and the address fields from
     * addGeoLocation. If a JSONException occurs, filling stops, but the partly built object is
     * still posted.
     */
    protected void sendLocation(Location location) {
        JSONObject jobj = new JSONObject();
        try {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            jobj.put("driverID", getDriverID());
            jobj.put("gpsLat", lat);
            jobj.put("gpsLon", lon);
            jobj.put("batLev", batteryLevel);
            jobj.put("gpsType", parseProvider(location.getProvider()));
            jobj = addGeoLocation(jobj, lat, lon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MakeRestRequest mrr = new MakeRestRequest(RestType.POST, "devicedata", jobj.toString(), true);
        mrr.runAsync(context, null);
    }

    /**
     * Returns the stored driver id, or an empty string if reading preferences throws.
     */
    private String getDriverID() {
        String drid = "";
        try {
            drid = MyPreferences.getInstance(this).get(Keys.DRIVERID);
        } catch (Exception e){
            e.printStackTrace();
        }
        return drid;
    }

    /**
     * Asks the Geocoder for at most one address. Any failure is caught, such as get(0) on an empty
     * result or a geocoder I/O error, and the object is returned with whatever fields were added
     * before it.
     */
    private JSONObject addGeoLocation(JSONObject jobj, double lat, double lon) {
        if(jobj != null) {
            try {
                Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                Address address = geocoder.getFromLocation(lat, lon, 1).get(0);
                jobj.put("gpsCountry", address.getCountryCode());
                jobj.put("gpsStreet", parseStreetName(address.getAddressLine(0)));
                jobj.put("gpsZip", address.getPostalCode());
                jobj.put("gpsCity", address.getLocality());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jobj;
    }

    /**
     * Keeps the text before the first comma, so "A, B, C" gives "A". Null or empty input gives an
     * empty string.
     */
    private String parseStreetName(String addressLine) {
        String res = "";
        if(!TextUtils.isEmpty(addressLine)) {
            String[] split = addressLine.split(",");
            if (split.length > 0) {
                res = split[0];
            } else {
                res = addressLine;
            }
        }
        return res;
    }

    /**
     * Maps provider names to the numeric gpsType without regard to case: "gps" gives 1, "network"
     * gives 2, and any other name gives 3.
     */
    private int parseProvider(String provider) {
        if(provider.toLowerCase().equals("gps")){
            return 1;
        }else if(provider.toLowerCase().equals("network")) {
            return 2;
        }else{
            return 3;
        }
    }
}
