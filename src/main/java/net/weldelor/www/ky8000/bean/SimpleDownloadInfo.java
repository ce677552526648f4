/*
 * Carries one list row's download progress between the downloader, the database and the list. The
 * full constructor sets every field at once. Flag and title have no setters, so they stay as
 * constructed.
 */
package net.weldelor.www.ky8000.bean;

/**
 * Download state of one list row: sizes in bytes, a DownloadInfoDB status code, and the lesson it
 * belongs to.
 */
public class SimpleDownloadInfo {
	private int total;
	/**
	 * Bytes received so far. The tests expect it to equal total once status is 100, and to lie
	 * strictly between zero and total while paused.
	 */
	private int current;
	private int status;
	private String mp3Name;
	private String flag;
	private String title;

	public SimpleDownloadInfo() {
	}

	public SimpleDownloadInfo(int total, int current, int status, String mp3Name, String flag,
			String title) {
		this.total = total;
		this.current = current;
		this.status = status;
		this.mp3Name = mp3Name;
		this.flag = flag;
		this.title = title;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMp3Name() {
		return mp3Name;
	}

	public void setMp3Name(String mp3Name) {
		this.mp3Name = mp3Name;
	}

	public String getFlag() {
		return flag;
	}

	public String getTitle() {
		return title;
	}
}
