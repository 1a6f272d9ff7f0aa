/*
 * Checks the app's business rules directly: how DataRequest loads, counts, sorts and splits orders
 * by day, when an order may be cancelled, the once-only last-ride flag, the weekly expiry of the
 * licence plate, waiting time after arrival, and DestinationHelper's stored stop rows. Backend
 * data is edited before loading so that each rule meets a chosen case. Plain Order and Destination
 * objects are built for the rules that need no server.
 */
package com.torleza.sprintr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.torleza.sprintr.asxsprint.ArriveDepart;
import com.torleza.sprintr.asxsprint.DestinationHelper;
import com.torleza.sprintr.asxsprint.DestinationStatus;
import com.torleza.sprintr.register.Keys;
import com.torleza.sprintr.sprinternet.LoginDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the jobs rest on. */
public class RulesTest extends AppTest {

    /**
     * The callback writes the available, accepted and finished counts into the first three slots
     * of the caller's array and stores the list; waitFor polls until the list is set.
     */
    private List<Order> load(int[] counts) {
        activated("101");
        AtomicReference<List<Order>> loaded = new AtomicReference<>();
        // DataRequest gets an activity that was built but not set up.
        new DataRequest(Robolectric.buildActivity(ProfileActivity.class).get()).getOrderData((orders, available, accepted, finished) -> {
            counts[0] = available;
            counts[1] = accepted;
            counts[2] = finished;
            loaded.set(orders);
        });
        Host.waitFor(() -> loaded.get() != null);
        return loaded.get();
    }

    private void stopAt(String orderId, String stopId, int minutesFromNow) {
        // totime becomes epoch seconds minutesFromNow away, so -20 means twenty minutes ago;
        // fromtime is blanked.
        backend.stop(orderId, stopId).addProperty("totime", String.valueOf(System.currentTimeMillis() / 1000 + minutesFromNow * 60L));
        backend.stop(orderId, stopId).addProperty("fromtime", "");
    }

    @Test
    public void orderListSortsSplitsAndFinishes() {
        // 5002 has no open stop left: it counts as finished whatever its status
        backend.stop("5002", "90021").addProperty("dlock", "1");
        backend.stop("5002", "90022").addProperty("dlock", "1");
        // The copy under id "998" makes the finished orders sort as text: descending, "998" comes
        // before "5002" and "5000", although it is the smallest number.
        JsonObject copy = backend.order("5000").deepCopy();
        copy.addProperty("orderID", "998");
        backend.data.getAsJsonArray("orders").add(copy);
        stopAt("5002", "90021", -20);
        stopAt("5002", "90022", -15);
        stopAt("5001", "90011", -10);
        stopAt("5004", "90041", -40);
        // 5003's stop is three days ahead, so it is placed after all of today's orders.
        stopAt("5003", "90031", 3 * 24 * 60);
        int[] counts = new int[3];
        List<String> ids = new ArrayList<>();
        List<Order> orders = load(counts);
        for (Order o : orders)
            ids.add(o.orderId);
        // The counts come out as available 5001 and 5004, accepted only 5003 now that 5002 counts
        // as finished, and finished 5000, 5002 and 998; 5003 is counted although it lies ahead.
        assertEquals(Arrays.asList(2, 1, 3), Arrays.asList(counts[0], counts[1], counts[2]));
        // today: accepted, available by first stop, finished by id as text, descending; then later
        assertEquals(Arrays.asList("5004", "5001", "998", "5002", "5000", "5003"), ids);
        // Only the last order, 5003, is marked isTomorrow.
        assertTrue(orders.get(5).isTomorrow);
        for (int i = 0; i < 5; i++)
            assertFalse(orders.get(i).isTomorrow);
        assertEquals(OrderStatus.FINISHED, orders.get(3).status);
        // The first order, 5004, has the title "Pharma", and the second, 5001, has a fee of 25.5.
        assertEquals("Pharma", orders.get(0).title);
        assertEquals(25.5, orders.get(1).fee, 1e-9);
    }

