/*
 * Holds one transport order with its destinations, fee, type and status, and works out from them
 * whether it is finished, whether it is the stored last ride, and whether it may be cancelled.
 */
package com.torleza.sprintr;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torleza.sprintr.register.Keys;
import com.torleza.sprintr.register.MyPreferences;
import com.torleza.sprintr.sprinternet.OrderType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Order implements Serializable {
	public String orderId, vehicletype, title;
	public String transremarks = "";
	public String orderIdApi = "";
	public int departmID = 0;
	public ArrayList<Destination> destinations;
	public double fee;
	public boolean isTomorrow;
	public OrderStatus status;
	public boolean canCancel = false;
	public int nstops = 0;
	public OrderType orderType;

	public Order() {
		fee = 0.0;
		title = "";
		destinations = new ArrayList<Destination>();
	}

	/**
	 * Compares the count of finished destinations with nstops, not with the list size, so an order
	 * with nstops 0 and no destinations counts as finished.
	 */
	public boolean isFinished() {
		int finished = 0;
		for (Destination d : destinations) {
			if (d.isFinished()) {
				finished++;
			}
		}

		return nstops == finished;

	}

	/**
	 * Returns true at most once per stored value: on a match with a finished order it clears
	 * LASTRIDE_ORDER, so the next call returns false.
	 */
	public boolean isLastRide(Context c) {
		MyPreferences p = MyPreferences.getInstance(c);

		String lastrideOrder = p.get(Keys.LASTRIDE_ORDER);

		if (!TextUtils.isEmpty(lastrideOrder)) {
			if (orderId.equals(lastrideOrder) && isFinished()) {
				p.put(Keys.LASTRIDE_ORDER, null);
				return true;
			}
		}

		return false;
	}

	/**
	 * The canCancel flag wins outright. Otherwise only an ACCEPTED order qualifies, and only when
	 * its first destination's from time (or its to time, when there is no from time) is more than
	 * 7 days in the past. For example, 8 days ago gives true and 3 days ago gives false.
	 */
	public boolean canOrderCancel() {
		boolean val = false;

		if (canCancel)
			return true;

		if (status == OrderStatus.ACCEPTED) {
			try {
				if (destinations != null && destinations.size() > 0) {
					Destination d = destinations.get(0);
					if (d != null) {
						if (d.fromTime != null)
							val = isDateOlderThenDays(d.fromTime, 7);
						else if (d.toTime != null)
							val = isDateOlderThenDays(d.toTime, 7);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("order", "Cannot cancel!");
				val = false;
			}
		}
		return val;
	}

	/**
	 * Moves the current time back by the given number of calendar days and tests whether date lies
	 * strictly before that point.
	 */
	private boolean isDateOlderThenDays(Date date, int days) {
		Calendar c = Calendar.getInstance();

		c.setTime(new Date());
		c.add(Calendar.DAY_OF_YEAR, -days);

		return date.before(c.getTime());
	}
}
