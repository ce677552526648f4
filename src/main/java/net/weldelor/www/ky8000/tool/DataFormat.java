/*
 * Formats durations and progress ratios as display strings.
 */
package net.weldelor.www.ky8000.tool;

import java.text.NumberFormat;

public class DataFormat {

	/**
	 * Minutes are not capped at 60. For example, 125000 ms is 125 s, which gives 2 minutes and 5
	 * seconds, shown as "02:05".
	 */
	public static String formatSecond(double msec) {
		double totalSeconds = msec / 1000;
		int minutes = (int) (totalSeconds / 60);
		int second = (int) (totalSeconds % 60);
		String m = minutes + "";
		String s = second + "";
		if (minutes < 10)
			m = "0" + minutes;
		if (second < 10)
			s = "0" + second;
		return m + ":" + s;
	}

	/**
	 * Rounds to a whole percent in the default locale: 1 of 3 gives 33.33, shown as "33%".
	 */
	public static String transToPercent(int current, int total) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(0);
		String p = nf.format(current / (float) total * 100);
		return p + "%";
	}
}
