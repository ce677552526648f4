/*
 * Defines the SQLite schema for per-lesson download records and fills it when the database is
 * first created. onCreate builds the single download_info table, then inserts one row per resource
 * returned by ResourceXMLParser. Rows are numbered 0, 1, 2 in parse order as their list position,
 * and sizes and status start at zero. DownloadInfoDB extends this helper and reads and writes
 * those rows by position or by mp3 name.
 */
package net.weldelor.www.ky8000.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import net.weldelor.www.ky8000.bean.Resource;
import net.weldelor.www.ky8000.tool.ResourceXMLParser;

public class BasicDB extends SQLiteOpenHelper {

	private static final String TAG = "BasicDB";
	private static final String DB_NAME = "ky8000";
	private static final int DB_VERSION = 1;

	public static final String TABLE_DOWNLOAD_INFO = "download_info";
	public static final String COLUMN_FLAGID = "flag";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_MP3_NAME = "mp3_name";
	public static final String COLUMN_TOTAL_SIZE = "total_size";
	public static final String COLUMN_DOWNLOADED_SIZE = "downloaded_size";
	public static final String COLUMN_LISTITEM_POSITION = "position";
	public static final String COLUMN_DOWNLOAD_STATUS = "download_status";

	/**
	 * Kept only so onCreate can hand it to ResourceXMLParser, which may happen long after
	 * construction, when the database is first opened.
	 */
	private Context mContext;

	public BasicDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String createTable = "CREATE TABLE " + TABLE_DOWNLOAD_INFO;
		createTable += "(_id INTEGER AUTO_INCREMENT PRIMARY KEY,";
		createTable += COLUMN_FLAGID + " TEXT,";
		createTable += COLUMN_TITLE + " TEXT,";
		createTable += COLUMN_MP3_NAME + " TEXT,";
		createTable += COLUMN_TOTAL_SIZE + " INTEGER,";
		createTable += COLUMN_DOWNLOADED_SIZE + " INTEGER,";
		createTable += COLUMN_DOWNLOAD_STATUS + " INTEGER,";
		createTable += COLUMN_LISTITEM_POSITION + " INTEGER)";
		Log.v(TAG, createTable);
		db.execSQL(createTable);

		Log.v(TAG, " -----> onCreate()");
		ArrayList<Resource> resources = ResourceXMLParser.parse(mContext);
		if (resources == null)
			Log.v(TAG, "resources:null");
		// Each row's list position is its index in the parsed resource list, so the third resource
		// gets position 2; other classes look rows up by this number.
		int position = 0;
		for (Resource resource : resources) {
			String insertSql = "INSERT INTO " + TABLE_DOWNLOAD_INFO;
			insertSql += " (`flag`,`title`,`mp3_name`,`total_size`,`downloaded_size`,`download_status`,`position`)";
			insertSql += " VALUES (?";
			insertSql += ",?";
			insertSql += ",?";
			// Total size, downloaded size and status all start at 0, the value DownloadInfoDB
			// names DOWNLOAD_STATUS_INIT.
			insertSql += ",0";
			insertSql += ",0";
			insertSql += ",0";
			insertSql += "," + position + ")";
			// bound values keep quotes in titles from breaking the statement
			db.execSQL(insertSql, new Object[] { String.valueOf(resource.getFlag()),
					String.valueOf(resource.getTitle()), String.valueOf(resource.getMp3name()) });
			position++;
			Log.v(TAG, " -----> onCreate() -----> " + resource.getTitle());

		}

	}

	/**
	 * SQLiteOpenHelper runs onCreate only when the database does not exist yet, so with this empty
	 * method a raised DB_VERSION leaves existing tables and rows unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
