/*
 * Uncaught-exception handler that reports the crash through the package's Log, waits three
 * seconds, then relaunches the app's launch activity in a fresh task and ends the current process.
 */
package com.torleza.sprintr;

import android.content.Context;
import android.content.Intent;

public class ExceptionHandler implements
        java.lang.Thread.UncaughtExceptionHandler {
    private final Context myContext;

    public ExceptionHandler(Context context) {
        myContext = context;
    }
    public void uncaughtException(Thread thread, Throwable exception) {
        final Throwable ex = exception;

        Thread exceptionThread = new Thread(){
            public void run() {
                Log.d("SPRINT CRASH", ex);
            }
        };
        exceptionThread.start();
        try {
            // The pause gives the reporting thread time to run before the process is killed, and
            // an interrupt only cuts the wait short.
            Thread.sleep(3000);
        } catch (InterruptedException e) {}

        restart();
    }
    private void restart() {
        Intent intent = myContext.getPackageManager().getLaunchIntentForPackage("com.torleza.sprintr");
        // CLEAR_TASK together with NEW_TASK starts the launch activity in a new task and removes
        // the old one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        myContext.startActivity(intent);

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }



}
