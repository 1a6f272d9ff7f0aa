/*
 * Walks the user through location, GPS and notification settings and then forwards to the orders
 * screen. Each status button is enabled and shows "FIX PLEASE" while its check fails. Runtime
 * requests come back through onRequestPermissionsResult, and a denial opens the app's system
 * settings page. A background polling chain re-checks the state every second and opens the orders
 * screen once the location permission and the GPS check both pass. The static checks are public,
 * so other code can run the same test. Notification permission is requested and shown here, but it
 * is not needed to proceed.
 */
package com.torleza.sprintr.sprinternet;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.torleza.sprintr.AlertView;
import com.torleza.sprintr.BaseActivity;
import com.torleza.sprintr.OrdersActivity;
import com.torleza.sprintr.R;

public class PermissionsActivity extends BaseActivity {
    private Button btnLocationPermission, btnLocationGPS, btnNotifcation, btnDismiss;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        // Requesting here, before any button is pressed, gives the prompt at once on versions that
        // have the notification permission.
        askNotifcationPermission();

        btnDismiss = (Button) findViewById(R.id.btnDismiss);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrders();
            }
        });

        btnLocationPermission = (Button) findViewById(R.id.btnLocationPermission);
        btnLocationPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askLocationPermission();
            }
        });

        btnNotifcation = (Button) findViewById(R.id.btnNotifcations);
        btnNotifcation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askNotifcationPermission();
            }
        });

        btnLocationGPS = (Button) findViewById(R.id.btnLocationGPS);
        btnLocationGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askLocationGPS();
            }
        });

        TextView lbl = (TextView) findViewById(R.id.lblIntro);
        String str = lbl.getText().toString();

        // The span length 7 is the length of "Enabled", so that word in the intro is coloured
        // green like the buttons' granted state.
        int pos = str.indexOf("Enabled");
        SpannableString wordtoSpan = new SpannableString(str);
        wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green)), pos, pos + 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        lbl.setText(wordtoSpan);

        // Sets the buttons' initial state so they are correct before the first polling pass.
        setButtons();

        loop();
    }

    /**
     * Polls on a background thread once a second and refreshes the buttons on the UI thread each
     * pass. Once location and GPS are valid it shows a message, waits 2 seconds and opens the
     * orders screen. Polling ends once this screen is finishing.
     */
    private void loop() {
        new Thread(new Runnable() {
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // Only location permission and GPS decide whether to proceed; the notification
                // state just refreshes its button.
                if (!arePermissionsValid(PermissionsActivity.this)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setButtons();
                        }
                    });

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                    // Each pass starts a new thread instead of looping in this one; the chain ends
                    // when the checks pass or the activity is finishing.
                    loop();
                } else {
                    AlertView.showMessageShort(PermissionsActivity.this, "All permissions are set correctly");
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    openOrders();
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread because it is also called from the polling thread. Calling finish()
     * makes isFinishing() true, so any pending polling pass returns on its next check.
     */
    private void openOrders() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(PermissionsActivity.this, OrdersActivity.class);
                intent.putExtra("checkPermission", false);
                PermissionsActivity.this.finish();
                startActivity(intent);
            }
        });
    }

    /**
     * A button is enabled only while its check fails, so the user can press only the items that
     * still need action.
     */
    private void setButtons() {
        enableButton(btnLocationGPS, !isLocationGPSValid(this));
        enableButton(btnLocationPermission, !isLocationPermissionValid(this));
        enableButton(btnNotifcation, !isNotificationPermissionValid(this));
    }

    /**
     * enable=true means "needs fixing": the button stays clickable with red "FIX PLEASE"; false
     * disables it and shows green "Enabled".
     */
    private void enableButton(Button btn, boolean enable) {
        btn.setEnabled(enable);
        if (enable) {
            btn.setTextColor(getResources().getColor(R.color.holo_red));
            btn.setText("FIX PLEASE");
        } else {
            btn.setTextColor(getResources().getColor(R.color.green));
            btn.setText("Enabled");
        }
    }

    private void askNotifcationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only above S_V2, which matches
        // isNotificationPermissionValid treating older versions as granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
    }

    /**
     * Requests one step per press: fine location first, and background location only after fine is
     * granted and only on Q or later. On Q+ a user therefore presses twice to satisfy
     * isLocationPermissionValid.
     */
    private void askLocationPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.
                ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.
                        ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1);
                }
            }
        }
    }

    /**
     * Every request in this class uses code 1. Only a single granted result refreshes the buttons.
     * A denial, or an empty result when the dialog is cancelled, sends the user to the app details
     * settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setButtons();
            } else {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        }
    }

    private void askLocationGPS() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    /**
     * True only when both the location permission and the GPS check pass; notifications are not
     * part of this test.
     */
    public static boolean arePermissionsValid(Context context) {
        boolean valid;

        if (isLocationPermissionValid(context)) {
            if (isLocationGPSValid(context)) {
                valid = true;
            } else valid = false;
        } else valid = false;

        return valid;
    }

    /**
     * GPS validity is just whether the GPS provider is on; the network provider is not considered.
     */
    public static boolean isLocationGPSValid(Context context) {
        return PermissionsActivity.isLocationGPSEnabled(context);
    }

    public static boolean isLocationGPSEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isLocationNetworkEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * On Q and later both background and fine location must be granted; earlier versions check
     * only fine location, since background location has no separate permission there.
     */
    public static boolean isLocationPermissionValid(Context context) {
        boolean valid = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (selfPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                if (selfPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    valid = true;
                } else valid = false;
            } else valid = false;
        } else {

            if (selfPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                valid = true;
            } else valid = false;
        }
        return valid;
    }

    public static boolean isNotificationPermissionValid(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
            return true;
        return selfPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * PermissionChecker also returns a denied value when the app-op is blocked, so this counts
     * that case as not granted.
     */
    private static boolean selfPermissionGranted(Context context, String permission_name) {
        return PermissionChecker.checkSelfPermission(context, permission_name)
                == PackageManager.PERMISSION_GRANTED;
    }
}
