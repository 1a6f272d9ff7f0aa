/*
 * Handles a JSON array of actions pushed by the server, choosing a handler for each entry by the
 * numeric "action" field inside its "content" object. The handlers log out, reset the app, change
 * the stored driver type, show a message, ask for an order decision or a typed answer, or report
 * the last GPS fix. The static busy list holds the IDs now being handled. The ID of the array's
 * last entry is saved to preferences before the loop runs. Alerts start a looping sound in the
 * shared static player, which stops when the user answers or when a BaseActivity is destroyed.
 * Results and answers go back through asynchronous MakeRestRequest calls, and a server error shows
 * the same dialog again.
 */
package com.torleza.sprintr;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import com.torleza.sprintr.register.Keys;
import com.torleza.sprintr.register.MyPreferences;
import com.torleza.sprintr.sprinternet.DriverType;
import com.torleza.sprintr.sprinternet.GPSTracker;
import com.torleza.sprintr.sprinternet.MainApplication;
import com.torleza.sprintr.sprinternet.MakeRestRequest;
import com.torleza.sprintr.sprinternet.RequestListener;
import com.torleza.sprintr.sprinternet.RestType;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Actions {

    /**
     * Static, so every Actions instance shares it. An ID stays here while its entry is handled, so
     * the same ID is skipped if it shows up again in that time. If handling throws, the remove
     * step is skipped and the ID stays here, so later arrays that carry it are skipped too.
     */
    private static List<String> busy = new ArrayList<>();
    /**
     * Used for preferences, dialogs, the sound player and REST calls. It must be able to start
     * activities, because one handler relaunches the app.
     */
    private Context context;

    public Actions(Context context) {
        this.context = context;
    }

    /**
     * A null array does nothing. The loop finishes its synchronous work, such as storing
     * preferences or logging out, before it returns. Dialogs and network replies carry on later
     * through their listeners.
     */
    public void parseActions(JSONArray jsonArray) {

        if (null != jsonArray) {
            // Runs before any entry is handled, so the last ID is stored even if every entry later
            // fails to parse.
            saveLastActionID(jsonArray);

            JSONObject object = null;
            String actionID;
            // The try sits inside the loop, so a bad entry (a missing actionID or action field, or
            // a bad escape) is printed and the loop moves on to the next entry.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    object = jsonArray.getJSONObject(i);
                    actionID = object.getString("actionID");
                    if (!busy.contains(actionID)) {
                        busy.add(actionID);
                        Log.d("test", "actionID: " + actionID);
                        MyPreferences preferences = MyPreferences.getInstance(context);
                        // An entry with no "content" is added to busy and removed again without
                        // doing anything else.
                        if (object.has("content")) {
                            JSONObject objectContent = object.getJSONObject("content");
                            JSONObject objectData;
                            if (null != objectContent) {
                                int action = objectContent.getInt("action");
                                // Stops GPS and clears every stored preference. It then starts the
                                // package's launch activity with FLAG_ACTIVITY_CLEAR_TOP, so an
                                // existing copy of that activity comes to the top and the
                                // activities above it are finished.
                                if (action == 10) {
                                    MainApplication.getInstance().stopGPS();
                                    preferences.clearAll();
                                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(launchIntent);
                                }
                                // asx or sprintr or both
                                else if (action == 20) {
                                    // The "data" string is turned into a DriverType, and the
                                    // type's number is stored as text. Both status keys are
                                    // emptied so that no status from the old type carries over.
                                    DriverType driverType = DriverType.fromString(objectContent.getString("data"));
                                    preferences.put(Keys.DRIVERTYPE, String.valueOf(driverType.getNum()));
                                    preferences.put(Keys.STATUSASX, "");
                                    preferences.put(Keys.STATUSSPRINT, "");
                                    startSound();
                                    AlertView.showOkMessage(context, "Your driverType has been changed to " + nameDriverType(driverType), new AlertView.OkListener() {
                                        @Override
                                        public void onAlert() {
                                            stopSound();
                                        }
                                    });
                                }
                                // reserve order
                                else if (action == 30) {
                                    // Here "data" is an object with a URL-encoded "message" and an
                                    // "orderID". The sound starts before either is read.
                                    objectData = objectContent.getJSONObject("data");
                                    startSound();
                                    Log.d("test", "start reser");
                                    if (null != objectData) {
                                        Log.d("test", "data");
                                        String message = objectData.getString("message");
                                        // URLDecoder turns "+" into a space and "%XX" escapes into
                                        // UTF-8 bytes. For example, "Order+%2312" becomes "Order
                                        // #12". A broken escape throws IllegalArgumentException,
                                        // which the per-entry catch handles.
                                        message = URLDecoder.decode(message, "UTF-8");
                                        String orderID = objectData.getString("orderID");
                                        Log.d("test", message);
                                        Log.d("test", orderID);
                                        reserveOrder(message, orderID);
                                    }
                                }
                                // message
                                else if (action == 40) {
                                    // Here "data" is the URL-encoded message string itself. The
                                    // sound stops only when Ok is pressed.
                                    startSound();
                                    String message = objectContent.getString("data");
                                    message = URLDecoder.decode(message, "UTF-8");
                                    AlertView.showOkMessage(context, message, new AlertView.OkListener() {
                                        @Override
                                        public void onAlert() {
                                            stopSound();
                                        }
                                    });
                                }
                                // question
                                else if (action == 50) {
                                    // The entry's actionID is passed on so that the typed answer
                                    // is sent to "notification/<actionID>".
                                    objectData = objectContent.getJSONObject("data");
                                    startSound();
                                    Log.d("test", "start question");
                                    if (null != objectData) {
                                        Log.d("test", "data");
                                        String message = objectData.getString("message");
                                        message = URLDecoder.decode(message, "UTF-8");
                                        askQuestion(message, actionID);
                                    }
                                }
                                // stop phone
                                else if (action == 60) {
                                    // Here "data" is sent back as the reference. GPS is stopped
                                    // and the user is logged out before the report is sent, and
                                    // the report carries no data object.
                                    String message = objectContent.getString("data");
                                    message = URLDecoder.decode(message, "UTF-8");
                                    MainApplication.getInstance().stopGPS();
                                    OrdersActivity.logout(context, null);
                                    sendExecuted(action, message, null);
                                }

                                // get location
                                else if (action == 70) {
                                    // not needing anything in objectData
                                    String reference = objectContent.getString("data");
                                    // Reads the static last fix that GPSTracker keeps. The fix's
                                    // own time in milliseconds is formatted in the device's
                                    // locale, not the current time.
                                    Location location = GPSTracker.lastLocation;
                                    String pattern = "yyyy-MM-dd HH:mm:ss";
                                    String timeString = new SimpleDateFormat(pattern, Locale.getDefault()).format(Long.valueOf(location.getTime()));
                                    JSONObject data = new JSONObject();
                                    try {
                                        data.put("status", GPSTracker.lastStatus);
                                        data.put("provider", location.getProvider());
                                        data.put("time", timeString);
                                        data.put("lat", location.getLatitude());
                                        data.put("lon", location.getLongitude());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The reply holds the tracker's last status, the provider, the
                                    // fix time and the coordinates.
                                    sendExecuted(action, reference, data);
                                }
                            }
                        }

                        // Runs once the synchronous part is done. Dialogs and requests this entry
                        // started may still be open after its ID leaves busy.
                        busy.remove(actionID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds {actionCode, time, reference, data} using the current local time and posts it to
     * "devicedata/monitor". The reply is only parsed: the "error" value is read but not used, and
     * a reply that is not JSON is just printed.
     */
    private void sendExecuted(int action, String message, JSONObject data) {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        String timeString = new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
        JSONObject object = new JSONObject();
        try {
            object.put("actionCode", action);
            object.put("time", timeString);
            object.put("reference", message);
            // JSONObject.put with a null value removes the key, so the stop action's report has no
            // "data" field.
            object.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MakeRestRequest restRequest = new MakeRestRequest(RestType.POST, "devicedata/monitor", object.toString(), true, false);
        restRequest.runAsync(context, new RequestListener() {
            @Override
            public void onResponse(String response, int code) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    jsonObject.getBoolean("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stores the "actionID" of the array's final element. An empty array leaves the stored value
     * as it was, and any failure is printed without being passed up.
     */
    private void saveLastActionID(JSONArray jsonArray) {
        try {
            if (jsonArray.length() > 0) {
                JSONObject response = jsonArray.getJSONObject(jsonArray.length() - 1);
                String actionID = response.getString("actionID");
                MyPreferences.getInstance(context).put(Keys.LASTACTIONID, actionID);
                Log.d("restreq", "last action : " + actionID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls stopSound first so that only one player is ever live. It then creates a fresh looping
     * player from the raw resource.
     */
    private void startSound() {
        stopSound();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (null == thePlayer)
            thePlayer = MediaPlayer.create(context, R.raw.custom_asx_loop);

        try {
            float streamVolume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            float max = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            // The player loops until stopSound is called.
            // MediaPlayer volumes are fractions from 0 to 1 of the stream's level.
            thePlayer.setVolume(1, 1);
            thePlayer.setLooping(true);
            thePlayer.start();
            // Scales playback to the notification stream's current level. For example, stream
            // volume 5 of a maximum of 7 gives 5/7 ≈ 0.71 on both channels.
            thePlayer.setVolume(streamVolume / max, streamVolume / max);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so the static stopSound can reach it from outside, as BaseActivity does, and so one
     * sound is shared by all Actions instances.
     */
    private static MediaPlayer thePlayer;

    /**
     * Resets, stops and releases the player, then sets the field to null so that the next
     * startSound creates a new one. When no player exists it only logs, so calling it repeatedly
     * does no harm.
     */
    public static void stopSound() {
        Log.d("test", "stopping sound");

        try {
            if (null != thePlayer) {
                thePlayer.reset();
                thePlayer.stop();
                thePlayer.release();
                thePlayer = null;
            } else {
                Log.d("test", "player is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the display name for the three known types. Any other type gives null, which string
     * concatenation prints as "null".
     */
    private String nameDriverType(DriverType type) {
        String driverTypeName = null;
        if (type == DriverType.SPRINTERNET) {
            driverTypeName = "SPRINTR";
        } else if (type == DriverType.ASXSPRINT) {
            driverTypeName = "ASXsprint";
        } else if (type == DriverType.BOTH) {
            driverTypeName = "SPRINTR and ASXsprint";
        }
        return driverTypeName;
    }

    /**
     * Shows the question with a comment field. An empty answer (AlertView trims it, so spaces
     * alone count as empty) shows the same question again. A non-empty answer is sent as
     * {"comment": ...} with PUT to "notification/<actionID>".
     */
    private void askQuestion(final String message, final String actionID) {
        AlertView.showOkMessageComment(context, message, new AlertView.CancelCommentListener() {
            @Override
            public void onAlert(boolean cancel, String comment) {
                stopSound();
                if (comment.length() == 0)
                    askQuestion(message, actionID);
                else {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("comment", comment);
                        final Loading loading = new Loading(context);
                        loading.show();
                        MakeRestRequest restRequest = new MakeRestRequest(RestType.PUT, "notification/" + actionID, object.toString(), true, false);
                        restRequest.runAsync(context, new RequestListener() {
                            @Override
                            public void onResponse(String response, int code) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // When the server reports an error, its message is shown as a
                                    // toast and the question is asked again, so the user keeps
                                    // being asked until the server accepts the answer.
                                    if (jsonObject.getBoolean("error")) {
                                        loading.hide();
                                        AlertView.showMessage(context, jsonObject.getString("message"));
                                        askQuestion(message, actionID);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A reply that is not JSON is shown as a raw toast if it is
                                    // not empty.
                                    if (!TextUtils.isEmpty(response)) {
                                        loading.hide();
                                        AlertView.showMessage(context, response);
                                    }
                                }
                                // Runs on every path, so the loading view is always hidden, even
                                // where it was already hidden above.
                                loading.hide();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Yes sends accept "1" and No sends accept "2", posted to "order/accept/1/<orderID>". On a
     * server error the same Yes/No dialog is shown again after the error toast, so the order can
     * be answered again.
     */
    private void reserveOrder(final String message, final String orderID) {
        AlertView.showYesNoMessage(context, message, new AlertView.CancelListener() {
            @Override
            public void onAlert(boolean cancel) {
                stopSound();
                JSONObject object = new JSONObject();
                try {
                    if (!cancel)
                        object.put("accept", "1");
                    else
                        object.put("accept", "2");
                    final Loading loading = new Loading(context);
                    loading.show();
                    MakeRestRequest restRequest = new MakeRestRequest(RestType.POST, "order/accept/1/" + orderID, object.toString(), true, false);
                    restRequest.runAsync(context, new RequestListener() {
                        @Override
                        public void onResponse(String response, int code) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getBoolean("error")) {
                                    loading.hide();
                                    AlertView.showMessage(context, jsonObject.getString("message"));
                                    reserveOrder(message, orderID);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (!TextUtils.isEmpty(response)) {
                                    loading.hide();
                                    AlertView.showMessage(context, response);
                                }
                            }
                            loading.hide();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

}
