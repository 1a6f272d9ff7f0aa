package com.torleza.sprintr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.torleza.sprintr.register.Keys;
import com.torleza.sprintr.register.MyPreferences;

import backend.RestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Base of the app's tests: each starts with the REST stand-in in its seeded state and the host
 * prepared as Host does it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected RestBackend backend;
    protected Application app;

    @Before
    public void prepareHost() throws Exception {
        backend = Host.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void settle() throws InterruptedException {
        // the app's own threads (requests, Loading's delayed hide) post to the main looper: let
        // them land in this test, not in the next one
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().matches("Thread-\\d+") && t.isAlive())) {
            Host.waitFor(() -> true);
            Thread.sleep(20);
        }
        Host.waitFor(() -> true);
        // OrdersActivity and others install a handler that ends the process; tests outlive them
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    protected MyPreferences prefs() {
        return MyPreferences.getInstance(app);
    }

    /** A device activated for the driver, as RegisterActivity leaves it, without a token yet. */
    protected JsonObject activated(String driverId) {
        JsonObject driver = backend.driver("driverID", driverId);
        driver.addProperty("deviceToken", "A10000000000001");
        MyPreferences p = prefs();
        p.put(Keys.ISACTIVE, "1");
        p.put(Keys.DRIVERID, driverId);
        p.put(Keys.MOBILE, driver.get("drNumber").getAsString());
        p.put(Keys.DEVICETOKEN, "A10000000000001");
        p.put(Keys.DRIVERTYPE, driver.get("drType").getAsString());
        p.put(Keys.ISDEV, "0");
        return driver;
    }

    protected void grantLocation(boolean gpsOn) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
    }

    protected Intent nextStarted(android.app.Activity a) {
        Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Waits for an alert dialog with this text, and returns it. */
    protected AlertDialog alert(String text) {
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.waitFor(() -> true);
    }

    protected boolean called(String call) {
        synchronized (backend.calls) {
            for (String c : backend.calls)
                if (c.startsWith(call))
                    return true;
        }
        return false;
    }
}
