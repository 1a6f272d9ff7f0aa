/*
 * Checks whether the GPS provider is on. When it is off, a single blocking dialog is shown, and
 * its button opens the system location settings. The dialog stays open until a later check() finds
 * GPS enabled or dismiss() is called.
 */
package com.torleza.sprintr;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class TestGPS {


	/**
	 * Static, so every TestGPS instance shares one dialog, and repeated checks never stack
	 * dialogs.
	 */
	private static Dialog dialog;
	private Context c;
	public TestGPS(Context c){
		this.c = c;
	}
	
	public boolean check() {
	    final LocationManager manager = (LocationManager)c.getSystemService( Context.LOCATION_SERVICE );
	    if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
	        showGPSDisabledAlertToUser();
	        return false;
	    }
	    else{
	    	dismiss();
	        return true;   
	    }
	}
	
	public void dismiss(){
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
	}

	 private void showGPSDisabledAlertToUser(){
		 
		 if(dialog == null){
			 
			 dialog = new Dialog(c);
	 		 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	 		 dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));		 
			 dialog.setContentView(R.layout.custom_dialog_gps);
			 // Not cancelable, so the back key cannot close it. The button does not dismiss it
			 // either.
			 dialog.setCancelable(false);
			 dialog.show();
	 	      
	 	     Button buttonSend = (Button) dialog.findViewById(R.id.btnOk);
	 	     buttonSend.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                c.startActivity(callGPSSettingIntent);
				}
			});
		 }
	 }
	 
}
