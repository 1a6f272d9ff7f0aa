/*
 * Shows the driver's orders in a list with three filter tabs and pull-to-refresh, and lets the
 * driver switch online status through a login dialog and a side drawer. Order data comes from
 * DataRequest through an OrderChangeListener and is pushed into OrderListAdapter on the UI thread.
 * A FirebaseInterface message callback or an adapter release triggers the same refresh. Online
 * status is changed by PUT requests in changeStatus; for a driver of type BOTH two requests are
 * chained, the second started from the first one's success callback. The status flags stored in
 * MyPreferences decide the status button's label and whether GPS is started or stopped.
 */
package com.torleza.sprintr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torleza.sprintr.asxsprint.ArriveDepart;
import com.torleza.sprintr.asxsprint.DestinationHelper;
import com.torleza.sprintr.firebase.FirebaseIDService;
import com.torleza.sprintr.firebase.FirebaseInterface;
import com.torleza.sprintr.register.Keys;
import com.torleza.sprintr.register.MyPreferences;
import com.torleza.sprintr.sprinternet.DriverType;
import com.torleza.sprintr.sprinternet.LoginDialog;
import com.torleza.sprintr.sprinternet.LoginListener;
import com.torleza.sprintr.sprinternet.MainApplication;
import com.torleza.sprintr.sprinternet.MakeRestRequest;
import com.torleza.sprintr.sprinternet.OrderChangeListener;
import com.torleza.sprintr.sprinternet.PermissionsActivity;
import com.torleza.sprintr.sprinternet.ReleaseListener;
import com.torleza.sprintr.sprinternet.RequestListener;
import com.torleza.sprintr.sprinternet.RestType;
import com.torleza.sprintr.sprinternet.SleepmodeDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one static view, btnStatus, so the static changeStatusLabel and logout can update the
 * status button from any Context; it stays null until onCreate has run.
 */
public class OrdersActivity extends BaseActivity implements FirebaseInterface {
    private final String TAG = "mainactivity";

    private OrderListAdapter adapter;

    /**
     * Shown only for refreshes not started by a pull gesture; pull refreshes use the swipe
     * containers' spinners instead.
     */
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeContainer;
    private SwipeRefreshLayout swipeContainer_empty;

    /**
     * The login dialog currently shown; loginDialog dismisses any earlier one before replacing it,
     * and the status callbacks dismiss it after the last request succeeds.
     */
    private LoginDialog ld;

    private boolean checkPermission;
    /**
     * Static so changeStatusLabel can reach it without an activity instance; assigned in onCreate.
     */
    private static Button btnStatus;
    private ListView list;
    private Button btnAvailable, btnAccepted, btnFinished;
    /**
     * Set to this activity in onCreate and used as the Context for preferences, DataRequest and
     * isStatusOnline.
     */
    public Context c;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private MenuAdapter menuAdapter;
    private TextView lblEmptyOrders;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c = this;

        //If the intent passes checkPermission == false, onResume skips the permission check once.
        Intent i = getIntent();
        // A missing extra also yields true, so only an explicit false disables the check.
        if (i != null) checkPermission = i.getBooleanExtra("checkPermission", true);
        else checkPermission = true;

        updateCheck();

        // Installed for the whole process while this activity lives; onDestroy clears it again.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        setContentView(R.layout.activity_order);

        MyPreferences pref = MyPreferences.getInstance(OrdersActivity.this);

        TextView lblTestMode = (TextView) findViewById(R.id.lblTestMode);
        // Only the exact stored value "1" marks a development setup and shows the test-mode label.
        if (pref.get(Keys.ISDEV).equals("1")) {
            lblTestMode.setVisibility(View.VISIBLE);
        } else {
            lblTestMode.setVisibility(View.GONE);
        }

        // Builds the drawer before the try block, so mDrawerLayout and menuAdapter exist by the
        // time btnChat can be clicked.
        addSwipeMenu();
        FirebaseIDService.setFirebaseInterface(this);

