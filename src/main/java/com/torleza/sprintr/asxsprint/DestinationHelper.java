/*
 * Keeps, in SQLite, one row per destination id with arrival and departure times and locations. It
 * is used through the synchronized singleton. Recording an arrival creates the row if needed and
 * clears any departure. Departure times and locations only update rows that already exist.
 * checkNewDestinations removes rows whose ids are absent from a fresh destination list.
 */
package com.torleza.sprintr.asxsprint;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torleza.sprintr.Destination;

import java.util.ArrayList;
import java.util.List;

public class DestinationHelper extends SQLiteOpenHelper {

	// Database Version
	private static final int DATABASE_VERSION = 14;

	// Database Name
	private static final String DATABASE_NAME = "destinationManager";

	// Table Names
	private static final String TABLE_DESTINATIONS = "entries";

	// Common column names
	private static final String KEY_ID = "id";
	/**
	 * Times are stored as epoch milliseconds. SQLite keeps them as 64-bit integers under both the
	 * LONG and INT declarations.
	 */
	private static final String KEY_ATIME = "atime";
	private static final String KEY_DTIME = "dtime";
	private static final String KEY_ALOC = "aloc";
	private static final String KEY_DLOC = "dloc";

	// Table Create Statements
	// Destinations table create statement
	private static final String CREATE_TABLE_DESTINATIONS = "CREATE TABLE "+ TABLE_DESTINATIONS 
			+ "(" 
			+ KEY_ID  + " INTEGER PRIMARY KEY," 
			+ KEY_ATIME + " LONG," 
			+ KEY_DTIME + " INT,"
			+ KEY_ALOC + " TEXT,"
			+ KEY_DLOC + " TEXT"
			+ ")"
			;
	
	/**
	 * The first caller's context is the one kept for the life of the process. The public
	 * constructor can still create separate helpers.
	 */
	private static DestinationHelper instance = null;
	
	public static synchronized DestinationHelper getInstance(Context context){
		if(instance == null){
			instance = new DestinationHelper(context);
		}
		
		return instance;
	}
	
	public DestinationHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// creating required tables
		db.execSQL(CREATE_TABLE_DESTINATIONS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards all stored times and locations.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DESTINATIONS);

		// create new tables
		onCreate(db);
	}

	// ------------------------ "destinations" table methods ----------------//
	public DestinationEntry getDestinationEntry(long destNr) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		String selectQuery = "SELECT  * FROM " + TABLE_DESTINATIONS + " WHERE "
				+ KEY_ID + " = " + destNr;
		Cursor c = db.rawQuery(selectQuery, null);
		// Returns null when no row has this id.
		if (c != null && c.moveToFirst()) {
			DestinationEntry de = new DestinationEntry();
			de.destNr = c.getInt(c.getColumnIndex(KEY_ID));
			de.aTime = c.getLong(c.getColumnIndex(KEY_ATIME));
			de.dTime = c.getLong(c.getColumnIndex(KEY_DTIME));
			de.aLoc = c.getString(c.getColumnIndex(KEY_ALOC));
			de.dLoc = c.getString(c.getColumnIndex(KEY_DLOC));
			c.close();
			
			return de;
		}
		
		if (c != null)
			c.close();
		return null;
	}

	/**
	 * The result is the updated-row count for an existing row, the new row id after an insert, or
	 * -1 when nothing was written.
	 */
	public long updateArrivalTime(long aTime, int destNr) {
		return updateEntry(KEY_ATIME, aTime, destNr);
	}

	public long updateDepartureTime(long dTime, int destNr) {
		return updateEntry(KEY_DTIME, dTime, destNr);
	}
	
	public long updateArrivalLoc(String aLoc, int destNr) {
		return updateEntryLoc(KEY_ALOC, aLoc, destNr);
	}

	public long updateDepartureLoc(String dLoc, int destNr) {
		return updateEntryLoc(KEY_DLOC, dLoc, destNr);
	}

	// updating destination
	private long updateEntry(String colName, long value, int destNr) {
		DestinationEntry de = getDestinationEntry(destNr);
		SQLiteDatabase db = this.getWritableDatabase();
		long id = -1;

		if (de != null) {
			// Destination already exists
			ContentValues values = new ContentValues();
			values.put(colName, value);
			
			// A new arrival resets the departure to -1, so an earlier departure never pairs with a
			// later arrival.
			if(colName.equals(KEY_ATIME))
				values.put(KEY_DTIME, -1);
			
			// updating row
			id = db.update(TABLE_DESTINATIONS, values, KEY_ID + " = ?",
					new String[] { String.valueOf(destNr) });
		} else if(!colName.equals(KEY_DTIME)){
			// no row found
			//insert new destination
			ContentValues values = new ContentValues();
			// The id is given as text, and SQLite converts numeric text to an integer for an
			// INTEGER PRIMARY KEY column.
			values.put(KEY_ID, String.valueOf(destNr));
			values.put(KEY_DTIME, -1);
			values.put(colName, value);

			id = db.insert(TABLE_DESTINATIONS, null, values);
		}

		return id;
	}
	
	/**
	 * Only updates existing rows. A location for an id without a recorded arrival is dropped, and
	 * -1 is returned.
	 */
	private long updateEntryLoc(String colName, String value, int destNr) {
		DestinationEntry de = getDestinationEntry(destNr);
		SQLiteDatabase db = this.getWritableDatabase();
		long id = -1;

		if (de != null) {
			// Destination already exists
			ContentValues values = new ContentValues();
			values.put(colName, value);

			// updating row
			id = db.update(TABLE_DESTINATIONS, values, KEY_ID + " = ?",
					new String[] { String.valueOf(destNr) });
		} 

		return id;
	}

	// deleting unused destinations
	public void checkNewDestinations(List<Destination> newDestinations) {
		// get all destinations
		List<DestinationEntry> stored = getAllDestinations();
		//delete old
		for (DestinationEntry de : stored) {
			boolean found = false;
			for (Destination newDe : newDestinations) {
				if (de.destNr == newDe.destId) {
					found = true;
				}
			}
			if (!found){
				Log.d("test", "delete call " + de.destNr);
				deleteDestinationEntry(de.destNr);
			}
		}
	}

	private List<DestinationEntry> getAllDestinations() {
		List<DestinationEntry> des = new ArrayList<DestinationEntry>();
		String selectQuery = "SELECT  * FROM " + TABLE_DESTINATIONS;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				DestinationEntry de = new DestinationEntry();
				de.destNr = c.getInt(c.getColumnIndex(KEY_ID));
				de.aTime = c.getLong(c.getColumnIndex(KEY_ATIME));
				de.dTime = c.getLong(c.getColumnIndex(KEY_DTIME));
				de.aLoc = c.getString(c.getColumnIndex(KEY_ALOC));
				de.dLoc = c.getString(c.getColumnIndex(KEY_DLOC));
				des.add(de);
			} while (c.moveToNext());
		}
		c.close();
		return des;
	}

	public void deleteDestinationEntry(long destNr) {
		SQLiteDatabase db = this.getWritableDatabase();
		Log.d("test", "delete call");
		
		db.delete(TABLE_DESTINATIONS, KEY_ID + " = ?",
				new String[] { String.valueOf(destNr) });
	}
	
	public void deleteAllDestinations(){
		SQLiteDatabase db = this.getWritableDatabase();
		Log.d("test", "delete all call");
		
		db.delete(TABLE_DESTINATIONS, null, null);
	}

}
