/*
 * Builds the lesson list by streaming the bundled catalogue asset through a pull parser. Each
 * lesson start tag becomes one Resource, kept in document order.
 */
package net.weldelor.www.ky8000.tool;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import net.weldelor.www.ky8000.bean.Resource;

/**
 * Reads the lesson catalogue shipped in the assets: one &lt;lesson flag title lrcname mp3name/&gt;
 * element per lesson, in list order.
 */
public class ResourceXMLParser {
	private static final String TAG = "ResourceXMLParser";
	private static final String CATALOGUE = "resources.xml";

	/**
	 * Returns null when the catalogue cannot be read.
	 */
	public static ArrayList<Resource> parse(Context context) {
		ArrayList<Resource> resources = new ArrayList<Resource>();
		InputStream is = null;
		try {
			is = context.getAssets().open(CATALOGUE);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			// Walks every parser event until the end of the document; end tags, text and tags
			// other than lesson are passed over.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
					.next()) {
				if (event == XmlPullParser.START_TAG && "lesson".equals(parser.getName())) {
					Resource resource = new Resource();
					// An attribute missing from the element leaves that property null rather than
					// failing the parse.
					resource.setFlag(parser.getAttributeValue(null, "flag"));
					resource.setTitle(parser.getAttributeValue(null, "title"));
					resource.setLrcname(parser.getAttributeValue(null, "lrcname"));
					resource.setMp3name(parser.getAttributeValue(null, "mp3name"));
					resources.add(resource);
				}
			}
			is.close();
		} catch (Exception e) {
			Log.e(TAG, "catalogue not read", e);
			return null;
		}
		return resources;
	}
}
