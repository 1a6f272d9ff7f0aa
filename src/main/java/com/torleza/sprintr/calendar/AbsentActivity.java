/*
 * Records an absence. The screen lists stored entries from the CalendarHelper singleton through a
 * CalendarAdapter, and lets the user pick a start and an end moment in CalendarDialog pop-ups,
 * choose a reason by radio button or free text, and submit. Each date button opens a fresh dialog
 * whose OK button reports the chosen day and time through OnSelectedDateTime; that callback writes
 * startDay/startTime or endDay/endTime and refreshes a label. Submit reads those fields, stores a
 * new Calendar entry and reloads the whole list into the adapter. The end dialog's earliest
 * allowed day is whatever startDay holds when its button is pressed, so the start should be chosen
 * first.
 */
package com.torleza.sprintr.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.torleza.sprintr.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class AbsentActivity extends Activity {

    private EditText txtReason;
    private EditText txtDescription;

    /**
     * Shared by the activity's labels and the dialog's preview: two-digit day, abbreviated month
     * name in the default locale, four-digit year.
     */
    private static DateFormat FORMATTER = new SimpleDateFormat("dd MMM yyyy");
    /**
     * Tells the shared click-listener factory which pair of fields and which label a picked result
     * belongs to.
     */
    private enum day_type {START, END};
    private TextView lblStart;
    private TextView lblEnd;
    private Button btnStartDate;
    private Button btnEndDate;
    private CalendarAdapter ca;
    /**
     * Both days stay null until the matching dialog returns a day, and submit refuses to store
     * while either is null.
     */
    private CalendarDay startDay;
    private CalendarDay endDay;
    /**
     * Times are "HH:mm" strings from the dialog's time picker, or empty if the user never moved
     * the picker.
     */
    private String startTime;
    private String endTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absent);

        ListView listView = (ListView) findViewById(R.id.listView);
        // This list becomes the adapter's backing list, and later refreshes clear and refill it in
        // place instead of replacing it.
        List<Calendar> cals = CalendarHelper.getInstance(this).getAllCalendarEntries();
        ca = new CalendarAdapter(this, cals);
        listView.setAdapter(ca);

        txtReason = (EditText) findViewById(R.id.txtReason);
        txtDescription = (EditText) findViewById(R.id.txtDescription);
        lblStart = (TextView) findViewById(R.id.lblStart);
        lblEnd = (TextView) findViewById(R.id.lblEnd);
        btnStartDate = (Button) findViewById(R.id.btnStartDate);
        // Both date buttons share one listener factory, and the enum value decides which fields
        // and label receive the result.
        btnStartDate.setOnClickListener(setDateClickListener(day_type.START, lblStart));
        btnEndDate = (Button) findViewById(R.id.btnEndDate);
        btnEndDate.setOnClickListener(setDateClickListener(day_type.END, lblEnd));


        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the two days are required, so an entry may be stored with empty time
                // strings.
                if (startDay != null && endDay != null) {
                    Calendar cal = new Calendar();
                    cal.reason = getReason();
                    cal.endDay = endDay;
                    cal.startDay = startDay;
                    cal.startTime = startTime;
                    cal.endTime = endTime;
                    cal.description = txtDescription.getText().toString();
                    CalendarHelper ch = CalendarHelper.getInstance(AbsentActivity.this);
                    // A failed insert is only logged inside the helper, so the list reload and the
                    // toast below still run.
                    ch.insertCalendar(cal);

                    // Reloads every row from the database instead of appending cal, so the list
                    // shows exactly what was stored.
                    ca.setData(ch.getAllCalendarEntries());
                    Toast.makeText(AbsentActivity.this, "Toegevoegd", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AbsentActivity.this, "Start/End date empty", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The two radio buttons map to the Reason names "VK" and "NA". Any other state, including no
     * button checked (id -1), falls back to the free-text reason field.
     */
    private String getReason() {
        RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);
        int selId = rg.getCheckedRadioButtonId();

        if (selId == R.id.rbVK) {
            return Reason.VK.name();
        } else if (selId == R.id.rbNA) {
            return Reason.NA.name();
        }

        return txtReason.getText().toString();
    }

    /**
     * Each click creates a new CalendarDialog, wires its result into the START or END fields, sets
     * the earliest selectable day, then shows it.
     */
    private View.OnClickListener setDateClickListener(final day_type dt, final TextView tv) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarDialog cd = new CalendarDialog();
                cd.setListener(new OnSelectedDateTime() {
                    @Override
                    public void onSelectedDateTime(CalendarDay d, String time) {
                        if (dt == day_type.START) {
                            startDay = d;
                            startTime = time;
                            // A null day, from pressing OK without picking a date, disables the
                            // end button, because the end dialog takes its minimum from startDay.
                            if (startDay != null) {
                                btnEndDate.setEnabled(true);
                            } else {
                                btnEndDate.setEnabled(false);
                            }

                            setLabel(d, time, lblStart);
                        } else if (dt == day_type.END) {
                            endDay = d;
                            endTime = time;
                            setLabel(d, time, lblEnd);
                        }
                    }
                });

                if (dt == day_type.START) {
                    cd.setMinimumDay(CalendarDay.today());
                } else if (dt == day_type.END) {
                    // Read at click time, so changing the start later does not re-check an end
                    // date that was already chosen.
                    cd.setMinimumDay(startDay);
                }

                cd.show(getFragmentManager(), "test-simple-calendar");
            }
        };
    }

    /**
     * Joins day and time with a space and trims, so a missing part leaves no stray space; for
     * example, a null day with "09:30" gives "09:30".
     */
    private void setLabel(CalendarDay d, String time, TextView lbl) {
        String text = d != null ? FORMATTER.format(d.getDate()) : "";
        text = (text + " " + time).trim();
        lbl.setText(text);
    }

    /**
     * Callback from CalendarDialog to its opener. The day may be null and the time empty if the
     * user confirmed without choosing.
     */
    public interface OnSelectedDateTime {
        void onSelectedDateTime(CalendarDay d, String time);
    }

    /**
     * Dialog holding a month calendar and a 24-hour time picker. It keeps the current pick in
     * selectedDay and selectedTime, previews it in a text line, and hands it to the listener only
     * when OK is pressed. setListener and setMinimumDay must be called before show, because
     * onCreateDialog reads minimumDay.
     */
    public static class CalendarDialog extends DialogFragment implements OnDateSelectedListener {
        private TextView textView;
        private CalendarDay selectedDay;
        /**
         * Starts empty, so a day picked without touching the time yields an empty time string
         * rather than null.
         */
        private String selectedTime = "";
        private OnSelectedDateTime osdt;
        private CalendarDay minimumDay;

        public void setListener(OnSelectedDateTime osdt) {
            this.osdt = osdt;
        }

        public void setMinimumDay(CalendarDay minimumDay) {
            this.minimumDay = minimumDay;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity context = getActivity();
            final LayoutInflater inflater = context.getLayoutInflater();
            final View containerView = inflater.inflate(R.layout.dialog_basic, null);

            textView = (TextView) containerView.findViewById(R.id.textView);

            final TimePicker timePicker = (TimePicker) containerView.findViewById(R.id.timePicker);
            timePicker.setIs24HourView(true);
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                    // Zero-pads both parts; for example, hour 9 and minute 5 become "09:05".
                    String h = String.format("%02d", hourOfDay);
                    String m = String.format("%02d", minute);
                    selectedTime = h + ":" + m;
                    setLabel();
                }
            });

            final MaterialCalendarView widget = (MaterialCalendarView) containerView.findViewById(R.id.calendarView);
            widget.state().edit()
                    .setFirstDayOfWeek(2) //begin om maandag
                    .setMinimumDate(minimumDay) //can't choose before the minimum day
                    .commit();

            // The fragment itself receives day taps through onDateSelected.
            widget.setOnDateChangedListener(this);

            return new AlertDialog.Builder(context)
                    .setView(containerView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling or dismissing the dialog never reaches this callback, so
                            // the activity keeps its previous values.
                            if (osdt != null) {
                                osdt.onSelectedDateTime(selectedDay, selectedTime);
                            }
                        }
                    })
                    .create();
        }

        @Override
        public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
            // The selected flag is ignored, so a tap that deselects a day still leaves that day as
            // the pick.
            selectedDay = date;
            setLabel();
        }

        private void setLabel() {
            String text = selectedDay != null ? FORMATTER.format(selectedDay.getDate()) : "";
            text = (text + " " + selectedTime).trim();
            textView.setText(text);
        }
    }
}
