/*
 * Shows a month calendar in range-selection mode, starting from today, and reports the current
 * selection in a label. The widget calls onDateSelected for single taps and onRangeSelected once a
 * range is chosen. Both callbacks update the label and enable the VK and NA buttons on a
 * selection, disabling them otherwise. The VK button takes the selected days, clears the selection
 * and then selects each of those days again one by one.
 */
package com.torleza.sprintr.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;
import com.torleza.sprintr.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CalendarActivity extends Activity implements OnRangeSelectedListener, OnDateSelectedListener {

    private LinearLayout reasonLayout;
    private TextView selection;
    private Button btnVK;
    private Button btnNA;
    private MaterialCalendarView mcv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        reasonLayout = (LinearLayout) findViewById(R.id.reasonLayout);
        selection = (TextView) findViewById(R.id.lblSelection);

        mcv = ((MaterialCalendarView) findViewById(R.id.calendarView));
        mcv.setOnRangeSelectedListener(this);
        mcv.setOnDateChangedListener(this);
        mcv.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);
        mcv.state()
                .edit()
                .setFirstDayOfWeek(4) //begin on wednesday
                .setMinimumDate(CalendarDay.today()) //can't choose before today
                .commit();

        mcv.setTileHeight(75);
        mcv.setShowOtherDates(MaterialCalendarView.SHOW_ALL);

        btnNA = (Button) findViewById(R.id.btnNA);

        btnVK = (Button) findViewById(R.id.btnVK);
        btnVK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the selected dates into a new list first, so the loop works from the set
                // taken before clearSelection runs.
                List<CalendarDay> days = new ArrayList<>();
                days.addAll(mcv.getSelectedDates());
                mcv.clearSelection();
                for (int i = 0; i < days.size(); i++) {
                    mcv.setDateSelected(days.get(i), true);
                }
            }
        });

        // Both buttons start disabled until the calendar reports a selection.
        buttonsEnabled(false);
    }

    /**
     * A null date yields the fixed text "No Selection"; otherwise the day, abbreviated month and
     * four-digit year.
     */
    private String getDatesString(CalendarDay date){
        Log.d("test", "get select");
        if(date == null){
            return "No Selection";
        }
        return new SimpleDateFormat("dd MMM yyyy").format(date.getDate());
    }

    @Override
    public void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates) {
        // Fewer than two dates counts as no range; for example, a one-day list disables the
        // buttons and leaves the label unchanged.
        if (dates.size() >= 2) {
            // Pick the first and last so we ignore middle dates.
            CalendarDay start = dates.get(0);
            CalendarDay end = dates.get(dates.size() - 1);
            String s = getDatesString(start)+" to "+getDatesString(end);
            selection.setText("Selected " + s);

            buttonsEnabled(true);

        }
        else {
            buttonsEnabled(false);
        }
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // A tap that deselects a day resets the label and disables the buttons, whatever other
        // days the widget still holds.
        if(selected){
            selection.setText("Selected "+getDatesString(date));
            buttonsEnabled(true);
        }else{
            selection.setText("No selection");
            buttonsEnabled(false);
        }

    }

    private void buttonsEnabled(boolean enabled) {
        btnVK.setEnabled(enabled);
        btnNA.setEnabled(enabled);
    }
}
