/*
 * Stores Calendar entries in one SQLite table, one row per entry, holding an integer id and the
 * entry's Gson JSON as text. Callers go through the getInstance singleton. Inserts serialise with
 * toJson, and reads rebuild entries with the Calendar JSON constructor. A schema version change
 * drops the table and recreates it, so stored entries are lost.
 */
package com.torleza.sprintr.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torleza.sprintr.Log;

import java.util.ArrayList;
import java.util.List;

public class CalendarHelper extends SQLiteOpenHelper {
    private static CalendarHelper instance;

    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "calendar";
    private static final String TABLE_CALENDAR = "entries";
    private static final String KEY_ID = "id";
    private static final String KEY_JSON = "json";

    // Database creation sql statement
    private static final String CREATE_TABLE_CALENDAR = "CREATE TABLE "
            + TABLE_CALENDAR + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_JSON + " STRING" + ")";

    /**
     * Synchronized so that concurrent first calls create only one helper; the context from the
     * first call is the one the helper keeps.
     */
    public static synchronized CalendarHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CalendarHelper(context);
        }

        return instance;
    }

    public CalendarHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_CALENDAR);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALENDAR);

        // Create tables again
        onCreate(db);
    }

    /**
     * Returns the new row id, or -1 when the insert fails or throws. Exceptions are logged and not
     * passed on.
     */
    public long insertCalendar(Calendar calendar){
        long id = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_JSON, calendar.toJson());
            id = db.insert(TABLE_CALENDAR, null, values);
        }catch(Exception ex){
            Log.d("calendarhelper insert", ex);
        }

        return id;
    }

    /**
     * Builds the query by appending the numeric id, and returns null when no row matches.
     */
    public Calendar getCalendarEntry(long id) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_CALENDAR + " WHERE "
                + KEY_ID + " = " + id;

        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.moveToFirst()) {
            String json = c.getString(c.getColumnIndex(KEY_JSON));
            Calendar cal = new Calendar(json);
            c.close();

            return cal;
        }else {
            c.close();
            return null;
        }
    }

    /**
     * getting all calendars
     * */
    public List<Calendar> getAllCalendarEntries() {
        // The query has no ORDER BY, so row order is whatever SQLite returns. An empty table
        // yields an empty list, never null.
        List<Calendar> cals = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_CALENDAR;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                String json = c.getString(c.getColumnIndex(KEY_JSON));
                Calendar cal = new Calendar(json);
                cals.add(cal);
            } while (c.moveToNext());
        }
        c.close();

        return cals;
    }

    /**
     * Deleting a calendar entry
     * */
    public void deleteCalendarEntry(long id) {
        android.util.Log.d("test", "delete call");
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is passed as a bound parameter, and deleting an id that does not exist simply
        // removes nothing.
        db.delete(TABLE_CALENDAR, KEY_ID + " = ?",
                new String[] { String.valueOf(id) });
    }
}
