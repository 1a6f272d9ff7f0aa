/*
 * Requests order/app/list/ with the last stored action id and, in the asynchronous callback, hands
 * any actions to Actions, maps department ids to titles, builds an Order with its Destination list
 * for each order and files it into the accepted, available or finished list. sortLists then sorts
 * those three lists and splits them into a today group and a later group, and their concatenation
 * goes to the OrderChangeListener with the three counts. The get* helpers turn missing or
 * malformed fields into "", 0, 0.0 or false instead of throwing, so one bad field does not drop an
 * order. All five lists are instance fields shared by the callback and the sort helpers.
 */
package com.torleza.sprintr;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.torleza.sprintr.asxsprint.DestinationStatus;
import com.torleza.sprintr.register.Keys;
import com.torleza.sprintr.register.MyPreferences;
import com.torleza.sprintr.sprinternet.InstructionSet;
import com.torleza.sprintr.sprinternet.MakeRestRequest;
import com.torleza.sprintr.sprinternet.OrderChangeListener;
import com.torleza.sprintr.sprinternet.OrderType;
import com.torleza.sprintr.sprinternet.RequestListener;
import com.torleza.sprintr.sprinternet.RestType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataRequest {

    private final String TAG = "datarequest";
    private Context context;

    /**
     * The three status lists are filled by the response callback, and listToday and listTomorrow
     * by sortTodayTomorrow; nothing in this class removes entries from any of them.
     */
    private ArrayList<Order> listAvailable = new ArrayList<Order>();
    private ArrayList<Order> listFinished = new ArrayList<Order>();
    private ArrayList<Order> listAccepted = new ArrayList<Order>();
    private ArrayList<Order> listToday = new ArrayList<Order>();
    private ArrayList<Order> listTomorrow = new ArrayList<Order>();

    public DataRequest(Context context) {
        this.context = context;
    }

    public void getOrderData(final OrderChangeListener orderChangeListener) {
        // The path ends with the stored last action id, or 0 when none is stored; for example, a
        // stored "42" gives order/app/list/42.
        MakeRestRequest request = new MakeRestRequest(RestType.GET, "order/app/list/" + getLastActionID(), null, true, true);
        request.runAsync(context, new RequestListener() {
            @Override
            public void onResponse(String response, int statusCode) {
                // A null response is the failure path: only an alert is shown and the listener is
                // not called.
                if (response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);

                        // getBoolean throws when "error" is missing, which lands in the catch
                        // below and shows the raw response text.
                        boolean err = jsonObj.getBoolean("error");
                        if (!err) {
                            // actions
                            if (jsonObj.has("actions")) {
                                JSONArray actionsArr = jsonObj.getJSONArray("actions");
                                parseActions(actionsArr);
                            }

                            // titles per department
                            Map<Integer, String> titles = new HashMap<Integer, String>();
                            if (jsonObj.has("appTitles")) {
                                JSONArray titlesArr = jsonObj.getJSONArray("appTitles");
                                titles = parseOrderTitles(titlesArr);
                            }

                            // orders
                            if (jsonObj.has("orders")) {
                                JSONArray ordersArr = jsonObj.getJSONArray("orders");

                                for (int i = 0; i < ordersArr.length(); i++) {
                                    JSONObject order = ordersArr.getJSONObject(i);

                                    Order ord = new Order();
                                    // The status is read before the destinations are built because
                                    // each Destination copies it.
                                    OrderStatus status = OrderStatus.fromString(getString(order, "orderStatus"));
                                    ord.orderId = getString(order, "orderID");
                                    ord.vehicletype = decodeEntities(getString(order, "vehicleTypeDesc"));
                                    ord.transremarks = decodeEntities(getString(order, "remarks"));
                                    ord.orderIdApi = getString(order, "orderID_api");
                                    ord.nstops = getInt(order, "nstops");
                                    ord.departmID = getInt(order, "departmID");
                                    ord.status = status;
                                    ord.canCancel = getBool(order, "canCancel");
                                    ord.orderType = OrderType.fromString(getString(order, "orderType"));
                                    ord.title = titles.get(ord.departmID);

                                    // A missing or empty fee leaves Order's own default in place
                                    // rather than the 0 that getDouble would return.
                                    if (!TextUtils.isEmpty(getString(order, "fee"))) {
                                        ord.fee = getDouble(order, "fee");
                                    }

                                    // This is null when the order has no destinations array or
                                    // when any stop fails to build.
                                    ord.destinations = getDestinationDataArray(order, status);

                                    // check of alle stops gedaan zijn
                                    if (areAllDestinationsFinished(ord.destinations)) {
                                        ord.status = OrderStatus.FINISHED;
                                    }

                                    // Any other status, including one that fromString does not
                                    // map, keeps the order out of all three lists and so out of
                                    // the listener's result.
                                    if (ord.status == OrderStatus.ACCEPTED) {
                                        listAccepted.add(ord);
                                    } else if (ord.status == OrderStatus.AVAILABLE) {
                                        listAvailable.add(ord);
                                    } else if (ord.status == OrderStatus.FINISHED) {
                                        listFinished.add(ord);
                                    }

                                }
                            }

                        } else {
                            // The server's error message is shown, but the listener below is still
                            // called with the lists as they stand.
                            AlertView.showMessage(context, jsonObj.getString("message"));
                        }
                    } catch (JSONException e) {
                        // Orders filed before the failing one stay in their lists, and the
                        // listener below still receives them.
                        e.printStackTrace();
                        if (!TextUtils.isEmpty(response)) {
                            AlertView.showMessage(context, response);
                        }
                    }

                    // This runs whenever a response arrived, whether parsing succeeded, the server
                    // reported an error or parsing threw.
                    if (orderChangeListener != null) {
                        orderChangeListener.onOrderChanged(sortLists(), listAvailable.size(), listAccepted.size(), listFinished.size());
                    }


                } else {
                    // A 401 gets its own text, and every other code with a null response shares
                    // the generic one.
                    if(statusCode == 401) {
                        AlertView.showMessage(context, "Unauthorized");
                    } else {
                        AlertView.showMessage(context, "Error 455 " + statusCode);
                    }
                }
            }
        });
    }

    /**
     * Builds a departmID to appTitle map. A later entry with the same id overwrites an earlier
     * one, and a malformed entry ends the loop while keeping what was already read.
     */
    private Map<Integer, String> parseOrderTitles(JSONArray titlesArr) {
        Map<Integer, String> titles = new HashMap<Integer, String>();

        try {
            for (int i = 0; i < titlesArr.length(); i++) {
                JSONObject titleObj = titlesArr.getJSONObject(i);
                titles.put(titleObj.getInt("departmID"), titleObj.getString("appTitle"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return titles;
    }

    private void parseActions(JSONArray jsonActions) {
        Actions act = new Actions(context);
        act.parseActions(jsonActions);
    }

    /**
     * The round trip through Integer normalises the stored text; for example, "007" is sent as
     * "7".
     */
    private String getLastActionID() {
        String actionStr = MyPreferences.getInstance(context).get(Keys.LASTACTIONID);
        if (!TextUtils.isEmpty(actionStr)) {
            int action = Integer.parseInt(actionStr);
            android.util.Log.d(TAG, "Last action id is: " + action);
            return String.valueOf(action);
        } else {
            return "0";
        }
    }

    /**
     * A missing key reaches parseInt as "" and, like any text that is not an integer, yields 0;
     * for example, "12.5" gives 0.
     */
    private int getInt(JSONObject order, String name) {
        int n = 0;
        try {
            n = Integer.parseInt(getString(order, name));
        } catch (Exception e) {
            android.util.Log.d(TAG, "Could not parse int: " + name);
        }
        return n;
    }

    /**
     * Works the same way as getInt: "12.5" gives 12.5, and a missing or non-numeric value gives
     * 0.0.
     */
    private double getDouble(JSONObject order, String name) {
        double n = 0;
        try {
            n = Double.parseDouble(getString(order, name));
        } catch (Exception e) {
            android.util.Log.d(TAG, "Could not parse double: " + name);
        }
        return n;
    }

    /**
     * A missing key gives "", so callers never get null from here.
     */
    private String getString(JSONObject order, String name) {
        String s = "";
        try {
            s = order.getString(name);
        } catch (JSONException e) {
            android.util.Log.d(TAG, "Could not parse string: " + name);
        }
        return s;
    }

    /**
     * "true" in any letter case or "1" gives true; anything else, including a missing key, gives
     * false.
     */
    private boolean getBool(JSONObject order, String name) {
        boolean b = false;
        try {
            String bo = order.getString(name);
            if (bo != null) {
                if (bo.toLowerCase().equals("true") || bo.equals("1")) {
                    b = true;
                }
            }
        } catch (JSONException e) {
            android.util.Log.d(TAG, "Could not parse bool: " + name);
        }
        return b;
    }

    private ArrayList<Destination> getDestinationDataArray(JSONObject order, OrderStatus status) {
        ArrayList<Destination> destinationArrayList = new ArrayList<Destination>();

        try {
            JSONArray destinationArray = order.getJSONArray("destinations");
            if (destinationArray != null) {

                for (int y = 0; y < destinationArray.length(); y++) {
                    JSONObject destinationObj = destinationArray.getJSONObject(y);

                    Destination destination = new Destination();
                    // stopNr is the 1-based position in the server array, so the third entry
                    // becomes stop 3.
                    destination.stopNr = y + 1;
                    destination.destId = getInt(destinationObj, "locid");
                    destination.type = DestinationType.fromString(getString(destinationObj, "type"));
                    destination.prefixTime = getInt(destinationObj, "prefixtime");
                    // fromtime and totime arrive as Unix seconds and are converted by
                    // stringToDate.
                    destination.fromTime = stringToDate(getString(destinationObj, "fromtime"));
                    destination.toTime = stringToDate(getString(destinationObj, "totime"));
                    destination.company = decodeEntities(getString(destinationObj, "company"));
                    destination.contactp = decodeEntities(getString(destinationObj, "contactp"));
                    destination.address1 = decodeEntities(getString(destinationObj, "address"));
                    destination.address2 = decodeEntities(getString(destinationObj, "address2"));
                    destination.latTo = getDouble(destinationObj, "latTo");
                    destination.lonTo = getDouble(destinationObj, "lonTo");
                    destination.zipcode = getString(destinationObj, "zipcode");
                    destination.countryCode = getString(destinationObj, "countrycode");
                    destination.city = decodeEntities(getString(destinationObj, "city"));
                    destination.phone = getString(destinationObj, "phone");
                    destination.clientRef = getString(destinationObj, "clientref");
                    destination.dremarks = decodeEntities(getString(destinationObj, "dremarks"));
                    destination.signersName = decodeEntities(getString(destinationObj, "signame"));
                    destination.signersArrival = decodeEntities(getString(destinationObj, "arrivaltime"));
                    destination.signersDeparture = decodeEntities(getString(destinationObj, "departuretime"));
                    destination.signersGender = decodeEntities(getString(destinationObj, "siggender"));
                    destination.signersRemarks = decodeEntities(getString(destinationObj, "sigremarks"));
                    destination.dlock = DestinationStatus.fromString(getString(destinationObj, "dlock"));
                    // Each stop copies the order status as received, before the caller's FINISHED
                    // override.
                    destination.orderStatus = status;
                    destination.hasDocs = getBool(destinationObj, "docs");
                    // This can be null; see getInstructionSet.
                    destination.instructionSet = getInstructionSet(destinationObj, "instructionSet");

                    destinationArrayList.add(destination);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            android.util.Log.d(TAG, e.toString());
            return null;
        }

        return destinationArrayList;
    }

    /**
     * Returns an empty array instead of throwing when the key is missing or is not an array.
     */
    private JSONArray getArray(JSONObject obj, String name) {
        JSONArray arr = new JSONArray();
        try {
            arr = obj.getJSONArray(name);
        } catch (JSONException e) {
            android.util.Log.d(TAG, "Could not parse array: " + name);
        }
        return arr;
    }

    /**
     * Only the first object in the array is read. The method returns null when the array is
     * missing or empty or when parsing throws.
     */
    private InstructionSet getInstructionSet(JSONObject destinationObj, String name) {
        InstructionSet set = null;

        try {
            set = new InstructionSet();
            JSONArray array = getArray(destinationObj, name);

            if (array != null && array.length() > 0) {
                JSONObject obj = array.getJSONObject(0);
                if (obj != null) {
                    set.setName = getString(obj, "setName");
                    set.required = getBool(obj, "required");
                    List<String> instructions = new ArrayList<String>();

                    JSONArray instructionsArray = getInstructions(obj, "instructions");
                    // getArray never returns null, so instructions is always assigned, possibly as
                    // an empty list.
                    if (instructionsArray != null) {
                        for (int i = 0; i < instructionsArray.length(); i++) {
                            instructions.add(decodeEntities(instructionsArray.getString(i)));
                        }
                        set.instructions = instructions;
                    }
                    return set;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            android.util.Log.d(TAG, e.toString());
        }

        return null;
    }

    private JSONArray getInstructions(JSONObject obj, String name) {
        return getArray(obj, name);
    }

    /**
     * Html.fromHtml turns entities such as &amp; into plain characters and drops tags. If it
     * throws, the input is returned unchanged.
     */
    private String decodeEntities(String input) {
        String s = input;
        try {
            s = Html.fromHtml(s).toString();
        } catch (Exception e) {
            // This is the package's own Log, which also opens an e-mail report, unlike the
            // android.util.Log calls elsewhere in this class.
            Log.d("datarequest decodeentities", e);
        }
        return s;
    }


    /**
     * Starts as false, so null input stays unfinished. The flag is set to true before the loop, so
     * an empty list yields true, and a single OPEN stop resets it to false.
     */
    private boolean areAllDestinationsFinished(ArrayList<Destination> destinations) {
        boolean finished = false;

        if (destinations != null) {
            try {
                finished = true;
                for (Destination dest : destinations) {
                    if (dest.dlock == DestinationStatus.OPEN) {
                        finished = false;
                        break;
                    }
                }
            } catch (Exception e) {
                Log.d("datarequest arealldestinationfinished", e);
                finished = false;
            }
        }

        return finished;
    }

    /**
     * Each status list is sorted first and then split in a fixed order. Within both the today
     * group and the tomorrow group, accepted orders therefore come before available ones, and
     * available ones before finished ones.
     */
    private ArrayList<Order> sortLists() {
        // sort per order
        sortListByDate(listAccepted);
        sortListByDate(listAvailable);
        // Finished orders are sorted by orderId text in descending order, not by numeric value;
        // for example, ids "10", "9" and "100" end up as "9", "100", "10".
        sortListByID(listFinished);

        ArrayList<Order> mainList = new ArrayList<Order>();

        sortTodayTomorrow(listAccepted);
        sortTodayTomorrow(listAvailable);
        sortTodayTomorrow(listFinished);

        if (listTomorrow.size() > 0) {
            // Only the first order of the later group is flagged, which marks where that group
            // starts in the combined list.
            listTomorrow.get(0).isTomorrow = true;
        }

        mainList.addAll(listToday);
        mainList.addAll(listTomorrow);

        return mainList;
    }

    /**
     * An order goes into the later group only when midnight at the start of its first date's day
     * is after now. At 10:00 today, a stop due at 15:00 today, or already past, stays in today,
     * while one due tomorrow at 08:00 moves to the later group. Orders with no date stay in today.
     */
    private void sortTodayTomorrow(ArrayList<Order> list) {
        for (Order o : list) {
            Date date = getFirstDate(o);
            boolean added = false;
            if (date != null) {
                // Midnight is computed in the device's default time zone.
                Calendar c = Calendar.getInstance();

                c.setTime(date);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);

                Date tomorrowDate = c.getTime();
                if (tomorrowDate.after(new Date())) {
                    listTomorrow.add(o);
                    added = true;
                }
            }

            if (!added) {
                listToday.add(o);
            }
        }
    }

    /**
     * Returns the toTime (not the fromTime) of the first stop that has one, or null when no stop
     * has one.
     */
    private Date getFirstDate(Order item) {
        if (item.destinations != null) {
            for (Destination dest : item.destinations) {
                if (dest.toTime != null) {
                    return dest.toTime;
                }
            }
        }
        return null;
    }

    private void sortListByDate(ArrayList<Order> list) {
        if (list != null) {
            try {
                Collections.sort(list, new Comparator<Order>() {
                    @Override
                    public int compare(Order lhs, Order rhs) {
                        try {
                            // When either order has no stops, or either has no first date, the
                            // comparison falls through to orderId.
                            if (lhs.destinations != null && rhs.destinations != null && lhs.destinations.size() > 0 && rhs.destinations.size() > 0) {
                                Date left, right;
                                left = getFirstDate(lhs);
                                right = getFirstDate(rhs);

                                if (left != null && right != null) {
                                    return left.compareTo(right);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The fallback compares orderId as text in ascending order.
                        return lhs.orderId.compareTo(rhs.orderId);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sortListByID(ArrayList<Order> list) {
        if (list != null) {
            Collections.sort(list, new Comparator<Order>() {
                @Override
                public int compare(Order o1, Order o2) {
                    return (o2.orderId.compareTo(o1.orderId));
                }
            });
        }
    }

    /**
     * Takes the value as seconds since the epoch; for example, "60" becomes one minute past the
     * epoch. Parsing into a long keeps the multiplication by 1000 in long arithmetic.
     */
    private Date stringToDate(String stringDate) {
        Date date = null;
        Long tempLong;

        if (stringDate != null) {
            try {
                if (stringDate != "") {
                    tempLong = Long.parseLong(stringDate);
                    date = new Date(tempLong * 1000);
                }
            } catch (Exception e) {
                // Parse failures leave date null and are reported through the package's Log.
                Log.d("datarequest stringtodate", e);
            }
        }

        return date;
    }


}
