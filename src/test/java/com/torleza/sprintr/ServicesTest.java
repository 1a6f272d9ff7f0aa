package com.torleza.sprintr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.torleza.sprintr.firebase.FirebaseIDService;
import com.torleza.sprintr.register.Keys;
import com.torleza.sprintr.sprinternet.CacheJob;
import com.torleza.sprintr.sprinternet.GPSTracker;
import com.torleza.sprintr.sprinternet.MainApplication;
import com.torleza.sprintr.sprinternet.MakeRestRequest;
import com.torleza.sprintr.sprinternet.MyWorkManager;
import com.torleza.sprintr.sprinternet.RestType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class ServicesTest extends AppTest {

    /**
     * Sends one location fix through the GPS service. The battery level comes from the sticky
     * ACTION_BATTERY_CHANGED broadcast, which is sent before tracking starts so it is already
     * there when the fix arrives. Level 77 is expected in the post as the string "77".
     */
    @Test
    public void gpsFixesArePostedWithTheBatteryLevel() {
        activated("101");
        grantLocation(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 77));

        // startGPS only records a start request, because Robolectric does not run started
        // services. The test takes that intent and creates and starts the service itself.
        MainApplication.getInstance().startGPS();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GPSTracker.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GPSTracker.class, started).create().startCommand(0, 1);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.2093);
        fix.setLongitude(3.2247);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        Host.waitFor(() -> backend.deviceData.size() > 0);
        JsonObject posted = backend.deviceData.get(0).getAsJsonObject();
        assertEquals("101", posted.get("driverID").getAsString());
        assertEquals(51.2093, posted.get("gpsLat").getAsDouble(), 1e-6);
        assertEquals("77", posted.get("batLev").getAsString());
        // A fix from GPS_PROVIDER is expected to be posted with gpsType 1.
        assertEquals(1, posted.get("gpsType").getAsInt());
        // the host's geocoder finds no address, so none is sent
        assertFalse(posted.has("gpsStreet"));
        assertEquals(fix, GPSTracker.lastLocation);
    }

    /**
     * Builds a GET with no body and runs it on the calling thread. It returns the reply text, or
     * null when no token can be had, as the refused-device test expects.
     */
    private String sync(String api) {
        return new MakeRestRequest(RestType.GET, api, null, true, true).runSync(app);
    }

    private static String inMinutes(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(c.getTime());
    }

    /**
     * With expiry 20 minutes ahead, the stored token is used and no auth call is made. At 14
     * minutes, inside the 15-minute margin, the request first calls auth and stores the token it
     * returns.
     */
    @Test
    public void tokenIsRenewedFifteenMinutesBeforeItExpires() {
        JsonObject driver = activated("101");
        driver.addProperty("token", "T-1");
        prefs().put(Keys.AUTHTOKEN, "T-1");
        prefs().put(Keys.EXPIRES, inMinutes(20));
        assertTrue(sync("driver/101").contains("Jan Peeters"));
        assertFalse(called("GET service.example /rest/v1/auth"));

        prefs().put(Keys.EXPIRES, inMinutes(14));
        assertTrue(sync("driver/101").contains("Jan Peeters"));
        assertTrue(called("GET service.example /rest/v1/auth"));
        assertNotEquals("T-1", prefs().get(Keys.AUTHTOKEN));
        assertEquals(driver.get("token").getAsString(), prefs().get(Keys.AUTHTOKEN));
    }

    @Test
    public void refusedTokenIsDroppedAndRefusedDeviceGetsNoToken() {
        activated("101");
        prefs().put(Keys.AUTHTOKEN, "T-unknown");
        prefs().put(Keys.EXPIRES, inMinutes(60));
        assertTrue(sync("driver/101").contains("Unauthorized"));
        assertEquals("", prefs().get(Keys.AUTHTOKEN));
        assertEquals("", prefs().get(Keys.EXPIRES));

        // A device token that differs from the one registered at activation makes auth fail with
        // "Unknown device". The request then returns null and no token is stored.
        prefs().put(Keys.DEVICETOKEN, "A-other-device");
        assertEquals(null, sync("driver/101"));
        assertEquals("", prefs().get(Keys.AUTHTOKEN));
    }

    @Test
    public void serverErrorMovesToTheBackupHost() {
        activated("102");
        backend.primaryDown = true;
        assertTrue(sync("driver/102").contains("Sara Claes"));
        assertTrue(called("GET service.example /rest/v1/auth"));
        assertTrue(called("GET backup.service.example /rest/v1/auth"));
        assertTrue(called("GET backup.service.example /rest/v1/driver/102"));

        // once on the backup line a second failure is not retried
        prefs().put(Keys.ISDEV, "1");
        MakeRestRequest request = new MakeRestRequest(RestType.GET, "driver/102", null, true, true);
        request.setBackupLine(true);
        // The primary hosts serve again here, so reaching backup-sandbox shows that setBackupLine
        // alone chose the host.
        backend.primaryDown = false;
        backend.calls.clear();
        assertTrue(request.runSync(app).contains("Sara Claes"));
        assertTrue(called("GET backup-sandbox.service.example /rest/v1/driver/102"));
    }

    /**
     * File.list gives null when the transactions folder does not exist yet. That case is mapped to
     * an empty array so length checks work before anything is queued.
     */
    private String[] queued() {
        String[] files = new File(app.getFilesDir(), "transactions").list();
        return files == null ? new String[0] : files;
    }

    private void queue(int lat, String comment) {
        MyWorkManager.addToJobManager(app, Arrays.asList(
                new MakeRestRequest(RestType.POST, "devicedata", "{\"driverID\":\"101\",\"gpsLat\":" + lat + "}", true, false),
                new MakeRestRequest(RestType.PUT, "notification/9", "{\"comment\":\"" + comment + "\"}", true, false)));
    }

    /**
     * A revoked token makes the first batch fail and wait. A second batch, sent with a fresh
     * token, must arrive in queue order with no duplicates.
     */
    @Test
    public void queuedRequestsAreRetriedOnFailureAndCleanedUpOnSuccess() throws Exception {
        activated("101");
        prefs().put(Keys.AUTHTOKEN, "T-revoked");
        prefs().put(Keys.EXPIRES, inMinutes(60));
        queue(1, "first");
        // the server refuses the token: the batch stops, keeps its files and waits for a retry
        Host.waitFor(() -> {
            try {
                // The CacheJob work, tagged by its class name, is back in ENQUEUED after one run
                // attempt, so the worker asked to be retried. get(0) reads the first WorkInfo
                // under that tag.
                WorkInfo info = WorkManager.getInstance(app).getWorkInfosByTag(CacheJob.class.getName()).get().get(0);
                return info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(2, queued().length);
        assertEquals("", prefs().get(Keys.AUTHTOKEN));
        assertEquals(0, backend.deviceData.size());
        assertFalse(called("PUT service.example /rest/v1/notification/9"));

        // the next batch gets a new token and is sent in order, once, and its files go
        backend.calls.clear();
        queue(2, "second");
        // Two files left means the second batch's files were removed after sending, while the
        // first batch's two still wait for their retry.
        Host.waitFor(() -> queued().length == 2 && backend.notificationReplies.size() == 1);
        assertEquals(1, backend.deviceData.size());
        assertEquals(2, backend.deviceData.get(0).getAsJsonObject().get("gpsLat").getAsInt());
        assertEquals("second", backend.notificationReplies.get(0).getAsJsonObject().get("comment").getAsString());
        // Exactly three calls: one auth fetching a new token, then the POST and the PUT, each sent
        // once.
        assertEquals(3, backend.calls.size());
        assertTrue(backend.calls.get(0).startsWith("GET service.example /rest/v1/auth"));
        assertTrue(backend.calls.get(1).startsWith("POST service.example /rest/v1/devicedata"));
        assertTrue(backend.calls.get(2).startsWith("PUT service.example /rest/v1/notification/9"));
    }

    @Test
    public void pushTokenAndMessages() throws Exception {
        FirebaseIDService service = Robolectric.buildService(FirebaseIDService.class).create().get();
        service.onNewToken("push-1");
        assertEquals("push-1", prefs().get(Keys.PUSHTOKEN));
        // The main looper is run for a second so that any posted send would have happened before
        // the check that no call was made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(backend.calls.isEmpty());

        activated("101");
        service.onNewToken("push-2");
        // String.valueOf of a Gson string element gives its JSON form, quotes included, so the
        // expected value is quoted.
        Host.waitFor(() -> "\"push-2\"".equals(String.valueOf(backend.driver("driverID", "101").get("pushToken"))));

        // A data message with content-available set is expected to end with LASTACTIONID stored as
        // "1".
        Bundle silent = new Bundle();
        silent.putString("content-available", "1");
        service.onMessageReceived(new RemoteMessage(silent));
        Host.waitFor(() -> "1".equals(prefs().get(Keys.LASTACTIONID)));

        Bundle shown = new Bundle();
        shown.putString("title", "New order");
        shown.putString("body", "Gent to Brugge");
        // The message names the channel in lower case, but the posted notification is expected on
        // DEFAULT_LOOP, whose sound URI ends with the loop sound's raw resource id.
        shown.putString("android_channel_id", "default_loop");
        service.onMessageReceived(new RemoteMessage(shown));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("New order", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gent to Brugge", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("DEFAULT_LOOP", n.getChannelId());
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannel("DEFAULT_LOOP").getSound().toString()
                .endsWith("/" + R.raw.custom_asx_loop));
        new OrderNotification(app).cancelNotifications();
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        // while the orders screen is open, a message reloads it
        grantLocation(true);
        // Opening the orders screen is expected to load the order list twice. One more message
        // while it is open makes a third load, and the screen stays open.
        OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        Host.waitFor(() -> backend.calls.stream().filter(c -> c.contains("order/app/list")).count() == 2);
        service.onMessageReceived(new RemoteMessage(shown));
        Host.waitFor(() -> backend.calls.stream().filter(c -> c.contains("order/app/list")).count() == 3);
        assertFalse(orders.isFinishing());
    }

    @Test
    public void networkChangesAreToasted() {
        // Each CONNECTIVITY_ACTION broadcast toasts the current state: Wifi, mobile data, or, when
        // there is no active network, "Not connected to Internet".
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor(() -> "Wifi enabled".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor(() -> "Mobile data enabled".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor(() -> "Not connected to Internet".equals(ShadowToast.getTextOfLatestToast()));
    }
}
