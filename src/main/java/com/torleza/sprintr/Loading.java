/*
 * Shows and hides a small dialog with a text label as a busy indicator. Both show and hide post
 * their dialog work to the main looper of the stored Context, so either can be called from any
 * thread, and hide first waits one second on a worker thread. The dialog field is the state they
 * share: show replaces it, and hide dismisses it and sets it to null.
 */
package com.torleza.sprintr;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.widget.TextView;

public class Loading
{
    private Dialog dialog;
    private Context context;

    public Loading(Context cont) {
        this.context = cont;}

    public void show(){
        // The no-argument form uses the fixed label "Loading".
        show("Loading");
    }

    /**
     * Any dialog already showing is dismissed first, at once, so no delayed hide reaches the new
     * one.
     */
    public void show(final String text){
    // A Dialog must be created and shown on the UI thread, which is why the work is posted to the
    // main looper.
    Handler handler = new Handler(context.getMainLooper());
        handler.post( new Runnable() {
        public void run() {
            try{
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = new Dialog(context);
                dialog.setContentView(R.layout.loading);
                // The transparent window background leaves only the loading layout visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                ((TextView)dialog.findViewById(R.id.txtText)).setText(text);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    });
}

    /**
     * Waits one second on a background thread, then dismisses on the main thread. Clearing dialog
     * makes a second hide do nothing.
     */
    public void hide() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }
};
