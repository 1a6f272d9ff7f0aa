/*
 * Adapts a list of Calendar entries to list rows. Each row has an upper-cased reason header
 * coloured by reason, plus a "from <start> to <end>" line with an optional description in
 * brackets. The list given to the constructor is kept and changed in place by clear and setData,
 * so the caller's list changes with it.
 */
package com.torleza.sprintr.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torleza.sprintr.Log;
import com.torleza.sprintr.R;

import java.util.List;

public class CalendarAdapter extends BaseAdapter {
    private List<Calendar> listData;
    private LayoutInflater layoutInflater;
    private Context context;

    public CalendarAdapter(Context aContext, List<Calendar> listData) {
        this.listData = listData;
        this.context = aContext;
        layoutInflater = LayoutInflater.from(aContext);
    }

    /**
     * Unlike setData, this does not notify the list view of the change.
     */
    public void clear() {
        listData.clear();
    }

    public void setData(List<Calendar> cals) {
        this.listData.clear();
        this.listData.addAll(cals);
        notifyDataSetChanged();
    }

    public List<Calendar> getData() {
        return listData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift whenever setData changes the list.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // Any exception while binding a row is logged, and the view is returned as far as it had
        // been filled.
        try {
            if (listData.size() > 0) {
                final Calendar data = listData.get(position);

                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.calendar, parent, false);
                }

                // Upper-casing lets reasons stored in lower case still match the enum names when
                // choosing the colour.
                String reason = data.reason.toUpperCase();
                TextView head = (TextView)convertView.findViewById(R.id.head);
                head.setTextColor(Color.WHITE);
                head.setText(reason);
                if(reason.equals(Reason.VK.name())) {
                    head.setBackgroundColor(Color.parseColor("#f18d5b"));
                }else if(reason.equals(Reason.NA.name())){
                    head.setBackgroundColor(Color.parseColor("#518d45"));
                }else{
                    head.setBackgroundColor(Color.GRAY);
                }

                // A time is appended only when present; for example, a start day with "09:30"
                // gives the dash-formatted day followed by " 09:30".
                String start = data.formatStart();
                if(data.startTime != null){
                    start = start+" "+data.startTime;
                }
                String end = data.formatEnd();
                if(data.endTime != null){
                    end = end+" "+data.endTime;
                }

                String text = "from "+start+" to "+end;

                if(data.description != null && !data.description.isEmpty()){
                    text = text + " ("+data.description+")";
                }

                ((TextView)convertView.findViewById(R.id.txt)).setText(text);
            }
        } catch (Exception e) {
            Log.d("chatlistadapter convertview", e);
        }

        return convertView;
    }
}
