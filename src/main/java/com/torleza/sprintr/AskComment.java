/*
 * Asks for a comment in a dialog built on the given activity's UI thread, filling the masked
 * two-line field with any comment passed in. OK with text that is not blank calls onComment with
 * the trimmed text. OK with blank text shows a toast instead and calls no callback. Cancel calls
 * onCancel. Both buttons close the dialog in the standard AlertDialog way.
 */
package com.torleza.sprintr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

public class AskComment {

    public interface onCommentListener {
         void onComment(String input);
         void onCancel();
    }

     /**
      * Safe to call from any thread, because the dialog is built inside runOnUiThread.
      */
     public static void askComment(final Activity a, final String title,
                                   final String comment, final onCommentListener commentListener) {
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(a);
                    builder.setTitle(title);
                    final EditText input = new EditText(a);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    input.setHint(R.string.comment);
                    input.setMaxLines(2);
                    input.setLines(2);
                    // A null comment leaves the field empty, with only the hint showing.
                    if (null != comment) {
                        input.setText(comment);
                    }
                    input.setSingleLine(false);
                    input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                    builder.setView(input);
                    builder.setPositiveButton(a.getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int i) {
                                    // Text is trimmed before the check, so input made only of
                                    // spaces counts as blank and isn't passed on.
                                    if (!input.getText().toString().trim().equals("")) {
                                        String msg = input.getText().toString().trim();
                                        if (null != commentListener) {
                                            commentListener.onComment(msg);
                                        }
                                    } else Toast.makeText(a, R.string.entercomment, Toast.LENGTH_LONG).show();
                                }
                            });
                    builder.setNegativeButton(a.getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int i) {
                                    if (null != commentListener) {
                                        commentListener.onCancel();
                                    }
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();
                } catch (Exception error) {
                    Log.d("destinationeactivity askcomment", error);
                }
            }
        });
    }
}
