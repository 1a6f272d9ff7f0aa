/*
 * Keeps the system notification service so that notifications can be cleared when asked.
 */
package com.torleza.sprintr;

import android.app.NotificationManager;
import android.content.Context;

/**
 * cancelNotifications cancels all of this app's notifications.
 */
public class OrderNotification {
    private Context c;
    private NotificationManager nm;

    public OrderNotification(Context c) {
        this.c = c;
        nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Does nothing when the notification service was not available.
     */
    public void cancelNotifications() {
        if (nm != null)
            nm.cancelAll();
    }
}
