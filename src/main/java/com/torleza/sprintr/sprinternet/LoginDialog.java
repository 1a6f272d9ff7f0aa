/*
 * Shows a full-screen login popup that restores the last saved choices from MyPreferences and
 * enables the planned-login controls only while the sprint switch is on. On save it checks the
 * licence plate and the location settings before calling LoginListener. The constructor binds
 * views and restores state before it registers listeners, so restoring values does not fire the
 * handlers that reset fields. login writes the choices back under the same keys the constructor
 * reads, with dates as Unix seconds and flags as "1" or "0".
 */
package com.torleza.sprintr.sprinternet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.torleza.sprintr.AlertView;
import com.torleza.sprintr.R;
import com.torleza.sprintr.register.Keys;
import com.torleza.sprintr.register.MyPreferences;
import com.suke.widget.SwitchButton;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends Dialog
{
    /**
     * View references bound in the constructor and read later by enablePlanned, login and the
     * listeners.
     */
    private SwitchButton swSprint;
    private SwitchButton swAsx;
    private SwitchButton swIsPlanned;
    private SwitchButton swAutoLogin;
    private EditText txtLocationFrom;
    private EditText txtLocationTo;
    private TextView lblFrom;
    private TextView lblFromLocation;
    private TextView lblTo;
    private TextView lblToLocation;
    private TextView lblPlanned;
    private TextView lblAutoLogin;
    private SingleDateAndTimePicker dateTimePickerFrom;
    private SingleDateAndTimePicker dateTimePickerTo;
    private TextView lblLicencePlate;
    private EditText txtLicencePlate;

    /**
     * The listeners keep context for preferences, permission checks and alerts; loginListener
     * receives the result through login.
     */
    public LoginDialog(final Context context, final LoginListener loginListener)
    {
        super(context);
        setContentView(R.layout.login_popup);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Black at alpha 170 of 255 dims everything behind the popup content to about two thirds
        // opacity.
        ColorDrawable cd = new ColorDrawable(0xFF000000);
        cd.setAlpha(170);
        getWindow().setBackgroundDrawable(cd);

        swSprint = findViewById(R.id.swLoginSprintr);
        swAsx = findViewById(R.id.swLoginAsx);
        TextView lblLoginAsx = findViewById(R.id.lblLoginAsx);

        MyPreferences prefs = MyPreferences.getInstance(context);
        //disable asx
        {
            // Only the ASX views are hidden; swAsx is still bound and restored from preferences
            // below.
            swAsx.setVisibility(View.GONE);
            lblLoginAsx.setVisibility(View.GONE);
        }

        swAutoLogin = findViewById(R.id.swAutoLogin);
        swIsPlanned = findViewById(R.id.swPlanned);
        txtLocationFrom = findViewById(R.id.txtLocationFrom);
        txtLocationTo = findViewById(R.id.txtLocationTo);
        lblFrom = findViewById(R.id.lblFrom);
        lblFromLocation = findViewById(R.id.lblFromLocation);
        lblTo = findViewById(R.id.lblTo);
        lblToLocation = findViewById(R.id.lblToLocation);
        lblPlanned = findViewById(R.id.lblPlanned);
        lblAutoLogin = findViewById(R.id.lblAutoLogin);
        dateTimePickerFrom = findViewById(R.id.dateTimePickerFrom);
        dateTimePickerTo = findViewById(R.id.dateTimePickerTo);
        dateTimePickerFrom.setBackgroundColor(Color.TRANSPARENT);
        dateTimePickerTo.setBackgroundColor(Color.TRANSPARENT);
        dateTimePickerFrom.setStepMinutes(1);
        dateTimePickerTo.setStepMinutes(1);
        // Neither date can be picked earlier than the moment the dialog opens.
        dateTimePickerFrom.setMinDate(new Date());
        dateTimePickerTo.setMinDate(new Date());
        // The upper bound is exactly one day after now, so both pickers span, for example, 10:30
        // today to 10:30 tomorrow.
        dateTimePickerFrom.setMaxDate(dateTomorrow());
        dateTimePickerTo.setMaxDate(dateTomorrow());

        // Stored values are Unix seconds. A missing or empty key yields null, and the picker then
        // falls back to now.
        Date dateFrom = unixTimestampToDate(prefs.get(Keys.PLANNEDFROMDATE));
        Date dateTo = unixTimestampToDate(prefs.get(Keys.PLANNEDTODATE));
        if(dateFrom == null)
            dateFrom = new Date();
        if(dateTo == null)
            dateTo = new Date();
        dateTimePickerFrom.setDefaultDate(dateFrom);
        dateTimePickerTo.setDefaultDate(dateTo);

        dateTimePickerFrom.selectDate(toCalendar(dateFrom));
        dateTimePickerTo.selectDate(toCalendar(dateTo));

        boolean isLoginAsx = stringToBool(prefs.get(Keys.STATUSASX));
        boolean isLoginSprint = stringToBool(prefs.get(Keys.STATUSSPRINT));
        swAsx.setChecked(isLoginAsx);
        swSprint.setChecked(isLoginSprint);

        boolean isPlanned = stringToBool(prefs.get(Keys.ISPLANNED));
        swIsPlanned.setChecked(isPlanned);
        // Order matters here. The planned switch is restored first, then enableSwitch unchecks and
        // greys it when sprint is off, and enablePlanned reads the resulting state. So a saved
        // planned value of "1" with sprint off opens with the planned fields disabled.
        enableSwitch(swIsPlanned, isLoginSprint);
        enableLabel(lblPlanned, isLoginSprint);
        enablePlanned(swIsPlanned.isChecked());

        //turn off autologin
        lblAutoLogin.setVisibility(View.GONE);
        swAutoLogin.setVisibility(View.GONE);

        // The locations are restored before the planned listener is registered, because that
        // listener clears them.
        txtLocationFrom.setText(prefs.get(Keys.PLANNEDFROMLOC));
        txtLocationTo.setText(prefs.get(Keys.PLANNEDTOLOC));

        // Turning sprint off disables the planned fields and unchecks and greys the planned
        // switch. Turning it on only re-enables the switch; the fields stay greyed until planned
        // is switched on.
        swSprint.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked)
            {
                if(!isChecked)
                    enablePlanned(false);
                enableSwitch(swIsPlanned, isChecked);
                enableLabel(lblPlanned, isChecked);
            }
        });

        // Any toggle of planned, on or off, discards the current plan: both pickers return to now
        // and both locations are cleared.
        swIsPlanned.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked)
            {
                enablePlanned(isChecked);
                dateTimePickerTo.selectDate(toCalendar(new Date()));
                dateTimePickerFrom.selectDate(toCalendar(new Date()));
                dateTimePickerFrom.setDefaultDate(new Date());
                dateTimePickerTo.setDefaultDate(new Date());
                txtLocationFrom.setText("");
                txtLocationTo.setText("");
            }
        });

        // Keeps the end no earlier than the start. If from moves to 14:00 while to is 13:00, to
        // moves to 14:00 and its minimum becomes 14:00. A from value at or past the one-day bound
        // changes nothing.
        dateTimePickerFrom.addOnDateChangedListener(new SingleDateAndTimePicker.OnDateChangedListener()
        {
            @Override
            public void onDateChanged(String displayed, Date date)
            {
                //can never login for tomorrow
                if(date.before(dateTomorrow()))
                {
                    //change min time for end date
                    if(date.after(dateTimePickerTo.getDate()))
                        dateTimePickerTo.selectDate(toCalendar(date));
                    dateTimePickerTo.setMinDate(date);
                }
            }
        });

        lblLicencePlate = findViewById(R.id.lblLicencePlate);
        txtLicencePlate = findViewById(R.id.txtLicencePlate);
        setLicencePlate(context);

        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty plate blocks saving with an alert; nothing is stored and the listener
                // is not called.
                final String licencePlate = txtLicencePlate.getText().toString();
                if(TextUtils.isEmpty(licencePlate))
                    AlertView.showMessage(context, "Licence plate is a required field.");
                else
                {
                    final boolean sprint = swSprint.isChecked();
                    // With sprint on, a missing location permission or unusable GPS brings up a
                    // yes/no warning, and only a yes proceeds. With sprint off the checks are
                    // skipped.
                    if(sprint && (!PermissionsActivity.isLocationPermissionValid(context) || !PermissionsActivity.isLocationGPSValid(context)))
                    {
                        AlertView.showYesNoMessage(context, "Opgelet!\nGPS staat niet goed ingesteld!\nWilt u doorgaan?", new AlertView.CancelListener()
                        {
                            @Override
                            public void onAlert(boolean cancel)
                            {
                                if(!cancel)
                                    login(context, sprint, sprint, loginListener, licencePlate);
                            }
                        });
                    }
                    else
                        login(context, sprint, sprint, loginListener, licencePlate);
                }
            }
        });
    }

    /**
     * Restores the saved plate while the current week of the year is not past the week it was
     * saved in. A plate saved in week 12 is restored through week 12; in week 13 it is cleared
     * from preferences and the field stays empty.
     */
    private void setLicencePlate(Context context)
    {
        MyPreferences prefs = MyPreferences.getInstance(context);
        String licencePlate = prefs.get(Keys.LICENCEPLATE);
        if(!TextUtils.isEmpty(licencePlate))
        {
            int currentWeek = getWeekNumber();
            int weekLicencePlate = prefs.getInt(Keys.LICENCEPLATE_DATE);
            if(currentWeek <= weekLicencePlate)
                txtLicencePlate.setText(licencePlate);
            else //expired
                prefs.put(Keys.LICENCEPLATE, null);
        }
    }

    /**
     * Does nothing, not even saving preferences, when listener is null. Otherwise it reads the
     * switches and pickers, builds the planning JSON only when planned is on, persists every
     * choice for the next dialog, then calls onLogin.
     */
    private void login(Context context, boolean isLoginSprint, boolean isLoginAsx, LoginListener listener, String licencePlate)
    {
        if(listener != null)
        {
            boolean isPlanned = swIsPlanned.isChecked();
            boolean isAutoAccept = swAutoLogin.isChecked();
            // These seconds strings are persisted below even when planned is off.
            String dateFrom = dateToUnixTimestamp(dateTimePickerFrom.getDate());
            String dateTo = dateToUnixTimestamp(dateTimePickerTo.getDate());

            JSONObject planningData = null;
            if(isPlanned)
            {
                try
                {
                    planningData = new JSONObject();
                    planningData.put("planned", "1");
                    planningData.put("plannedFromDate", dateFrom);
                    planningData.put("plannedToDate", dateTo);
                    planningData.put("plannedFromLoc", txtLocationFrom.getText());
                    planningData.put("plannedToLoc", txtLocationTo.getText());
                    // When auto-accept is off the key is left out rather than set to "0".
                    if(isAutoAccept)
                        planningData.put("autoAccept", "1");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            MyPreferences prefs = MyPreferences.getInstance(context);
            prefs.put(Keys.LICENCEPLATE, licencePlate);
            // setLicencePlate compares the week of the year saved here against the current week to
            // expire the plate.
            prefs.put(Keys.LICENCEPLATE_DATE, getWeekNumber());

            prefs.put(Keys.ISPLANNED, boolToString(isPlanned));
            prefs.put(Keys.PLANNEDTOLOC, txtLocationTo.getText().toString());
            prefs.put(Keys.PLANNEDFROMLOC, txtLocationFrom.getText().toString());
            prefs.put(Keys.PLANNEDFROMDATE, dateFrom);
            prefs.put(Keys.PLANNEDTODATE, dateTo);
            prefs.put(Keys.AUTOACCEPT, boolToString(isAutoAccept));

            listener.onLogin(isLoginAsx, isPlanned, planningData, isLoginSprint, licencePlate);
        }
    }

    /**
     * Uses the default-locale calendar, so numbering restarts at 1 each year and where week 1
     * begins depends on the locale.
     */
    private int getWeekNumber()
    {
        Calendar calendar = Calendar.getInstance();
        int weekNumber = calendar.get(Calendar.WEEK_OF_YEAR);
        return weekNumber;
    }

    private boolean stringToBool(String value)
    {
        // Null and empty both give false, and otherwise only an exact match counts, so "true" or
        // "01" are false.
        return value != null && !TextUtils.isEmpty(value) && value.equals("1");
    }

    private String boolToString(Boolean value)
    {
        // Boolean.compareTo(false) yields 1 for true and 0 for false, giving the "1" or "0" that
        // stringToBool reads back. A null value throws.
        return String.valueOf(value.compareTo(false));
    }

    private Date dateTomorrow()
    {
        // Returns now plus one calendar day at the same time of day, not midnight. Each call
        // computes it again, so the bound moves with the clock.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    private Calendar toCalendar(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private String dateToUnixTimestamp(Date date)
    {
        // Integer division drops the milliseconds, so 90500 ms gives "90". Null gives an empty
        // string, which unixTimestampToDate turns back into null.
        if(date != null)
            return String.valueOf(date.getTime()/1000L);
        return "";
    }

    private Date unixTimestampToDate(String timestamp)
    {
        if(!TextUtils.isEmpty(timestamp))
            return new Date(Long.parseLong(timestamp)*1000L);
        return null;
    }

    /**
     * Disabling also unchecks the switch and halves its opacity. Enabling restores opacity but
     * leaves the checked state as it is.
     */
    private void enableSwitch(SwitchButton sw, boolean enabled)
    {
        if(!enabled)
        {
            sw.setChecked(false);
            sw.setAlpha(.5f);
            sw.setEnabled(false);
        }
        else
        {
            sw.setAlpha(1f);
            sw.setEnabled(true);
        }
    }

    /**
     * Toggles the whole planned section as one unit: both locations, both pickers, the auto-login
     * switch and their labels. Active fields get white text; disabled ones get dark gray text, and
     * the location fields also drop to half opacity.
     */
    private void enablePlanned(boolean enabled)
    {
        txtLocationFrom.setEnabled(enabled);
        txtLocationTo.setEnabled(enabled);
        dateTimePickerFrom.setEnabled(enabled);
        dateTimePickerTo.setEnabled(enabled);
        enableSwitch(swAutoLogin, enabled);
        if(!enabled)
            swAutoLogin.setChecked(false);

        enableLabel(lblFrom, enabled);
        enableLabel(lblFromLocation, enabled);
        enableLabel(lblTo, enabled);
        enableLabel(lblToLocation, enabled);
        enableLabel(lblAutoLogin, enabled);

        if(enabled)
        {
            txtLocationTo.setTextColor(Color.WHITE);
            txtLocationFrom.setTextColor(Color.WHITE);
            txtLocationTo.setHintTextColor(Color.WHITE);
            txtLocationFrom.setHintTextColor(Color.WHITE);
            txtLocationTo.setAlpha(1f);
            txtLocationFrom.setAlpha(1f);
            dateTimePickerFrom.setSelectedTextColor(Color.WHITE);
            dateTimePickerTo.setSelectedTextColor(Color.WHITE);
        }
        else
        {
            txtLocationTo.setTextColor(Color.DKGRAY);
            txtLocationFrom.setTextColor(Color.DKGRAY);
            txtLocationTo.setHintTextColor(Color.DKGRAY);
            txtLocationFrom.setHintTextColor(Color.DKGRAY);
            txtLocationTo.setAlpha(.5f);
            txtLocationFrom.setAlpha(.5f);
            dateTimePickerFrom.setSelectedTextColor(Color.DKGRAY);
            dateTimePickerTo.setSelectedTextColor(Color.DKGRAY);
        }
    }

    private void enableLabel(TextView lbl, boolean enabled)
    {
        if(enabled)
            lbl.setTextColor(Color.WHITE);
        else
            lbl.setTextColor(Color.DKGRAY);
    }
}
