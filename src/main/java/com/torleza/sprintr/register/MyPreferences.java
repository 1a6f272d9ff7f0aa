/*
 * Process-wide wrapper over one private SharedPreferences file that stores every value as a string
 * under a Keys constant's name. Writes use commit, so they are on disk when put returns.
 */
package com.torleza.sprintr.register;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferences {
    private static MyPreferences instance;

    private SharedPreferences sharedPreferences;

    public static MyPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new MyPreferences(context);
        }
        return instance;
    }

    private MyPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences("ASXSprinternet",
                Context.MODE_PRIVATE);
    }

    public void put(Keys uKey, String uVal) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(uKey.name(), uVal);
        editor.commit();
    }

    public void put(Keys uKey, int uVal) {
        put(uKey, String.valueOf(uVal));
    }

    public String get(Keys key) {
        if(sharedPreferences != null) {
            // Unset keys read as an empty string, which callers test with isEmpty or equals.
            return sharedPreferences.getString(key.name(), "");
        }
        return "";
    }
    public int getInt(Keys key) {
        // An unset key yields "", and Integer.valueOf then throws NumberFormatException.
        return Integer.valueOf(get(key));
    }
    public void clearAll() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
        // Dropping the instance makes the next getInstance build a fresh wrapper.
        instance = null;
    }
}
