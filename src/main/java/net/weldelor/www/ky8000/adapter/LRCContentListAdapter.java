package net.weldelor.www.ky8000.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.weldelor.www.ky8000.bean.LRCItem;

/**
 * The player's subtitle list, one row per line in the theme's text colours; the line being played
 * is shown white on blue.
 */
public class LRCContentListAdapter extends BaseAdapter {
	/**
	 * Colours for the row whose item reports isBackground(); every other row keeps the theme's
	 * colours.
	 */
	private static final int TEXT_PLAYING = Color.WHITE;
	private static final int BACKGROUND_PLAYING = 0xFF1E5FB4;

	private Context mContext;
	/**
	 * Kept by reference, not copied, so changes to the caller's list show after
	 * notifyDataSetChanged().
	 */
	private ArrayList<LRCItem> mItems;
	/** The theme's text colours, for the lines not being played. */
	private ColorStateList mNormalText;

	public LRCContentListAdapter(Context context, ArrayList<LRCItem> items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) {
			row = new TextView(mContext);
			row.setPadding(24, 16, 24, 16);
			row.setTextSize(16);
			// Read from the first new row before any setTextColor call, so it holds the theme's
			// colours. Read later, it could record the playing white.
			if (mNormalText == null)
				mNormalText = row.getTextColors();
		}
		LRCItem item = mItems.get(position);
		row.setText(item.getLrccontent());
		// Colour and background are set on every call because a recycled row may last have shown
		// the playing line.
		if (item.isBackground())
			row.setTextColor(TEXT_PLAYING);
		else
			row.setTextColor(mNormalText);
		row.setBackgroundColor(item.isBackground() ? BACKGROUND_PLAYING : Color.TRANSPARENT);
		return row;
	}
}
