package com.torleza.sprintr;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Date;

public class Log {

    private static String line = "--------------------------------------------------------------------------------------------------";

    /**
     * With an exception, its stack trace is the body and message is the location. With a null
     * exception, message becomes the body and the location is empty. Returns a status text.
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

    /**
     * Returns the sent text unless building or sending the report throws.
     */
    private static String LogStart(String message, String exceptionString){
        boolean succes = true;
        String data = "(" + message + ") " + exceptionString;
        android.util.Log.d("test", data);
        try {
            android.util.Log.d("Error occured", "");
            Send("d ANDROID ASX: \nSUPPORT@EXAMPLE.COM\n-------------------------------------------",
                    "\n(" + new Date().toString() + ")[Location: " + message + "]\n[V" + Settings.version + "] Exception: \n" + exceptionString + "\n \n" + line + "\n");
        } catch (Exception ex) {
            succes = false;
        }

        if(succes){
            return "(!) Bug report sended.";
        } else {
            return "Some error occurred.";
        }
    }

    public static void Send(final String subject, final String text) {
    }
}
