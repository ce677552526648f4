/*
 * Downloads one audio file on its own thread, resuming from the byte count held in its
 * SimpleDownloadInfo. startDownload marks the info as downloading, saves it and starts run. run
 * asks the server for the file length, requests the remaining byte range and writes it at the
 * right offset with RandomAccessFile. After each write or status change it sends an empty Handler
 * message whose what is the list position, and it saves progress through DownloadInfoDB.
 * stopDownload clears the volatile flag that ends the read loop. The database, handler and context
 * live in static fields, so every instance uses the ones from the most recently constructed
 * Downloader.
 */
package net.weldelor.www.ky8000.tool;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import net.weldelor.www.ky8000.bean.SimpleDownloadInfo;
import net.weldelor.www.ky8000.db.DownloadInfoDB;

public class Downloader implements Runnable {

	private static final String TAG = "Downloader";

	private String mFileUrl;
	private String mLocation;
	private static DownloadInfoDB db;
	private static Handler mHandler;
	private static Context mContext;
	private int position;
	private int listitemPosition;
	private volatile boolean isDownloading = false;
	private String flag;
	private SimpleDownloadInfo info;

	public Downloader(Context context, String flag, int position, Handler mHandler,
			String fileUrl, String location) {
		this.flag = flag;
		mContext = context;
		this.mFileUrl = fileUrl;
		this.mLocation = location;
		this.mHandler = mHandler;
		this.position = position;

		Downloader.db = new DownloadInfoDB(context);

		// The manager must already hold an info for this position. The same object is kept, so
		// progress made here is also seen through DownloaderManager.
		info = DownloaderManager.instance().getSimpleDownloadInfo(position);

		Log.v(TAG, "实例化了一个Downloader");
	}

	@Override
	public void run() {

		int downloaded = info.getCurrent();
		int fileLength = -1;
		isDownloading = true;
		try {
			URL url;
			fileLength = getFileLength(mFileUrl);
			Log.v(TAG, "音频文件总长度：" + fileLength);
			// When the stored byte count already equals the server length, the file is treated as
			// complete and no transfer is made.
			if (downloaded != fileLength) {
				url = new URL(mFileUrl);
				HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();

				urlconn.setRequestProperty("Range", "bytes=" + downloaded + "-" + fileLength);
				urlconn.connect();
				InputStream inputStream = urlconn.getInputStream();
				// A server that ignores Range sends the whole file, which is written from the start.
				if (urlconn.getResponseCode() == HttpURLConnection.HTTP_OK)
					downloaded = 0;
				RandomAccessFile rf = new RandomAccessFile(mLocation, "rw");
				rf.seek(downloaded);
				byte[] temp = new byte[1024 * 2];
				int i = 0;
				info.setStatus(DownloadInfoDB.DOWNLOAD_STATUS_DOWNLOADING);
				info.setTotal(fileLength);
				db.savedDownloadInfo(position, info);
				mHandler.sendEmptyMessage(position);
				// The read runs before the flag check, so a chunk read just after stopDownload is
				// dropped and not counted; the next resume fetches it again.
				while ((i = inputStream.read(temp)) != -1 && isDownloading) {
					rf.write(temp, 0, i);
					// Set again because the save before the loop turned DOWNLOADING into PAUSED on
					// this same object.
					info.setStatus(DownloadInfoDB.DOWNLOAD_STATUS_DOWNLOADING);
					downloaded += i;

					info.setCurrent(downloaded);

					mHandler.sendEmptyMessage(position);
				}
				isDownloading = false;

				// For example, resuming at 4096 of 10240 bytes, another 6144 bytes reach 10240 and
				// finish the file; a stop before that leaves the file paused.
				if (downloaded == fileLength) {
					info.setStatus(DownloadInfoDB.DOWNLOAD_STATUS_DOWNLOADED);
					mHandler.sendEmptyMessage(position);
				} else {
					info.setStatus(DownloadInfoDB.DOWNLOAD_STATUS_PAUSED);
					mHandler.sendEmptyMessage(position);
				}
				db.savedDownloadInfo(position, info);
				rf.close();
				inputStream.close();
			} else {
				info.setStatus(DownloadInfoDB.DOWNLOAD_STATUS_DOWNLOADED);
				mHandler.sendEmptyMessage(position);
				db.savedDownloadInfo(position, info);
				isDownloading = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			isDownloading = false;
			if (downloaded != fileLength)
				info.setStatus(DownloadInfoDB.DOWNLOAD_STATUS_ERROR);
			db.savedDownloadInfo(position, info);
			mHandler.sendEmptyMessage(position);

		}

	}

	public String getFlag() {
		return flag;
	}

	public void startDownload() {
		isDownloading = true;
		info.setStatus(DownloadInfoDB.DOWNLOAD_STATUS_DOWNLOADING);
		db.savedDownloadInfo(position, info);
		mHandler.sendEmptyMessage(position);
		new Thread(this).start();
	}

	public void stopDownload() {
		isDownloading = false;
		info.setStatus(DownloadInfoDB.DOWNLOAD_STATUS_PAUSED);
		mHandler.sendEmptyMessage(position);
		db.savedDownloadInfo(position, info);
	}

	/**
	 * Opens a separate connection just to read the length, and returns -1 when the length is
	 * unknown or the request fails.
	 */
	private static int getFileLength(String fileUrl) {
		URL url;
		int fileLength = -1;
		try {
			url = new URL(fileUrl);
			URLConnection urlconn = url.openConnection();
			fileLength = urlconn.getContentLength();
			((HttpURLConnection) urlconn).disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileLength;
	}

	public boolean isDownloading() {
		return this.isDownloading;
	}

	public String getFileUrl() {
		return mFileUrl;
	}
}
