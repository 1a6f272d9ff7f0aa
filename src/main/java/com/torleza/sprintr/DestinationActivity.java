/*
 * Shows one transport order as a set of swipeable pages, one per stop, and lets the driver accept
 * or decline the order, record arrival and departure, and open the signing screen for a stop. The
 * activity reads the order from its launch intent into a static field and, on every resume,
 * decides which open stops are the next stop. It then copies the stops into a static list and sets
 * up a pager whose adapter creates one fragment per stop. Each fragment reads that shared order
 * and list by page position, builds its text and buttons, and sends status changes as asynchronous
 * REST requests. Arrival progress is kept both in the ArriveDepart holder and in DestinationHelper
 * entries keyed by stop id, so a recreated page can restore a recorded arrival; a completed
 * signature comes back through onActivityResult.
 */
package com.torleza.sprintr;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torleza.sprintr.asxsprint.ArriveDepart;
import com.torleza.sprintr.asxsprint.DestinationEntry;
import com.torleza.sprintr.asxsprint.DestinationHelper;
import com.torleza.sprintr.asxsprint.DestinationStatus;
import com.torleza.sprintr.register.Authenticate;
import com.torleza.sprintr.register.Keys;
import com.torleza.sprintr.register.MyPreferences;
import com.torleza.sprintr.sprinternet.AuthenticateListener;
import com.torleza.sprintr.sprinternet.GPSTracker;
import com.torleza.sprintr.sprinternet.MainApplication;
import com.torleza.sprintr.sprinternet.MakeRestRequest;
import com.torleza.sprintr.sprinternet.OrderType;
import com.torleza.sprintr.sprinternet.RequestListener;
import com.torleza.sprintr.sprinternet.RestType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "rawtypes"})
public class DestinationActivity extends FragmentActivity {

    // The activity itself, kept as a Context for dialogs, preferences and the local stop store.
    private Context c;
    private ViewPager mPager;
    private DestinationListAdapter mAdapter;

