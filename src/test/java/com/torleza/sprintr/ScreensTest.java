/*
 * Exercises the app's smaller screens and helpers under Robolectric: the permissions screen,
 * profile info, the FAQ page with its Loading dialog, absence entry, the calendar, the bug-report
 * mail, the crash handler's restart and the GPS check. Each test builds its activity and drives
 * the views directly or through shadows, then reads started intents, dialogs and toasts back from
 * those shadows. Host.waitFor idles the main looper for the asynchronous steps. The crash test
 * relies on Host's exit guard turning the handler's exit into a SecurityException.
 */
package com.torleza.sprintr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.webkit.WebView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.torleza.sprintr.calendar.AbsentActivity;
import com.torleza.sprintr.calendar.CalendarActivity;
import com.torleza.sprintr.calendar.CalendarHelper;
import com.torleza.sprintr.register.RegisterActivity;
import com.torleza.sprintr.sprinternet.PermissionsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

    @Test
    public void permissionsScreenFixesEachAndMovesOn() {
        grantLocation(false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        PermissionsActivity a = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // On create, the screen asks for the notification permission first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        Button location = a.findViewById(R.id.btnLocationPermission);
        Button gps = a.findViewById(R.id.btnLocationGPS);
        assertEquals("FIX PLEASE", location.getText().toString());
        assertEquals("FIX PLEASE", gps.getText().toString());
        // The first colored span in the intro covers the word "Enabled".
        Spanned intro = (Spanned) ((TextView) a.findViewById(R.id.lblIntro)).getText();
        ForegroundColorSpan green = intro.getSpans(0, intro.length(), ForegroundColorSpan.class)[0];
        assertEquals("Enabled", intro.subSequence(intro.getSpanStart(green), intro.getSpanEnd(green)).toString());

        // Tapping the location button asks for fine location first.
        location.performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // A denied result for request code 1 sends the user to the app's details page in settings.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        gps.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // Once fine location is held, the same button asks for background location instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location.performClick();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // After the grant, the screen moves on by itself to OrdersActivity, passing
        // checkPermission false.
        grantLocation(true);
        Intent[] orders = new Intent[1];
        // Each poll takes the next started intent. Intents without a component, such as the
        // settings intents above, are dropped until the OrdersActivity intent appears.
        Host.waitFor(() -> (orders[0] = shadowOf(a).getNextStartedActivity()) != null && orders[0].getComponent() != null);
        assertEquals(OrdersActivity.class.getName(), orders[0].getComponent().getClassName());
        assertFalse(orders[0].getBooleanExtra("checkPermission", true));
        // After the background grant result, both buttons read "Enabled".
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Enabled", location.getText().toString());
        assertEquals("Enabled", gps.getText().toString());
    }

    @Test
    public void dismissedPermissionsScreenStopsPolling() throws Exception {
        grantLocation(false);
        PermissionsActivity a = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // Intents started during setup are cleared, so only the one from Dismiss is read below.
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(R.id.btnDismiss).performClick();
        assertEquals(OrdersActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        grantLocation(true);
        // Four seconds of real time plus one looper round pass with location granted, yet no
        // activity is started.
        Thread.sleep(4000);
        Host.waitFor(() -> true);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void profileShowsTheDriverAndTheDevice() {
        activated("101");
        grantLocation(true);
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView info = a.findViewById(R.id.lblInfo);
        // The info text fills in asynchronously, so the test waits for the AppVersion line.
        Host.waitFor(() -> info.getText().toString().contains("AppVersion"));
        String text = info.getText().toString();
        assertTrue(text.contains("DriverID: 101\n"));
        assertTrue(text.contains("Name: Jan Peeters\n"));
        assertTrue(text.contains("LicensePlate: 1-ABC-123\n"));
        assertTrue(text.contains("AppVersion: 2.0.5-63\n"));
        // LastCoords shows "/" here, where Host.prepare left GPSTracker.lastLocation null.
        assertTrue(text.contains("LastCoords: /\n"));
        assertTrue(text.contains("GPS: true\n"));
    }

    @Test
    public void tipsAndTricksLoadTheHelpPage() throws Exception {
        FaqActivity a = Robolectric.buildActivity(FaqActivity.class).setup().get();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Loading", ((TextView) loading.findViewById(R.id.txtText)).getText().toString());
        WebView web = a.findViewById(R.id.webView);
        assertEquals("https://help.example/support/faq.php", shadowOf(web).getLastLoadedUrl());
        // The shadow WebView loads nothing, so onPageFinished is called by hand, and that closes
        // the Loading dialog.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://help.example/support/faq.php");
        Host.waitFor(() -> !loading.isShowing());

        // showing again while a dialog shows replaces it for good
        Loading again = new Loading(a);
        // The first show makes a new dialog, distinct from the one the page load used.
        again.show("First");
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != loading);
        Dialog first = ShadowDialog.getLatestDialog();
        again.show("Second");
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != first);
        // After 1.5 s of real time and one looper round, the replaced dialog stays hidden and only
        // the newest one shows.
        Thread.sleep(1500);
        Host.waitFor(() -> true);
        assertFalse(first.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The picker dialog is a fragment found by its tag; a day is selected, the time is set to
     * hour:30, and the positive button confirms.
     */
    private void pick(AbsentActivity a, int button, CalendarDay day, int hour) {
        a.findViewById(button).performClick();
        Host.waitFor(() -> a.getFragmentManager().findFragmentByTag("test-simple-calendar") != null);
        AbsentActivity.CalendarDialog dialog = (AbsentActivity.CalendarDialog) a.getFragmentManager().findFragmentByTag("test-simple-calendar");
        Dialog d = dialog.getDialog();
        dialog.onDateSelected(d.findViewById(R.id.calendarView), day, true);
        ((TimePicker) d.findViewById(R.id.timePicker)).setHour(hour);
        ((TimePicker) d.findViewById(R.id.timePicker)).setMinute(30);
        answer((AlertDialog) d, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void absenceIsStoredAndListed() {
        AbsentActivity a = Robolectric.buildActivity(AbsentActivity.class).setup().get();
        // Submitting with no dates shows a toast, and the end-date button stays disabled until a
        // start has been picked.
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Start/End date empty", ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.btnEndDate).isEnabled());

        CalendarDay start = CalendarDay.from(2027, 0, 4);
        pick(a, R.id.btnStartDate, start, 8);
        // Hour 8 with minute 30 is shown as "08:30".
        assertEquals("04 Jan 2027 08:30", ((TextView) a.findViewById(R.id.lblStart)).getText().toString());
        assertTrue(a.findViewById(R.id.btnEndDate).isEnabled());
        pick(a, R.id.btnEndDate, CalendarDay.from(2027, 0, 8), 17);
        a.findViewById(R.id.rbVK).performClick();
        ((TextView) a.findViewById(R.id.txtDescription)).setText("Skiing");
        a.findViewById(R.id.btnSubmit).performClick();

        ListView list = a.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("VK", ((TextView) row.findViewById(R.id.head)).getText().toString());
        // Choosing the VK option gives the row head "VK"; the dates use a two-digit year, and
        // exactly one entry is stored in CalendarHelper.
        assertEquals("from 04-01-27 08:30 to 08-01-27 17:30 (Skiing)", ((TextView) row.findViewById(R.id.txt)).getText().toString());
        assertEquals(1, CalendarHelper.getInstance(app).getAllCalendarEntries().size());
    }

    /**
     * Collects, depth-first, every view whose class is named DayView and that is enabled and
     * visible.
     */
    private List<View> days(View v, List<View> found) {
        if (v.getClass().getSimpleName().equals("DayView") && v.isEnabled() && v.getVisibility() == View.VISIBLE)
            found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                days(((ViewGroup) v).getChildAt(i), found);
        return found;
    }

    @Test
    public void calendarSelectsADayOrARange() {
        CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        // The VK button stays disabled until a day has been selected.
        Host.waitFor(() -> true);
        MaterialCalendarView mcv = a.findViewById(R.id.calendarView);
        Button vk = a.findViewById(R.id.btnVK);
        assertFalse(vk.isEnabled());
        // The calendar moves to the next month, and the test waits until more than 20 enabled days
        // are laid out.
        mcv.goToNext();
        Host.waitFor(() -> days(mcv, new ArrayList<>()).size() > 20);
        List<View> days = days(mcv, new ArrayList<>());
        // The third enabled day is a single selection; the seventh then extends it to a range of 5
        // days, both ends included.
        days.get(2).performClick();
        TextView selection = a.findViewById(R.id.lblSelection);
        assertTrue(selection.getText().toString().startsWith("Selected "));
        assertTrue(vk.isEnabled());
        days.get(6).performClick();
        assertTrue(selection.getText().toString().contains(" to "));
        int selected = mcv.getSelectedDates().size();
        assertEquals(5, selected);
        // Tapping VK keeps the selected days and the range mode.
        vk.performClick();
        assertEquals(selected, mcv.getSelectedDates().size());
        assertEquals(MaterialCalendarView.SELECTION_MODE_RANGE, mcv.getSelectionMode());
    }

    @Test
    public void bugReportGoesToTheMailApp() {
        // Log.d returns a status text and starts a mail intent; the body carries the given
        // location, the app version and the exception's text.
        String status = Log.d("orders refresh", new IllegalStateException("list broke"));
        assertEquals("(!) Bug report sended.", status);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:SUPPORT@EXAMPLE.COM", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("SUPPORT@EXAMPLE.COM"));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("[Location: orders refresh]"));
        assertTrue(text.contains("[V2.0.5]"));
        assertTrue(text.contains("java.lang.IllegalStateException: list broke"));
    }

    @Test
    public void crashIsReportedAndTheAppRestarts() {
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        try {
            // The handler ends in an exit, which Host's manager refuses by throwing. Reaching fail
            // means the handler returned without trying to exit.
            new ExceptionHandler(a).uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
            fail("the process would have ended");
        } catch (SecurityException expected) {
            // the host refuses the exit
        }
        List<Intent> started = new ArrayList<>();
        // All activities started by the handler are drained in start order.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            started.add(i);
        // The first intent with a component is the relaunch, which must open RegisterActivity with
        // both task flags set; the crash mail is found among the rest.
        Intent relaunch = started.stream().filter(i -> i.getComponent() != null).findFirst().get();
        assertEquals(RegisterActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                relaunch.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(started.stream().anyMatch(i -> Intent.ACTION_SENDTO.equals(i.getAction())
                && i.getStringExtra(Intent.EXTRA_TEXT).contains("RuntimeException: boom")));
    }

    @Test
    public void gpsCheckLeadsToTheSettingsWhileOff() {
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // With the GPS provider off, check returns false and shows a dialog whose OK button opens
        // the location settings.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestGPS check = new TestGPS(a);
        assertFalse(check.check());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With the provider on again, check returns true and the dialog is gone.
        assertTrue(check.check());
        assertFalse(dialog.isShowing());
    }
}
