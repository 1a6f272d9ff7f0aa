/*
 * Stores JSON strings as named files in a "transactions" folder under the app's private files
 * directory and can read or delete them. It also creates random transaction IDs. All file access
 * goes through getFile, so a null or empty filename means nothing is written or deleted and a read
 * returns an empty string. Errors are logged and not rethrown.
 */
package com.torleza.sprintr.sprinternet;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class Transaction {
    private static final String folder_name = "transactions";

    /**
     * Yields 32 uppercase hex characters: a random UUID with its four hyphens removed.
     */
    public static String createTransactionID() {
        return UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
    }

    /**
     * Replaces any existing file content; a failure is only logged, so callers cannot tell whether
     * the write succeeded.
     */
    public static void writeJson(Context context, String filename, String json) {
        try {
            File file = getFile(context, filename);
            if (file != null) {
                try (FileWriter fileWriter = new FileWriter(file)) {
                    fileWriter.append(json);
                    fileWriter.flush();
                }
                Log.d("custom", "file " + filename + " written");
            }
        } catch (Exception e) {
            Log.d("custom", "error write file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Lines are joined without their newline characters. On a missing file or read error it
     * returns whatever was read so far, possibly "".
     */
    public static String readJson(Context context, String filename) {
        Log.d("custom", "read file " + filename);
        File file = getFile(context, filename);
        if (file != null) {
            StringBuilder text = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
            } catch (FileNotFoundException e) {
                Log.d("custom", "error read file(1): " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.d("custom", "error read file(2): " + e.getMessage());
                e.printStackTrace();
            }
            return text.toString();
        } else {
            return "";
        }
    }

    public static void deleteJson(Context context, String filename) {
        File file = getFile(context, filename);
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Creates the folder on first use and returns a File that may not exist yet; returns null for
     * a null or empty filename.
     */
    private static File getFile(Context context, String filename) {
        if (!TextUtils.isEmpty(filename)) {
            File sd = new File(context.getFilesDir(), folder_name);
            if (!sd.exists()) {
                sd.mkdir();
            }
            return new File(sd, filename);
        }
        return null;
    }
}
