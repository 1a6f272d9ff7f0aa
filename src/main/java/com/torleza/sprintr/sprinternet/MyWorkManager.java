/*
 * Queues REST requests for later sending through WorkManager. addToJobManager serializes each
 * MakeRestRequest to JSON with Gson and stores it in its own file under a new transaction id. It
 * then enqueues one CacheJob whose input holds all ids under "file_ids". The job runs only while a
 * network connection exists.
 */
package com.torleza.sprintr.sprinternet;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MyWorkManager
{
    public static WorkManager getInstance(Context context)
    {
        return WorkManager.getInstance(context);
    }

    public static void addWorker(Context context, Constraints constraints, Data data, String tag)
    {
        // With linear backoff of 120 seconds, the waits between retries grow as 120, 240, 360
        // seconds, applied when CacheJob asks for a retry.
        OneTimeWorkRequest job = new OneTimeWorkRequest.Builder(CacheJob.class)
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 120, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build();

        WorkManager workManager = getInstance(context);
        Log.d("workmanager", "add to enqueu");
        workManager.enqueue(job);
    }

    public static void addToJobManager(Context context, List<MakeRestRequest> jobs)
    {
        // Only the ids travel in the work input; the serialized requests stay in files.
        List<String> fileIds = new ArrayList<>();
        for(MakeRestRequest job : jobs)
        {
            Gson gson = new Gson();
            String json = gson.toJson(job);
            String fileId = Transaction.createTransactionID();
            Transaction.writeJson(context, fileId, json);
            fileIds.add(fileId);
        }

        Data data = new Data.Builder()
                .putStringArray("file_ids", fileIds.toArray(new String[fileIds.size()])).build();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        addWorker(context, constraints, data, "request");
    }

    public static void addToJobManager(Context context, MakeRestRequest job)
    {
        // Wraps a single request in a one-element list, so it also gets its own file and its own
        // CacheJob.
        List<MakeRestRequest> jobs = new ArrayList<>();
        jobs.add(job);
        addToJobManager(context, jobs);
    }
}
