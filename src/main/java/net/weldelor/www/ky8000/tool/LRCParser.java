/*
 * Reads a GBK-encoded LRC lyric file from a raw resource into timed LRCItem entries, one for each
 * non-empty line.
 */
package net.weldelor.www.ky8000.tool;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.weldelor.www.ky8000.bean.LRCItem;

public class LRCParser {
	private static final String TAG = "LRCParser ---> ";
	/**
	 * Group 4 is greedy and takes the rest of the line, so a line with several time tags matches
	 * once and keeps the later tags in its text.
	 */
	private static final String REG_STRING = "\\[(\\d+)\\:(\\d+)\\.(\\d+)\\](.*)";

	public static ArrayList<LRCItem> parse(Context context, int rawResourceId) {
		ArrayList<LRCItem> items = new ArrayList<LRCItem>();
		InputStream is = context.getResources().openRawResource(rawResourceId);
		BufferedReader br = null;
		Pattern pattern = Pattern.compile(REG_STRING);
		try {
			br = new BufferedReader(new InputStreamReader(is, "GBK"));
			String line = null;
			while ((line = br.readLine()) != null) {
				if (TextUtils.isEmpty(line))
					continue;
				// An item is added even when the line has no time tag, and its fields then keep
				// their defaults.
				LRCItem item = new LRCItem();
				Matcher m = pattern.matcher(line);
				while (m.find()) {
					int minutes = Integer.parseInt(m.group(1));
					int seconds = Integer.parseInt(m.group(2));
					// The digits after the point are a fraction of a second: .5, .50 and .500
					// are all 500 ms, so [01:02.50] gives 60000 + 2000 + 500 = 62500.
					int millis = Integer.parseInt((m.group(3) + "00").substring(0, 3));
					String content = m.group(4);
					int starttime = minutes * 60 * 1000 + seconds * 1000 + millis;
					item.setStarttime(starttime);
					item.setLrccontent(content);
				}
				items.add(item);
				m.reset();
			}
		} catch (IOException e) {
			// A read error stops parsing, and the items read so far are returned.
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return items;
	}
}
