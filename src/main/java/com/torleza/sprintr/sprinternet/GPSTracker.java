package com.torleza.sprintr.sprinternet;

import android.content.Intent;

/**
 * The started form of GPSTrackerCore: MainApplication starts and stops it, and each start begins
 * the location updates.
 */
public class GPSTracker extends GPSTrackerCore {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start();
        return START_STICKY;
    }
}
