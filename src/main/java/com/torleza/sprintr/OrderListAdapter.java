/*
 * Shows orders as swipeable list rows, each with one line per destination, a fee box for
 * SPRINTERNET orders, and colours driven by order status. orderList keeps every order passed to
 * setData, while orderListFilter holds the rows on screen; getCount, getItem and getItemId read
 * only the latter. ItemFilter rebuilds the screen list from orderList on the filter's worker
 * thread and swaps it in on the UI thread. Swiping a row reveals a delete button only when the
 * order can be cancelled, and confirming it posts a release request and then calls the
 * ReleaseListener.
 */
package com.torleza.sprintr;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.torleza.sprintr.asxsprint.DestinationStatus;
import com.torleza.sprintr.register.Keys;
import com.torleza.sprintr.register.MyPreferences;
import com.torleza.sprintr.sprinternet.DriverType;
import com.torleza.sprintr.sprinternet.MakeRestRequest;
import com.torleza.sprintr.sprinternet.OrderType;
import com.torleza.sprintr.sprinternet.ReleaseListener;
import com.torleza.sprintr.sprinternet.RequestListener;
import com.torleza.sprintr.sprinternet.RestType;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListAdapter extends BaseSwipeAdapter implements Filterable {
	private final String TAG = "orderlistadapter";
	private Context context;
	/**
	 * Every order from the last setData call; filtering always starts from this list.
	 */
	private ArrayList<Order> orderList = new ArrayList<Order>();
	/**
	 * Orders currently shown, either a copy of orderList or the result of the last filter run.
	 */
	private ArrayList<Order> orderListFilter = new ArrayList<Order>();
	private DriverType driverType;
	private LayoutInflater inflater;
	private ReleaseListener releaseListener;
	/**
	 * Static, so it is shared by every adapter instance; when it is NONE, performFiltering keeps
	 * all orders.
	 */
	public static OrderStatus currentFilter;

	public OrderListAdapter(Context c, ArrayList<Order> data, ReleaseListener releaseListener) {
		this.context = c;
		this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.releaseListener = releaseListener;

		setData(data);
	}

	/**
	 * Null data leaves both lists and driverType unchanged. Otherwise both lists are reset to the
	 * same orders, which drops any earlier filter until the filter runs again, and driverType is
	 * re-read from preferences on each call.
	 */
	public void setData(ArrayList<Order> data) {
		if (data != null) {
			MyPreferences p = MyPreferences.getInstance(context);
			Log.d(TAG, "Drivertype: " + p.get(Keys.DRIVERTYPE));
			driverType = DriverType.fromString(p.get(Keys.DRIVERTYPE));

			orderList.clear();
			orderList.addAll(data);

			orderListFilter.clear();
			orderListFilter.addAll(data);
		}
	}

	/**
	 * Returns the shown list itself, not a copy, so changes to it change what the adapter
	 * displays.
	 */
	public ArrayList<Order> getData() {
		return this.orderListFilter;
	}

	/**
	 * Sets the status on every order with a matching id, in both lists. The two lists usually hold
	 * the same Order objects, so the second loop mostly sets them again; no redraw is requested
	 * here.
	 */
	public void updateOrderStatus(String orderId, OrderStatus status) {
		Log.d("test", "orderid: " + orderId);
		for (Order o : this.orderList) {
			if (o.orderId.equals(orderId)) {
				Log.d("test", "order " + orderId + " updated");
				o.status = status;
			}
		}

		for (Order o : this.orderListFilter) {
			if (o.orderId.equals(orderId)) {
				Log.d("test", "order " + orderId + " updated");
				o.status = status;
			}
		}
	}

	/**
	 * Inflates one destination line, with a time, a country-zip-city text and a 1-based stop
	 * number coloured by order and destination state.
	 */
	private View makeDestination(Destination d, int position, OrderStatus status) {
		View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.order_item, null);

		String date = "";

		// The from time is used unless its string is empty or "00:00"; then a usable to time is
		// tried, and if neither qualifies, six spaces are shown. For example, from 00:00 and to
		// 17:00 gives "17:00 ".
		if (d.fromTime != null) {
			if (!d.getFromTimeString().equals("") && !d.getFromTimeString().equals("00:00")) {
				date = DateFormat.format("HH:mm", true).format(d.fromTime) + " ";
			} else if (d.toTime != null && !d.getToTimeString().equals("") && !d.getToTimeString().equals("00:00")) {
				date = DateFormat.format("HH:mm", true).format(d.toTime) + " ";
			} else {
				date = "      ";
			}
		} else if (d.toTime != null && !d.getToTimeString().equals("") && !d.getToTimeString().equals("00:00")) {
			date = DateFormat.format("HH:mm", true).format(d.toTime) + " ";
		} else {
			date = "      ";
		}

		String text = d.countryCode + "-" + d.zipcode + " " + d.city;
		DestinationStatus dlock = d.dlock;

		TextView txtDate = (TextView) v.findViewById(R.id.lblOrderListItemDate);
		txtDate.setText(date);

		TextView txtText = (TextView) v.findViewById(R.id.lblOrderListItemText);
		txtText.setText(text);

		TextView txtIndex = (TextView) v.findViewById(R.id.lblOrderListItemNumber);
		// Stops are numbered from 1, so position 0 shows "1".
		txtIndex.setText(String.valueOf(position + 1));

		// Clears any background left on the views, so only the colour chosen below applies.
		txtText.setBackgroundColor(0);
		txtIndex.setBackgroundColor(0);

		txtIndex.setBackground(null);
		txtText.setBackground(null);

		int color_finished = context.getResources().getColor(R.color.destinationFinished);
		int color_todo = context.getResources().getColor(R.color.destinationTodo);

		// In an accepted order, each CLOSED destination gets a red number and finished text
		// colour, and the others get orange. In any other order every line follows the order: red
		// when it is FINISHED, green otherwise.
		if (status == OrderStatus.ACCEPTED) {
			if (dlock == DestinationStatus.CLOSED) {
				txtIndex.setBackgroundColor(context.getResources().getColor(R.color.red));
				txtDate.setTextColor(color_finished);
				txtText.setTextColor(color_finished);
			} else {
				txtIndex.setBackgroundColor(context.getResources().getColor(R.color.orange));
				txtDate.setTextColor(color_todo);
				txtText.setTextColor(color_todo);
			}
		} else {
			if (status == OrderStatus.FINISHED) {
				txtIndex.setBackgroundColor(context.getResources().getColor(R.color.red));
				txtDate.setTextColor(color_finished);
				txtText.setTextColor(color_finished);
			} else {
				txtIndex.setBackgroundColor(context.getResources().getColor(R.color.green));
				txtDate.setTextColor(color_todo);
				txtText.setTextColor(color_todo);
			}
		}

		txtIndex.setTextColor(Color.WHITE);

		v.setPadding(0, 3, 0, 0);

		return v;
	}

	@Override
	public int getCount() {
		if (orderListFilter != null)
			return orderListFilter.size();

		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (orderListFilter != null)
			return orderListFilter.get(position);

		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the orderId hash, which keeps them the same across filtering, as
		// hasStableIds promises; two ids with equal hashes would share a row id.
		return orderListFilter.get(position).orderId.hashCode();
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe;
	}

	/**
	 * Only inflates an empty row; fillValues puts the order's data into it.
	 */
	@Override
	public View generateView(int position, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.order_header, null);
	}

	/**
	 * After a yes answer, shows a loading dialog and posts accept "4" to order/accept/2/ plus the
	 * order id. A reply with error false calls the ReleaseListener, and error true shows the
	 * server message. A reply that is not JSON is shown raw unless it is empty.
	 */
	private void releaseOrder(final Order order) {
		AlertView.showYesNoMessage(context, "Are you sure to delete this order?", new AlertView.CancelListener() {

			@Override
			public void onAlert(boolean canceled) {
				if (!canceled) {
					JSONObject data = new JSONObject();
					try {
						data.put("accept", "4");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					final Loading l = new Loading(context);
					l.show();

					MakeRestRequest req = new MakeRestRequest(RestType.POST, "order/accept/2/" + order.orderId, data.toString(), true, false);
					req.runAsync(context, new RequestListener() {

							@Override
							public void onResponse(String response, int statusCode) {
								try {
									JSONObject json = new JSONObject(response);

									boolean err = json.getBoolean("error");

									if (!err) {
										if (releaseListener != null) {
											releaseListener.onRelease();
										}
									} else {
										l.hide();
										AlertView.showMessage(context, json.getString("message"));
									}
								} catch (JSONException e) {
									e.printStackTrace();

									if (!TextUtils.isEmpty(response)) {
										l.hide();
										AlertView.showMessage(context, response);
									}
								}

								// Reached on every path, so the dialog is hidden even after the
								// error branches have already hidden it.
								l.hide();
							}
						});
				}
			}
		});

	}

	@Override
	public void fillValues(int position, View v) {
		final Order o = (Order) getItem(position);

		LinearLayout destinationsLayout = (LinearLayout) v.findViewById(R.id.listDestinations);
		// Removes destination lines left from an earlier fill of this row view before adding the
		// current ones.
		destinationsLayout.removeAllViews();
		int index = 0;

		if (o.destinations != null) {
			for (Destination d : o.destinations) {
				destinationsLayout.addView(makeDestination(d, index, o.status));
				index++;
			}
		}

		// Only SPRINTERNET orders get a fee box, showing the euro sign above the fee with two
		// decimals, for example 12.5 as 12.50.
		if (o.orderType.equals(OrderType.SPRINTERNET)) {
			View fee = inflater.inflate(R.layout.order_cost, null);
			TextView txtFee = (TextView) fee.findViewById(R.id.lblFee);
			txtFee.setText("€" + "\n" + String.format("%.2f", o.fee));
			destinationsLayout.addView(fee);
		}

		View divider = v.findViewById(R.id.divider);
		// The divider is visible only for orders marked as tomorrow.
		if (o.isTomorrow) {
			divider.setVisibility(View.VISIBLE);
		} else {
			divider.setVisibility(View.GONE);
		}

		TextView txtSoort = (TextView) v.findViewById(R.id.lblOrderType);
		txtSoort.setVisibility(View.VISIBLE);

		if (!TextUtils.isEmpty(o.title)) {
			txtSoort.setText(o.title.toUpperCase());
		} else {
			txtSoort.setVisibility(View.GONE);
		}

		TextView lblCommentLeft = (TextView) v.findViewById(R.id.txtCommentLeft);
		TextView lblCommentRight = (TextView) v.findViewById(R.id.txtCommentRight);
		TextView lblCommentRight2 = (TextView) v.findViewById(R.id.txtCommentDate);

		String vt = "";
		String da = "";

		// For example, "Van<b>" becomes "Van"; text without '<' is kept whole.
		vt += o.vehicletype.split("<")[0]; // keep only the vehicle type text before '<'

		lblCommentLeft.setText("");
		lblCommentRight.setText("");

		lblCommentLeft.setText(o.orderIdApi);

		// The right-hand date comes from the first destination's from date, or from its to date
		// when there is no from time; it stays blank otherwise.
		if (o.destinations != null && o.destinations.size() > 0) {
			Destination d = o.destinations.get(0);
			if (d != null) {
				if (d.fromTime != null) {
					if (!d.getFromDateString(context).equals("")) {
						da += d.getFromDateString(context);
					}
				} else if (d.toTime != null) {
					if (!d.getToDateString(context).equals("")) {
						da += d.getToDateString(context);
					}
				}
			}
		}

		lblCommentRight.setText(vt);
		lblCommentRight2.setText(da);

		LinearLayout layout = (LinearLayout) v.findViewById(R.id.LinearLayout1);

		// The row background follows the order status: orange for accepted, red for finished,
		// green for every other status.
		if (o.status == OrderStatus.ACCEPTED) {
			layout.setBackground(context.getResources().getDrawable(R.drawable.roundedorange));
		} else if (o.status == OrderStatus.FINISHED) {
			layout.setBackground(context.getResources().getDrawable(R.drawable.roundedred));
		} else {
			layout.setBackground(context.getResources().getDrawable(R.drawable.roundedgreen));
		}

		final SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));

		// Swiping and the delete listener are enabled only for cancellable orders; the listener
		// captures this row's order and closes the swipe before asking to release it.
		boolean canCancel = o.canOrderCancel();
		swipeLayout.setSwipeEnabled(canCancel);

		if (canCancel) {
			v.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						swipeLayout.close();
						releaseOrder(o);
					}
				});
		}

		v.setPadding(0, 3, 0, 0);
	}

	/**
	 * One filter instance, returned by every getFilter call.
	 */
	private ItemFilter mFilter = new ItemFilter();

	@Override
	public boolean hasStableIds() {
		return true;
	}

	private class ItemFilter extends Filter {

		/**
		 * Parses the constraint as a status code, so "1" gives ACCEPTED. When currentFilter is
		 * NONE, every order is kept whatever the constraint; otherwise only orders with the parsed
		 * status are kept, in orderList order.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String filterString = constraint.toString().toLowerCase();

			OrderStatus status = OrderStatus.fromString(filterString);
			Log.d(TAG, "Filtered on " + status.name());

			FilterResults results = new FilterResults();

			final ArrayList<Order> list = orderList;

			int count = list.size();
			final ArrayList<Order> nlist = new ArrayList<Order>(count);

			Order order;

			if (OrderListAdapter.currentFilter == OrderStatus.NONE) {
				nlist.addAll(list);
			} else {
				for (int i = 0; i < count; i++) {
					order = list.get(i);

					if (order.status == status) {
						nlist.add(order);
					}
				}
			}

			results.values = nlist;
			results.count = nlist.size();

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			orderListFilter = (ArrayList<Order>) results.values;
			notifyDataSetChanged();
		}

	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}
}
