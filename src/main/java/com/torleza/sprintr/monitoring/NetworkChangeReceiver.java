/*
 * Broadcast receiver that, for each broadcast it gets, shows the status text NetworkUtil returns
 * for the context as a long toast and logs it.
 */
package com.torleza.sprintr.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String status = NetworkUtil.getConnectivityStatusString(context);
        Toast.makeText(context, status, Toast.LENGTH_LONG).show();
        Log.d("monitoring", status);
    }
}