        android.util.Log.d("restreq", pref.get(Keys.DRIVERID));

        // Exceptions from view setup or GPS toggling are logged rather than rethrown, and onCreate
        // carries on.
        try {
            //initializes the views
            setObjects();
            setDriverInfo();

            ImageButton btnChat = (ImageButton) findViewById(R.id.btnChat);
            btnChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (OrdersActivity.this.adapter != null) {
                        // Refreshes the drawer's login entry from the stored status flags before
                        // the drawer becomes visible.
                        OrdersActivity.this.menuAdapter.changeLoginLabel(isStatusOnline());
                    }
                    mDrawerLayout.openDrawer(Gravity.RIGHT);

                }
            });

            btnStatus = (Button) findViewById(R.id.btnStatus);

            btnStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openStatus();
                }
            });

            // Brings GPS in line with the status saved in preferences, so reopening the screen
            // while online keeps tracking running.
            if (isStatusOnline()) {
                MainApplication.getInstance().startGPS();
            } else {
                MainApplication.getInstance().stopGPS();
            }

        } catch (Exception ex) {
            Log.d("mainactivity oncreate", ex);
        }

        // Created with no data; the ReleaseListener reloads orders from the server whenever the
        // adapter calls onRelease.
        adapter = new OrderListAdapter(this, null, new ReleaseListener() {
            @Override
            public void onRelease() {
                refresh(true, false);
            }
        });
        list.setAdapter(adapter);

        // Starts on the Accepted tab, which also greys the other two tab buttons; refreshListView
        // reapplies this filter once data arrives.
        filterOrderStatus(OrderStatus.ACCEPTED);


    }

    private void addSwipeMenu() {

        mDrawerList = (ListView) findViewById(R.id.navList);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Locked closed: edge swipes cannot open the drawer, so it opens only through openDrawer
        // in the btnChat listener.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        addDrawerItems();

    }

    /**
     * Rows are matched by position in the click switch below, so adding or reordering a MenuItem
     * requires the case numbers to change with it.
     */
    private void addDrawerItems() {
        List<MenuItem> menuItems = new ArrayList<>();

        menuItems.add(new MenuItem("Profile", R.drawable.ic_option_1));
        menuItems.add(new MenuItem("Chat (SMS)", R.drawable.ic_option_2));
        menuItems.add(new MenuItem("Chat (MSG)", R.drawable.ic_option_2));
        menuItems.add(new MenuItem("Tips&Tricks", R.drawable.help2));
        menuItems.add(new MenuItem("Permissions", R.drawable.ic_option_4));
        menuItems.add(new MenuItem("Login", R.drawable.power));
        menuAdapter = new MenuAdapter(this, menuItems);
        mDrawerList.setAdapter(menuAdapter);

        // Drawer Item click listeners
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closed first so the drawer is not left open when another activity or dialog
                // appears.
                mDrawerLayout.closeDrawers();

                switch (position) {
                    case 0:
                        Intent intent = new Intent(OrdersActivity.this, ProfileActivity.class);
                        startActivity(intent);
                        break;

                    case 1:
                        //chat
                        String sim = MyPreferences.getInstance(OrdersActivity.this).get(Keys.SIMNR);
                        // Without a stored number no SMS intent is built; the break leaves the
                        // switch right after the message.
                        if (TextUtils.isEmpty(sim)) {
                            AlertView.showMessage(OrdersActivity.this, "Link not found. Contact support.");
                            break;
                        }


                        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                        smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        smsIntent.setType("vnd.android-dir/mms-sms");
                        // A plus sign is prepended to the stored number, so SIMNR is expected to
                        // hold the number without one.
                        smsIntent.setData(Uri.parse("sms:+" + sim));


                        startActivity(smsIntent);

                        break;

                    case 2:
                        //chat
                        Intent chat = getPackageManager().getLaunchIntentForPackage("com.torleza.messenger");
                        if (chat != null) {
                            chat.setClassName("com.torleza.messenger", "com.torleza.chat.BoxActivity");
                            chat.setAction("com.torleza.sprintr.action");
                            startActivity(chat);
                        } else {
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torleza.messenger"));
                            startActivity(goToMarket);
                        }
                        break;

                    case 3:
                        Intent info = new Intent(OrdersActivity.this, FaqActivity.class);
                        startActivity(info);
                        break;
                    case 4:
                        Intent permissions = new Intent(OrdersActivity.this, PermissionsActivity.class);
                        // This activity is finished before the permissions screen starts, so going
                        // back does not return to this instance.
                        finish();
                        startActivity(permissions);
                        break;

                    case 5:
                        // The Login row opens the same status dialog as btnStatus.
                        openStatus();
                        break;

                }
            }
        });
    }

    private void openStatus() {
        loginDialog();
    }

    /**
     * Callback run after a status request has succeeded; changeStatus skips it on an error
     * response, so a chain of requests stops at the first failure.
     */
    public interface StatusChangeListener {
        void onChanged();
    }

    /**
     * Sets every status channel of the stored driver type offline. For BOTH, the ASXSPRINT request
     * runs first and the SPRINTERNET request starts from its success callback; the final callback
     * stops GPS and then calls listener. The label and arrival data are reset right away, without
     * waiting for the requests.
     */
    public static void logout(Context c, final StatusChangeListener listener) {
        StatusChangeListener scl = new StatusChangeListener() {
            @Override
            public void onChanged() {
                MainApplication.getInstance().stopGPS();
                if (listener != null) listener.onChanged();
            }
        };

        // If the type matches none of the branches below, no request is sent, yet the label and
        // arrival data are still reset.
        DriverType type = DriverType.fromString(MyPreferences.getInstance(c).get(Keys.DRIVERTYPE));

        if (type == DriverType.BOTH) {
            changeStatus(c, DriverType.ASXSPRINT, false, null,
                    new StatusChangeListener() {
                        @Override
                        public void onChanged() {
                            changeStatus(c, DriverType.SPRINTERNET, false, null, scl, null);
                        }
                    }, null);

        } else if (type == DriverType.ASXSPRINT) {
            changeStatus(c, DriverType.ASXSPRINT, false, null, scl, null);
        } else if (type == DriverType.SPRINTERNET) {
            changeStatus(c, DriverType.SPRINTERNET, false, null, scl, null);
        }

        changeStatusLabel(c, false);
        resetArrive(c);

    }



    /**
     * Keeps a single LoginDialog: an earlier one is dismissed and dropped before a new one is
     * made.
     */
    private void loginDialog() {

        if (ld != null) {
            ld.dismiss();
            ld = null;
        }

        ld = new LoginDialog(OrdersActivity.this, new LoginListener() {
            @Override
            public void onLogin(final boolean sprintr, final boolean isPlanned, final JSONObject onlineObj, final boolean asx, final String licencePlate) {
                DriverType type = DriverType.fromString(MyPreferences.getInstance(c).get(Keys.DRIVERTYPE));
                if (type == null) {
                    AlertView.showMessage(OrdersActivity.this, "Invalid driver type");
                } else {

                    // For BOTH, SPRINTERNET is set first and ASXSPRINT only after it succeeds, the
                    // reverse of logout's order; the dialog closes and the mode is chosen only
                    // when the second request succeeds. Online in either channel counts as login
                    // mode, e.g. sprintr true and asx false still starts GPS.
                    if (type == DriverType.BOTH) {
                        changeStatus(OrdersActivity.this, DriverType.SPRINTERNET, sprintr, onlineObj,
                                new StatusChangeListener() {
                                    @Override
                                    public void onChanged() {
                                        // onlineObj is sent only with the SPRINTERNET request; the
                                        // ASXSPRINT one passes null.
                                        changeStatus(OrdersActivity.this, DriverType.ASXSPRINT, asx, null, new StatusChangeListener() {
                                            @Override
                                            public void onChanged() {
                                                ld.dismiss();
                                                if (asx || sprintr) {
                                                    enterLoginMode();
                                                } else {
                                                    enterSleepMode();
                                                }


                                            }
                                        }, licencePlate);
                                    }
                                }, licencePlate);

                    } else if (type == DriverType.ASXSPRINT) {
                        // A single-channel driver needs one request, and asx alone decides login
                        // or sleep mode.
                        changeStatus(OrdersActivity.this, DriverType.ASXSPRINT, asx, null, new StatusChangeListener() {
                            @Override
                            public void onChanged() {
                                ld.dismiss();
                                if (asx) {
                                    enterLoginMode();
                                } else {
                                    enterSleepMode();
                                }

                            }
                        }, licencePlate);


                    } else if (type == DriverType.SPRINTERNET) {
                        // Same as the ASXSPRINT branch but for the SPRINTERNET channel, sending
                        // onlineObj and deciding by sprintr.
                        changeStatus(OrdersActivity.this, DriverType.SPRINTERNET, sprintr, onlineObj,
                                new StatusChangeListener() {
                                    @Override
                                    public void onChanged() {

                                        ld.dismiss();
                                        if (sprintr) {
                                            enterLoginMode();
                                        } else {
                                            enterSleepMode();
                                        }

                                    }
                                }, licencePlate);
                    }
                }

            }
        });

        ld.show();


    }

    /**
     * Green label and GPS on; the counterpart of enterSleepMode.
     */
    private void enterLoginMode() {

        changeStatusLabel(OrdersActivity.this, true);

        MainApplication.getInstance().startGPS();
    }

    /**
     * Besides the label and GPS, going offline shows the sleep-mode dialog and wipes the stored
     * arrival state and destinations.
     */
    private void enterSleepMode() {

        changeStatusLabel(OrdersActivity.this, false);
        MainApplication.getInstance().stopGPS();

        sleepModeDialog();
        resetArrive(c);
    }


    private void sleepModeDialog() {
        // Called from the status request's thread; a dialog is built on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new SleepmodeDialog(OrdersActivity.this).show();
            }
        });
    }

    /**
     * Clears ArriveDepart's state and deletes every stored destination through DestinationHelper;
     * used on both logout and sleep mode.
     */
    private static void resetArrive(Context context) {
        ArriveDepart.reset();

        DestinationHelper.getInstance(context).deleteAllDestinations();
    }


    /**
     * Reads both stored flags but counts only the channels the driver type uses. E.g. type
     * ASXSPRINT with STATUSASX "0" and STATUSSPRINT "1" gives false, while type BOTH with the same
     * flags gives true; a type matching no branch gives false.
     */
    private boolean isStatusOnline() {
        MyPreferences preferences = MyPreferences.getInstance(c);
        boolean statusASX = stringToBool(preferences.get(Keys.STATUSASX));
        boolean statusSprint = stringToBool(preferences.get(Keys.STATUSSPRINT));
        DriverType type = DriverType.fromString(preferences.get(Keys.DRIVERTYPE));

        if (type == DriverType.BOTH) {
            if (statusASX || statusSprint) {
                return true;
            }
        } else if (type == DriverType.ASXSPRINT) {
            if (statusASX) {
                return true;
            }
        } else if (type == DriverType.SPRINTERNET) {
            if (statusSprint) {
                return true;
            }
        }
        return false;
    }

    private void setDriverInfo() {
        MyPreferences preferences = MyPreferences.getInstance(OrdersActivity.this);
        String name = preferences.get(Keys.DRIVERNAME);


    }

    private void updateCheck() {

    }

    /**
     * Sends a PUT to driver/act/status with the channel number, "1" or "0" for the status and the
     * app version, plus the licence plate and onlineObj when given. A Loading dialog covers the
     * request. If the response's error field is false, the new status is stored under STATUSASX or
     * STATUSSPRINT and the listener runs. Otherwise the server message, or the raw response when
     * it is not JSON, is shown and the listener is skipped.
     */
    public static void changeStatus(final Context c, final DriverType type, final boolean status, JSONObject onlineObj,
                                    final StatusChangeListener statusChangeListener, final String licencePlate) {

        String url = "driver/act/status";

        RestType restType = RestType.PUT;

        JSONObject js = new JSONObject();
        // If a put throws, the remaining fields are skipped and the request still goes out with
        // what was added so far.
        try {
            js.put("onlineType", type.getNum());
            js.put("onlineStatus", boolToString(status));
            js.put("appVersion", appVersion(c));

            if (!TextUtils.isEmpty(licencePlate)) {
                js.put("licencePlate", licencePlate);
            }

            if (onlineObj != null) js.put("onlineObj", onlineObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Loading loading = new Loading(c);
        loading.show();


        MakeRestRequest mrr = new MakeRestRequest(restType, url, js.toString(), true, true);
        mrr.runAsync(c, new RequestListener() {
            @Override
            public void onResponse(String response, int statusCode) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.getBoolean("error")) {
                        MyPreferences pref = MyPreferences.getInstance(c);
                        // Only ASXSPRINT and SPRINTERNET are stored; a BOTH type here would update
                        // neither flag, and the callers in this class pass one channel per
                        // request.
                        if (type.equals(DriverType.ASXSPRINT)) {
                            pref.put(Keys.STATUSASX, boolToString(status));
                        } else if (type.equals(DriverType.SPRINTERNET)) {
                            pref.put(Keys.STATUSSPRINT, boolToString(status));
                        }
                        android.util.Log.d("test", "change : " + type.name() + " to " + status);

                        // The listener runs before loading.hide below, so a chained changeStatus
                        // shows its own Loading before this one is hidden.
                        if (statusChangeListener != null) statusChangeListener.onChanged();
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
                // Runs on every path, so the Loading dialog is closed even when an earlier branch
                // already hid it.
                loading.hide();

            }
        });


    }

    /**
     * Joins versionName and versionCode with a dash, e.g. "2.4" and 57 give "2.4-57"; if the
     * package lookup fails both parts stay empty and the result is "-".
     */
    private static String appVersion(Context c) {

        String version = "";
        String versionCode = "";
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            version = pInfo.versionName;
            versionCode = String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version + "-" + versionCode;
    }

    /**
     * Only the exact string "1" is true; null, empty, "0" and "true" all give false.
     */
    private static boolean stringToBool(String s) {
        return s != null && !TextUtils.isEmpty(s) && s.equals("1");
    }

    /**
     * Boolean.compareTo(false) is 1 for true and 0 for false, so this yields "1" or "0", the form
     * stringToBool reads back.
     */
    private static String boolToString(Boolean b) {
        return String.valueOf(b.compareTo(false));
    }

    @Override
    public void onDestroy() {
        // Removes the handler installed in onCreate, leaving no default uncaught-exception handler
        // set.
        Thread.setDefaultUncaughtExceptionHandler(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back starts the home screen instead of finishing this activity, so it stays in its task
        // with its state.
        minimizeApp();
    }

    public void minimizeApp() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Guards openActivity against starting DestinationActivity twice from quick taps; set when one
     * is started and cleared in onResume.
     */
    private boolean busyOpen = false;

    @Override
    protected void onResume() {
        super.onResume();
        busyOpen = false;
        android.util.Log.d("restrequest", "main onresume");


        // Re-reads the stored flags, since the static changeStatus can update them while another
        // screen is in front.
        changeStatusLabel(OrdersActivity.this, isStatusOnline());

        // Paired with the unregister call in onPause, so onNewMessage refreshes the list only
        // between resume and pause.
        FirebaseIDService.setFirebaseInterface(this);
        android.util.Log.d(TAG, "main onresume");
        // With invalid permissions this activity is replaced by PermissionsActivity and returns
        // before loading orders.
        if (checkPermission) {
            if (!PermissionsActivity.arePermissionsValid(OrdersActivity.this)) {

                Intent i = new Intent(this, PermissionsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(i);
                return;
            }
        } else {
            checkPermission = true;
        }

        // Reloads orders on each resume, showing the progress bar rather than a swipe spinner.
        refresh(true, false);
    }

    @Override
    protected void onStop() {
        android.util.Log.d(TAG, "on stop");
        super.onStop();
    }

    @Override
    protected void onPause() {
        FirebaseIDService.unregisterFirebaseInterface();
        android.util.Log.d(TAG, "main pause");
        super.onPause();
    }

    /**
     * Looks up the list, tab buttons and swipe containers and attaches their listeners; it must
     * run before refresh or filterOrderStatus touch these views.
     */
    private void setObjects() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        list = (ListView) findViewById(R.id.packageList);
        // txtEmptyOrders is the first empty view; refreshListView swaps in swipeContainer_empty
        // once data has loaded.
        list.setEmptyView(findViewById(R.id.txtEmptyOrders));
        btnAvailable = (Button) findViewById(R.id.btnAvailable);
        btnFinished = (Button) findViewById(R.id.btnFinished);
        btnAccepted = (Button) findViewById(R.id.btnAccepted);

        // Tabs show "(0) " until the first load; refreshListView then rebuilds the text from
        // string resources with the real counts.
        btnAccepted.setText(btnAccepted.getText().toString() + "(0) ");
        btnFinished.setText(btnFinished.getText().toString() + "(0) ");
        btnAvailable.setText(btnAvailable.getText().toString() + "(0) ");


        btnAccepted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the active tab clears the filter; e.g. with ACCEPTED active, tapping
                // Accepted sets NONE and turns all three buttons black.
                if (OrderListAdapter.currentFilter == OrderStatus.ACCEPTED) {
                    filterOrderStatus(OrderStatus.NONE);
                } else {
                    filterOrderStatus(OrderStatus.ACCEPTED);
                }
            }
        });

        btnFinished.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OrderListAdapter.currentFilter == OrderStatus.FINISHED) {
                    filterOrderStatus(OrderStatus.NONE);
                } else {
                    filterOrderStatus(OrderStatus.FINISHED);
                }
            }
        });

        btnAvailable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (OrderListAdapter.currentFilter == OrderStatus.AVAILABLE) {
                    filterOrderStatus(OrderStatus.NONE);
                } else {
                    filterOrderStatus(OrderStatus.AVAILABLE);
                }
            }
        });

        lblEmptyOrders = (TextView) findViewById(R.id.txtEmptyOrders);


        // Pull-to-refresh listener shared by both swipe containers
        SwipeRefreshLayout.OnRefreshListener swipeListener = new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refresh(false, true);
            }
        };

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // swipeContainer_empty becomes the list's empty view after loading, so both containers get
        // the listener and pulling works with and without orders.
        swipeContainer_empty = (SwipeRefreshLayout) findViewById(R.id.swipeContainer_empty);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(swipeListener);
        swipeContainer_empty.setOnRefreshListener(swipeListener);
        // Configure the refreshing colors
        swipeContainer.setColorSchemeColors(getResources().getColor(R.color.green),
                getResources().getColor(R.color.orange),
                getResources().getColor(R.color.red));
        swipeContainer_empty.setColorSchemeColors(getResources().getColor(R.color.green),
                getResources().getColor(R.color.orange),
                getResources().getColor(R.color.red));

    }

    /**
     * Does nothing until the adapter exists. currentFilter is a static field of OrderListAdapter,
     * so the chosen tab outlives this instance; the adapter's Filter receives the status's getNum
     * value as text, NONE included.
     */
    private void filterOrderStatus(OrderStatus orderStatus) {
        if (adapter != null) {
            OrderListAdapter.currentFilter = orderStatus;
            if (OrderListAdapter.currentFilter == OrderStatus.NONE) {
                unFilterButtons();
            } else {
                filterButtons(orderStatus);
            }

            String statusStr = String.valueOf(orderStatus.getNum());
            this.adapter.getFilter().filter(statusStr);
        }

    }

    /**
     * The chosen tab turns black and the other two grey; NONE is handled by unFilterButtons, and
     * any other status leaves the colours unchanged.
     */
    private void filterButtons(OrderStatus orderStatus) {


        if (orderStatus == OrderStatus.ACCEPTED) {
            btnAccepted.setTextColor(Color.BLACK);
            btnAvailable.setTextColor(Color.GRAY);
            btnFinished.setTextColor(Color.GRAY);
        } else if (orderStatus == OrderStatus.AVAILABLE) {
            btnAvailable.setTextColor(Color.BLACK);
            btnAccepted.setTextColor(Color.GRAY);
            btnFinished.setTextColor(Color.GRAY);
        } else if (orderStatus == OrderStatus.FINISHED) {
            btnFinished.setTextColor(Color.BLACK);
            btnAvailable.setTextColor(Color.GRAY);
            btnAccepted.setTextColor(Color.GRAY);
        }
    }

    private void unFilterButtons() {
        btnAvailable.setTextColor(Color.BLACK);
        btnFinished.setTextColor(Color.BLACK);
        btnAccepted.setTextColor(Color.BLACK);
    }

    //shows the listview with data
    private void refreshListView(final ArrayList<Order> orders, final int amountAvailable, final int amountAccepted,
                                 final int amountFinished, boolean scrollToLastRecord) {
        // A null list from the listener leaves the current rows, counts and filter untouched.
        if (orders != null) {

            // From now on an empty result shows swipeContainer_empty, so the driver can pull to
            // refresh an empty list.
            list.setEmptyView(findViewById(R.id.swipeContainer_empty));

            if (adapter != null) {
                adapter.setData(orders);
                // Reattached on every load; the tapped position is resolved through
                // adapter.getItem in openActivity.
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                        openActivity(position);
                    }
                });

                btnAvailable.setText(getString(R.string.available) + "(" + amountAvailable + ") ");
                btnAccepted.setText(getString(R.string.accepted) + "(" + amountAccepted + ") ");
                btnFinished.setText(getString(R.string.finished) + "(" + amountFinished + ") ");

                // setData replaces the rows, so the active filter is applied again to the new
                // data.
                filterOrderStatus(OrderListAdapter.currentFilter);
            }
        }

    }


    //Loads the order data and refreshes the list on the UI thread when the OrderChangeListener returns.
    private void refresh(boolean scrollToLastRecord, final boolean isPullRefresh) {

        // Posted to the UI thread so refresh may be called from background callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isPullRefresh) {
                    progressBar.setVisibility(View.VISIBLE);
                }

            }
        });
        // A new DataRequest per refresh; the UI work in its callback is posted with runOnUiThread
        // because the callback's thread is not fixed here.
        DataRequest dr = new DataRequest(c);

        dr.getOrderData(new OrderChangeListener() {
            @Override
            public void onOrderChanged(final ArrayList<Order> orders, final int amountAvailable, final int amountAccepted, final int amountFinished) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each path hides only the indicator it showed: both swipe spinners after
                        // a pull, the progress bar otherwise.
                        if (isPullRefresh) {
                            if (swipeContainer != null) swipeContainer.setRefreshing(false);
                            if (swipeContainer_empty != null)
                                swipeContainer_empty.setRefreshing(false);
                        } else {
                            progressBar.setVisibility(View.INVISIBLE);
                        }

                        refreshListView(orders, amountAvailable, amountAccepted, amountFinished, false);

                    }
                });

            }
        });
    }


    //opens the Order in a new Activity (DestinationActivity)
    private void openActivity(int position) {
        try {
            // Any exception here, e.g. from a position the adapter cannot resolve, is logged and
            // nothing opens.
            Order order = (Order) adapter.getItem(position);
            if (order.destinations != null) {

                //amount of available destinations > 0?
                if (order.destinations.size() != 0) {
                    // busyOpen stays true until onResume, so further taps are ignored while
                    // DestinationActivity starts.
                    if (!busyOpen) {
                        busyOpen = true;
                        Intent intent = new Intent(getApplicationContext(), DestinationActivity.class);
                        intent.putExtra("CURRENT_ORDER", order);

                        // Request code 0 is the one onActivityResult checks.
                        startActivityForResult(intent, 0);
                    }
                } else {

                    AlertView.showMessageShort(this, getResources().getString(R.string.nodestinations));
                }
            } else {

                AlertView.showMessageShort(this, getResources().getString(R.string.nodestinations));
            }
        } catch (Exception ex) {
            Log.d("mainactivity openactivity", ex);
        }

    }


    //updates the order status and refreshes when an order was accepted or declined
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            // Other results, including a cancel, change nothing.
            if (resultCode == RESULT_OK) {
                try {
                    Bundle b = data.getExtras();
                    // orderStatus is matched case-insensitively against "accept" and "decline",
                    // and orderid must be non-empty; any other status changes nothing.
                    String status = b.getString("orderStatus");
                    String orderId = b.getString("orderid");
                    if (status != null) {
                        //refresh cache when accepted
                        if ((status.equalsIgnoreCase("accept"))) {
                            if (orderId != null && !(orderId.equals(""))) {
                                android.util.Log.d("test", "cache refresh");
                                if (adapter != null) {
                                    android.util.Log.d("test", "accepted");
                                    // The adapter's row is updated at once, then a full reload
                                    // brings in the server's state.
                                    adapter.updateOrderStatus(orderId, OrderStatus.ACCEPTED);
                                    refresh(false, false);
                                }

                            }
                        }

                        //refresh cache when declined
                        if ((status.equalsIgnoreCase("decline"))) {
                            if (orderId != null && !(orderId.equals(""))) {
                                if (adapter != null) {
                                    android.util.Log.d("test", "declined");
                                    adapter.updateOrderStatus(orderId, OrderStatus.DECLINED);
                                    refresh(false, false);
                                }

                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.d("mainactivity onactivityresult", ex);
                }
            }
        }
    }


    @Override
    public void onNewMessage() {
        // The callback's thread is not fixed, so the log and refresh are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.util.Log.d(TAG, "mess received in ordersactivity");
                refresh(true, false);
            }
        });


    }

    /**
     * Does nothing before onCreate has set btnStatus. Posting to the main looper of c lets callers
     * on any thread use it. Online is green, with " (planned)" appended when ISPLANNED is "1",
     * e.g. "Online (planned)"; offline is a reddish colour with a prompt to log in.
     */
    public static void changeStatusLabel(final Context c, final boolean status) {

        if (OrdersActivity.btnStatus != null) {
            Handler h = new Handler(c.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (status) {

                            btnStatus.setBackgroundColor(c.getResources().getColor(R.color.green));

                            MyPreferences pref = MyPreferences.getInstance(c);

                            boolean statusPlanned = stringToBool(pref.get(Keys.ISPLANNED));

                            String planned = "";
                            if (statusPlanned) planned = " (planned)";

                            String label = "Online" + planned;
                            btnStatus.setText(label);
                        } else {
                            btnStatus.setBackgroundColor(Color.parseColor("#ed7a78"));
                            btnStatus.setText("Offline. Click here to login");
                        }
                    } catch (Exception ex) {
                        // A failure while styling the button is printed and otherwise ignored.
                        ex.printStackTrace();
                    }

                }
            });
        }


    }
}
