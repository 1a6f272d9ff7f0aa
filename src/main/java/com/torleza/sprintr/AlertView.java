/*
 * Shows toasts and modal dialogs from any thread by posting the work to the context's main looper.
 * Every dialog variant goes through the private showMessage. It builds a dialog that can't be
 * dismissed, adds an optional masked text field, and reports the result through a
 * CancelCommentListener with a cancel flag and the trimmed text. The public variants wrap that
 * listener to give the simpler OkListener or CancelListener, or pass it straight through when a
 * comment is wanted.
 */
package com.torleza.sprintr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

public class AlertView {

    /**
     * Called only when Ok is pressed.
     */
    public interface OkListener {
        void onAlert();
    }

    /**
     * Gets true when the No button was pressed and false for Yes.
     */
    public interface CancelListener {
        void onAlert(boolean cancel);
    }

    /**
     * Receives the trimmed text of the field. It gets "" when no field is shown or when the cancel
     * button is pressed.
     */
    public interface CancelCommentListener {
        void onAlert(boolean cancel, String message);
    }

    /**
     * Posting to the main looper lets REST callbacks and other background threads call this.
     */
    public static void showMessageShort(final Context context, final String message) {
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showMessage(final Context context, final String message) {
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showOkMessage(Context context, String message) {
        showOkMessage(context, message, null);
    }

    /**
     * No cancel button is given, so cancel is always false here and the callback runs when Ok is
     * pressed if it isn't null.
     */
    public static void showOkMessage(final Context context, final String message, final OkListener callback) {
        showMessage(context, message, false, null, "Ok", new AlertView.CancelCommentListener() {
            @Override
            public void onAlert(boolean cancel, String message) {
                if (!cancel && null != callback)
                    callback.onAlert();
            }
        });
    }

    /**
     * The callback can receive an empty string. Callers such as Actions.askQuestion decide what to
     * do about that.
     */
    public static void showOkMessageComment(Context context, String message, CancelCommentListener callback) {
        showMessage(context, message, true, null, "Ok", callback);
    }

    /**
     * The comment argument is dropped, because this dialog has no text field.
     */
    public static void showYesNoMessage(Context context, String message, final CancelListener callback) {
        showMessage(context, message, false, "No", "Yes", new CancelCommentListener() {
            @Override
            public void onAlert(boolean cancel, String string) {
                if (null != callback)
                    callback.onAlert(cancel);
            }
        });
    }

    public static void showYesNoMessageComment(Context context, String message, CancelCommentListener callback) {
        showMessage(context, message, true, "No", "Yes", callback);
    }

    /**
     * A null button label leaves that button out. The input flag decides whether the text field is
     * attached and whether its text is returned.
     */
    private static void showMessage(final Context context, final String message, final boolean input, final String cancelButton, final String confirmButton, final CancelCommentListener callback) {
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(message);
                    // The back key and outside taps won't close the dialog, so it ends only
                    // through one of its buttons.
                    builder.setCancelable(false);
                    // Always created so that the click listener can capture it, but only attached
                    // to the dialog when input is true.
                    final EditText comment = new EditText(context);
                    if (input) {
                        comment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        // The password transformation shows typed characters as dots.
                        comment.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        comment.setHint(R.string.comment);
                        comment.setMaxLines(2);
                        comment.setLines(2);
                        comment.setSingleLine(false);
                        comment.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                        builder.setView(comment);
                    }
                    if (null != confirmButton) {
                        builder.setPositiveButton(confirmButton,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        String commenting;
                                        if (input)
                                            commenting = comment.getText().toString().trim();
                                        else
                                            commenting = "";
                                        if (null != callback)
                                            callback.onAlert(false, commenting);
                                    }
                                });
                    }
                    if (null != cancelButton) {
                        builder.setNegativeButton(cancelButton,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if (null != callback)
                                            callback.onAlert(true, "");
                                    }
                                });
                    }
                    AlertDialog dialog = builder.create();
                    // Asks for the soft keyboard to show at once, for the comment field.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
