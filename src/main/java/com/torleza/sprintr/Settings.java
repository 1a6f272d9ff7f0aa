/*
 * Holds app-wide static settings, such as refresh times, image format and size limits, a timeout,
 * and version and device strings, and builds the app's storage folder path.
 */
package com.torleza.sprintr;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class Settings {
	protected static int orderRefreshTime = 300;
	protected static int locaRefreshTime = 300;
	protected static String version;
	protected static final String image_extension = "png";
	protected static final int image_resolution = 100;
	protected static final int image_short_dimension = 600;
	protected static final int image_large_dimension = 800;
	protected static final int connTimeout = 10;
	protected static String imei;

	/**
	 * The result always ends in "/asxanapp/". It sits under the app's own files folder on Android
	 * P and later when that exists, and under the external storage root otherwise.
	 */
	protected static String getRootFolder(Context context) {
		File internalSD = Environment.getExternalStorageDirectory();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// prefer the app-specific folder, fall back to the shared storage root
			File externalFilesDir = context.getExternalFilesDir(null);
			if (externalFilesDir != null) {
				internalSD = externalFilesDir;
			}
		}
		return internalSD.getAbsolutePath() + "/asxanapp/";
	}
}
