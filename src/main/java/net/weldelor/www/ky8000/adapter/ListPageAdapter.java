/*
 * Backs the lesson ListView with a map of download states keyed by row position. getView inflates
 * or reuses a row and fills in the number and title. It shows the play status of the lesson that
 * MediaPlayerService marks, and sets the button and progress text through
 * setButtonAndProgressViewStatus. A single row can be refreshed without a full redraw. The caller
 * sends that row's position as msg.what to the handler from obtainHandler, and updateView then
 * redraws the row from DownloaderManager's current info if it is on screen.
 */
package net.weldelor.www.ky8000.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;

import net.weldelor.www.ky8000.MediaPlayerService;
import net.weldelor.www.ky8000.StartDownloadListener;
import net.weldelor.www.ky8000.StopDownloadListener;
import net.weldelor.www.ky8000.bean.SimpleDownloadInfo;
import net.weldelor.www.ky8000.db.DownloadInfoDB;
import net.weldelor.www.ky8000.main.R;
import net.weldelor.www.ky8000.tool.DataFormat;
import net.weldelor.www.ky8000.tool.DownloaderManager;

public class ListPageAdapter extends BaseAdapter {
	private static final String TAG = ListPageAdapter.class.getSimpleName();
	/**
	 * Keeps a row's child views in its tag, so a reused row skips findViewById.
	 */
	private static class ViewHolder{
		public TextView lessonNumberTextView;
		public TextView lessonTitleTextView;
		public Button logicButton;
		public TextView  progressTextView;
		public TextView playStatusTextView;
	}
	private LayoutInflater inflater;
	/**
	 * Keyed by row position; getCount, getItem and getView look rows up by that int, so keys are
	 * expected to run from 0 to size minus one.
	 */
	private LinkedHashMap<Integer, SimpleDownloadInfo> mInfos;
	private Animation anim;
	private Handler mHandler;
	private Context mContext;
	private ListView mListView;
	public ListPageAdapter(Context ct,ListView lv,LinkedHashMap<Integer, SimpleDownloadInfo> infolist){
		mContext = ct;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInfos = infolist;
		mHandler = getHandler();
		mListView = lv;
	}
	@Override
	public int getCount() {
		return mInfos.size();
	}

