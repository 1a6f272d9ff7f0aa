/*
 * Drives OrdersActivity against the backend seeded by AppTest. open activates driver 101, grants
 * location and waits for the first order load. The tests then check filtering by the status
 * buttons, row contents, pull-to-refresh, going online and offline through LoginDialog, every
 * drawer entry, and releasing the one cancellable order. Asynchronous results are awaited with
 * Host.waitFor. Started activities, services, dialogs and toasts are read back from Robolectric
 * shadows.
 */
package com.torleza.sprintr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.suke.widget.SwitchButton;
import com.torleza.sprintr.register.Keys;
import com.torleza.sprintr.sprinternet.GPSTracker;
import com.torleza.sprintr.sprinternet.LoginDialog;
import com.torleza.sprintr.sprinternet.PermissionsActivity;
import com.torleza.sprintr.sprinternet.SleepmodeDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OrdersActivityTest extends AppTest {

    private OrdersActivity open() {
        activated("101");
        grantLocation(true);
        OrdersActivity a = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        // The Available button text changes only once the server's orders have been counted, so
        // every test starts after the list arrived.
        Host.waitFor(() -> ((Button) a.findViewById(R.id.btnAvailable)).getText().toString().equals("Available(2) "));
        return a;
    }

    /**
     * The ids are sorted, so the assertions do not depend on the order in which the adapter shows
     * them.
     */
    private List<String> shownOrders(OrdersActivity a) {
        ListView list = a.findViewById(R.id.packageList);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.add(((Order) list.getAdapter().getItem(i)).orderId);
        java.util.Collections.sort(ids);
        return ids;
    }

    @Test
    public void listShowsTheServersOrdersWithCountsTitlesAndFees() throws Exception {
        OrdersActivity a = open();
        // With the seeded data the buttons read 2 available, 2 accepted and 1 finished, so an
        // unfiltered list holds 5 orders.
        assertEquals("Accepted(2) ", ((Button) a.findViewById(R.id.btnAccepted)).getText().toString());
        assertEquals("Finished(1) ", ((Button) a.findViewById(R.id.btnFinished)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.lblTestMode).getVisibility());
        assertTrue(called("GET service.example /rest/v1/auth"));
        // The token saved in preferences must be the one the backend issued to driver 101 during
        // the auth call.
        assertEquals(prefs().get(Keys.AUTHTOKEN), backend.driver("driverID", "101").get("token").getAsString());

        // the screen opens on the accepted orders; tapping Available filters, tapping it again shows all
        assertEquals(List.of("5002", "5003"), shownOrders(a));
        // Tapping Available narrows the list to 5001 and 5004; a second tap removes the filter
        // again.
        a.findViewById(R.id.btnAvailable).performClick();
        Host.waitFor(() -> shownOrders(a).equals(List.of("5001", "5004")));
        a.findViewById(R.id.btnAvailable).performClick();
        Host.waitFor(() -> shownOrders(a).size() == 5);
        a.findViewById(R.id.btnAccepted).performClick();
        Host.waitFor(() -> shownOrders(a).equals(List.of("5002", "5003")));
        a.findViewById(R.id.btnAccepted).performClick();
        Host.waitFor(() -> shownOrders(a).size() == 5);

        // This walks the full, unfiltered list, so the loop bound of 5 matches the total count.
        ListView list = a.findViewById(R.id.packageList);
        for (int i = 0; i < 5; i++) {
            Order o = (Order) list.getAdapter().getItem(i);
            View row = list.getAdapter().getView(i, null, list);
            LinearLayout stops = row.findViewById(R.id.listDestinations);
            String title = ((TextView) row.findViewById(R.id.lblOrderType)).getText().toString();
            // Department 1 gives the title EXPRESS and any other department gives PHARMA.
            assertEquals(o.departmID == 1 ? "EXPRESS" : "PHARMA", title);
            if (o.orderId.equals("5002")) {
                // Order 5002's row has three children: a stop view showing the first address, and,
                // as the third child, a plain TextView with the euro sign and the fee.
                assertEquals(3, stops.getChildCount());
                assertEquals("BE-9000 Gent", ((TextView) stops.getChildAt(0).findViewById(R.id.lblOrderListItemText)).getText().toString());
                assertEquals("€\n40.00", ((TextView) stops.getChildAt(2)).getText().toString());
            }
            // Order 5003 has a single child in its stops layout.
            if (o.orderId.equals("5003"))
                assertEquals(1, stops.getChildCount());
        }

        // pull to refresh loads the list anew
        backend.order("5001").addProperty("orderStatus", "1");
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling onRefresh
        // on it runs the same code a pull gesture would, without simulating touches.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.swipeContainer))).onRefresh();
        Host.waitFor(() -> ((Button) a.findViewById(R.id.btnAccepted)).getText().toString().equals("Accepted(3) "));
    }

    private LoginDialog loginDialog(OrdersActivity a) {
        // The status button opens LoginDialog, which is then taken from the shadow's latest
        // dialog.
        a.findViewById(R.id.btnStatus).performClick();
        return (LoginDialog) ShadowDialog.getLatestDialog();
    }

    private void toggle(SwitchButton sw, boolean on) {
        sw.setChecked(on);
        // Advancing the main looper by a second lets callbacks posted by the switch run before the
        // next step reads the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void goingOnlineAndOffline() {
        OrdersActivity a = open();
        LoginDialog ld = loginDialog(a);
        // The login switch is on but no plate has been entered, so Save shows the required-field
        // toast and the dialog stays open.
        toggle(ld.findViewById(R.id.swLoginSprintr), true);
        ld.findViewById(R.id.btnSave).performClick();
        Host.waitFor(() -> "Licence plate is a required field.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ld.isShowing());

        ((EditText) ld.findViewById(R.id.txtLicencePlate)).setText("1-ABC-123");
        ld.findViewById(R.id.btnSave).performClick();
        Button status = a.findViewById(R.id.btnStatus);
        Host.waitFor(() -> status.getText().toString().equals("Online"));
        // Going online sends status1 "1" and the app version to the driver record.
        assertEquals("1", backend.driver("driverID", "101").get("status1").getAsString());
        assertEquals("2.0.5-63", backend.driver("driverID", "101").get("appVersion").getAsString());
        // Going online also starts the GPSTracker service.
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the plate is remembered for the week; planned login sends its window
        ld = loginDialog(a);
        assertEquals("1-ABC-123", ((EditText) ld.findViewById(R.id.txtLicencePlate)).getText().toString());
        // The planned switch changes the button text to "Online (planned)" and sends the
        // from-location inside onlineObj.
        toggle(ld.findViewById(R.id.swPlanned), true);
        ((EditText) ld.findViewById(R.id.txtLocationFrom)).setText("Gent");
        ld.findViewById(R.id.btnSave).performClick();
        Host.waitFor(() -> status.getText().toString().equals("Online (planned)"));
        assertEquals("Gent", backend.driver("driverID", "101").getAsJsonObject("onlineObj").get("plannedFromLoc").getAsString());

        ld = loginDialog(a);
        // Switching login off sends status1 "0", changes the button text, opens SleepmodeDialog
        // and stops a service.
        toggle(ld.findViewById(R.id.swLoginSprintr), false);
        ld.findViewById(R.id.btnSave).performClick();
        Host.waitFor(() -> status.getText().toString().equals("Offline. Click here to login"));
        assertEquals("0", backend.driver("driverID", "101").get("status1").getAsString());
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SleepmodeDialog);
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    /**
     * btnChat is clicked before the nav list is used; the row view is built from the adapter and
     * its position is passed as both position and id.
     */
    private void menu(OrdersActivity a, int position) {
        a.findViewById(R.id.btnChat).performClick();
        ListView nav = a.findViewById(R.id.navList);
        nav.performItemClick(nav.getAdapter().getView(position, null, nav), position, position);
        // An always-true condition makes waitFor idle the main looper for a single 20 ms round, so
        // posted actions run.
        Host.waitFor(() -> true);
    }

    @Test
    public void drawerMenuStartsEachItem() {
        OrdersActivity a = open();
        shadowOf(a).clearNextStartedActivities();
        // Drawer positions map as follows: 0 opens the profile, 1 sends an SMS to the support
        // number, 2 opens a store page, 3 opens the FAQ, 5 shows LoginDialog, and 4 opens the
        // permissions screen and finishes this activity, which is why 4 comes last.
        menu(a, 0);
        assertEquals(ProfileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        menu(a, 1);
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:+32470999000", sms.getDataString());
        menu(a, 2);
        assertEquals("market://details?id=com.torleza.messenger", shadowOf(a).getNextStartedActivity().getDataString());
        menu(a, 3);
        assertEquals(FaqActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        menu(a, 5);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        menu(a, 4);
        assertEquals(PermissionsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // With SIMNR stored empty, the SMS entry shows a toast instead of starting an activity.
        prefs().put(Keys.SIMNR, "");
        menu(a, 1);
        Host.waitFor(() -> "Link not found. Contact support.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void releasingACancellableOrder() {
        OrdersActivity a = open();
        ListView list = a.findViewById(R.id.packageList);
        // The row's position in the adapter is not known ahead, so it is searched for by order id.
        int position = 0;
        while (!((Order) list.getAdapter().getItem(position)).orderId.equals("5003"))
            position++;
        View row = list.getAdapter().getView(position, null, list);
        // Deleting asks for confirmation; after it is answered, the server receives accept "4" for
        // 5003, the order's status becomes "0" and the available count rises from 2 to 3.
        row.findViewById(R.id.delete).performClick();
        answer(alert("Are you sure to delete this order?"), AlertDialog.BUTTON_POSITIVE);
        Host.waitFor(() -> "0".equals(backend.order("5003").get("orderStatus").getAsString()));
        Host.waitFor(() -> ((Button) a.findViewById(R.id.btnAvailable)).getText().toString().equals("Available(3) "));
        assertTrue(called("POST service.example /rest/v1/order/accept/2/5003 {\"accept\":\"4\"}"));
    }

    @Test
    public void onlyCancellableRowsSwipe() {
        // Only order 5003 has swiping enabled on its row; every other row is checked to have it
        // disabled.
        OrdersActivity a = open();
        ListView list = a.findViewById(R.id.packageList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Order o = (Order) list.getAdapter().getItem(i);
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(o.orderId.equals("5003"), ((com.daimajia.swipe.SwipeLayout) row.findViewById(R.id.swipe)).isSwipeEnabled());
        }
    }
}
