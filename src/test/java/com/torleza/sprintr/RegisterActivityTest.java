/*
 * Exercises RegisterActivity's activation form against the backend. Valid credentials store the
 * driver id, mobile number, both tokens and the active and dev flags, then open the next screen.
 * Malformed input is refused before any request is made, and a code the server rejects keeps the
 * screen open with nothing stored. A sandbox user is sent to the sandbox host and then to
 * OrdersActivity in test mode, and an already activated device skips the form entirely.
 */
package com.torleza.sprintr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torleza.sprintr.register.Keys;
import com.torleza.sprintr.register.RegisterActivity;
import com.torleza.sprintr.sprinternet.PermissionsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTest {

    /**
     * The form is filled and submitted, but the method does not wait; callers wait for the toast
     * or the next intent themselves.
     */
    private RegisterActivity activate(String code, String user) {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.txtCode)).setText(code);
        ((EditText) a.findViewById(R.id.txtUser)).setText(user);
        a.findViewById(R.id.btnActivate).performClick();
        return a;
    }

    @Test
    public void activationStoresTheDriverAndOpensTheNextScreen() {
        RegisterActivity a = activate("JAN101", "jan");
        // Without a location grant, a successful activation leads to PermissionsActivity.
        Intent next = nextStarted(a);
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101", prefs().get(Keys.DRIVERID));
        assertEquals("32470000101", prefs().get(Keys.MOBILE));
        assertEquals(backend.driver("driverID", "101").get("token").getAsString(), prefs().get(Keys.AUTHTOKEN));
        assertEquals(prefs().get(Keys.DEVICETOKEN), backend.driver("driverID", "101").get("deviceToken").getAsString());
        assertEquals("1", prefs().get(Keys.ISACTIVE));
        // ISDEV is "0" for a normal user and "1" for the sandbox user below.
        assertEquals("0", prefs().get(Keys.ISDEV));
        assertTrue(called("POST service.example /rest/v1/driver/appreg"));
    }

    @Test
    public void badCredentialsAreRefusedBeforeOrByTheServer() {
        // A five-character code and an empty user both get the same toast, and the empty call list
        // shows that neither check reached the backend.
        activate("JAN10", "jan");
        Host.waitFor(() -> "These credentials are invalid".equals(ShadowToast.getTextOfLatestToast()));
        activate("JAN101", "");
        Host.waitFor(() -> "These credentials are invalid".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backend.calls.isEmpty());

        // "WRONG1" passes the local check, so the server refuses it; the activity stays open and
        // ISACTIVE stays empty.
        RegisterActivity a = activate("WRONG1", "jan");
        Host.waitFor(() -> "This activation code is invalid".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertEquals("", prefs().get(Keys.ISACTIVE));
    }

    @Test
    public void sandboxUserGoesOnToTheTestModeOrders() {
        // With location granted, the next screen is OrdersActivity rather than PermissionsActivity
        // as in the first test.
        grantLocation(true);
        Intent next = nextStarted(activate("SBX102", "Sandbox"));
        assertEquals(OrdersActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", prefs().get(Keys.ISDEV));
        assertTrue(called("POST sandbox.service.example /rest/v1/driver/appreg"));

        // The orders screen is built with the intent RegisterActivity started, so any extras it
        // carries reach the activity.
        OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, orders.findViewById(R.id.lblTestMode).getVisibility());
        Host.waitFor(() -> ((Button) orders.findViewById(R.id.btnAvailable)).getText().toString().equals("Available(2) "));
        assertEquals("Accepted(2) ", ((Button) orders.findViewById(R.id.btnAccepted)).getText().toString());
        assertEquals("Finished(1) ", ((Button) orders.findViewById(R.id.btnFinished)).getText().toString());
        // The order list is also fetched from the sandbox host, which is why the test-mode label
        // shows.
        assertTrue(called("GET sandbox.service.example /rest/v1/order/app/list/0"));
    }

    @Test
    public void registerAndPrivacyOpenTheirPages() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each button starts a view intent carrying its page's address.
        a.findViewById(R.id.btnRegister).performClick();
        assertEquals("https://carrier.example/contact/", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.btnPrivacy).performClick();
        assertEquals("https://carrier.example/privacy-policy-sprintapp/", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void activatedDeviceGoesStraightOn() {
        // With a stored activation and location granted, RegisterActivity forwards to
        // OrdersActivity and finishes without showing the form.
        activated("101");
        grantLocation(true);
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals(OrdersActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
