package com.torleza.sprintr;

import android.app.NotificationManager;
import android.content.Context;

/**
 * cancelNotifications does nothing while nm is null.
 */
public class OrderNotification {
    private Context c;
    private NotificationManager nm;

    public OrderNotification(Context c) {
        this.c = c;
    }

    public void cancelNotifications() {
        if (nm != null)
            nm.cancelAll();
    }
}
