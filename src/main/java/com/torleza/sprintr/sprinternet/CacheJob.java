/*
 * WorkManager worker that replays saved REST requests in order. The constructor takes the file ids
 * from the input data, loads each JSON file through Transaction.readJson and rebuilds a
 * MakeRestRequest with Gson; doWork then runs them synchronously. Every request after the first is
 * forced onto the line, primary or backup, that the first one ended up using. The files are
 * deleted only after every response reports no error.
 */
package com.torleza.sprintr.sprinternet;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheJob extends Worker {

    private final String TAG = "cacher2";
    private final Context context;
    private final List<MakeRestRequest> mrrs;
    private final String[] file_ids;
    private final Data data;

    public CacheJob(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        context = appContext;
        mrrs = new ArrayList<>();
        data = workerParams.getInputData();
        file_ids = data.getStringArray("file_ids");
        for (String id : file_ids) {
            String jsonTxt = Transaction.readJson(context, id);
            mrrs.add(new Gson().fromJson(jsonTxt, MakeRestRequest.class));  //create mrr
        }
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        Log.d(TAG, "Ready to send a total of: " + mrrs.size());
        try {
            boolean isBackupLine = false;
            for (int i = 0; i < mrrs.size(); i++) {
                MakeRestRequest mrr = mrrs.get(i);
                // Request 0 chooses its line freely. Its result is copied into each later request.
                if(i > 0){
                    mrr.setForceKeepLine();
                    mrr.setBackupLine(isBackupLine);
                }
                String res = mrr.runSync(context);
                if (i == 0) {
                    isBackupLine = mrr.isBackupLine();
                }
                // A single error response stops the loop. A retry leaves the files in place, so
                // requests that already succeeded are sent again on the next run.
                if (!isResponseSuccess(res)) {
                    return ListenableWorker.Result.retry();
                }
                Log.d(TAG, "Response workerchild " + i + ": " + res);
            }
            cleanUp();
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return ListenableWorker.Result.failure();
        } catch (Throwable t) {
            t.printStackTrace();
            return ListenableWorker.Result.retry();
        }
    }

    private void cleanUp() {
        for (String id : file_ids) {
            Transaction.deleteJson(context, id);
        }
    }

    /**
     * Returns true only for a non-empty JSON body whose "error" field is false. A missing field or
     * an unparsable body counts as failure.
     */
    private boolean isResponseSuccess(String res) {
        if (!TextUtils.isEmpty(res)) {
            try {
                JSONObject json = new JSONObject(res);
                return !json.getBoolean("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onStopped() {
        Log.d(TAG, "onstop called");
    }
}
