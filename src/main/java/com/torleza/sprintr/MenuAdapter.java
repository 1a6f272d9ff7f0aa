/*
 * List adapter for a menu. Each row shows an item's title and a dark-grey tinted icon, with the
 * menu header visible only on the first row and the divider only on the last. changeLoginLabel
 * flips the Login/Logout entry in the list it was given and refreshes the view.
 */
package com.torleza.sprintr;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
	private Context mContext;
	private List<MenuItem> list;

	public MenuAdapter(Context context, List<MenuItem> list) {
		mContext = context;
     	this.list = list;
	}
	
	public void changeLoginLabel(boolean loggedIn) {

		 // Only the first entry titled exactly "Login" or "Logout" is changed, and the title match
		 // is case-sensitive.
		 for (int i = 0; i < list.size(); i++) {
			MenuItem item = list.get(i);
			if(item.title.equals("Login") || item.title.equals("Logout")) {
				if(loggedIn) {
					item.title = "Logout";
				} else {
					item.title = "Login";
				}
				break;
			}
	     }
		 notifyDataSetChanged();
	}

	 @Override
	 public int getCount() {
		 return list.size();
	 }
	
	 @Override
	 public Object getItem(int position) {
	     // Returns null for every position, so callers have to read items from their own list.
	     return null;
	 }
	
	 @Override
	 public long getItemId(int position) {
	     return position;
	 }
	
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {

		MenuItem item = list.get(position);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflates a fresh row on each call, so every view below is set for this position alone.
		View rowView = inflater.inflate(R.layout.menu_row, parent, false);

	    ImageView imgIcon = (ImageView) rowView.findViewById(R.id.imgIcon);
	    TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);

	    txtTitle.setText(item.title);
		imgIcon.setImageResource(item.icon);
		imgIcon.setColorFilter(Color.DKGRAY);

		TextView divider = (TextView) rowView.findViewById(R.id.divider);
		if(getCount() - 1 == position) {
			divider.setVisibility(View.VISIBLE);
		} else {
			divider.setVisibility(View.GONE);
		}

		TextView menu = (TextView)rowView.findViewById(R.id.menu);
		if(position == 0) {
			menu.setVisibility(View.VISIBLE);
		} else {
			menu.setVisibility(View.GONE);
		}

	    return rowView;
	 }
}
