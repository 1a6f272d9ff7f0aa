/*
 * Runs server actions through OrdersActivity. Each test opens the orders screen for an activated
 * driver, adds actions to the backend with addAction and reloads the order data. It then checks
 * preferences, dialogs and what the backend recorded. Action ids count up from the seeded one, so
 * the first added action gets id 2.
 */
package com.torleza.sprintr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.torleza.sprintr.register.Keys;
import com.torleza.sprintr.register.RegisterActivity;
import com.torleza.sprintr.sprinternet.GPSTracker;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The server's actions, as the order list hands them to Actions. */
public class ActionsTest extends AppTest {

    /**
     * Dismisses the welcome alert shown on first load and checks that LASTACTIONID is 1, the id
     * the later assertions build on.
     */
    private OrdersActivity open() {
        activated("101");
        grantLocation(true);
        OrdersActivity a = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        answer(alert("Welcome to the new app"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", prefs().get(Keys.LASTACTIONID));
        return a;
    }

    private void reload(OrdersActivity a) {
        // A fresh order fetch; the actions arrive with it, and the app asks only for those after
        // the stored last action id.
        new DataRequest(a).getOrderData(null);
    }

    @Test
    public void messagesAndDriverTypeChange() {
        OrdersActivity a = open();
        // Action text is sent form-encoded, with plus signs for spaces, and the alert shows it
        // decoded.
        backend.addAction(40, new JsonPrimitive("Road+works+on+the+E40"));
        backend.addAction(20, new JsonPrimitive("3"));
        // Set so the test can see the driver-type action reset it to an empty value.
        prefs().put(Keys.STATUSSPRINT, "1");
        reload(a);
        answer(alert("Your driverType has been changed to SPRINTR and ASXsprint"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("3", prefs().get(Keys.DRIVERTYPE));
        assertEquals("", prefs().get(Keys.STATUSSPRINT));
        // The two added actions take ids 2 and 3, so the stored last id moves from 1 to 3.
        assertEquals("3", prefs().get(Keys.LASTACTIONID));
        assertTrue(called("GET service.example /rest/v1/order/app/list/1"));
        // only actions after the last one come again
        reload(a);
        // The second fetch asks from id 3, so the two handled actions are not shown again.
        Host.waitFor(() -> called("GET service.example /rest/v1/order/app/list/3"));
    }

    @Test
    public void reservingAnOrder() {
        OrdersActivity a = open();
        JsonObject data = new JsonObject();
        data.addProperty("message", "Reserve+order+%2312%3F");
        data.addProperty("orderID", "5001");
        backend.addAction(30, data);
        reload(a);
        answer(alert("Reserve order #12?"), AlertDialog.BUTTON_POSITIVE);
        Host.waitFor(() -> "1".equals(backend.order("5001").get("orderStatus").getAsString()));
        assertTrue(called("POST service.example /rest/v1/order/accept/1/5001 {\"accept\":\"1\"}"));
    }

    @Test
    public void aQuestionIsAskedUntilAnswered() {
        OrdersActivity a = open();
        JsonObject data = new JsonObject();
        data.addProperty("message", "Are+you+on+time%3F");
        backend.addAction(50, data);
        reload(a);
        AlertDialog question = alert("Are you on time?");
        // Confirming with the answer field empty sends nothing; a new dialog with the same
        // question appears instead.
        answer(question, AlertDialog.BUTTON_POSITIVE);
        AlertDialog again = alert("Are you on time?");
        assertNotSame(question, again);
        ((EditText) shadowOf(again).getView()).setText("Yes, five minutes late");
        answer(again, AlertDialog.BUTTON_POSITIVE);
        Host.waitFor(() -> backend.notificationReplies.size() == 1);
        JsonObject reply = backend.notificationReplies.get(0).getAsJsonObject();
        // The reply names the question's action id, 2, the first id after the seeded one.
        assertEquals("2", reply.get("actionID").getAsString());
        assertEquals("Yes, five minutes late", reply.get("comment").getAsString());
    }

    @Test
    public void stopAndLocationReportGoToTheMonitor() {
        OrdersActivity a = open();
        Location fix = new Location("network");
        fix.setLatitude(50.85);
        fix.setLongitude(4.35);
        // The location report reads this static fix rather than a live provider.
        GPSTracker.lastLocation = fix;
        prefs().put(Keys.STATUSSPRINT, "1");
        backend.addAction(70, new JsonPrimitive("where-are-you"));
        backend.addAction(60, new JsonPrimitive("Stopped+by+dispatch"));
        reload(a);
        // Monitor entries come in the order the actions were added: the location report for 70
        // first, then the stop for 60.
        Host.waitFor(() -> backend.monitor.size() == 2);
        JsonObject location = backend.monitor.get(0).getAsJsonObject();
        assertEquals(70, location.get("actionCode").getAsInt());
        assertEquals("where-are-you", location.get("reference").getAsString());
        assertEquals(50.85, location.getAsJsonObject("data").get("lat").getAsDouble(), 1e-9);
        assertEquals("network", location.getAsJsonObject("data").get("provider").getAsString());
        JsonObject stop = backend.monitor.get(1).getAsJsonObject();
        assertEquals(60, stop.get("actionCode").getAsInt());
        assertEquals("Stopped by dispatch", stop.get("reference").getAsString());
        // The stop action logs the driver out both locally and on the backend, with both statuses
        // turning to 0.
        Host.waitFor(() -> "0".equals(String.valueOf(prefs().get(Keys.STATUSSPRINT))));
        assertEquals("0", backend.driver("driverID", "101").get("status1").getAsString());
    }

    @Test
    public void wipeClearsTheDeviceAndRelaunches() {
        OrdersActivity a = open();
        backend.addAction(10, new JsonPrimitive(""));
        // Cleared so that nextStarted returns the activity the wipe starts, not one left over from
        // setup.
        shadowOf(a).clearNextStartedActivities();
        reload(a);
        Intent relaunch = nextStarted(a);
        assertEquals(RegisterActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals("", prefs().get(Keys.ISACTIVE));
        assertEquals("", prefs().get(Keys.DRIVERID));
    }
}