    /**
     * Id "77" matches the LASTRIDE_ORDER value used below. A null daysAgo leaves the single
     * destination's toTime unset.
     */
    private Order order(OrderStatus status, boolean canCancel, Integer daysAgo) {
        Order o = new Order();
        o.orderId = "77";
        o.status = status;
        o.canCancel = canCancel;
        o.nstops = 1;
        Destination d = new Destination();
        if (daysAgo != null) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -daysAgo);
            d.toTime = c.getTime();
        }
        o.destinations.add(d);
        return o;
    }

    @Test
    public void ordersCanBeCancelledWhenFlaggedOrAcceptedOverAWeekAgo() {
        // The canCancel flag allows cancelling even for an available order. An accepted order is
        // allowed with toTime 8 days back but not 6, an unflagged available order is refused even
        // at 8 days, and no time at all is refused.
        assertTrue(order(OrderStatus.AVAILABLE, true, null).canOrderCancel());
        assertTrue(order(OrderStatus.ACCEPTED, false, 8).canOrderCancel());
        assertFalse(order(OrderStatus.ACCEPTED, false, 6).canOrderCancel());
        assertFalse(order(OrderStatus.AVAILABLE, false, 8).canOrderCancel());
        assertFalse(order(OrderStatus.ACCEPTED, false, null).canOrderCancel());
        // A fromTime nine days back makes the order cancellable although its toTime is only one
        // day back.
        Order fromTime = order(OrderStatus.ACCEPTED, false, 1);
        fromTime.destinations.get(0).fromTime = new Date(System.currentTimeMillis() - 9 * 24 * 3600 * 1000L);
        assertTrue(fromTime.canOrderCancel());
    }

    @Test
    public void lastRideHoldsOnceItsStopsAreDone() {
        // The stored order matches but its stop is still open, so the result is false and the
        // preference is kept.
        Order o = order(OrderStatus.ACCEPTED, false, 0);
        prefs().put(Keys.LASTRIDE_ORDER, "77");
        assertFalse(o.isLastRide(app));
        assertEquals("77", prefs().get(Keys.LASTRIDE_ORDER));
        o.destinations.get(0).dlock = DestinationStatus.CLOSED;
        // Closing the stop gives true once; the repeated call returns false.
        assertTrue(o.isLastRide(app));
        assertFalse(o.isLastRide(app));
        prefs().put(Keys.LASTRIDE_ORDER, "78");
        assertFalse(o.isLastRide(app));
    }

    @Test
    public void licencePlateIsKeptForTheWeekOnly() {
        // The plate is shown only while the stored week equals the current WEEK_OF_YEAR. The
        // previous week's number clears both the field and the stored plate.
        int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        prefs().put(Keys.LICENCEPLATE, "1-ABC-123");
        prefs().put(Keys.LICENCEPLATE_DATE, week);
        LoginDialog current = new LoginDialog(Robolectric.buildActivity(ProfileActivity.class).get(), null);
        assertEquals("1-ABC-123", ((EditText) current.findViewById(R.id.txtLicencePlate)).getText().toString());
        prefs().put(Keys.LICENCEPLATE_DATE, week - 1);
        LoginDialog expired = new LoginDialog(Robolectric.buildActivity(ProfileActivity.class).get(), null);
        assertEquals("", ((EditText) expired.findViewById(R.id.txtLicencePlate)).getText().toString());
        assertEquals("", prefs().get(Keys.LICENCEPLATE));
    }

    /**
     * Every time falls on the same fixed day at 10:minute:second, so the waiting-time checks do
     * not depend on the clock.
     */
    private Calendar at(int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.set(2027, 0, 4, 10, minute, second);
        return c;
    }

    @Test
    public void waitingTimeStartsAfterFifteenMinutes() {
        // With no arrival set there is never waiting time.
        assertFalse(ArriveDepart.isWaitingTime(at(20, 0)));
        // The arrival loses its seconds, so 10:00:59 is stored as 10:00:00.
        ArriveDepart.setArrival(at(0, 59));
        assertEquals(0, ArriveDepart.getArrival().get(Calendar.SECOND));
        // Fifteen and a half minutes after the stored arrival is still false, while sixteen
        // minutes is true.
        assertFalse(ArriveDepart.isWaitingTime(at(15, 30)));
        assertTrue(ArriveDepart.isWaitingTime(at(16, 0)));
        // The no-argument form measures up to the stored departure, 40 minutes after arrival, so
        // it is true.
        ArriveDepart.setDeparture(at(40, 0));
        assertTrue(ArriveDepart.isWaitingTime());
        // reset clears the arrival to null and the destination id to an empty string.
        ArriveDepart.reset();
        assertNull(ArriveDepart.getArrival());
        assertEquals("", ArriveDepart.getDestId());
    }

    @Test
    public void storedStopRowsFollowArrivalAndDeparture() {
        DestinationHelper db = DestinationHelper.getInstance(app);
        // Updates on a stop with no row return -1 and create nothing.
        assertEquals(-1, db.updateDepartureTime(1000, 5));
        assertEquals(-1, db.updateArrivalLoc("51,4", 5));
        assertNull(db.getDestinationEntry(5));
        // An arrival creates the row, with dTime -1 until a departure is set; updateDepartureTime
        // then returns 1.
        db.updateArrivalTime(2000, 5);
        assertEquals(-1, db.getDestinationEntry(5).dTime);
        assertEquals(1, db.updateDepartureTime(3000, 5));
        db.updateDepartureLoc("52,5", 5);
        assertEquals(3000, db.getDestinationEntry(5).dTime);
        assertEquals("52,5", db.getDestinationEntry(5).dLoc);
        // a new arrival drops the departure
        db.updateArrivalTime(4000, 5);
        assertEquals(4000, db.getDestinationEntry(5).aTime);
        assertEquals(-1, db.getDestinationEntry(5).dTime);

        // checkNewDestinations is given a list holding only stop 6, so row 5 is dropped and row 6
        // is kept.
        db.updateArrivalTime(1, 6);
        Destination kept = new Destination();
        kept.destId = 6;
        db.checkNewDestinations(Arrays.asList(kept));
        assertNull(db.getDestinationEntry(5));
        assertEquals(1, db.getDestinationEntry(6).aTime);
        // deleteAllDestinations removes the remaining rows as well.
        db.deleteAllDestinations();
        assertNull(db.getDestinationEntry(6));
    }
}
