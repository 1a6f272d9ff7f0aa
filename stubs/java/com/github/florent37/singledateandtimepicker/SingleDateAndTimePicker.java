/*
 * Renders the date as one formatted label instead of the library's scrolling wheels for day, hour
 * and minute. Here the minimum and maximum dates are checked only when a button steps the date, so
 * setDefaultDate and selectDate take any date outside them.
 */
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the date-and-time picker library, which no registry serves. It shows the picked
 * date and time between a "-" and a "+" button, which move it by the step minutes within the
 * minimum and maximum dates. Every change of the date is told to the listeners.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private final SimpleDateFormat format = new SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault());
    private final List<OnDateChangedListener> listeners = new ArrayList<>();
    private final TextView label;
    private final Button less;
    private final Button more;
    private int stepMinutes = 1;
    private Date minDate;
    private Date maxDate;
    private Date date = new Date();

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        less = new Button(context);
        less.setText("-");
        less.setOnClickListener(v -> step(-1));
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        more = new Button(context);
        more.setText("+");
        more.setOnClickListener(v -> step(1));
        addView(less);
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(more);
        show();
    }

    public void setStepMinutes(int minutes) {
        stepMinutes = minutes;
    }

    public void setMinDate(Date min) {
        minDate = min;
    }

    public void setMaxDate(Date max) {
        maxDate = max;
    }

    public void setDefaultDate(Date defaultDate) {
        change(defaultDate);
    }

    public void selectDate(Calendar calendar) {
        change(calendar.getTime());
    }

    public Date getDate() {
        return date;
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    public void setSelectedTextColor(int color) {
        label.setTextColor(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        less.setEnabled(enabled);
        more.setEnabled(enabled);
    }

    private void step(int direction) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, direction * stepMinutes);
        Date next = calendar.getTime();
        if ((minDate == null || !next.before(minDate)) && (maxDate == null || !next.after(maxDate)))
            change(next);
    }

    private void change(Date newDate) {
        date = newDate;
        show();
        for (OnDateChangedListener listener : new ArrayList<>(listeners))
            listener.onDateChanged(label.getText().toString(), date);
    }

    private void show() {
        label.setText(format.format(date));
    }
}
