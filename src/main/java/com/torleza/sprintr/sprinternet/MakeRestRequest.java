/*
 * Sends one JSON request to the REST service on a background thread and hands the first line of
 * the reply to a RequestListener; runSync instead blocks until the reply arrives. runAsync checks
 * authentication first when required. request then builds the URL from the dev-mode preference and
 * the backup-line flag, sets headers, writes the body and reads the answer. A 5xx status or an I/O
 * failure on the main line sets isBackupLine and repeats the call once on the backup line. The
 * flag stays set on this object, so later runs start on the backup line.
 */
package com.torleza.sprintr.sprinternet;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.torleza.sprintr.register.Authenticate;
import com.torleza.sprintr.register.Keys;
import com.torleza.sprintr.register.MyPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeRestRequest implements Serializable
{
    private final String TAG = "restrequest";

    private final String api;
    private final RestType restType;
    private JSONObject json;
    private final boolean mustAuthenticate;
    private final boolean priority;
    private final boolean onlyOnce;
    private int RETRY_LIMIT;
    private boolean isBackupLine;
    private boolean forceKeepLine;
    private String authToken;
    /**
     * Volatile so the thread waiting in runSync sees the values the callback writes on the request
     * thread.
     */
    private volatile String _response = "";
    private volatile boolean finished = false;

    /**
     * A malformed json string is logged and leaves this.json null, like a null argument, and the
     * request is then sent without a body.
     */
    private MakeRestRequest(boolean priority, RestType restType, String api, String json, boolean mustAuthenticate, boolean onlyOnce)
    {
        MainApplication.getInstance().getContext();
        forceKeepLine = false;

        this.onlyOnce = onlyOnce;
        if(onlyOnce)
            RETRY_LIMIT = 1;

        this.api = api;
        this.restType = restType;
        this.mustAuthenticate = mustAuthenticate;
        this.priority = priority;

        if(json != null)
        {
            try
            {
                this.json = new JSONObject(json);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public MakeRestRequest(RestType restType, String api, String json, boolean mustAuthenticate)
    {
        this(false, restType, api, json, mustAuthenticate, false);
    }

    public MakeRestRequest(RestType restType, String api, String json, boolean mustAuthenticate, boolean onlyOnce)
    {
        this(false, restType, api, json, mustAuthenticate, onlyOnce, true);
    }

    public MakeRestRequest(RestType restType, String api, String json, boolean mustAuthenticate, boolean onlyOnce, boolean cache)
    {
        this(false, restType, api, json, mustAuthenticate, onlyOnce, cache);
    }

    public MakeRestRequest(boolean priority, RestType restType, String api, String json, boolean mustAuthenticate, boolean onlyOnce, boolean cache)
    {
        this(priority, restType, api, json, mustAuthenticate, onlyOnce);
    }

    /**
     * Each call starts a new thread. When authentication is required and the check fails, the
     * listener gets a null response with status 401 and nothing is sent.
     */
    public void runAsync(final Context context, final RequestListener listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(mustAuthenticate)
                {
                    Authenticate.getInstance(context).isAuthenticated(new AuthenticateListener()
                    {
                        @Override
                        public void onAuthenticated(boolean success)
                        {
                            if(success)
                                request(context, restType, api, json, listener);
                            else if(listener != null)
                                listener.onResponse(null, 401);
                        }
                    });
                }
                else
                    request(context, restType, api, json, listener);
            }
        }).start();
    }

    /**
     * Blocks the calling thread, polling once a second for up to 60 seconds. On timeout it returns
     * "".
     */
    public String runSync(final Context context)
    {
        // Reset before starting so a previous run's result is not returned. The callback stores
        // _response before it sets finished.
        finished = false;
        _response = "";
        runAsync(context, new RequestListener()
        {
            @Override
            public void onResponse(String response, int statusCode)
            {
                _response = response;
                finished = true;
            }
        });

        int timeout = 60;
        while(!finished && timeout > 0)
        {
            sleep(1);
            timeout--;
        }

        return _response;
    }

    private void sleep(int sec)
    {
        try
        {
            Thread.sleep(sec * 1000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    public boolean isBackupLine()
    {
        return isBackupLine;
    }

    /**
     * Pins the request to its current line, so failures are reported instead of switching to the
     * backup line.
     */
    public void setForceKeepLine()
    {
        this.forceKeepLine = true;
    }

    public void setBackupLine(boolean isBackupLine)
    {
        this.isBackupLine = isBackupLine;
    }

    /**
     * Runs on the calling thread and reports to a non-null listener at most once per chain of
     * attempts. A retry on the backup line returns without reporting and leaves the report to the
     * recursive call.
     */
    private void request(final Context context, RestType restType, final String api, JSONObject json, final RequestListener listener)
    {
        HttpURLConnection connection;
        String res = "";
        int statusCode = 0;

        // The token is read fresh from preferences on each attempt, so a reset after a 401 takes
        // effect on the next request.
        if(mustAuthenticate)
            authToken = MyPreferences.getInstance(context).get(Keys.AUTHTOKEN);

        try
        {
            URL url = new URL(makeUrl(context, api));
            connection = (HttpURLConnection) url.openConnection();
            // The RestType constant name becomes the HTTP method. A name not accepted as a method
            // throws ProtocolException, an IOException, which takes the backup-line path below.
            connection.setRequestMethod(restType.name());
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);

            connection.setDoInput(true);
            Log.d(TAG, "" + url);

            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json");
            // The auth call sends Basic credentials built from the stored MOBILE and DEVICETOKEN
            // values joined by a colon. Every other call sends the stored token as it is, and only
            // when authentication was requested.
            if(api.equals("auth"))
            {
                MyPreferences prefs = MyPreferences.getInstance(context);
                String auth = prefs.get(Keys.MOBILE) + ":" + prefs.get(Keys.DEVICETOKEN);
                connection.setRequestProperty("Authorization", "Basic " + toBase64String(auth));
            }
            else if(authToken != null)
                connection.setRequestProperty("Authorization", authToken);

            if(json != null)
            {
                Log.d(TAG, "Sending: " + json.toString());

                // Output must be enabled before getOutputStream. The body is written in the
                // default charset.
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
                bufferedWriter.write(json.toString());
                bufferedWriter.flush();
                bufferedWriter.close();
            }

            statusCode = connection.getResponseCode();
            Log.d(TAG, "statuscode: " + statusCode);

            // On the backup line, or with forceKeepLine, a 5xx throws NetworkErrorException
            // instead of retrying. The generic catch below swallows it, so the listener gets "No
            // response from server" with the 5xx status, for example 503.
            if(useBackupLine(statusCode))
            {
                if(forceKeepLine || isBackupLine)
                    throw new NetworkErrorException();

                isBackupLine = true;
                request(context, restType, api, json, listener);
                return;
            }

            // A 4xx body comes on the error stream, so that a 401 reaches parseResponseToString.
            InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            InputStreamReader streamReader = new InputStreamReader(stream);
            BufferedReader reader = new BufferedReader(streamReader);
            // Only the first line of the body is kept; anything after the first line break is
            // dropped.
            res = reader.readLine();
            reader.close();
            connection.disconnect();
            res = parseResponseToString(context, statusCode, res);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // An I/O failure, such as a 20-second timeout, retries once on the backup line. On the
            // backup line or with forceKeepLine the listener gets "Network failed", with
            // statusCode 0 if no response code was read.
            if(forceKeepLine || isBackupLine)
                res = "Network failed";
            else
            {
                isBackupLine = true;
                request(context, restType, api, json, listener);
                return;
            }
        }
        catch (Exception e)
        {
            // Other failures, including the backup-line NetworkErrorException, leave res empty and
            // fall through to the report below.
            e.printStackTrace();
        }

        if(listener != null)
        {
            // A null or empty body becomes "No response from server", so the listener never
            // receives an empty string from this method.
            if(TextUtils.isEmpty(res))
                res = "No response from server";

            Log.d("test", "res " + res);
            listener.onResponse(res, statusCode);
        }
    }

    private String toBase64String(String text)
    {
        String base64 = "";
        try
        {
            byte[] bytes = text.getBytes("UTF-8");
            // NO_WRAP keeps the encoded value on one line, as a header value needs. On failure the
            // method returns an empty string.
            base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            Log.d(TAG, e.getMessage());
        }
        return base64;
    }

    private String makeUrl(Context context, String api)
    {
        String baseUrl;
        MyPreferences prefs = MyPreferences.getInstance(context);
        // Picks one of four base URLs by dev mode and backup flag, then appends api unchanged.
        if(prefs.get(Keys.ISDEV).equals("1"))
        {
            if(isBackupLine)
                baseUrl = "https://backup-sandbox.service.example/rest/v1/";
            else
                baseUrl = "https://sandbox.service.example/rest/v1/";
        }
        else
        {
            if(isBackupLine)
                baseUrl = "https://backup.service.example/rest/v1/";
            else
                baseUrl = "https://service.example/rest/v1/";
        }

        baseUrl += api;
        Log.d(TAG, "Url: "  + baseUrl);
        return baseUrl;
    }

    private boolean useBackupLine(int statusCode)
    {
        // Any status of 500 or above counts as a server failure, while 4xx codes are read and
        // returned normally.
        if(statusCode >= 500)
        {
            Log.d(TAG, "Statuscode is: " + statusCode);
            return true;
        }
        return false;
    }

    private String parseResponseToString(Context context, int statusCode, String response)
    {
        // A 401 clears the stored token through Authenticate, so the next authenticated run must
        // obtain a new one; the response text still passes through.
        if(statusCode == 401)
        {
            //401: invalid token
            Authenticate.getInstance(context).resetAuthToken();
        }
        if(statusCode == 500)
        {
            response = "error " + statusCode;
        }
        Log.d(TAG, "Response: " + response + ". Code: " + statusCode);
        return response;
    }
}
