package net.weldelor.www.ky8000.bean;

/**
 * One subtitle line: its start in milliseconds, its text, and whether it is the line being played.
 */
public class LRCItem {
	private int starttime;
	private String lrccontent;
	/**
	 * True only for the line being played. The subtitle adapter draws that row white on blue.
	 */
	private boolean background;

	public int getStarttime() {
		return starttime;
	}

	public void setStarttime(int starttime) {
		this.starttime = starttime;
	}

	public String getLrccontent() {
		return lrccontent;
	}

	public void setLrccontent(String lrccontent) {
		this.lrccontent = lrccontent;
	}

	public boolean isBackground() {
		return background;
	}

	public void setBackground(boolean background) {
		this.background = background;
	}
}
