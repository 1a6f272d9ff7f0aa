package com.torleza.sprintr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on this machine (README, "Start"): Robolectric is the host. It starts the REST
 * stand-in, launches the manifest's launcher activity and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.prepare();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        Host.waitFor(() -> true);
        String shown = Host.texts(screen.getWindow().getDecorView());
        System.out.println("== " + launcher.getSimpleName() + " ==\n" + shown);
        assertTrue(shown.contains(screen.getString(R.string.activate)));
    }
}
