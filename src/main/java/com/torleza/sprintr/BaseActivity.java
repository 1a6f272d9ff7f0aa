/*
 * Base activity for the app's screens: on every resume it cancels all notifications this app has
 * posted, and when it is destroyed it stops the shared alert sound that Actions plays.
 */
package com.torleza.sprintr;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

public class BaseActivity extends Activity {

    @Override
    protected void onResume() {
        Log.d("test", "base onresume called");

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Actions.stopSound();
        super.onDestroy();
    }
}