    // Static so that the nested static adapter and fragment classes can reach it without an
    // activity reference. Every instance shares it, and each launch with an order extra overwrites
    // it.
    private static Order currentOrder;
    // Static list that createCollection refills on every resume and that fragments index by page
    // position, so its order must match the order's stop list.
    private static ArrayList<Destination> destinations = new ArrayList<Destination>();
    // Set by onPause and onStop and cleared in onResume; it only decides whether onResume writes a
    // debug log line.
    private boolean wasInBackground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_item_grid);
        // Installs a process-wide handler for uncaught exceptions; onDestroy removes it again by
        // setting null.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        c = this;

        Intent i = getIntent();
        if (i != null) {
            // The order arrives as a Serializable extra. If it is missing, the activity finishes
            // before it reads preferences; if the intent itself were null, the static field would
            // keep whatever an earlier instance stored.
            currentOrder = (Order) i.getSerializableExtra("CURRENT_ORDER");
            if (currentOrder == null) {
                AlertView.showMessage(c, "Order is empty.");
                finish();
                return;
            }
        }

        MyPreferences pref = MyPreferences.getInstance(c);
        // Login flags are stored as strings, and only the exact value "1" counts as logged in.
        boolean isStatusAsx = stringToBool(pref.get(Keys.STATUSASX));
        boolean isStatusSprint = stringToBool(pref.get(Keys.STATUSSPRINT));

        // A missing login for the order's service only shows a message and the activity stays
        // open; the fragments separately hide their action buttons through isStatusOnline.
        if (currentOrder.orderType == OrderType.SPRINTERNET && !isStatusSprint) {
            notLoggedIn();
        }
        if (currentOrder.orderType == OrderType.ASXSPRINT && !isStatusAsx) {
            notLoggedIn();
        }
    }

    // Returns true only for "1". Null, "", "0" and "true" all give false.
    private boolean stringToBool(String value) {
        if (TextUtils.isEmpty(value))
            return false;
        return value.equals("1");
    }

    private void notLoggedIn() {
        AlertView.showMessage(c, "You are not logged in");
    }

    @Override
    public void onDestroy() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        wasInBackground = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        wasInBackground = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removes every notification this app has posted each time the screen comes to the front.
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();

        if (wasInBackground) {
            android.util.Log.d("test1", "dest onresume called");
            wasInBackground = false;
        }

        // Rebuilds the stop marks and the pager on every resume, so pages reflect changes made
        // while the activity was hidden, for example a stop closed by the signing screen.
        if (currentOrder != null) {
            if (currentOrder.destinations != null) {
                createCollection(currentOrder.destinations);
            }
        }
    }

    // Walks the stops in list order. The first OPEN stop whose orderStatus is ACCEPTED becomes the
    // next stop, and every later stop with the same time window (isIdentical) is also marked as a
    // next stop. For example, if stop 1 is closed and stops 2 and 3 are open and accepted with the
    // same dates and times, both 2 and 3 are marked and the pager opens on stop 2. This loop only
    // sets isNextStop, so flags already true from an earlier pass stay true.
    private void createCollection(ArrayList<Destination> dest) {
        boolean firstOpenStopFound = false;

        boolean isAllFinished = true;
        Destination nextStop = null;
        String remark = null;

        for (Destination it : dest) {
            // Keeps the last non-empty signer remark seen on a stop not yet flagged as a next
            // stop. The check reads the flag before this iteration may set it.
            if (it.signersRemarks != null && !it.signersRemarks.equals("") && !it.isNextStop)
                remark = it.signersRemarks;
            if (it.dlock == DestinationStatus.OPEN)
                isAllFinished = false;
            // firstOpenStopFound guards this branch, so only one stop starts the next-stop group;
            // stops that are not ACCEPTED can never start it.
            if (it.dlock == DestinationStatus.OPEN && firstOpenStopFound == false && it.orderStatus == OrderStatus.ACCEPTED) {
                firstOpenStopFound = true;
                it.isNextStop = true;
                nextStop = it;
            }
            // Compares nextStop with itself too, which is true whenever its own dates are
            // readable, so the starting stop always passes here as well.
            if (firstOpenStopFound && isIdentical(nextStop, it))
                it.isNextStop = true;
            // Copies the carried remark onto every next stop. If stop 1 is closed with remark
            // "gate B" and stop 2 is next, stop 2 shows "gate B"; with no earlier remark this
            // writes null.
            if (it.isNextStop)
                it.signersRemarks = remark;
        }

        // Shown when no stop is OPEN. An empty stop list also triggers it, because the flag starts
        // true.
        if (isAllFinished) {
            AlertView.showMessage(c, getResources().getString(R.string.allfinished));
        }

        // Replaces the shared list wholesale; the fragments read it by index through getChild.
        destinations.clear();
        destinations.addAll(dest);
        // A fresh adapter is attached to the pager on every call, which makes the pager ask again
        // for its pages.
        mAdapter = new DestinationListAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        // Looks for an open next stop that already has an arrival stored locally (aTime above -1)
        // and loads that arrival into ArriveDepart. That stop then becomes the page to open, in
        // place of the first next stop.
        for (Destination it : dest) {
            DestinationEntry entry = DestinationHelper.getInstance(c).getDestinationEntry(it.destId);
            if (entry != null && entry.aTime > -1 && it.dlock == DestinationStatus.OPEN && it.isNextStop == true) {
                setArriveDepart(c, entry, it);
                nextStop = it;
                break;
            }
        }

        // stopNr is 1-based while pager pages are 0-based, so stop 3 opens page 2. This relies on
        // stopNr matching the stop's position in the list.
        if (nextStop != null) {
            mPager.setCurrentItem(nextStop.stopNr - 1);
        }
    }

    // Two stops match when their from-dates and to-dates are equal and either the first stop has
    // no times (both "" or both "00:00") or all four time strings are equal. The no-time tests
    // look only at the first stop, so an all-day next stop groups with any later stop on the same
    // dates whatever its times. Any exception, such as a null date string, is logged and gives
    // false.
    private boolean isIdentical(Destination firstDest, Destination secondDest) {
        try {
            if (firstDest == null || secondDest == null)
                 return false;

            if (firstDest.getToDateString(c).equals(secondDest.getToDateString(c)) &&
                    firstDest.getFromDateString(c).equals(secondDest.getFromDateString(c))) {
                if (firstDest.getToTimeString().equals("00:00") && firstDest.getFromTimeString().equals("00:00"))
                    return true;
                if (firstDest.getToTimeString().equals("") && firstDest.getFromTimeString().equals(""))
                    return true;
                if (firstDest.getToTimeString().equals(secondDest.getToTimeString()) && firstDest.getFromTimeString().equals(secondDest.getFromTimeString()))
                    return true;
            }
        } catch (Exception e) {
            Log.d("destinationactivity isidentical", e);
        }
        return false;
    }

    // Copies a stored stop entry into the static ArriveDepart holder. Entry times are epoch
    // milliseconds and are turned into calendars in the Europe/Brussels zone. The departure is
    // copied only when dTime is above -1. Callers check aTime themselves before calling.
    public static void setArriveDepart(Context c, DestinationEntry entry, Destination it) {
        ArriveDepart.setDestId(it.destId);

        Date aTime = new Date(entry.aTime);
        Calendar arrival = Calendar.getInstance(TimeZone.getTimeZone("Europe/Brussels"), new Locale("nl", "NL"));
        arrival.setTime(aTime);
        ArriveDepart.setArrival(arrival);
        ArriveDepart.setArrivalLoc(entry.aLoc);

        if (entry.dTime > -1) {
            Date dTime = new Date(entry.dTime);
            Calendar departure = Calendar.getInstance(TimeZone.getTimeZone("Europe/Brussels"), new Locale("nl", "NL"));
            departure.setTime(dTime);
            ArriveDepart.setDeparture(departure);
            ArriveDepart.setDepartureLoc(entry.dLoc);
        }
    }


    // Creates one page per stop using the order's nstops count rather than the list size; a
    // position past the end of the list gives a fragment with a null stop.
    public static class DestinationListAdapter extends FragmentPagerAdapter {

        public DestinationListAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The position is passed as the 0-based index into the shared stop list.
            return DestinationListFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return currentOrder.nstops;
        }
    }

    public static class DestinationListFragment extends Fragment {
        /**
         * Static, so every fragment that is created overwrites it; it holds the position of the
         * most recently created page, not necessarily the visible one.
         */
        public static int currentNum;
        private Context c;
        private CustomSeekBar sb;
        private Button btnOption1;
        private Button btnOption2;
        private Button btnOption3;
        private TextView txtOption1;
        private TextView txtOption2;
        private Destination currentDestination;
        /**
         * An HTML line break, because all detail texts are passed through Html.fromHtml.
         */
        private String newLine = "<br />";
        /**
         * Set when the signing screen returns without RESULT_OK. The next onResume then clears the
         * stored arrival for this stop and resets the flag.
         */
        private boolean resetOptions;

        public static DestinationListFragment newInstance(int position) {
            DestinationListFragment f = new DestinationListFragment();
            Bundle args = new Bundle();
            args.putInt("CURRENT_NUMBER", position);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments this falls back to index 1, which is the second stop in the list.
            currentNum = getArguments() != null ? getArguments().getInt("CURRENT_NUMBER") : 1;
            // Resolved once per fragment. The list holds the order's own stop objects, so edits
            // made here, such as closing the stop after signing, also change
            // currentOrder.destinations.
            currentDestination = getChild(currentNum);
            c = getContext();
        }

        /**
         * Returns the stop at the given index, or null when the index is out of range; the bounds
         * exception is caught and printed.
         */
        private Destination getChild(int id) {
            if (destinations != null) {
                try {
                    return destinations.get(id);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return null;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.fragment_item_list, container, false);

            LinearLayout linWaze = (LinearLayout) v.findViewById(R.id.linWaze);
            Button btnWaze = (Button) v.findViewById(R.id.btnWaze);
            TextView lblWaze = (TextView) v.findViewById(R.id.lblWaze);

            // Navigation is offered only when both target coordinates are positive, so a stop with
            // a zero or negative latitude or longitude gets no navigation button.
            if (currentDestination.latTo > 0 && currentDestination.lonTo > 0) {
                lblWaze.setVisibility(View.VISIBLE);
                btnWaze.setVisibility(View.VISIBLE);

                btnWaze.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openWaze();
                    }
                });

                lblWaze.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openWaze();
                    }
                });

            } else {
                lblWaze.setVisibility(View.GONE);
                btnWaze.setVisibility(View.GONE);
            }

            Button btnDocs = (Button) v.findViewById(R.id.btnDocs);
            TextView lblDocs = (TextView) v.findViewById(R.id.lblDocs);
            // The documents button and its label appear only for stops flagged hasDocs; both open
            // the same authenticated page.
            if (currentDestination.hasDocs) {
                lblDocs.setVisibility(View.VISIBLE);
                btnDocs.setVisibility(View.VISIBLE);

                btnDocs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openDocs();
                    }
                });

                lblDocs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDocs();
                    }
                });
            } else {
                lblDocs.setVisibility(View.GONE);
                btnDocs.setVisibility(View.GONE);
            }

            LinearLayout linHeader = (LinearLayout) v.findViewById(R.id.header);
            TextView headerLeft = (TextView) v.findViewById(R.id.headerLeft);
            headerLeft.setText("Order: " + currentOrder.orderIdApi);

            TextView headerRight = (TextView) v.findViewById(R.id.headerRight);
            // Shows the stop number out of the order's total, for example "Stop: 2/5".
            headerRight.setText(getResources().getString(R.string.stop) + ": " + currentDestination.stopNr + "/" + currentOrder.nstops);

            LinearLayout comment = (LinearLayout) v.findViewById(R.id.comment);
            loadLine2(v, currentDestination);

            // Header colours follow order status and stop lock: accepted and open gives orange,
            // accepted and closed gives red, available gives green, and finished or declined gives
            // red. Any other status keeps the layout's default look.
            if (currentOrder.status == OrderStatus.ACCEPTED && currentDestination.dlock == DestinationStatus.OPEN) {
                headerLeft.setBackgroundColor(getResources().getColor(R.color.orange));
                headerRight.setBackgroundColor(getResources().getColor(R.color.orange));
                setBackgroundComment(comment, R.drawable.header_border_orange);
            } else if (currentOrder.status == OrderStatus.ACCEPTED && currentDestination.dlock == DestinationStatus.CLOSED) {
                headerLeft.setBackgroundColor(getResources().getColor(R.color.red));
                headerRight.setBackgroundColor(getResources().getColor(R.color.red));
                setBackgroundComment(comment, R.drawable.header_border_red);
            } else if (currentOrder.status == OrderStatus.AVAILABLE) {
                headerLeft.setBackgroundColor(getResources().getColor(R.color.green));
                headerRight.setBackgroundColor(getResources().getColor(R.color.green));
                setBackgroundComment(comment, R.drawable.header_border_green);
            } else if (currentOrder.status == OrderStatus.FINISHED || currentOrder.status == OrderStatus.DECLINED) {
                headerLeft.setBackgroundColor(getResources().getColor(R.color.red));
                headerRight.setBackgroundColor(getResources().getColor(R.color.red));
                setBackgroundComment(comment, R.drawable.header_border_red);
            }

            btnOption1 = (Button) v.findViewById(R.id.btnOption1);
            btnOption2 = (Button) v.findViewById(R.id.btnOption2);
            btnOption3 = (Button) v.findViewById(R.id.btnOption3);

            // All three buttons get the status colour and a short-click listener that only shows a
            // hint toast; the real actions are long-press listeners that setButtons adds.
            setButtonColor(btnOption1);
            setButtonColor(btnOption2);
            setButtonColor(btnOption3);

            btnOption1.setOnClickListener(onClickListener());
            btnOption2.setOnClickListener(onClickListener());
            btnOption3.setOnClickListener(onClickListener());
            // setButtons decides the visibility, labels and long-press handlers for the current
            // order status and stop.
            setButtons();

            return v;
        }

        private void openDocs() {
            // Checks authentication first and does nothing when it fails. On success it joins the
            // stored auth token and the stop id with "|", for example "abc|42", encodes the bytes
            // as Base64 with flag 0 (DEFAULT, which ends with a line break), then URL-encodes the
            // result. That turns the break and any '+', '/' or '=' into percent escapes, and the
            // result is appended to the page address that opens in a browser.
            Authenticate auth = Authenticate.getInstance(MainApplication.getInstance().getContext());
            auth.isAuthenticated(new AuthenticateListener() {
                @Override
                public void onAuthenticated(boolean okay) {
                    if (okay) {
                        MyPreferences pref = MyPreferences.getInstance(c);
                        String token = pref.get(Keys.AUTHTOKEN);

                        try {
                            String url = "https://portal.example/easytrans/attachment/?t=";
                            url = url + URLEncoder.encode(Base64.encodeToString((token + "|" + currentDestination.destId).getBytes("UTF-8"), 0), "UTF-8");
                            Uri uri = Uri.parse(url);
                            uri = uri.buildUpon().build();
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
                            startActivity(browserIntent);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        /**
         * Opens the address query with navigate=yes in the app whose package is set on the intent.
         * When that app is not installed, startActivity throws ActivityNotFoundException and the
         * store page for the package opens instead.
         */
        private void openWaze() {
            try {
                Uri url = Uri.parse("waze://?" + createWazeQuery() + "&navigate=yes");
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                intent.setPackage("com.waze");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                openAppStore("com.waze");
            }
        }

        /**
         * Tries the store app through the market: scheme first; if no app handles that scheme, it
         * opens the store's web page for the same package id.
         */
        private void openAppStore(String app) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app)));
            }
        }

        /**
         * Builds an address search such as "Main 1, 1000 City, BE", which URL-encoding turns into
         * "q=Main+1%2C+1000+City%2C+BE". The coordinate form "ll=lat,lon" is returned only when
         * encoding throws.
         */
        private String createWazeQuery() {
            // search by address
            String location = currentDestination.address1 + ", " + currentDestination.zipcode + " " + currentDestination.city + ", " + currentDestination.countryCode;
            android.util.Log.d("test", "Waze to " + location);
            try {
                return "q=" + URLEncoder.encode(location, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // fall back to coordinates
            return "ll=" + currentDestination.latTo + "," + currentDestination.lonTo;
        }

        private void setBackgroundComment(View v, int resId) {
            v.setBackground(getResources().getDrawable(resId));
        }

        /**
         * Available orders get green buttons and all other statuses get orange. The touch listener
         * swaps to the light variant on ACTION_DOWN and back to the dark one on ACTION_UP. It
         * returns false so the touch is not consumed and the click and long-click listeners still
         * fire.
         */
        private void setButtonColor(final Button button) {
            if (currentOrder.status == OrderStatus.AVAILABLE)
                button.setBackground(getResources().getDrawable(R.drawable.roundedbuttongreen_dark));
            else
                button.setBackground(getResources().getDrawable(R.drawable.roundedbuttonorange_dark));

            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (currentOrder.status == OrderStatus.AVAILABLE)
                            button.setBackground(getResources().getDrawable(R.drawable.roundedbuttongreen_dark));
                        else
                            button.setBackground(getResources().getDrawable(R.drawable.roundedbuttonorange_dark));
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (currentOrder.status == OrderStatus.AVAILABLE)
                            button.setBackground(getResources().getDrawable(R.drawable.roundedbuttongreen_light));
                        else
                            button.setBackground(getResources().getDrawable(R.drawable.roundedbuttonorange_light));
                    }
                    return false;
                }
            });
        }

        /**
         * Returns the order's transport remarks followed by two HTML breaks, or "" when there are
         * none, so the contact block starts directly with the name.
         */
        private String getOrderComment() {
            if (!currentOrder.transremarks.equals(""))
                return currentOrder.transremarks + newLine + newLine;
            return "";
        }

        /**
         * Fills the text blocks once the view exists, because getView() is null before that.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            TextView txtContact = (TextView) getView().findViewById(R.id.txtContact);
            txtContact.setText(Html.fromHtml(makeContact(currentDestination)));

            TextView txtAddress = (TextView) getView().findViewById(R.id.txtAddress);
            txtAddress.setText(Html.fromHtml(makeAddress(currentDestination)));

            TextView txtDetails = (TextView) getView().findViewById(R.id.txtDetails);
            txtDetails.setText(Html.fromHtml(makeDetails(currentDestination)));

            TextView lblPhone = (TextView) getView().findViewById(R.id.lblPhone);
            lblPhone.setText(makePhone(currentDestination));
            setPhone(lblPhone);

            // Greys out all details for stops that are not the next stop, for closed stops, and
            // for finished orders, while the page still shows their content.
            if (!currentDestination.isNextStop || currentDestination.dlock == DestinationStatus.CLOSED || currentOrder.status == OrderStatus.FINISHED) {
                txtDetails.setTextColor(Color.GRAY);
                lblPhone.setTextColor(Color.GRAY);
                txtContact.setTextColor(Color.GRAY);
                txtAddress.setTextColor(Color.GRAY);
            }

            // Turns phone numbers inside the details text, including those in stop remarks, into
            // tappable links.
            Linkify.addLinks(txtDetails, Linkify.PHONE_NUMBERS);
        }

        /**
         * Puts the order remark in bold red at the top, then the contact name and company. If a
         * step throws, the part built so far is returned.
         */
        private String makeContact(Destination d) {
            String s = "";
            try {
                s = "<b><font color='red'>" + getOrderComment() + "</font></b>";
                s = s + "<b>" + c.getResources().getString(R.string.contactname) + "</b>: " + d.contactp + newLine;
                s = s + "<b>" + c.getResources().getString(R.string.company) + "</b>: " + d.company + newLine;
            } catch (Exception e) {
                Log.d("destinationlistadapter makecontact", e);
            }
            return s;
        }

        private String makeAddress(Destination d) {
            String s = "";
            try {
                // The "1" and "2" after the address label number the two address lines.
                s = "<b>" + c.getResources().getString(R.string.address) + "1</b>: " + d.address1 + newLine;
                s = s + "<b>" + c.getResources().getString(R.string.address) + "2</b>: " + d.address2 + newLine;
                // Writes the city line as country code, dash, zip code and city, for example
                // "BE-1000 Brussels".
                s = s + "<b>" + c.getResources().getString(R.string.city) + "</b>: " + d.countryCode + "-" + d.zipcode + " " + d.city + newLine;
            } catch (Exception e) {
                Log.d("destinationlistadapter makeaddress", e);
            }
            return s;
        }

        /**
         * Html.fromHtml removes the <b> tags, so the visible text is "label: phone". The number
         * therefore starts at the label length plus 2, and the span from there to the end colours
         * it blue and underlines it. For label "Phone" (5 chars) the number starts at index 7 in
         * "Phone: 0123". On an exception only the label is returned.
         */
        private SpannableString makePhone(Destination d) {
            String label = c.getResources().getString(R.string.phone);
            try {
                int offset = label.length() + 2; // +2 skips the ": " after the label
                String s = "<b>" + label + "</b>: " + d.phone;
                SpannableString spannable = new SpannableString(Html.fromHtml(s));
                spannable.setSpan(new ForegroundColorSpan(Color.BLUE), offset, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new UnderlineSpan(), offset, spannable.length(), 0);
                return spannable;
            } catch (Exception e) {
                Log.d("destinationlistadapter makephone", e);
                return new SpannableString(Html.fromHtml(label));
            }
        }

        /**
         * A tap asks for confirmation and then either requests CALL_PHONE with request code 1 or
         * dials directly when permission is already granted. When the stop has no number, the tap
         * does nothing.
         */
        private void setPhone(TextView v) {
            if (v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String number = currentDestination.phone;
                        if (!TextUtils.isEmpty(number)) {
                            AlertView.showYesNoMessage(getActivity(), "Call " + number + "?", new AlertView.CancelListener() {
                                        @Override
                                        public void onAlert(boolean cancel) {
                                            if (!cancel) {
                                                try {
                                                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                                                    } else {
                                                        makeCall(number);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    AlertView.showMessage(c, "Failed to call");
                                                }
                                            }
                                        }
                                    }
                            );
                        }
                    }
                });
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Request code 1 matches the permission request in setPhone. A grant places the call
            // the user already confirmed, with no second prompt.
            switch (requestCode) {
                case 1: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        String number = currentDestination.phone;
                        if (!TextUtils.isEmpty(number))
                            makeCall(number);
                    } else {
                        AlertView.showOkMessage(getActivity(), "Permission denied. Go to your app settings of your device.");
                    }
                    break;
                }
            }
        }

        /**
         * ACTION_CALL starts the call immediately without showing the dialer; a SecurityException
         * from a revoked permission is only printed.
         */
        private void makeCall(String number) {
            try {
                android.util.Log.d("test", "try to call " + number);
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        /**
         * Always starts with the client reference. An open stop shows its comment in red. A closed
         * stop shows the comment plainly and, if a signer name is present, adds the signer block:
         * a gender word for "m" or "f" in any case, the formatted arrival and departure, and bold
         * signer remarks. The else-if test is the exact opposite of the if, so one of the two
         * branches always runs.
         */
        private String makeDetails(Destination d) {
            String s = "";
            try {
                s = "<b>" + c.getResources().getString(R.string.clientref) + "</b>: " + d.clientRef + newLine + newLine;
                if (d.dlock != DestinationStatus.CLOSED)
                    s = s + "<b>" + c.getResources().getString(R.string.comment) + "</b>: " + "<font color='red'>" + d.dremarks + "</font>";
                else if (d.dlock == DestinationStatus.CLOSED) {
                    s = s + "<b>" + c.getResources().getString(R.string.comment) + "</b>: " + d.dremarks;

                    if (d.signersName != null && !d.signersName.equals("")) {
                        String gender = "";
                        if (!d.signersGender.equals("")) {
                            if (d.signersGender.toLowerCase(Locale.getDefault()).equals("m"))
                                gender = c.getResources().getString(R.string.male) + " ";
                            else if (d.signersGender.toLowerCase(Locale.getDefault()).equals("f"))
                                gender = c.getResources().getString(R.string.female) + " ";
                        }
                        s = s + newLine + newLine + newLine + "<b>" + c.getResources().getString(R.string.signersname) + "</b>: " + gender + d.signersName;
                        s = s + newLine + "<b>" + c.getResources().getString(R.string.arrivaltime) + "</b> " + getDate(d.signersArrival, true);
                        s = s + newLine + "<b>" + c.getResources().getString(R.string.departuretime) + "</b> " + getDate(d.signersDeparture, true);
                        if (!d.signersRemarks.equals("")) {
                            s = s + newLine + "<b>" + d.signersRemarks + "</b>";
                        }
                    }
                }

            } catch (Exception e) {
                Log.d("destinationlistadapter makedetails", e);
            }
            return s;
        }

        /**
         * Expects epoch seconds as text and multiplies by 1000 for milliseconds before formatting
         * in the Europe/Brussels zone. longDate adds the day before the time. Input that does not
         * parse, such as "abc" or null, is returned unchanged.
         */
        private String getDate(String epoch_seconds, boolean longDate) {
            long l = 0;
            try {
                l = Long.parseLong(epoch_seconds) * 1000L;
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Brussels"), new Locale("nl", "NL"));
                cal.setTimeInMillis(l);

                CharSequence df;
                if (longDate)
                    df = android.text.format.DateFormat.format("dd-MM-yyyy kk:mm", cal);
                else
                    df = android.text.format.DateFormat.format("kk:mm", cal);
                return df.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return epoch_seconds;
        }

        private String loadLine(Destination d) {
            try {
                String type = "";
                if (d.type == DestinationType.LOAD)
                    type = type + c.getResources().getString(R.string.load);
                else if (d.type == DestinationType.DELIVER)
                    type = type + c.getResources().getString(R.string.deliver);
                else if (d.type == DestinationType.LOADDELIVER)
                    type = type + c.getResources().getString(R.string.loaddeliver);

                if (d.fromTime == null && d.toTime == null) {
                    return type + " " + "(" + c.getResources().getString(R.string.notimeframe) + ")";
                } else if (d.fromTime == null && d.toTime != null) {
                    if (d.getToTimeString().equals("") || d.getToTimeString().equals("00:00")) {
                        String s = "";
                        if (!d.getToDateString(c).equals(""))
                            s = d.getToDateString(c) + " ";
                        return type + " " + s + "(" + c.getResources().getString(R.string.notimeframe) + ")";
                    } else {
                        return type + " " + d.getToDateString(c) + " " + c.getResources().getString(R.string.at) + " " + d.getToTimeString();
                    }
                } else if (d.fromTime != null && d.toTime != null) {
                    if (d.getFromTimeString().equals("") && d.getToTimeString().equals("")) {
                        String s = "";
                        if (!d.getFromDateString(c).equals(""))
                            s = s + d.getFromDateString(c) + " ";
                        else if (!d.getToDateString(c).equals(""))
                            s = s + d.getToDateString(c) + " ";
                        return type + " " + s + "(" + c.getResources().getString(R.string.notimeframe) + ")";
                    } else {
                        if (d.getToTimeString().equals("00:00") && d.getFromTimeString().equals("00:00")) {
                            return type + " " + d.getToDateString(c) + " (" + c.getResources().getString(R.string.notimeframe) + ")";
                        } else if (d.getFromTimeString().equals("") || d.getFromTimeString().equals("00:00")) {
                            return type + " " + d.getToDateString(c) + " " + c.getResources().getString(R.string.at) + " " + d.getToTimeString();
                        } else {
                            return type + " " + d.getFromDateString(c) + " " + c.getResources().getString(R.string.at) + " " + d.getFromTimeString();
                        }
                    }
                } else {
                    return type + " ";
                }
            } catch (Exception e) {
                Log.d("destinationlistadapter loadline", e);
            }
            return "";
        }

        private SpannableString convertUnderline(String text) {
            SpannableString content = new SpannableString(text);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            return content;
        }

        /**
         * Fills the prefix, action, date and time labels of the page header. The prefix uses the
         * "before" text when prefixTime is 1 and the "at" text otherwise.
         */
        private void loadLine2(View v, Destination d) {
            try {
                TextView lblPre = (TextView) v.findViewById(R.id.lblPrefix);
                if (d.prefixTime == 1)
                    lblPre.setText(convertUnderline(c.getResources().getString(R.string.header_before)));
                else
                    lblPre.setText(convertUnderline(c.getResources().getString(R.string.header_at)));

                String type = "";
                String actdate = "", actTime = "", notimeframe = "";

                android.util.Log.d("test2", "type " + d.type);

                if (d.type == DestinationType.LOAD)
                    type = c.getResources().getString(R.string.load);
                else if (d.type == DestinationType.DELIVER)
                    type = c.getResources().getString(R.string.deliver);
                else if (d.type == DestinationType.LOADDELIVER)
                    type = c.getResources().getString(R.string.loaddeliver);
                ((TextView) v.findViewById(R.id.lblAction)).setText(type.toUpperCase());

                notimeframe = c.getResources().getString(R.string.notimeframe);
                // The date and time are chosen as follows. With no times, the no-timeframe text is
                // shown. With only toTime, the to-date is used, plus its time unless that is "" or
                // "00:00". With both, empty times use the from-date or else the to-date; "00:00"
                // for both uses the to-date; an empty or midnight start uses the to-date and
                // to-time; otherwise the from-date and from-time are used. For example,
                // 08:00–10:00 shows "08:00", and 00:00–14:00 shows "14:00".
                if (d.fromTime == null && d.toTime == null) {
                    actTime = notimeframe;
                } else if (d.fromTime == null && d.toTime != null) {
                    if (d.getToTimeString().equals("") || d.getToTimeString().equals("00:00")) {
                        if (!d.getToDateString(c).equals("")) {
                            actdate = d.getToDateString(c);
                        }
                        actTime = notimeframe;
                    } else {
                        actdate = d.getToDateString(c);
                        actTime = d.getToTimeString();
                    }
                } else if (d.fromTime != null && d.toTime != null) {
                    if (d.getFromTimeString().equals("") && d.getToTimeString().equals("")) {
                        if (!d.getFromDateString(c).equals("")) {
                            actdate = d.getFromDateString(c);
                        } else if (!d.getToDateString(c).equals("")) {
                            actdate = d.getToDateString(c);
                        }
                        actTime = notimeframe;
                    } else {
                        if (d.getToTimeString().equals("00:00") && d.getFromTimeString().equals("00:00")) {
                            actdate = d.getToDateString(c);
                            actTime = notimeframe;
                        } else if (d.getFromTimeString().equals("") || d.getFromTimeString().equals("00:00")) {
                            actdate = d.getToDateString(c);
                            actTime = d.getToTimeString();
                        } else {
                            actdate = d.getFromDateString(c);
                            actTime = d.getFromTimeString();
                        }
                    }
                }

                ((TextView) v.findViewById(R.id.lblDate)).setText(actdate);
                ((TextView) v.findViewById(R.id.lblAt)).setText(actTime);
            } catch (Exception e) {
                Log.d("destinationlistadapter loadline2", e);
            }
        }

        private boolean stringToBool(String value) {
            if (TextUtils.isEmpty(value))
                return false;
            return value.equals("1");
        }

        /**
         * True only when the user is logged in to the service that matches the order type; any
         * other order type gives false.
         */
        private boolean isStatusOnline(OrderType type) {
            MyPreferences pref = MyPreferences.getInstance(c);
            boolean isStatusAsx = stringToBool(pref.get(Keys.STATUSASX));
            boolean isStatusSprint = stringToBool(pref.get(Keys.STATUSSPRINT));

            if (type == OrderType.SPRINTERNET && isStatusSprint)
                return true;
            else if (type == OrderType.ASXSPRINT && isStatusAsx)
                return true;

            return false;
        }

        /**
         * Sets which buttons are visible. When offline, all are hidden. For an available order,
         * SPRINTERNET shows only option 3 and ASXSPRINT shows options 1 and 2. For an accepted
         * order, the buttons appear only on an open next stop; for ASXSPRINT they also require
         * ArriveDepart to hold no stop id or this stop's id, so while one stop has a recorded
         * arrival the other pages hide them. Any other status hides all three.
         */
        private void activateButtons() {
            if (!isStatusOnline(currentOrder.orderType)) {
                btnOption1.setVisibility(View.GONE);
                btnOption2.setVisibility(View.GONE);
                btnOption3.setVisibility(View.GONE);
            } else if (currentOrder.status == OrderStatus.AVAILABLE) {
                if (currentOrder.orderType == OrderType.SPRINTERNET) {
                    btnOption1.setVisibility(View.GONE);
                    btnOption2.setVisibility(View.GONE);
                    btnOption3.setVisibility(View.VISIBLE);
                } else if (currentOrder.orderType == OrderType.ASXSPRINT) {
                    btnOption1.setVisibility(View.VISIBLE); // ACCEPT
                    btnOption2.setVisibility(View.VISIBLE); // DECLINE
                    btnOption3.setVisibility(View.GONE);
                }
            } else if (currentOrder.status == OrderStatus.ACCEPTED) {
                if (currentOrder.orderType == OrderType.SPRINTERNET) {
                    btnOption1.setVisibility(View.GONE);
                    btnOption2.setVisibility(View.GONE);
                    if (currentDestination.dlock == DestinationStatus.OPEN && currentDestination.isNextStop == true)
                        btnOption3.setVisibility(View.VISIBLE);
                    else
                        btnOption3.setVisibility(View.GONE);
                } else if (currentOrder.orderType == OrderType.ASXSPRINT) {
                    btnOption3.setVisibility(View.GONE);
                    android.util.Log.d("test3", ArriveDepart.getDestId() + " vs " + String.valueOf(currentDestination.destId));
                    if (currentDestination.dlock == DestinationStatus.OPEN && currentDestination.isNextStop == true &&
                            (ArriveDepart.getDestId().equals(String.valueOf(currentDestination.destId)) || TextUtils.isEmpty(ArriveDepart.getDestId()))) {
                        btnOption1.setVisibility(View.VISIBLE); // ARRIVAL
                        btnOption2.setVisibility(View.VISIBLE); // DEPARTURE
                    } else {
                        btnOption1.setVisibility(View.GONE); // ARRIVAL
                        btnOption2.setVisibility(View.GONE); // DEPARTURE
                    }
                }
            } else {
                btnOption1.setVisibility(View.GONE);
                btnOption2.setVisibility(View.GONE);
                btnOption3.setVisibility(View.GONE);
            }
        }

        /**
         * A short tap only shows a hint that a long press is needed, so a status change cannot
         * happen from a stray tap.
         */
        private View.OnClickListener onClickListener() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(c, "You need to press longer to proceed", Toast.LENGTH_SHORT).show();
                }
            };
        }

        /**
         * Declining needs a non-empty comment; an empty comment or a cancel only shows a toast,
         * and nothing is sent. Unlike the other long-press handlers it returns false, leaving the
         * touch unconsumed.
         */
        private View.OnLongClickListener longPressDenied() {
            return new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AskComment.askComment(getActivity(), getResources().getString(R.string.addcomment), "", new AskComment.onCommentListener() {
                        @Override
                        public void onComment(String comment) {
                            if (!comment.equals("")) {
                                setStatus(OrderStatus.DECLINED, comment);
                            } else {
                                Toast.makeText(c, R.string.entercomment, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onCancel() {
                            Toast.makeText(c, R.string.entercomment, Toast.LENGTH_LONG).show();
                        }
                    });
                    return false;
                }
            };
        }

        private View.OnLongClickListener longPressAccept() {
            return new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    setStatus(OrderStatus.ACCEPTED, null);
                    return true;
                }
            };
        }

        /**
         * Takes the current time in the Europe/Brussels zone and the last GPS fix, and sends the
         * arrival to the server first. Local state changes only after the server accepts it,
         * inside sendArrival.
         */
        private View.OnLongClickListener longPressArrival() {
            return new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        int destId = currentDestination.destId;
                        Calendar dateTime = Calendar.getInstance(TimeZone.getTimeZone("Europe/Brussels"), new Locale("nl", "NL"));
                        String loc = getLocation();

                        sendArrival(destId, dateTime, loc);
                    } catch (Exception e) {
                        Log.d("destinationactivity btnarrival", e);
                    }

                    return true;
                }
            };
        }

        /**
         * Departure makes no server call here; departureButton stores the time locally and opens
         * the signing screen, which handles the rest.
         */
        private View.OnLongClickListener longPressDeparture() {
            return new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        Calendar dateTime = Calendar.getInstance(TimeZone.getTimeZone("Europe/Brussels"), new Locale("nl", "NL"));
                        String loc = getLocation();

                        departureButton(dateTime, null, loc);
                    } catch (Exception e) {
                        Log.d("destinationactivity btndeparture", e);
                    }

                    return true;
                }
            };
        }

        /**
         * Formats the last GPS fix as "lat,lon", for example "50.85,4.35", or returns "" when no
         * fix has been recorded yet.
         */
        private String getLocation() {
            // get last location of GPS tracker
            String loc = "";
            if (GPSTracker.lastLocation != null)
                loc = GPSTracker.lastLocation.getLatitude() + "," + GPSTracker.lastLocation.getLongitude();
            return loc;
        }

        /**
         * Sends the arrival time as whole epoch seconds in a string, so 123456789 ms becomes
         * "123456"; lat and lon are added as numbers only when a fix exists. The request is a PUT
         * to order/multi/detail/{orderId}/{destId}. An "error" of false records the arrival
         * locally through arrivalButton. An error shows the server message, and an unparseable
         * reply shows the raw text when it is not empty. The loading dialog is hidden at the end
         * in every case.
         */
        private void sendArrival(final int destId, final Calendar dateTime, String arrivalLoc) {
            JSONObject data = new JSONObject();
            try {
                data.put("arrivalTime", String.valueOf(dateTime.getTimeInMillis() / 1000));

                Location loc = GPSTracker.lastLocation;
                if (loc != null) {
                    data.put("lat", loc.getLatitude());
                    data.put("lon", loc.getLongitude());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final Loading loading = new Loading(getContext());
            loading.show();

            new MakeRestRequest(RestType.PUT, "order/multi/detail/" + currentOrder.orderId + "/" + destId, data.toString(), true, true, false).runAsync(c, new RequestListener() {
                @Override
                public void onResponse(String response, int status) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (!json.getBoolean("error")) {
                            arrivalButton(destId, dateTime, arrivalLoc);
                        } else {
                            loading.hide();
                            AlertView.showMessage(c, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (!TextUtils.isEmpty(response)) {
                            loading.hide();
                            AlertView.showMessage(c, response);
                        }
                    }
                    loading.hide();
                }
            });
        }


        /**
         * Records the arrival in ArriveDepart and in the local store (epoch milliseconds plus
         * location), which lets onResume and createCollection restore it later. It then hides the
         * arrival button and enables departure.
         */
        private void arrivalButton(int destId, Calendar dateTime, String arrivalLoc) {
            ArriveDepart.setDestId(destId);
            ArriveDepart.setArrival(dateTime);
            ArriveDepart.setArrivalLoc(arrivalLoc);

            DestinationHelper db = DestinationHelper.getInstance(c);
            db.updateArrivalTime(dateTime.getTimeInMillis(), destId);
            db.updateArrivalLoc(arrivalLoc, destId);

            String date = DateFormat.format("dd-MM-yyyy kk:mm", true).format(dateTime.getTime());
            AlertView.showMessage(c, getResources().getString(R.string.arrival) + " " + getResources().getString(R.string.at) + " " + date);

            setButtonVisible(btnOption1, false);
            setButtonEnabled(btnOption2, true);
        }

        /**
         * Stores the departure time locally first. For order types other than SPRINTERNET, a -1
         * result shows the no-arrival message and stops there; SPRINTERNET orders always go on.
         * Otherwise it saves the location and opens SignatureActivity with request code 0, which
         * onActivityResult checks, passing the stop, order type number, order id, departure
         * calendar and optional remark. longPressDeparture always passes a null remark.
         */
        private void departureButton(Calendar dateTime, String remark, String departureLoc) {
            ArriveDepart.setDestId(currentDestination.destId);
            ArriveDepart.setDeparture(dateTime);
            ArriveDepart.setDepartureLoc(departureLoc);

            DestinationHelper db = DestinationHelper.getInstance(c);
            long updatedDep = db.updateDepartureTime(dateTime.getTimeInMillis(), currentDestination.destId);

            // prevent user from long pressing to signature
            if (updatedDep == -1 && currentOrder.orderType != OrderType.SPRINTERNET) {
                AlertView.showMessage(c, getResources().getString(R.string.noarrivaltime));
            } else {
                // save location
                db.updateDepartureLoc(departureLoc, currentDestination.destId);

                Intent intent = new Intent(getActivity(), SignatureActivity.class);
                intent.putExtra("CURRENT_DESTINATION", currentDestination);
                intent.putExtra("ORDER_TYPE", String.valueOf(currentOrder.orderType.getNum()));
                intent.putExtra("ORDER_ID", currentOrder.orderId);
                intent.putExtra("DEPARTURE_TIME", dateTime);

                if (remark != null)
                    intent.putExtra("REMARK", remark);

                startActivityForResult(intent, 0);
            }
        }

        /**
         * Accepting first asks a yes/no question. Either answer goes on to accept, and only yes
         * stores this order id as the last ride and sends the last_ride flag. Declining skips the
         * question.
         */
        private void setStatus(final OrderStatus status, final String reason) {
            if (status == OrderStatus.ACCEPTED) {
                AlertView.showYesNoMessage(c, "Is dit je laatste rit voor vandaag, indien “ja” wordt je automatisch afgemeld/uitgelogd na het beëindigen van je laatste stop.", new AlertView.CancelListener() {
                    @Override
                    public void onAlert(boolean cancel) {
                        boolean lastRide = !cancel;
                        if (lastRide) {
                            // save last ride order id
                            MyPreferences pref = MyPreferences.getInstance(c);
                            pref.put(Keys.LASTRIDE_ORDER, currentOrder.orderId);
                        }
                        setAccept(status, reason, lastRide);
                    }
                });
            } else if (status == OrderStatus.DECLINED) {
                setAccept(status, reason, false);
            }
        }

        /**
         * Accept sends accept "1" and list "1", plus last_ride "1" when requested. Decline sends
         * accept "2" with the reason. The body is posted to order/accept/{typeNum}/{orderId}, for
         * example order/accept/2/55. Success finishes the activity, so the order list can show the
         * new state; errors show the server message or the raw reply.
         */
        private void setAccept(final OrderStatus status, String reason, final boolean lastRide) {
            JSONObject data = new JSONObject();

            try {
                if (status == OrderStatus.ACCEPTED) {
                    data.put("accept", "1");
                    data.put("list", "1");
                    if (lastRide) {
                        data.put("last_ride", "1");
                    }
                } else if (status == OrderStatus.DECLINED) {
                    data.put("accept", "2");
                    data.put("reason", reason);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final Loading loading = new Loading(getContext());
            loading.show();

            new MakeRestRequest(RestType.POST, "order/accept/" + currentOrder.orderType.getNum() + "/" + currentOrder.orderId, data.toString(), true, true, false).runAsync(c, new RequestListener() {
                @Override
                public void onResponse(final String response, int status) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (!json.getBoolean("error")) {
                            getActivity().finish();
                        } else {
                            loading.hide();
                            AlertView.showMessage(c, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (!TextUtils.isEmpty(response)) {
                            loading.hide();
                            AlertView.showMessage(c, response);
                        }
                    }
                    loading.hide();
                }
            });
        }

        /**
         * Runs activateButtons first and then, for a logged-in user, sets labels and long-press
         * handlers. Any GONE set here overrides the visibility that activateButtons chose.
         */
        private void setButtons() {
            activateButtons();

            MyPreferences pref = MyPreferences.getInstance(c);
            boolean isStatusAsx = stringToBool(pref.get(Keys.STATUSASX));
            boolean isStatusSprint = stringToBool(pref.get(Keys.STATUSSPRINT));

            if ((currentOrder.orderType == OrderType.ASXSPRINT && isStatusAsx) ||
                    (currentOrder.orderType == OrderType.SPRINTERNET && isStatusSprint)) {
                if (currentOrder.status == OrderStatus.AVAILABLE) {
                    btnOption2.setText("DECLINE");
                    btnOption1.setText("ACCEPT");
                    btnOption3.setText("ACCEPT");

                    btnOption1.setOnLongClickListener(longPressAccept());
                    btnOption2.setOnLongClickListener(longPressDenied());
                    btnOption3.setOnLongClickListener(longPressAccept());
                } else if (currentOrder.status == OrderStatus.ACCEPTED) {
                    if (currentOrder.orderType == OrderType.ASXSPRINT) {
                        btnOption2.setText("DEPARTURE");
                        btnOption1.setText("ARRIVAL");

                        // For ASXSPRINT, arrival and departure are hidden when the stop has no end
                        // time or when that time falls on a later day. The time is truncated to
                        // midnight and compared with now: a stop due tomorrow at 09:00 gives
                        // tomorrow midnight, which is after now, so the buttons hide; a stop due
                        // today at 18:00 gives today midnight, so they show.
                        if (currentDestination.toTime == null) {
                            btnOption1.setVisibility(View.GONE);
                            btnOption2.setVisibility(View.GONE);
                        } else {
                            // This local Calendar shadows the Context field c inside this block.
                            Calendar c = Calendar.getInstance();
                            c.setTime(currentDestination.toTime);
                            c.set(Calendar.HOUR_OF_DAY, 0);
                            c.set(Calendar.MINUTE, 0);
                            c.set(Calendar.SECOND, 0);
                            c.set(Calendar.MILLISECOND, 0);

                            Date today = new Date();
                            if (c.getTime().after(today)) {
                                btnOption1.setVisibility(View.GONE);
                                btnOption2.setVisibility(View.GONE);
                            } else {
                                // Departure starts dimmed and disabled until an arrival is
                                // recorded, either by arrivalButton or by the restore in onResume.
                                setButtonEnabled(btnOption2, false);

                                btnOption1.setOnLongClickListener(longPressArrival());
                                btnOption2.setOnLongClickListener(longPressDeparture());
                            }
                        }
                    } else if (currentOrder.orderType == OrderType.SPRINTERNET) {
                        // SPRINTERNET orders have no arrival step; option 3 goes straight to
                        // departure and signing.
                        btnOption3.setText("SIGNATURE");
                        btnOption3.setOnLongClickListener(longPressDeparture());
                    }
                }
            }
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // When a page becomes visible while already resumed, onResume is run again so the
            // visible page refreshes its buttons and restores a stored arrival.
            if (isVisibleToUser && isResumed()) {
                onResume();
            }
        }

        @Override
        public void onResume() {
            // Buttons are rebuilt on every resume, while the restore logic below runs only for the
            // visible page.
            setButtons();
            super.onResume();

            if (!getUserVisibleHint()) {
                return;
            }

            if (currentOrder != null && currentOrder.orderType == OrderType.ASXSPRINT) {
                if (currentDestination != null && currentDestination.dlock == DestinationStatus.OPEN && currentOrder.status == OrderStatus.ACCEPTED) {
                    DestinationHelper db = DestinationHelper.getInstance(c);

                    // Android delivers onActivityResult before onResume, so a cancelled signature
                    // has already set resetOptions by the time this runs. Without a reset, a
                    // stored arrival is restored and announced. An entry without an arrival leaves
                    // the buttons as setButtons left them. No entry enables arrival and dims
                    // departure.
                    if (resetOptions == false) {
                        DestinationEntry entry = db.getDestinationEntry(currentDestination.destId);
                        if (entry != null) {
                            if (entry.aTime > -1) {
                                // restore the previously saved arrival
                                String arrivalTime = DateFormat.format("dd-MM-yyyy kk:mm", true).format(entry.aTime);
                                AlertView.showMessage(c, c.getResources().getString(R.string.arrival) + " " + c.getResources().getString(R.string.at) + " " + arrivalTime);
                                DestinationActivity.setArriveDepart(c, entry, currentDestination);
                                setButtonVisible(btnOption1, false);
                                setButtonEnabled(btnOption1, false);
                                setButtonEnabled(btnOption2, true);
                            }
                        } else {
                            setButtonEnabled(btnOption1, true);
                            setButtonEnabled(btnOption2, false);
                        }
                    } else {
                        // After a cancelled signature, the arrival is cleared both in memory and
                        // in the local store, so the driver must record arrival again.
                        setButtonEnabled(btnOption1, true);
                        setButtonEnabled(btnOption2, false);
                        ArriveDepart.reset();
                        db.deleteDestinationEntry(currentDestination.destId);
                        resetOptions = false;
                    }
                }
            }
        }

        /**
         * Posts to the UI thread. Hiding a button also disables it, and showing it enables it.
         */
        private void setButtonVisible(final Button button, final boolean showButton) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    button.setEnabled(showButton);
                    if (showButton)
                        button.setVisibility(View.VISIBLE);
                    else
                        button.setVisibility(View.GONE);
                }
            });
        }

        /**
         * Enabled buttons are fully opaque; disabled ones are drawn at half alpha, so they look
         * greyed.
         */
        private void setButtonEnabled(final Button button, final boolean enabled) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    button.setEnabled(enabled);
                    if (enabled) {
                        button.setAlpha(1);
                    } else {
                        button.setAlpha(0.5f);
                    }
                }
            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Cleared first so that only the non-OK branch below leaves a reset pending for
            // onResume.
            resetOptions = false;
            try {
                android.util.Log.d("test", "onresult called");
                // Request code 0 is the signing screen started by departureButton.
                if (requestCode == 0) {
                    if (resultCode == Activity.RESULT_OK) {
                        AlertView.showMessage(c, getResources().getString(R.string.signaturesuccess));

                        Bundle b = data.getExtras();
                        String sname = "";
                        String sarrival = "";
                        String sdeparture = "";
                        String sgender = "";
                        String sremarks = "";
                        // Signer fields default to "" when the result has no extras.
                        if (b != null) {
                            sname = b.getString("signame");
                            sarrival = b.getString("sigarrival");
                            sdeparture = b.getString("sigdeparture");
                            sgender = b.getString("siggender");
                            sremarks = b.getString("sigremarks");
                        }

                        // Closes the stop on the shared object, so createCollection and other
                        // pages see it as done.
                        currentDestination.dlock = DestinationStatus.CLOSED;
                        currentDestination.isNextStop = false;
                        currentDestination.signersName = sname;
                        currentDestination.signersGender = sgender;
                        currentDestination.signersArrival = sarrival;
                        currentDestination.signersDeparture = sdeparture;
                        currentDestination.signersRemarks = sremarks;
                        updateView();

                        boolean allFinished = true;
                        for (Destination it : currentOrder.destinations) {
                            // Checks the other stops by id, skipping the one just signed.
                            if (currentDestination.destId != it.destId && it.dlock == DestinationStatus.OPEN)
                                allFinished = false;
                        }

                        // When no other stop is open, the activity finishes, after an automatic
                        // logout if this order was stored as the last ride.
                        if (allFinished) {
                            final Loading loading = new Loading(c);
                            loading.show("Auto logout");

                            if (currentOrder.isLastRide(c)) {
                                OrdersActivity.logout(c, new OrdersActivity.StatusChangeListener() {
                                    @Override
                                    public void onChanged() {
                                        loading.hide();
                                        getActivity().finish();
                                    }
                                });
                            } else {
                                getActivity().finish();
                            }
                        }
                    } else {
                        // Any result other than RESULT_OK, such as the user backing out, marks
                        // this page for an arrival reset on the next onResume.
                        resetOptions = true;
                    }
                }
            } catch (Exception e) {
                Log.d("destinationactivity onactivityresult", e);
            }
        }

        /**
         * Clears ArriveDepart so that any page may record a new arrival, then shows both buttons
         * with arrival enabled and departure dimmed.
         */
        private void updateView() {
            ArriveDepart.reset();
            setButtonVisible(btnOption1, true);
            setButtonEnabled(btnOption2, false);
            btnOption1.setVisibility(View.VISIBLE);
            btnOption2.setVisibility(View.VISIBLE);
        }

    }

}
