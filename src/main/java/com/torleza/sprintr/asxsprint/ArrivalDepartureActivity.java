/*
 * Lets the driver confirm a departure time. It starts at the current time and can be pushed
 * forward by six minutes. Saving asks for a waiting-time comment and then records the departure in
 * ArriveDepart and, for a valid destination, in DestinationHelper. The comment is returned to the
 * caller as the "remark" extra with RESULT_OK.
 */
package com.torleza.sprintr.asxsprint;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.torleza.sprintr.AskComment;
import com.torleza.sprintr.BaseActivity;
import com.torleza.sprintr.ExceptionHandler;
import com.torleza.sprintr.Log;
import com.torleza.sprintr.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ArrivalDepartureActivity extends BaseActivity{
	private int destNr;
	private int addMin = 0;
	private Calendar depart;
	private String remark;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared again in onDestroy, so the handler lasts only as long as this screen.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setContentView(R.layout.activity_arrival_departure);
		
		Intent intent = getIntent();
		if(intent != null){
			try {
				// The extra goes through String.valueOf, so both an Integer and a numeric String
				// work. A missing extra becomes "null", fails to parse, and sets -1.
				destNr = Integer.parseInt(String.valueOf(intent.getSerializableExtra("destnr")));
				remark = intent.getStringExtra("remark");
			} catch (Exception e) {
				destNr = -1;
			}
		}
		
		((Button)this.findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	save();
            }
        });
		
		((Button)this.findViewById(R.id.btnPlus6)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	addMinutes(6);
            }
        });
		
		setDepartTime();
	}
	
	@Override
    public void onDestroy() {
		Thread.setDefaultUncaughtExceptionHandler(null);
		super.onDestroy();
	}
	
	private void setDepartTime(){
		// Time is taken in the Europe/Brussels zone.
		depart = Calendar.getInstance(TimeZone.getTimeZone("Europe/Brussels"), new Locale("nl","NL"));
		setDepartTimeText();
	}
	
	private void addMinutes(int min){
		// The time restarts from now on each press, so pressing +6 twice still gives now+6, not
		// now+12, and addMin holds 6.
		setDepartTime();
		depart.add(Calendar.MINUTE, min);
		setDepartTimeText();
		addMin = min;
	}
	
	private void setDepartTimeText(){
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		((TextView)this.findViewById(R.id.time)).setText(getResources().getString(R.string.currentdeparturetime) + " " + df.format(depart.getTime()));
	}
	
	private void save(){
		try {
			// onCancel does nothing, so the activity stays open and nothing is stored.
			AskComment.askComment(this, getResources().getString(R.string.waittime_reason), remark, new AskComment.onCommentListener(){
				@Override
				public void onComment(String comment) {
					proceed(comment);
				}

				@Override
				public void onCancel() {}
				
			});
		} catch (Exception ex) {
			Log.d("arrivaldepartureactivity save", ex);
		}
	}
	
	private void proceed(String comment){
		// setDeparture zeroes seconds and milliseconds on this same Calendar, so the value written
		// below is already truncated to the minute.
		ArriveDepart.setDeparture(depart);
		ArriveDepart.setAddMin(addMin);
		
		if(destNr != -1){
			DestinationHelper.getInstance(this).updateDepartureTime(depart.getTimeInMillis(), destNr);
		}
		else{
			android.util.Log.d("test", "ArriveDepartAct: destnr is -1");
		}
		
		Intent resultIntent = new Intent();
		resultIntent.putExtra("remark", comment);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
}
