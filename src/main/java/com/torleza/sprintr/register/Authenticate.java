/*
 * Keeps the REST auth token current. isAuthenticated checks the stored token and expiry and either
 * reports success at once or calls newAuthentication. newAuthentication requests a fresh token
 * from the auth endpoint and stores the token, expiry and SIM number before notifying the
 * listener. RegisterActivity also writes these values through the setters after activation.
 * resetAuthToken blanks the token and expiry so the next check renews.
 */
package com.torleza.sprintr.register;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torleza.sprintr.AlertView;
import com.torleza.sprintr.sprinternet.AuthenticateListener;
import com.torleza.sprintr.sprinternet.MakeRestRequest;
import com.torleza.sprintr.sprinternet.RequestListener;
import com.torleza.sprintr.sprinternet.RestType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Authenticate {
    private final String TAG = "authenticate";
    private final Context context;
    private static Authenticate authenticate;

    public Authenticate(Context context) {
        this.context = context;
    }

    /**
     * The application context of the first context passed is kept for the life of the process,
     * so no screen is held; contexts passed later are ignored.
     */
    public static Authenticate getInstance(Context context) {
        if (authenticate == null) {
            authenticate = new Authenticate(context.getApplicationContext());
        }
        return authenticate;
    }

    public void isAuthenticated(AuthenticateListener listener) {
        MyPreferences mp = MyPreferences.getInstance(context);
        String expires = mp.get(Keys.EXPIRES);
        String token = mp.get(Keys.AUTHTOKEN);
        // Both values must be non-empty. A reset or unset token skips the time check and goes
        // straight to renewal.
        if (!TextUtils.isEmpty(expires) && !TextUtils.isEmpty(token)) {
            // token must still be valid 15 minutes from now
            Calendar now = Calendar.getInstance();
            now.add(Calendar.MINUTE, 15);
            Calendar exp = parseExpires(expires);
            long now_ = now.getTimeInMillis();
            long exp_ = exp.getTimeInMillis();
            Log.d(TAG, now_ + " vs " + exp_);
            // An expiry 20 minutes ahead is at or after now plus 15 minutes, so the listener gets
            // true without a request. An expiry 10 minutes ahead, or one that failed to parse,
            // triggers newAuthentication.
            if (exp_ >= now_) {
                Log.d(TAG, "isAuthenticated");
                if (listener != null) {
                    listener.onAuthenticated(true);
                }
                return;
            }
        }
        Log.d(TAG, "isNotAuthenticated");
        newAuthentication(listener);
    }

    public void newAuthentication(AuthenticateListener authenticateListener) {
        Log.d(TAG, "AuthToken expired");
        //request a new token
        MakeRestRequest mr = new MakeRestRequest(RestType.GET, "auth", null, false, true);
        // The response must be JSON with a boolean error field. On success its auth object must
        // hold token, expires and simNr, or the JSONException path reports false. On an error
        // response the server's message is shown and the listener gets false.
        mr.runAsync(context, new RequestListener() {
            @Override
            public void onResponse(String resp, int result) {
                Log.d("test2", result + ":" + " " + resp);
                try {
                    JSONObject jBody = new JSONObject(resp);
                    boolean error = jBody.getBoolean("error");
                    if (!error) {
                        JSONObject auth = jBody.getJSONObject("auth");
                        setAuthToken(auth.getString("token"));
                        setExpires(auth.getString("expires"));
                        setSimNr(auth.getString("simNr"));
                        if (authenticateListener != null) {
                            authenticateListener.onAuthenticated(true);
                        }
                        // Returning here keeps the listener from also receiving false below.
                        return;
                    } else {
                        String message = jBody.getString("message");
                        AlertView.showMessage(context, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (authenticateListener != null) {
                    authenticateListener.onAuthenticated(false);
                }
            }
        });
    }

    /**
     * Blank values make the next isAuthenticated call request a new token.
     */
    public void resetAuthToken() {
        MyPreferences mp = MyPreferences.getInstance(context);
        mp.put(Keys.AUTHTOKEN, "");
        mp.put(Keys.EXPIRES, "");
    }

    public void setAuthToken(String token) {
        Log.d(TAG, "Set token");
        MyPreferences mp = MyPreferences.getInstance(context);
        mp.put(Keys.AUTHTOKEN, token);
    }

    public void setExpires(String expires) {
        Log.d(TAG, "Set expires: " + expires);
        MyPreferences mp = MyPreferences.getInstance(context);
        mp.put(Keys.EXPIRES, expires);
    }

    public void setSimNr(String simNr) {
        Log.d(TAG, "Set simNr: " + simNr);
        MyPreferences mp = MyPreferences.getInstance(context);
        mp.put(Keys.SIMNR, simNr);
    }

    /**
     * Parses in the device's default time zone. On a parse error the calendar keeps the current
     * time, which falls inside the 15-minute margin and so counts as expired.
     */
    private Calendar parseExpires(String exp) {
        Log.d(TAG, "Parse expire: " + exp);
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date date = sdf.parse(exp);
            cal.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return cal;
    }
}