	@Override
	public Object getItem(int position) {
		// Position is autoboxed to an Integer key; a key with no entry gives null.
		return mInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder = null;
		// A null convertView means no row can be recycled, so a new one is inflated and its holder
		// is stored as the tag.
		if(convertView ==  null){
			convertView = inflater.inflate(R.layout.activity_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.lessonNumberTextView = (TextView)convertView.findViewById(R.id.lesson_number);
			viewHolder.lessonTitleTextView = (TextView)convertView.findViewById(R.id.lesson_title);
			viewHolder.logicButton = (Button)convertView.findViewById(R.id.item_logic_btn);
			viewHolder.progressTextView = (TextView)convertView.findViewById(R.id.item_logic_progress);
			viewHolder.playStatusTextView = (TextView)convertView.findViewById(R.id.play_status);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		viewHolder.lessonNumberTextView.setText(mInfos.get(position).getFlag());
		viewHolder.lessonTitleTextView.setText(mInfos.get(position).getTitle());
		
		/******************设置播放状态  正在播放 和 暂停播放 ******************/
		if(MediaPlayerService.isPlaying^MediaPlayerService.isPause){//正在播放或者暂停播放
			if(position == MediaPlayerService.lessonIndex){
				if(MediaPlayerService.isPlaying){
					viewHolder.playStatusTextView.setText("正在播放音频");
				}else if(MediaPlayerService.isPause){
					viewHolder.playStatusTextView.setText("音频暂停中");
				}
			}
		}
		// Clears the label on every other row, since a recycled view may still show the text from
		// the playing row.
		if(position != MediaPlayerService.lessonIndex){
			viewHolder.playStatusTextView.setText("");
		}
		/*******************设置结束  *******************************/
		int status = mInfos.get(position).getStatus();
		setButtonAndProgressViewStatus(viewHolder,position,status);
		return convertView;
	}
	private void setButtonAndProgressViewStatus(ViewHolder vh,int pos,int status){
		// A reused row keeps the listener of the lesson it showed before; each state sets its own.
		vh.logicButton.setOnClickListener(null);
		// Rows 0 and 1 always get the play button, empty progress text and no listener, whatever
		// their status.
		if(pos == 0|| pos ==1 ){
			vh.logicButton.setBackgroundResource(R.drawable.button_list_play);
			vh.progressTextView.setText("");
		}else{
			
			switch(status){
				case DownloadInfoDB.DOWNLOAD_STATUS_INIT: // 未下载
					vh.logicButton.setBackgroundResource(R.drawable.button_list_download);
					vh.logicButton.setOnClickListener(new StartDownloadListener(DownloaderManager.instance().getDownloader(pos)));
					vh.progressTextView.setText("点击下载");
					break;
				case DownloadInfoDB.DOWNLOAD_STATUS_DOWNLOADED: // 已下载完成
					vh.logicButton.setBackgroundResource(R.drawable.button_list_play);
					vh.progressTextView.setText("");
					break;
				case DownloadInfoDB.DOWNLOAD_STATUS_PAUSED: // 已暂停
					vh.logicButton.setBackgroundResource(R.drawable.button_list_goon);
					vh.logicButton.setOnClickListener(new StartDownloadListener(DownloaderManager.instance().getDownloader(pos)));
					vh.progressTextView.setText("继续下载");
					break;
				case DownloadInfoDB.DOWNLOAD_STATUS_DOWNLOADING: // 下载中
					vh.logicButton.setBackgroundResource(R.drawable.button_list_pause);
					vh.logicButton.setOnClickListener(new StopDownloadListener(DownloaderManager.instance().getDownloader(pos)));
					// The percentage is built from this row's current and total counts in mInfos.
					vh.progressTextView.setText(DataFormat.transToPercent(	
							mInfos.get(pos).getCurrent(), mInfos.get(pos).getTotal()));
					break;
				case DownloadInfoDB.DOWNLOAD_STATUS_ERROR: // 下载出错
					vh.logicButton.setBackgroundResource(R.drawable.button_list_goon);
					vh.logicButton.setOnClickListener(new StartDownloadListener(DownloaderManager.instance().getDownloader(pos)));
					vh.progressTextView.setText("下载出错");
					break;
				// An unknown status leaves the button without a listener and keeps the background
				// and text the reused row already had.
				default:
					break;
				}
		}
		
	}
	
	
	
	/**
	 * Runs on the thread that built the adapter; here msg.what carries a row position, not a
	 * message type.
	 */
	private Handler getHandler(){
		return new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				updateView(msg.what);
			}
		};
	}
	/**
	 * Hands out the row-refresh handler; a message whose what is a row position redraws that row.
	 */
	public Handler obtainHandler(){
		return mHandler;
	}
	private void updateView(int pos){
		// Turns the list position into a child index among laid-out rows; e.g. first visible 10
		// and pos 13 gives child 3. Rows above the screen, or more than 8 below the first visible
		// row, are skipped.
		int first  = mListView.getFirstVisiblePosition();
		int index  = pos - first;
		if(index<0||index>8){
			return;
		}
		View view = mListView.getChildAt(index);
		// getChildAt gives null when fewer rows are laid out than the index.
		if(view == null){
			return;
		}
		ViewHolder vh = (ViewHolder)view.getTag();
		// Status comes from DownloaderManager rather than mInfos, while the percentage shown for
		// downloading rows still reads mInfos.
		SimpleDownloadInfo info = DownloaderManager.instance().getSimpleDownloadInfo(pos);
		setButtonAndProgressViewStatus(vh,pos,info.getStatus());
	}
}
