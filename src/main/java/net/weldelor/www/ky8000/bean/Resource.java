package net.weldelor.www.ky8000.bean;

/**
 * One lesson of the catalogue: its number, title, and the names of its subtitle and audio files.
 */
public class Resource {
	/**
	 * Each field holds the catalogue attribute of the same name, or null when the lesson element
	 * lacks it.
	 */
	private String flag;
	private String title;
	private String lrcname;
	private String mp3name;

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLrcname() {
		return lrcname;
	}

	public void setLrcname(String lrcname) {
		this.lrcname = lrcname;
	}

	public String getMp3name() {
		return mp3name;
	}

	public void setMp3name(String mp3name) {
		this.mp3name = mp3name;
	}
}
