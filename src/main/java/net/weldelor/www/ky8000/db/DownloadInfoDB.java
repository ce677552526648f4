/*
 * Reads and writes the per-lesson download rows that BasicDB creates, finding them by list
 * position or by mp3 name. Each method opens the database, runs one query or update and closes it
 * again. Both save methods turn a DOWNLOADING status into PAUSED before writing, so rows saved
 * through them show a paused transfer rather than a running one. Downloader saves its progress
 * here, and getAllInfos supplies the map that DownloaderManager starts from.
 */
package net.weldelor.www.ky8000.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.LinkedHashMap;

import net.weldelor.www.ky8000.bean.SimpleDownloadInfo;

public class DownloadInfoDB extends BasicDB {

	private static final String TAG = "DownloadInfoDB";

	/**
	 * Codes stored in the download_status column; 0 matches the value BasicDB seeds, and 100 marks
	 * a finished file.
	 */
	public static final int DOWNLOAD_STATUS_INIT = 0;
	public static final int DOWNLOAD_STATUS_PAUSED = 1;
	public static final int DOWNLOAD_STATUS_DOWNLOADING = 2;
	public static final int DOWNLOAD_STATUS_ERROR = 3;
	public static final int DOWNLOAD_STATUS_WAITTING = 4;
	public static final int DOWNLOAD_STATUS_DOWNLOADED = 100;

	public DownloadInfoDB(Context context) {
		super(context);
	}

