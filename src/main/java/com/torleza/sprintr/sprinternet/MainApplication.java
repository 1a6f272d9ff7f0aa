/*
 * Application subclass that exposes itself through a static instance and registers a connectivity
 * receiver for the life of the process. It also starts and stops the GPSTracker service; startGPS
 * and stopGPS share gpsIntent, so a stop targets the last service started.
 */
package com.torleza.sprintr.sprinternet;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.StrictMode;
import android.util.Log;

import com.torleza.sprintr.monitoring.NetworkChangeReceiver;

public class MainApplication extends Application
{
    private final String TAG = "mainapplication";
    private static MainApplication instance;
    private Context mContext;
    private Intent gpsIntent;

    public MainApplication()
    {
        // The instance is set when the system constructs the application, so getInstance works
        // before onCreate, but getContext returns null until onCreate runs.
        instance = this;
    }

    public Context getContext()
    {
        Log.d("restrequest", "start");
        return mContext;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        mContext = getApplicationContext();

        // Installs a VM policy built with no detections or penalties, replacing any policy set
        // earlier.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static MainApplication getInstance()
    {
        return instance;
    }

    public void startGPS()
    {
        Log.d(TAG, "start gps");
        gpsIntent = new Intent(this, GPSTracker.class);
        startService(gpsIntent);
    }

    public void stopGPS()
    {
        // Does nothing unless startGPS ran since the last stop, so a second call in a row does
        // nothing.
        if(gpsIntent != null)
        {
            Log.d(TAG, "stop gps");
            stopService(gpsIntent);
            gpsIntent = null;
        }
    }
}
