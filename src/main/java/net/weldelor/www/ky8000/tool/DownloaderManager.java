/*
 * Process-wide registry, created lazily, of Downloader objects and their SimpleDownloadInfo
 * records, both keyed by list position. Infos must be added before a Downloader for that position
 * is built, because its constructor reads them from here. The getters return the live maps, and
 * the stop methods stop downloaders without taking them out of the map.
 */
package net.weldelor.www.ky8000.tool;

import android.util.Log;

import java.util.Collection;
import java.util.LinkedHashMap;

import net.weldelor.www.ky8000.bean.SimpleDownloadInfo;

public class DownloaderManager {
	private static final String TAG = "DownloaderQueue";
	private LinkedHashMap<Integer, Downloader> downloaders;

	private LinkedHashMap<Integer, SimpleDownloadInfo> simpleDownloadInfos;
	private static DownloaderManager instance = null;

	private DownloaderManager() {
		downloaders = new LinkedHashMap<Integer, Downloader>();
		simpleDownloadInfos = new LinkedHashMap<Integer, SimpleDownloadInfo>();
	}

	public static DownloaderManager instance() {
		if (instance == null)
			instance = new DownloaderManager();
		return instance;
	}

	/**
	 * Keeps the first registration for a position and ignores later ones.
	 */
	public void addDownloader(int position, Downloader downloader) {
		if (downloaders.get(position) == null)
			downloaders.put(position, downloader);
	}

	public LinkedHashMap<Integer, Downloader> getDownloaders() {
		return downloaders;
	}

	public void addSimpleDownloadInfo(int position,
			SimpleDownloadInfo simpleDownloadInfo) {
		if (simpleDownloadInfos.get(position) == null)
			simpleDownloadInfos.put(position, simpleDownloadInfo);
	}

	/**
	 * Ignores the map's keys and numbers the entries 0, 1, 2 in iteration order, which matches
	 * getAllInfos when stored positions follow _id order.
	 */
	public void addSimpleDownloadInfo(
			LinkedHashMap<Integer, SimpleDownloadInfo> simpleDownloadInfos) {
		int p = 0;
		for (SimpleDownloadInfo sdi : simpleDownloadInfos.values()) {
			addSimpleDownloadInfo(p, sdi);
			p++;
		}
	}

	public Downloader getDownloader(int position) {

		return downloaders.containsKey(position) ? downloaders.get(position)
				: null;
	}

	public SimpleDownloadInfo getSimpleDownloadInfo(int position) {
		return simpleDownloadInfos.containsKey(position) ? simpleDownloadInfos
				.get(position) : null;
	}

	public LinkedHashMap<Integer, SimpleDownloadInfo> getAllSimpleDownloadInfos() {
		return simpleDownloadInfos;
	}

	/**
	 * Finds the downloader by identity and stops it; it stays in the map.
	 */
	public void removeDownloader(Downloader downloader) {
		if (!downloaders.isEmpty()) {
			Collection<Downloader> ds = downloaders.values();
			for (Downloader d : ds) {
				if (d == downloader) {
					d.stopDownload();
					break;
				}
			}
		}

	}

	/**
	 * Needs a downloader registered at this position; otherwise the lookup gives null and the
	 * stopDownload call throws.
	 */
	public void removeDownloader(int position) {
		Downloader downloader = downloaders.get(position);
		downloader.stopDownload();
	}

	/**
	 * Stops only the active downloaders; all of them stay registered, so getDownloaderQueueSize
	 * does not change.
	 */
	public void clearAllDownloaders() {
		if (!downloaders.isEmpty()) {
			Collection<Downloader> ds = downloaders.values();
			for (Downloader d : ds) {
				if (d.isDownloading()) {
					d.stopDownload();
					Log.d(TAG, "clear downloader...");
				}
			}
		}
	}

	public int getDownloaderQueueSize() {
		return downloaders.size();
	}

	public boolean hasDownloading() {
		boolean flag = false;
		if (!downloaders.isEmpty()) {
			Collection<Downloader> ds = downloaders.values();
			for (Downloader d : ds) {
				if (d.isDownloading()) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * Counts downloaders whose flag is set; startDownload sets the flag before its thread starts.
	 */
	public int getDownladerDownloadingSize() {
		int count = 0;
		if (!downloaders.isEmpty()) {
			Collection<Downloader> ds = downloaders.values();
			for (Downloader d : ds) {
				if (d.isDownloading())
					count++;
			}
		}
		return count;
	}
}
