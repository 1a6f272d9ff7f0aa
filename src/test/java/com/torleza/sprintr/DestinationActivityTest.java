/*
 * Tests the stop pages of DestinationActivity and the signing flow of SignatureActivity against
 * the seeded backend. open walks the real path from the orders list: it takes the intent the
 * orders screen starts for a result and builds DestinationActivity from it, so each test begins
 * where a driver's tap would leave it. page finds the fragment the pager is showing. draw, sign
 * and assertSigned reproduce a signer's touches, photo and save, then check what reached the
 * backend. Result intents are handed back by hand with receiveResult, with the launching screen
 * paused and stopped in between.
 */
package com.torleza.sprintr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.torleza.sprintr.asxsprint.ArrivalDepartureActivity;
import com.torleza.sprintr.asxsprint.ArriveDepart;
import com.torleza.sprintr.asxsprint.DestinationHelper;
import com.torleza.sprintr.register.Keys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DestinationActivityTest extends AppTest {

    /** Taps the order's row in the orders screen and opens the page it starts. */
    private ActivityController<DestinationActivity> open(String driverId, String orderId) {
        activated(driverId);
        // Both status keys are stored as 1 before the orders screen is built, so they are in place
        // when it first loads.
        prefs().put(Keys.STATUSSPRINT, "1");
        prefs().put(Keys.STATUSASX, "1");
        grantLocation(true);
        OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        ListView list = orders.findViewById(R.id.packageList);
        // The first wait is for any rows; switching to the accepted view must then show exactly 5
        // orders from the seeded backend.
        Host.waitFor(() -> list.getAdapter().getCount() > 0);
        orders.findViewById(R.id.btnAccepted).performClick();
        Host.waitFor(() -> list.getAdapter().getCount() == 5);
        // The search has no upper bound, so the order must be among those rows.
        int position = 0;
        while (!((Order) list.getAdapter().getItem(position)).orderId.equals(orderId))
            position++;
        list.performItemClick(null, position, 0);
        // The orders screen starts the stop page for a result; that intent, with the order's
        // extras, builds DestinationActivity directly.
        Intent intent = shadowOf(orders).getNextStartedActivityForResult().intent;
        ActivityController<DestinationActivity> c = Robolectric.buildActivity(DestinationActivity.class, intent).setup();
        Host.waitFor(() -> true);
        // Activities started while the page set up are cleared, so a test's next-started checks
        // see only what its own clicks start.
        shadowOf(c.get()).clearNextStartedActivities();
        return c;
    }

    private View page(DestinationActivity d) {
        ViewPager pager = d.findViewById(R.id.pager);
        // The pager keeps neighbouring pages alive, so several fragments exist; the one whose
        // CURRENT_NUMBER matches the current item is the visible page.
        for (Fragment f : d.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("CURRENT_NUMBER") == pager.getCurrentItem())
                return f.getView();
        throw new AssertionError("no page");
    }

    private String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesShowEachStopAndJumpToTheNextOne() {
        // With the first stop 90021 locked, the page opens on the next one: item 1, shown as stop
        // 2 of 2.
        backend.stop("5002", "90021").addProperty("dlock", "1");
        DestinationActivity d = open("101", "5002").get();
        assertEquals(1, ((ViewPager) d.findViewById(R.id.pager)).getCurrentItem());
        View page = page(d);
        assertEquals("Order: EX-5002", text(page, R.id.headerLeft));
        assertEquals("Stop: 2/2", text(page, R.id.headerRight));
        assertTrue(text(page, R.id.txtContact).contains("Contact: Lies Maes"));
        assertTrue(text(page, R.id.txtAddress).contains("Address1: Markt 7"));
        assertTrue(text(page, R.id.txtAddress).contains("City: BE-8000 Brugge"));
        assertTrue(text(page, R.id.txtDetails).contains("Reference: REF-3"));
        assertEquals("DELIVER", text(page, R.id.lblAction));
        assertEquals("At", text(page, R.id.lblPrefix));
        assertEquals("Phone: 050000003", text(page, R.id.lblPhone));
        assertEquals("SIGNATURE", text(page, R.id.btnOption3));

        // The navigation button starts the navigation app by package, with the stop's address
        // form-encoded in the query.
        page.findViewById(R.id.btnWaze).performClick();
        Intent nav = shadowOf(d).getNextStartedActivity();
        assertEquals("com.waze", nav.getPackage());
        assertEquals("waze://?q=Markt+7%2C+8000+Brugge%2C+BE&navigate=yes", nav.getDataString());

        // The first call asks for confirmation and then for the call permission; the call intent
        // starts only after the grant is reported back.
        page.findViewById(R.id.lblPhone).performClick();
        answer(alert("Call 050000003?"), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(d).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        d.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent granted = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, granted.getAction());
        assertEquals("tel:050000003", granted.getDataString());
        // With the permission now held, confirming starts the call at once.
        page.findViewById(R.id.lblPhone).performClick();
        answer(alert("Call 050000003?"), AlertDialog.BUTTON_POSITIVE);
        Intent call = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:050000003", call.getDataString());
    }

    @Test
    public void withoutAnOrderThePageClosesWithAMessage() {
        // Built without extras, the page finishes itself during setup and says the order is empty.
        DestinationActivity d = Robolectric.buildActivity(DestinationActivity.class).setup().get();
        assertTrue(d.isFinishing());
        Host.waitFor(() -> "Order is empty.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void documentsOpenWithTheToken() {
        DestinationActivity d = open("101", "5002").get();
        page(d).findViewById(R.id.btnDocs).performClick();
        Intent docs = nextStarted(d);
        assertTrue(docs.getDataString().startsWith("https://portal.example/easytrans/attachment/?t="));
        // The t parameter is Base64 text; decoded, it must be the auth token and the stop id
        // joined by a vertical bar.
        String token = new String(android.util.Base64.decode(Uri.parse(docs.getDataString()).getQueryParameter("t"), 0));
        assertEquals(prefs().get(Keys.AUTHTOKEN) + "|90021", token.trim());
    }

    @Test
    public void acceptingAnAvailableOrderOnItsLastRide() {
        DestinationActivity d = open("102", "5004").get();
        Button accept = page(d).findViewById(R.id.btnOption1);
        assertEquals("ACCEPT", accept.getText().toString());
        // The option buttons are pressed with a long click throughout these tests.
        accept.performLongClick();
        // Confirming the last-ride question accepts the order, marks it as the last ride on the
        // backend and stores its id in LASTRIDE_ORDER.
        answer(alert("laatste rit"), AlertDialog.BUTTON_POSITIVE);
        Host.waitFor(d::isFinishing);
        JsonObject order = backend.order("5004");
        assertEquals("1", order.get("orderStatus").getAsString());
        assertEquals("1", order.get("last_ride").getAsString());
        assertEquals("5004", prefs().get(Keys.LASTRIDE_ORDER));
        assertTrue(called("POST service.example /rest/v1/order/accept/2/5004"));
    }

    @Test
    public void decliningNeedsAComment() {
        DestinationActivity d = open("102", "5004").get();
        Button decline = page(d).findViewById(R.id.btnOption2);
        decline.performLongClick();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button with no comment typed ends in a toast asking for one, and the order
        // keeps status 0.
        answer(ask, AlertDialog.BUTTON_NEGATIVE);
        Host.waitFor(() -> "Please enter a comment.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", backend.order("5004").get("orderStatus").getAsString());

        decline.performLongClick();
        // Waits for a new dialog object, since the latest dialog is still the first one until the
        // second long click shows its own.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        AlertDialog ask2 = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask2).getView()).setText("Too far away");
        answer(ask2, AlertDialog.BUTTON_POSITIVE);
        Host.waitFor(d::isFinishing);
        // A declined order has status 3 and keeps the typed comment as its reason.
        assertEquals("3", backend.order("5004").get("orderStatus").getAsString());
        assertEquals("Too far away", backend.order("5004").get("reason").getAsString());
    }

    private void draw(SignaturePad pad) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one down time and make a two-segment stroke; any one of them
        // alone would already mark the pad as not empty.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 30, 0));
    }

    /** Signs in SignatureActivity with a photo, as the signer and driver would. */
    private Intent sign(ShadowActivity.IntentForResult started, String name) throws Exception {
        SignatureActivity s = Robolectric.buildActivity(SignatureActivity.class, started.intent).setup().get();
        draw(s.findViewById(R.id.signaturePad));
        ((EditText) s.findViewById(R.id.txtSignerName)).setText(name);
        s.findViewById(R.id.btnPhoto).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera app never runs, so the test writes a 40 by 30 PNG itself, in the root folder
        // takePhoto used, under the name the output URI ends with.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream os = new FileOutputStream(new File(Settings.getRootFolder(app), out.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // No result data is passed, since SignatureActivity reads the photo from its file, not
        // from the intent.
        shadowOf(s).receiveResult(camera.intent, Activity.RESULT_OK, null);
        s.findViewById(R.id.btnSave).performClick();
        // A saved signature finishes with RESULT_OK; the returned intent is what
        // DestinationActivity receives.
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertTrue(s.isFinishing());
        return shadowOf(s).getResultIntent();
    }

    private void assertSigned(String orderId, String stopId, String name) {
        // The wait ends when the backend stop's dlock becomes 1, and only then are the signer
        // fields read.
        Host.waitFor(() -> "1".equals(backend.stop(orderId, stopId).get("dlock").getAsString()));
        JsonObject stop = backend.stop(orderId, stopId);
        assertEquals(name, stop.get("signame").getAsString());
        // No gender button is checked in these tests, and SignatureActivity maps that to m.
        assertEquals("m", stop.get("siggender").getAsString());
        assertFalse(stop.get("signature").getAsString().isEmpty());
        // The photo arrives as picture 1 of the stop.
        assertFalse(stop.getAsJsonObject("pictures").get("1").getAsString().isEmpty());
    }

    @Test
    public void signingASprintrStop() throws Exception {
        ActivityController<DestinationActivity> c = open("101", "5002");
        DestinationActivity d = c.get();
        page(d).findViewById(R.id.btnOption3).performLongClick();
        ShadowActivity.IntentForResult started = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(SignatureActivity.class.getName(), started.intent.getComponent().getClassName());
        // The stop page is paused and stopped while signing and brought back after the result is
        // delivered, in the order the platform uses.
        c.pause().stop();
        Intent result = sign(started, "Piet");
        shadowOf(d).receiveResult(started.intent, Activity.RESULT_OK, result);
        c.restart().start().resume();
        Host.waitFor(() -> true);
        assertSigned("5002", "90021", "Piet");
        ViewPager pager = d.findViewById(R.id.pager);
        // Going back to the first page shows the signer with Mr., from the m gender.
        pager.setCurrentItem(0);
        Host.waitFor(() -> text(page(d), R.id.txtDetails).contains("Signed by: Mr. Piet"));
    }

    @Test
    public void asxStopNeedsAnArrivalBeforeItsDeparture() {
        DestinationActivity d = open("102", "5003").get();
        page(d).findViewById(R.id.btnOption2).performLongClick();
        // Departure before arrival is refused with a toast and starts no screen.
        Host.waitFor(() -> "Register the arrival first.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(d).getNextStartedActivity());

        Button arrival = page(d).findViewById(R.id.btnOption1);
        assertEquals("ARRIVAL", arrival.getText().toString());
        arrival.performLongClick();
        // A registered arrival hides its button, enables departure, and is stored both on the
        // backend and in the local DestinationHelper entry.
        Host.waitFor(() -> arrival.getVisibility() == View.GONE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Arrival at "));
        assertTrue(page(d).findViewById(R.id.btnOption2).isEnabled());
        assertFalse(backend.stop("5003", "90031").get("arrivaltime").getAsString().isEmpty());
        assertTrue(DestinationHelper.getInstance(app).getDestinationEntry(90031).aTime > 0);
    }

    @Test
    public void asxStopOfALaterDayShowsNoArrivalOrDeparture() {
        // The stop's end time is set two days ahead (2 × 86400 seconds), and a stop not due today
        // hides both time buttons.
        backend.stop("5003", "90031").addProperty("totime", String.valueOf(System.currentTimeMillis() / 1000 + 2 * 86400));
        View page = page(open("102", "5003").get());
        assertEquals(View.GONE, page.findViewById(R.id.btnOption1).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btnOption2).getVisibility());
    }

    /**
     * The expected departure text for now plus six minutes, as HH:mm; it is computed before and
     * after the click so that a minute change in between still matches.
     */
    private static String inSixMinutes() {
        Calendar plus6 = Calendar.getInstance();
        plus6.add(Calendar.MINUTE, 6);
        return String.format("%02d:%02d", plus6.get(Calendar.HOUR_OF_DAY), plus6.get(Calendar.MINUTE));
    }

    @Test
    public void signingAnAsxStopWithWaitingTimeOnTheLastRide() throws Exception {
        // Marking 5003 as the last ride makes finishing all its stops log the driver out of both
        // statuses at the end.
        prefs().put(Keys.LASTRIDE_ORDER, "5003");
        ActivityController<DestinationActivity> c = open("102", "5003");
        DestinationActivity d = c.get();
        page(d).findViewById(R.id.btnOption1).performLongClick();
        Host.waitFor(() -> ArriveDepart.getArrival() != null);
        // Moving the stored arrival 20 minutes back puts the departure past the waiting-time
        // limit, so SignatureActivity opens ArrivalDepartureActivity on creation.
        ArriveDepart.getArrival().add(Calendar.MINUTE, -20);
        page(d).findViewById(R.id.btnOption2).performLongClick();
        ShadowActivity.IntentForResult started = shadowOf(d).getNextStartedActivityForResult();
        c.pause().stop();

        SignatureActivity s = Robolectric.buildActivity(SignatureActivity.class, started.intent).setup().get();
        ShadowActivity.IntentForResult waiting = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(ArrivalDepartureActivity.class.getName(), waiting.intent.getComponent().getClassName());
        assertEquals(90031, waiting.intent.getSerializableExtra("destnr"));
        ArrivalDepartureActivity w = Robolectric.buildActivity(ArrivalDepartureActivity.class, waiting.intent).setup().get();
        String before = inSixMinutes();
        // The plus-six button shifts the departure six minutes ahead, as getAddMin confirms below.
        w.findViewById(R.id.btnPlus6).performClick();
        String shown = ((TextView) w.findViewById(R.id.time)).getText().toString();
        assertTrue(shown, shown.equals("Departure time: " + before) || shown.equals("Departure time: " + inSixMinutes()));
        w.findViewById(R.id.btnSave).performClick();
        // Saving there asks for a reason for the waiting time; the typed reason comes back as the
        // remark.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(reason).getView()).setText("Queue at the gate");
        answer(reason, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        assertEquals(6, ArriveDepart.getAddMin());
        shadowOf(s).receiveResult(waiting.intent, Activity.RESULT_OK, shadowOf(w).getResultIntent());
        assertEquals("Queue at the gate", ((EditText) s.findViewById(R.id.txtRemarks)).getText().toString());

        draw(s.findViewById(R.id.signaturePad));
        ((EditText) s.findViewById(R.id.txtSignerName)).setText("Tom");
        s.findViewById(R.id.btnSave).performClick();
        Intent result = shadowOf(s).getResultIntent();
        long departure = Long.parseLong(result.getStringExtra("sigdeparture"));
        assertEquals(ArriveDepart.getDeparture().getTimeInMillis() / 1000, departure);
        // Arrival sits about 20 minutes back and departure about 6 minutes ahead, some 26 minutes
        // apart, so 25 minutes leaves a minute of slack.
        assertTrue(departure - Long.parseLong(result.getStringExtra("sigarrival")) >= 25 * 60);

        shadowOf(d).receiveResult(started.intent, Activity.RESULT_OK, result);
        Host.waitFor(() -> "1".equals(backend.stop("5003", "90031").get("dlock").getAsString()));
        // The remark sent is the waiting-time reason, carried through the result intent.
        assertEquals("Queue at the gate", backend.stop("5003", "90031").get("sigremarks").getAsString());
        // all stops done on the last ride: logged out of both
        Host.waitFor(() -> d.isFinishing());
        assertEquals("0", backend.driver("driverID", "102").get("status2").getAsString());
        assertEquals("0", backend.driver("driverID", "102").get("status1").getAsString());
    }

    @Test
    public void savingWithoutANameSendsNothing() {
        ActivityController<DestinationActivity> c = open("101", "5002");
        page(c.get()).findViewById(R.id.btnOption3).performLongClick();
        ShadowActivity.IntentForResult started = shadowOf(c.get()).getNextStartedActivityForResult();
        SignatureActivity s = Robolectric.buildActivity(SignatureActivity.class, started.intent).setup().get();
        draw(s.findViewById(R.id.signaturePad));
        s.findViewById(R.id.btnSave).performClick();
        // A drawn pad without a name fails validation: a message appears, the screen stays open
        // and no order-detail PUT is recorded.
        Host.waitFor(() -> "A signature and the signer's name are required.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(s.isFinishing());
        assertFalse(called("PUT service.example /rest/v1/order/detail"));
    }
}
