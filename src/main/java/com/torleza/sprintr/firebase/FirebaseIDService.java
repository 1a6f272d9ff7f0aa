/*
 * Handles Firebase Cloud Messaging callbacks. A new push token is saved in MyPreferences and, if
 * it differs from the stored one and registration has finished, sent to the server with a PUT on
 * the driver's record. An incoming message goes to the static FirebaseInterface when one is set.
 * Otherwise its data payload either triggers an order data request or is shown as a notification.
 * The notification uses one of two channels, each with its own sound.
 */
package com.torleza.sprintr.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torleza.sprintr.DataRequest;
import com.torleza.sprintr.OrdersActivity;
import com.torleza.sprintr.R;
import com.torleza.sprintr.register.Keys;
import com.torleza.sprintr.register.MyPreferences;
import com.torleza.sprintr.sprinternet.MakeRestRequest;
import com.torleza.sprintr.sprinternet.RestType;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseIDService extends FirebaseMessagingService {
    private static final String TAG = "FCM Service";

    /**
     * Each constant's name is used as both the notification channel ID and its visible name, and
     * DEFAULT_LOOP selects the looping sound.
     */
    private enum Channel {
        DEFAULT, DEFAULT_LOOP
    }

    /**
     * This is held statically so a caller can register from outside the service. While it is set,
     * incoming messages are only handed to it and are never turned into notifications.
     */
    private static FirebaseInterface firebaseInterface;

    public static void setFirebaseInterface(FirebaseInterface listener) {
        firebaseInterface = listener;
    }

    public static void unregisterFirebaseInterface() {
        firebaseInterface = null;
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d(TAG, "Refreshed token: " + s);
        MyPreferences mp = MyPreferences.getInstance(this);
        // get returns an empty string for an unset key, so a first token differs from it and is
        // stored and sent.
        String prefToken = mp.get(Keys.PUSHTOKEN);
        if (!prefToken.equals(s)) {
            //only send when change found
            mp.put(Keys.PUSHTOKEN, s);
            // The token is saved before the send. If registration is not finished, the server call
            // is skipped, but the token is still there for the registration request to include.
            sendRegistrationToServer(this, s, mp.get(Keys.DRIVERID));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage rm) {
        super.onMessageReceived(rm);
        Log.d(TAG, "mess receiv");
        try {
            if (firebaseInterface != null) {
                firebaseInterface.onNewMessage();
            } else {
                Map<String, String> map = rm.getData();
                JSONObject jsonObject = new JSONObject(map);
                Log.d(TAG, "got " + jsonObject.toString());
                // A missing key makes getDataValue fall back to the default. Only an explicit
                // content-available of "1" takes the silent path, and anything else builds a
                // visible notification.
                String contentAvailable = getDataValue(jsonObject, "content-available", "0");
                if (contentAvailable.equals("1")) {
                    Log.d(TAG, "ok, body is int = actions, no push");
                    DataRequest dr = new DataRequest(this);
                    dr.getOrderData(null);
                } else {
                    String titleS = getDataValue(jsonObject, "title");
                    String bodyS = getDataValue(jsonObject, "body");
                    String channelID = getDataValue(jsonObject, "android_channel_id");
                    // An absent or unknown channel ID maps to DEFAULT. Matching is
                    // case-insensitive, so "default_loop" selects DEFAULT_LOOP.
                    Channel channel = parseChannel(channelID);
                    // On Android O and later the channel must exist before notifying. Its ID is
                    // the enum name, the same string passed to the builder below.
                    createNotificationChannel(this, channel);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel.name());
                    if (titleS != null) {
                        builder.setContentTitle(titleS);
                    }
                    if (bodyS != null) {
                        builder.setContentText(bodyS);
                    }
                    builder.setSmallIcon(R.mipmap.ic_launcher);
                    //set sound
                    builder.setSound(getSound(channel));
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent intent = new Intent(this, OrdersActivity.class);
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                    );
                    // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
                    // With request code 0 and an equal intent, later notifications reuse the same
                    // PendingIntent.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            this, 0 /* Request code */, intent,
                            PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(pendingIntent);
                    // Because the ID is fixed at 0, each new notification replaces the one still
                    // shown instead of stacking.
                    notificationManager.notify(0/* ID of notification */, builder.build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isInt(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private String getDataValue(JSONObject jsonObject, String str) {
        return getDataValue(jsonObject, str, null);
    }

    /**
     * JSONObject.getString throws for a missing key, and the catch turns that into the default. A
     * null object also returns the default.
     */
    private String getDataValue(JSONObject jsonObject, String str, String def) {
        try {
            if (jsonObject != null) {
                return jsonObject.getString(str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return def;
    }

    private Channel parseChannel(String s) {
        if (!TextUtils.isEmpty(s)) {
            s = s.toUpperCase();
            for (Channel c : Channel.values()) {
                if (s.equals(c.name())) {
                    return c;
                }
            }
        }
        return Channel.DEFAULT;
    }

    /**
     * Builds an android.resource URI from the package name and raw resource ID. DEFAULT_LOOP gets
     * the looping sound, and every other value, including null, gets the normal one.
     */
    private Uri getSound(Channel c) {
        int soundId;
        if (c != null && c == Channel.DEFAULT_LOOP) {
            soundId = R.raw.custom_asx_loop;
        } else {
            soundId = R.raw.custom_asx;
        }
        return Uri.parse("android.resource://" + this.getPackageName() + "/" + soundId);
    }



    /**
     * Create the notification channel with its sound, lights and vibration (Android O and up).
     */
    private void createNotificationChannel(Context context, Channel c) {
        if (c != null) {
            // On Android O and later the channel's sound is played rather than the builder's, so
            // both are set from getSound. Creating an existing channel again with the same ID does
            // not change its sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = c.name();
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(name, name, importance);
                channel.setSound(getSound(c), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void sendRegistrationToServer(Context context, String token, String driverId) {
        MyPreferences mp = MyPreferences.getInstance(this);
        // Sending waits until ISACTIVE holds a value. RegisterActivity stores DRIVERID during
        // activation before setting ISACTIVE, so the driver ID in the path is known by then.
        if (!TextUtils.isEmpty(mp.get(Keys.ISACTIVE))) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pushToken", token);
                MakeRestRequest mrr = new MakeRestRequest(RestType.PUT, "driver/" + driverId, jsonObject.toString(), true);
                // No listener is passed, so the result is not checked and a failed PUT is not
                // retried here.
                mrr.runAsync(context, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Push not send => first time resgistration not completed");
        }
    }
}