	/**
	 * Writes the two sizes and leaves status untouched; a position with no row updates nothing and
	 * nothing is reported.
	 */
	public synchronized void updateDownloadProgress(int position, int totalSize, int downloaded) {
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_TOTAL_SIZE, totalSize);
		cv.put(COLUMN_DOWNLOADED_SIZE, downloaded);
		db.update(TABLE_DOWNLOAD_INFO, cv, BasicDB.COLUMN_LISTITEM_POSITION + "=?",
				new String[] { position + "" });
		db.close();
	}

	public synchronized void updateDownloadStatus(int position, int downloadStatus) {
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_DOWNLOAD_STATUS, downloadStatus);
		db.update(TABLE_DOWNLOAD_INFO, cv, BasicDB.COLUMN_LISTITEM_POSITION + "=?",
				new String[] { position + "" });
		db.close();
	}

	/**
	 * Returns null when no row has this position; otherwise it returns the first matching row's
	 * sizes and status, with the mp3 name left unset.
	 */
	public synchronized SimpleDownloadInfo getDownloadInfo(int position) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_DOWNLOAD_INFO, new String[] { COLUMN_TOTAL_SIZE,
				BasicDB.COLUMN_DOWNLOADED_SIZE, BasicDB.COLUMN_DOWNLOAD_STATUS },
				BasicDB.COLUMN_LISTITEM_POSITION + "=?", new String[] { position + "" }, null,
				null, null);
		SimpleDownloadInfo info = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			info = new SimpleDownloadInfo();
			info.setTotal(cursor.getInt(cursor.getColumnIndex(COLUMN_TOTAL_SIZE)));
			info.setCurrent(cursor.getInt(cursor.getColumnIndex(BasicDB.COLUMN_DOWNLOADED_SIZE)));
			info.setStatus(cursor.getInt(cursor.getColumnIndex(BasicDB.COLUMN_DOWNLOAD_STATUS)));
		}
		cursor.close();
		db.close();
		return info;
	}

	/**
	 * Works like the position lookup but matches on mp3 name and also copies the name into the
	 * result; returns null when no row matches.
	 */
	public synchronized SimpleDownloadInfo getDownloadInfo(String mp3Name) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_DOWNLOAD_INFO, new String[] {
				BasicDB.COLUMN_TOTAL_SIZE, BasicDB.COLUMN_DOWNLOADED_SIZE,
				BasicDB.COLUMN_MP3_NAME, BasicDB.COLUMN_DOWNLOAD_STATUS },
				BasicDB.COLUMN_MP3_NAME + "=?", new String[] { mp3Name }, null, null, null);
		SimpleDownloadInfo info = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			info = new SimpleDownloadInfo();
			info.setTotal(cursor.getInt(cursor.getColumnIndex(COLUMN_TOTAL_SIZE)));
			info.setCurrent(cursor.getInt(cursor.getColumnIndex(BasicDB.COLUMN_DOWNLOADED_SIZE)));
			info.setStatus(cursor.getInt(cursor.getColumnIndex(BasicDB.COLUMN_DOWNLOAD_STATUS)));
			info.setMp3Name(cursor.getString(cursor.getColumnIndex(COLUMN_MP3_NAME)));
		}
		cursor.close();
		db.close();
		return info;
	}

	/**
	 * Changes the caller's object too: a DOWNLOADING status becomes PAUSED on the info itself, not
	 * only in the row. Downloader depends on this and sets DOWNLOADING again on each pass of its
	 * read loop.
	 */
	public synchronized void savedDownloadInfo(int position, SimpleDownloadInfo info) {
		SQLiteDatabase db = this.getReadableDatabase();

		if (info.getStatus() == DownloadInfoDB.DOWNLOAD_STATUS_DOWNLOADING) {
			info.setStatus(DownloadInfoDB.DOWNLOAD_STATUS_PAUSED);
		}

		ContentValues cv = new ContentValues();
		cv.put(BasicDB.COLUMN_TOTAL_SIZE, info.getTotal());
		cv.put(BasicDB.COLUMN_DOWNLOADED_SIZE, info.getCurrent());
		cv.put(BasicDB.COLUMN_DOWNLOAD_STATUS, info.getStatus());

		db.update(BasicDB.TABLE_DOWNLOAD_INFO, cv, BasicDB.COLUMN_LISTITEM_POSITION + "=?",
				new String[] { position + "" });
		db.close();
	}

	/**
	 * Returns how many rows were updated, 0 when no row has this mp3 name, and logs that count. It
	 * applies the same DOWNLOADING-to-PAUSED change to the caller's info.
	 */
	public synchronized int savedDownloadInfo(String mp3Name, SimpleDownloadInfo info) {
		SQLiteDatabase db = this.getReadableDatabase();

		if (info.getStatus() == DownloadInfoDB.DOWNLOAD_STATUS_DOWNLOADING) {
			info.setStatus(DownloadInfoDB.DOWNLOAD_STATUS_PAUSED);
		}

		ContentValues cv = new ContentValues();
		cv.put(BasicDB.COLUMN_TOTAL_SIZE, info.getTotal());
		cv.put(BasicDB.COLUMN_DOWNLOADED_SIZE, info.getCurrent());
		cv.put(BasicDB.COLUMN_DOWNLOAD_STATUS, info.getStatus());

		int num = db.update(BasicDB.TABLE_DOWNLOAD_INFO, cv, COLUMN_MP3_NAME + "=?",
				new String[] { mp3Name });

		Log.e(TAG, "保存下载状态的时候更新了" + num + "条信息!");
		db.close();
		return num;
	}

	/**
	 * Keys each row by its stored position in _id order, so with BasicDB's seeding the keys run 0,
	 * 1, 2 in insertion order. Returns an empty map when the table has no rows.
	 */
	public LinkedHashMap<Integer, SimpleDownloadInfo> getAllInfos() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_DOWNLOAD_INFO, new String[] { "_id",
				BasicDB.COLUMN_DOWNLOAD_STATUS, BasicDB.COLUMN_DOWNLOADED_SIZE,
				BasicDB.COLUMN_FLAGID, BasicDB.COLUMN_MP3_NAME, BasicDB.COLUMN_TITLE,
				BasicDB.COLUMN_TOTAL_SIZE, BasicDB.COLUMN_LISTITEM_POSITION }, null, null, null,
				null, "_id ASC");
		Log.e(TAG, "cursor's count:" + cursor.getCount());
		LinkedHashMap<Integer, SimpleDownloadInfo> infos = new LinkedHashMap<Integer, SimpleDownloadInfo>();
		while (cursor.moveToNext()) {
			infos.put(
					cursor.getInt(cursor.getColumnIndex(BasicDB.COLUMN_LISTITEM_POSITION)),
					new SimpleDownloadInfo(cursor.getInt(cursor
							.getColumnIndex(BasicDB.COLUMN_TOTAL_SIZE)), cursor.getInt(cursor
							.getColumnIndex(BasicDB.COLUMN_DOWNLOADED_SIZE)), cursor.getInt(cursor
							.getColumnIndex(BasicDB.COLUMN_DOWNLOAD_STATUS)), cursor
							.getString(cursor.getColumnIndex(BasicDB.COLUMN_MP3_NAME)), cursor
							.getString(cursor.getColumnIndex(BasicDB.COLUMN_FLAGID)), cursor
							.getString(cursor.getColumnIndex(BasicDB.COLUMN_TITLE))));
		}
		cursor.close();
		db.close();
		return infos;
	}

}
