/*
 * Turns a message and an optional throwable into a bug report. d renders the stack trace, writes
 * it to logcat and then, through Send, opens the device's e-mail app with a prefilled subject and
 * body. The body holds the current time, the caller's message as the location, the app version
 * name and the trace, followed by the separator line. d returns a status text that depends only on
 * whether Send threw.
 */
package com.torleza.sprintr;

import android.content.Intent;
import android.net.Uri;

import com.torleza.sprintr.sprinternet.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Log {

    private static String line = "--------------------------------------------------------------------------------------------------";

    /**
     * With a null exception the message becomes the body and the location is left empty; for
     * example, d("x", null) reports "[Location: ]" with x as the exception text.
     */
    public static String d(String message, Throwable exception) {
        String excp = "";
        if(exception != null){
            excp = exToString(exception);
        }else{
            excp = message;
            message = "";
        }
        return LogStart(message, excp);
    }

    private static String exToString(Throwable exception){
        if(exception != null){
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            PrintStream printStream = new PrintStream(outputStream);
            exception.printStackTrace(printStream);
            String stackTrace = new String(outputStream.toByteArray(), Charset.forName("UTF-8"));
            return stackTrace;
        } else {
            return "NULL";
        }
    }

    private static String LogStart(String message, String exceptionString){
        boolean succes = true;
        String data = "(" + message + ") " + exceptionString;
        android.util.Log.d("test", data);
        try {
            android.util.Log.d("Error occured", "");
            Send("d ANDROID ASX: \nSUPPORT@EXAMPLE.COM\n-------------------------------------------",
                    "\n(" + new Date().toString() + ")[Location: " + message + "]\n[V" + BuildConfig.VERSION_NAME + "] Exception: \n" + exceptionString + "\n \n" + line + "\n");
        } catch (Exception ex) {
            // Any exception from Send, such as no mail app or no address found in the subject,
            // produces the failure text.
            succes = false;
        }

        if(succes){
            return "(!) Bug report sended.";
        } else {
            return "Some error occurred.";
        }
    }

    /**
     * Hands the report to the device's e-mail app, addressed to the support address that the
     * subject names. Throws when no app takes it.
     */
    public static void Send(final String subject, final String text) {
        // The recipient is the first whitespace-free token containing @ in the subject; if there
        // is none, group() throws IllegalStateException.
        Matcher address = Pattern.compile("\\S+@\\S+").matcher(subject);
        address.find();
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address.group()));
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        mail.putExtra(Intent.EXTRA_TEXT, text);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an Activity.
        mail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainApplication.getInstance().getContext().startActivity(mail);
    }
}
