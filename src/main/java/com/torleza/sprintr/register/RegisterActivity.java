/*
 * Activation screen shown until the device is registered. When ISACTIVE is already "1", it routes
 * straight on without a layout. Otherwise the driver enters a user name and a six-character
 * activation code. These are posted to driver/appreg with a persistent device token, the stored
 * push token and device details. A successful reply stores the driver's details and auth values
 * and marks the app active. It then opens the permissions or orders screen in a fresh task.
 * Waiting and validation run on a background thread, and view updates are posted back with
 * runOnUiThread.
 */
package com.torleza.sprintr.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torleza.sprintr.OrdersActivity;
import com.torleza.sprintr.R;
import com.torleza.sprintr.sprinternet.MakeRestRequest;
import com.torleza.sprintr.sprinternet.PermissionsActivity;
import com.torleza.sprintr.sprinternet.RequestListener;
import com.torleza.sprintr.sprinternet.RestType;
import com.wang.avi.AVLoadingIndicatorView;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
    private final String TAG = "registeractivity";

    private EditText txtCode, txtUser;
    private String deviceToken;
    private Context context;
    private AVLoadingIndicatorView avi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // An activated device never reaches setContentView, so the view fields stay null.
        // setActivated finishes this activity without using them.
        if (isActivated()) {
            setActivated();
            return;
        }
        setContentView(R.layout.activity_register);
        // Generated once and then reused until preferences are cleared, so the server sees the
        // same device token on every attempt.
        deviceToken = generateDeviceToken();
        Button btnRegister = (Button)findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //open web adress...
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://carrier.example/contact/"));
                startActivity(browserIntent);
            }
        });
        Button btnPrivacy = (Button) findViewById(R.id.btnPrivacy);
        btnPrivacy.setPaintFlags(btnPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //open privacy policy here
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://carrier.example/privacy-policy-sprintapp/"));
                startActivity(browserIntent);
            }
        });
        Button btnActivate = (Button)findViewById(R.id.btnActivate);
        btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        txtCode = (EditText)findViewById(R.id.txtCode);
        txtUser = (EditText)findViewById(R.id.txtUser);

        avi = (AVLoadingIndicatorView) findViewById(R.id.avi);
    }

    /**
     * Reuses the stored token or builds "A" plus 14 digits, 15 characters in all. The first digit
     * comes from 49 plus 0 to 8, so it is '1' to '9' and never zero. For example, a draw of 4
     * gives char 53, '5'. The other digits come from 48 plus 0 to 9.
     */
    private String generateDeviceToken() {
        MyPreferences mp = MyPreferences.getInstance(this);
        //already generated deviceToken?
        String token = mp.get(Keys.DEVICETOKEN);
        if(TextUtils.isEmpty(token)) { //no, first time, generate device id
            SecureRandom random = new SecureRandom();
            char[] vals = new char[14];
            vals[0] = (char)(49 + random.nextInt(9));//+1 to filter possible zero
            for(int i=1; i<14; i++) {
                vals[i] = (char)(48 + random.nextInt(10));
            }
            token = "A" + new String(vals);
            // Stored at once so later launches and retries send the same token.
            mp.put(Keys.DEVICETOKEN, token);
        }
        Log.d(TAG, "DeviceToken: " + token);
        return  token;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void attemptLogin() {
        final String code = txtCode.getText().toString();
        String user = txtUser.getText().toString();
        Log.d(TAG, "ActivationCode " + code);
        // The indicator is hidden again on the UI thread in both outcomes handled below.
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {

                //short delay before connecting
                try {
                    // One-second pause before validating or connecting, run off the main thread.
                    // An interrupt only cuts the wait short.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Only a code of exactly six characters with a non-empty user is sent. For
                // example, "12345" fails the length check and is rejected locally without a
                // request.
                if (!TextUtils.isEmpty(code) && code.length() == 6 && !TextUtils.isEmpty(user)) {
                    MyPreferences mp = MyPreferences.getInstance(RegisterActivity.this);
                    String userLowerCase = user.toLowerCase();
                    // The user "sandbox", in any letter case, sets ISDEV to "1", and any other
                    // user sets it to "0". This is written before the request is built.
                    if(userLowerCase.equals("sandbox")) {
                        mp.put(Keys.ISDEV, "1");
                    } else {
                        mp.put(Keys.ISDEV, "0");
                    }
                    MakeRestRequest rr = new MakeRestRequest(RestType.POST, "driver/appreg", generateJsonAppReg(code, user).toString(), false, true);
                    rr.runAsync(context, new RequestListener() {
                        @Override
                        public void onResponse(String resp, int result) {
                            // Parsing and saving run on the callback's thread. Only the indicator
                            // and toast work is posted to the UI thread.
                            final boolean success = parseResponse(resp);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                    if(success) {
                                        setActivated();
                                    } else {
                                        Toast.makeText(RegisterActivity.this, "This activation code is invalid", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);
                            Toast.makeText(RegisterActivity.this, "These credentials are invalid", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns true only when error is false and the driver object was saved. An error reply, a
     * missing top-level field or malformed JSON gives false.
     */
    private boolean parseResponse(String resp) {
        boolean valid = false;
        try {
            JSONObject jBody = new JSONObject(resp);
            boolean error = jBody.getBoolean("error");
            if(!error) {
                Log.d(TAG, "TRUE");
                boolean saved = saveJsonToPreferences(jBody);
                if(saved) {
                    valid = true;
                } else {
                    Log.d(TAG, "FALSE: pref save failed!");
                }
            } else {
                Log.d(TAG, "FALSE: " + jBody.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return valid;
    }

    private void showProgress(boolean show) {
        avi.setVisibility(show?View.VISIBLE:View.INVISIBLE);
    }

    private JSONObject generateJsonAppReg(String code, String user) {
        JSONObject jBody = new JSONObject();
        try {
            jBody.put("user", user);
            jBody.put("activationCode", code);
            // Sends the push token saved by the messaging service, or an empty string if none has
            // been stored yet.
            jBody.put("pushToken", MyPreferences.getInstance(this).get(Keys.PUSHTOKEN));
            jBody.put("deviceToken", deviceToken);
            jBody.put("brand", Build.MANUFACTURER);
            jBody.put("model", Build.MODEL);
            jBody.put("osVersion", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jBody;
    }

    private boolean isActivated() {
        // Only the exact value "1" counts as activated.
        if(MyPreferences.getInstance(this).get(Keys.ISACTIVE).equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * Also reached for an already active device, where writing "1" again changes nothing. The
     * orders screen opens only when the permission check passes.
     */
    private void setActivated() {
        MyPreferences.getInstance(this).put(Keys.ISACTIVE, "1");
        if(!PermissionsActivity.arePermissionsValid(this)) {
            openPermissionActivity();
            return;
        }
        openOrdersActivity();
    }

    private void openPermissionActivity() {
        Intent intent = new Intent(this, PermissionsActivity.class);
        // NEW_TASK with CLEAR_TASK makes the target the only activity in its task, so Back cannot
        // return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish(); //close activity
        startActivity(intent);
    }

    private void openOrdersActivity() {
        Intent intent = new Intent(this, OrdersActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish(); //close activity
        startActivity(intent);
    }

    /**
     * A missing driver object throws and returns false. Missing fields inside it are stored as
     * empty strings, so partial data still counts as saved. Auth values go through Authenticate,
     * where isAuthenticated reads them.
     */
    private boolean saveJsonToPreferences(JSONObject jBody) {
        boolean result = false;
        try {
            JSONObject jDriver = jBody.getJSONObject("driver");
            if (jDriver != null) {
                MyPreferences mp = MyPreferences.getInstance(this);
                mp.put(Keys.DRIVERID, get(jDriver, "driverID"));
                mp.put(Keys.MOBILE, get(jDriver, "drNumber"));
                mp.put(Keys.DRIVERTYPE, get(jDriver, "drType"));
                mp.put(Keys.DRIVERNAME, get(jDriver, "drName"));
                mp.put(Keys.DEPARTID, get(jDriver, "departmID"));
                Authenticate auth = Authenticate.getInstance(this);
                auth.setAuthToken(get(jDriver, "token"));
                auth.setExpires(get(jDriver, "expires"));
                auth.setSimNr(get(jDriver, "simNr"));
                result = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Missing or unconvertible values are logged and returned as an empty string.
     */
    private String get(JSONObject json, String key) {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            Log.d(TAG, "Could not parse: "+key);
        }
        return "";
    }
}
