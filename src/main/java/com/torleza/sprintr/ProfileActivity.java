/*
 * Shows a driver profile screen. On creation it installs an uncaught exception handler, then loads
 * the record for the stored driver id into one text label. The label text is built in the request
 * callback from driver fields, the app version, the last location fix and whether GPS and network
 * location are enabled, and is then set on the UI thread.
 */
package com.torleza.sprintr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.torleza.sprintr.register.Keys;
import com.torleza.sprintr.register.MyPreferences;
import com.torleza.sprintr.sprinternet.GPSTracker;
import com.torleza.sprintr.sprinternet.MakeRestRequest;
import com.torleza.sprintr.sprinternet.RequestListener;
import com.torleza.sprintr.sprinternet.RestType;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
	private final String TAG = "profileactivity";

	private Context c;

	private TextView lblInfo;

	private String info;

	@Override
	public void onDestroy() {
		Thread.setDefaultUncaughtExceptionHandler(null);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets the default handler for the whole process, not just this screen; onDestroy clears it.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

		setContentView(R.layout.activity_profile);

		c = this;

		lblInfo = (TextView) findViewById(R.id.lblInfo);

		request();
	}

	/**
	 * Sends GET driver/ plus the stored driver id while a loading dialog is shown; the reply
	 * callback builds info and hides the dialog.
	 */
	private void request() {
		MyPreferences p = MyPreferences.getInstance(this);
		String driverId = p.get(Keys.DRIVERID);

		final Loading l = new Loading(this);
		l.show();

		MakeRestRequest req = new MakeRestRequest(RestType.GET, "driver/" + driverId, null, true, true);
		req.runAsync(c, new RequestListener() {

				@Override
				public void onResponse(String data, int statusCode) {
					// info stays "No data" unless the reply has error false and a driver object,
					// but the version, location and provider lines are appended in every case.
					info = "No data";

					try {
						JSONObject json = new JSONObject(data);

						boolean err = json.getBoolean("error");

						if (!err) {
							JSONObject driver = json.getJSONObject("driver");
							if (driver != null) {
								info = "";

								// A missing field shows an empty value after its label, since get
								// returns "" for it.
								info += "DriverID: " + get(driver, "driverID") + "\n";
								info += "RegDate: " + get(driver, "regDate") + "\n";
								info += "Name: " + get(driver, "drName") + "\n";
								info += "Number: " + get(driver, "drNumber") + "\n\n";
								info += "Company: " + get(driver, "drCompany") + "\n";
								info += "LicensePlate: " + get(driver, "licensePlate") + "\n";
								info += "Brand: " + get(driver, "brand") + "\n";
								info += "Version: " + get(driver, "osVersion") + "\n\n";
							}
						} else {
							l.hide();
							AlertView.showMessage(ProfileActivity.this, json.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();

						if (!TextUtils.isEmpty(data)) {
							l.hide();
							AlertView.showMessage(ProfileActivity.this, data);
						}
					}

					// If the package lookup fails, both parts stay empty, so the line reads
					// "AppVersion: -".
					String versionName = "";
					String versionCode = "";
					try {
      					PackageInfo pInfo = ProfileActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
      					versionName = pInfo.versionName;
						versionCode = String.valueOf(pInfo.versionCode);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					info += "AppVersion: " + versionName + "-" + versionCode + "\n\n";

					info += getLastCoords();

					final LocationManager manager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );

					info += "GPS: " + manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) + "\n";
					info += "Netwerk/Wifi: " + manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );

					// runOnUiThread makes the label update run on the UI thread, whichever thread
					// the callback runs on.
					runOnUiThread(new Runnable(){
        				@Override public void run(){
               				lblInfo.setText(info);
       					}
					});
					
					l.hide();
				}
			});
	}

	/**
	 * Reports the time of GPSTracker.lastLocation as day/month/year and 24-hour time, followed by
	 * its provider. It reports "/" when there is no location or formatting throws.
	 */
	private String getLastCoords() {
		try {
			Location l = GPSTracker.lastLocation;

			if (l != null) {
				String d = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(l.getTime()));

				return "LastCoords: " + d + " @ " + l.getProvider() + "\n\n";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "LastCoords: /\n\n";
	}

	/**
	 * Same form for GPSTracker.lastStatus, giving "/" when it is null or reading it throws.
	 */
	private String getLastStatus() {
		try {
			String d = GPSTracker.lastStatus;

			if (d != null) {
				return "LastStatus: " + d + "\n\n";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "LastStatus: /\n\n";
	}

	/**
	 * Returns the string value of key k, or "" after logging when the key is missing or cannot be
	 * read as a string.
	 */
	private String get(JSONObject o, String k) {
		try {
			return o.getString(k);
		} catch (JSONException e) {
			Log.d(TAG, "Could not parse: " + k);
		}
		return "";
	}
}
