/*
 * Prepares a Robolectric test process so the app's code can run as it would on a device. prepare
 * starts the REST backend and clears static fields that could hold objects left by an earlier
 * test. It then reports an active Wi-Fi network with validated internet, runs the androidx.startup
 * provider and installs a WorkManager built for this test's application. waitFor drives the main
 * looper until an asynchronous result arrives, and texts flattens a view tree into lines for
 * assertions. prepare belongs before the activity under test is built, because the fields it nulls
 * are static and outlive a single test.
 */
package com.torleza.sprintr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.torleza.sprintr.asxsprint.ArriveDepart;
import com.torleza.sprintr.asxsprint.DestinationHelper;
import com.torleza.sprintr.calendar.CalendarHelper;
import com.torleza.sprintr.firebase.FirebaseIDService;
import com.torleza.sprintr.register.Authenticate;
import com.torleza.sprintr.register.MyPreferences;
import com.torleza.sprintr.sprinternet.GPSTracker;

import backend.RestBackend;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Does the host's part that Robolectric leaves undone: the REST stand-in, a validated network,
 * WorkManager's start-up provider, and a clean slate for the app's process-wide singletons.
 */
public class Host {

    public static RestBackend prepare() throws Exception {
        // Installed before any app code runs, so an exit from ExceptionHandler during setup is
        // already refused.
        keepJvmOnCrash();
        RestBackend backend = RestBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        // Each pair names a class and one of its own static fields; set writes null into each one,
        // so no cached object from an earlier test survives into this one.
        for (Object[] f : new Object[][]{{MyPreferences.class, "instance"}, {Authenticate.class, "authenticate"},
                {DestinationHelper.class, "instance"}, {CalendarHelper.class, "instance"},
                {FirebaseIDService.class, "firebaseInterface"}, {OrdersActivity.class, "btnStatus"}})
            set((Class<?>) f[0], (String) f[1], null);
        // ArriveDepart's stored arrival and GPSTracker's last fix and status are also static, so
        // they are cleared here as well.
        ArriveDepart.reset();
        GPSTracker.lastLocation = null;
        GPSTracker.lastStatus = null;

        // The shadowed manager is told that the active network is Wi-Fi with both INTERNET and
        // VALIDATED, so app code that checks for a usable connection finds one.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        // Running the startup provider calls the androidx.startup initializers registered under
        // this authority, as the platform would at launch.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.torleza.sprintr.androidx-startup");
        // WorkManager keeps its first instance and trackers for the JVM: each test's application
        // gets its own
        Trackers.setInstance(null);
        // A default Configuration with a single-thread executor makes queued work run on one
        // background thread, separate from the paused main looper.
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config,
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor())));
        // Tests keep the backend to seed its data and to read back the calls it received.
        return backend;
    }

    /**
     * ExceptionHandler restarts the app by ending the process; on this host that would end the
     * test JVM, so only that exit is refused.
     */
    @SuppressWarnings("removal")
    private static void keepJvmOnCrash() {
        // The manager is added only when none is present, so it is installed once and then stays
        // for the rest of the JVM.
        if (System.getSecurityManager() == null)
            System.setSecurityManager(new SecurityManager() {
                // Allowing every permission leaves all other behaviour unchanged, so installing
                // the manager blocks nothing but the exit below.
                @Override
                public void checkPermission(java.security.Permission perm) {
                }

                // Exits whose call stack does not contain ExceptionHandler go through as usual.
                @Override
                public void checkExit(int status) {
                    // The SecurityException unwinds back to whoever called into ExceptionHandler;
                    // crashIsReportedAndTheAppRestarts catches it as the sign that the exit was
                    // tried.
                    for (StackTraceElement e : Thread.currentThread().getStackTrace())
                        if (e.getClassName().equals(ExceptionHandler.class.getName()))
                            throw new SecurityException("the app's restart ends no test JVM");
                }
            });
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, so a wrong name throws
        // out of prepare. Passing null to set requires the field to be static.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds; fails after 30 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time, because background threads progress in real time
        // while the main looper is paused.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Each round advances the main looper by 20 ms and runs whatever became due. The
            // condition is checked after idling, so one that is already true returns after a
            // single round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            // The deadline is checked after the condition, so a condition met in the last round
            // still passes.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked and ends the wait.
                throw new RuntimeException(e);
            }
        }
    }

    /** The texts of the visible views below v, one a line. */
    public static String texts(View v) {
        // Lines come out depth-first in child order, each ending in a newline.
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is invisible or gone is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // An empty EditText shows its hint in brackets instead; a hint of "Plate" gives the
            // line "[Plate]".
            if (t.length() == 0 && v instanceof EditText)
                t = "[" + ((EditText) v).getHint() + "]";
            // Empty texts add no line, so every line holds one nonempty text.
            if (t != null && t.length() > 0)
                sb.append(t).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
