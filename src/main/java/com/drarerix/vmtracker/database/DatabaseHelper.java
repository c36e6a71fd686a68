/*
 * Stores two SQLite tables on the device: a log of position fixes, each held in text columns with
 * an auto-incremented id, and a settings table keyed by name that holds an integer and a text.
 * Tracking rows come in as Model objects through insertStatus and go back out as Model objects
 * from GetAllTrackingValues. A caller can then remove them one at a time by id, or all at once.
 * Settings are written by insertSettingValues or updateSettingValues and read one field at a time
 * by name. Every method opens its own database handle and closes it before returning, so calls
 * need no order beyond constructing the helper.
 */
package com.drarerix.vmtracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarerix.vmtracker.model.Model;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
	Context mContext;

	// Database Version
	private static final int DATABASE_VERSION = 2;

	// Database Name
	private static final String DATABASE_NAME = "VMTracker";

	// Table Names
	private static final String TABLE_ALL_TRACKING_VALUES_DETAILS = "Tracking_Value_detail";
	/**
	 * Each row holds one recorded position fix, and every column except the id is declared
	 * VARCHAR, so values go in and come out as strings.
	 */
	private static final String TABLE_ALL_TRACKING_DETAILS = "Tracking_detail";

	// Common column names
	private static final String KEY_ID = "key_id";
	/**
	 * Settings rows are found by this column, but the table has no key or unique constraint on it,
	 * so the same name can be stored twice.
	 */
	private static final String KEY_NAME = "name";

	// Setting values table column names
	private static final String KEY_ITEM_VALUE = "itemValue";
	private static final String KEY_ITEM_TEXT = "itemText";

	// Tracking table column names
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_EMERGENCY = "emergency";
	private static final String KEY_SPEED = "speed";
	private static final String KEY_COURSE = "course";
	private static final String KEY_BATTERY_LEVEL = "battery_level";
	private static final String KEY_REQUEST_TYPE = "request_type";
	private static final String KEY_CURRENT_DATE = "current_date";
	private static final String KEY_TIME_STAMP = "time_stamp";

	// Table Create Statements
	// Table Tracking
	private static final String CREATE_TABLE_ALL_TRACKING_DETAILS = "CREATE TABLE "
			+ TABLE_ALL_TRACKING_DETAILS
			+ "("
			+ KEY_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_LATITUDE
			+ " VARCHAR,"
			+ KEY_LONGITUDE
			+ " VARCHAR,"
			+ KEY_EMERGENCY
			+ " VARCHAR,"
			+ KEY_SPEED
			+ " VARCHAR,"
			+ KEY_COURSE
			+ " VARCHAR,"
			+ KEY_BATTERY_LEVEL
			+ " VARCHAR,"
			+ KEY_REQUEST_TYPE
			+ " VARCHAR,"
			+ KEY_CURRENT_DATE
			+ " VARCHAR," + KEY_TIME_STAMP + " VARCHAR)";

	// Table Setting values
	private static final String CREATE_TABLE_ALL_TRACKING_VALUES_DETAILS = "CREATE TABLE "
			+ TABLE_ALL_TRACKING_VALUES_DETAILS + "(" + KEY_NAME
			+ " VARCHAR," + KEY_ITEM_VALUE + " INTEGER," + KEY_ITEM_TEXT
			+ " VARCHAR)";

	public DatabaseHelper(Context context) {
		// If the version here is higher than the one stored on the device, SQLiteOpenHelper calls
		// onUpgrade, which drops both tables along with their rows.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the database file is first created, so any later
		// change to the create statements needs a version increase before it takes effect.
		db.execSQL(CREATE_TABLE_ALL_TRACKING_DETAILS);

		db.execSQL(CREATE_TABLE_ALL_TRACKING_VALUES_DETAILS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// on upgrade drop older tables
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALL_TRACKING_DETAILS);

		db.execSQL("DROP TABLE IF EXISTS "
				+ TABLE_ALL_TRACKING_VALUES_DETAILS);

		// create new tables
		onCreate(db);
	}

	/**
	 * Adds a new settings row without checking for an existing row of the same name; use
	 * updateSettingValues to change a value that is already stored.
	 */
	public void insertSettingValues(String Name, int ItemValue, String ItemText) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(KEY_NAME, Name);
		values.put(KEY_ITEM_VALUE, ItemValue);
		values.put(KEY_ITEM_TEXT, ItemText);

		db.insert(TABLE_ALL_TRACKING_VALUES_DETAILS, null, values);

		System.out.println("Inside out time............Record Insert successfully");
		db.close(); // Closing database connection
	}

	/**
	 * Rewrites every row whose name matches and returns how many rows changed; a result of 0 means
	 * nothing matched and no row was added.
	 */
	public int updateSettingValues(String Name, int ItemValue, String ItemText) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_NAME, Name);
		values.put(KEY_ITEM_VALUE, ItemValue);
		values.put(KEY_ITEM_TEXT, ItemText);

		// updating row
		int rowid = db.update(TABLE_ALL_TRACKING_VALUES_DETAILS, values,
				KEY_NAME + " = ?", new String[] { Name });

		db.close();

		return rowid;
	}

	/**
	 * Returns the text of the first row matching the name, or null when no row matches or the
	 * stored text is null.
	 */
	public String GetFixItemText(String Name) {
		SQLiteDatabase db = this.getReadableDatabase();
		String ItemText = null;

		String selectQuery = "SELECT " + KEY_ITEM_TEXT + " FROM "
				+ TABLE_ALL_TRACKING_VALUES_DETAILS + " WHERE "
				+ KEY_NAME + " = ?";

		Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(Name) });

		if (c != null && c.moveToFirst()) {
			ItemText = c.getString(c.getColumnIndex(KEY_ITEM_TEXT));
		}
		c.close();
		db.close();

		return ItemText;
	}

	/**
	 * Get setting value
	 */

	public int GetItemValue(String Name) {
		SQLiteDatabase db = this.getReadableDatabase();
		// When no row has the name, the result is 0, which is the same as a stored value of 0.
		int ItemValue = 0;

		String selectQuery = "SELECT " + KEY_ITEM_VALUE + " FROM "
				+ TABLE_ALL_TRACKING_VALUES_DETAILS + " WHERE "
				+ KEY_NAME + " = ?";

		Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(Name) });

		if (c != null && c.moveToFirst()) {
			ItemValue = c.getInt(c
					.getColumnIndex(KEY_ITEM_VALUE));
		}
		c.close();
		db.close();

		return ItemValue;
	}

	/**
	 * key_id is not put, so SQLite assigns the next AUTOINCREMENT id, and ids of deleted rows are
	 * not reused.
	 */
	public void insertStatus(Model model) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(KEY_LATITUDE, model.getLatitude());
		values.put(KEY_LONGITUDE, model.getLongitude());
		values.put(KEY_EMERGENCY, model.getEmergency());
		values.put(KEY_SPEED, model.getSpeed());
		values.put(KEY_COURSE, model.getCourse());
		values.put(KEY_BATTERY_LEVEL, model.getBatterylevel());
		values.put(KEY_REQUEST_TYPE, model.getRequestType());
		values.put(KEY_CURRENT_DATE, model.getCurrentTime());
		values.put(KEY_TIME_STAMP, model.getTimeStamp());

		System.out.println("Inside Crete method copy database model.getTimeStamp()"
						+ model.getTimeStamp());

		db.insert(TABLE_ALL_TRACKING_DETAILS, null, values);

		System.out
				.println("Inside out time............Record Insert successfully");
		db.close(); // Closing database connection
	}

	/**
	 * Builds one Model per tracking row with the constructor that carries the id, so callers can
	 * pass that id to DeleteTrackingValue. An empty table gives an empty list, and since there is
	 * no ORDER BY, row order is left to SQLite.
	 */
	public ArrayList<Model> GetAllTrackingValues() {
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<Model> AllStatus = new ArrayList<Model>();

		String selectQuery = "SELECT * FROM " + TABLE_ALL_TRACKING_DETAILS;

		Cursor c = db.rawQuery(selectQuery, null);

		if (c != null && c.moveToFirst()) {
			do {
				Model model = new Model(c.getInt(c.getColumnIndex(KEY_ID)),
						c.getString(c.getColumnIndex(KEY_LATITUDE)),
						c.getString(c.getColumnIndex(KEY_LONGITUDE)),
						c.getString(c.getColumnIndex(KEY_EMERGENCY)),
						c.getString(c.getColumnIndex(KEY_SPEED)),
						c.getString(c.getColumnIndex(KEY_COURSE)),
						c.getString(c.getColumnIndex(KEY_BATTERY_LEVEL)),
						c.getString(c.getColumnIndex(KEY_REQUEST_TYPE)),
						c.getString(c.getColumnIndex(KEY_CURRENT_DATE)),
						c.getString(c.getColumnIndex(KEY_TIME_STAMP)));

				AllStatus.add(model);
			} while (c.moveToNext());
		}
		c.close();
		db.close();

		return AllStatus;
	}

	public boolean isTrackingValuesAvailable() {
		SQLiteDatabase db = this.getReadableDatabase();
		boolean available = false;

		String selectQuery = "SELECT * FROM " + TABLE_ALL_TRACKING_DETAILS;

		Cursor c = db.rawQuery(selectQuery, null);

		// Runs a full select and counts its rows; the result is true as soon as the table holds
		// one fix.
		if (c != null && c.getCount() > 0) {
			available = true;
		}
		c.close();
		db.close();

		return available;
	}

	/**
	 * Clears the tracking table only; settings rows stay.
	 */
	public void DeleteAllTrackingValues() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM " + TABLE_ALL_TRACKING_DETAILS);

		System.out.println("Inside delete data data deleted successfully");
		db.close(); // Closing database connection
	}

	/**
	 * Clears the settings table only and leaves tracking rows, after which GetItemValue returns 0
	 * and GetFixItemText returns null for every name.
	 */
	public void DeleteData() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM " + TABLE_ALL_TRACKING_VALUES_DETAILS);

		System.out.println("Inside delete data data deleted successfully");
		db.close(); // Closing database connection
	}

	/**
	 * Removes only the tracking row with this id, and does nothing if no row has it.
	 */
	public void DeleteTrackingValue(int Id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM " + TABLE_ALL_TRACKING_DETAILS + " WHERE "
				+ KEY_ID + " = '" + Id + "'");

		System.out.println("Inside delete data data deleted successfully");
		db.close(); // Closing database connection
	}

}
