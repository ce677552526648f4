/*
 * Activity that shows one lesson's lyric lines with playback controls and highlights the line
 * being heard. Play, pause and continue go to MediaPlayerService by startService with a "msg"
 * extra, while loop mode, seeks and lesson changes go out as broadcasts. Progress, prepared and
 * complete broadcasts come in through MyBroadcastReceiver, which posts them to mHandler; mHandler
 * then moves the seek bar, updates the times and marks the active lyric line. Switching lessons
 * starts a new Content for the new index and finishes this one; the static
 * isClickedNextOrPreLesson and playModeNow let the new page start playback by itself.
 */
package net.weldelor.www.ky8000;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;

import net.weldelor.www.ky8000.adapter.LRCContentListAdapter;
import net.weldelor.www.ky8000.bean.Constant;
import net.weldelor.www.ky8000.bean.LRCItem;
import net.weldelor.www.ky8000.bean.LoopMode;
import net.weldelor.www.ky8000.bean.Resource;
import net.weldelor.www.ky8000.bean.SimpleDownloadInfo;
import net.weldelor.www.ky8000.main.R;
import net.weldelor.www.ky8000.tool.AlertDialogUtils;
import net.weldelor.www.ky8000.tool.DataFormat;
import net.weldelor.www.ky8000.tool.DownloaderManager;
import net.weldelor.www.ky8000.tool.LRCParser;
import net.weldelor.www.ky8000.tool.ResourceLabs;

/**
 * Acts as the click listener for all five buttons, with onClick choosing by view id, and as the
 * item-click listener for the lyric list.
 */
public class Content extends Base implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * 控制操作
     */
    public static final String ACTION_CTL = "net.weldelor.www.ky8000.ctl";

    /**
     * 循环模式
     */
    public static final String ACTION_LOOP_MODE = "net.weldelor.www.ky8000.loop_mode";

    /**
     * seek操作
     */
    public static final String ACTION_SEEK = "net.weldelor.www.ky8000.seek";

    /**
     * 进度条
     */
    public static final int MSG_PROGRESS = 0x1000;

    /**
     * prepared
     */
    public static final int MSG_PREPARED = 0x1001;

    /**
     * 显示对话框
     */
    public static final String ACTION_DIALOG = "net.weldelor.www.ky8000.dialog";
    
    /**
     * 上下课
     */
    public static final String ACTION_UD_LESSON = "net.weldelor.www.ky8000.updown.lesson";
    
    /**
     * 发送msg对象
     */
    public static final String ACTION_MSG = "net.weldelor.www.ky8000.msg";

    private static final String TAG = "ContentActivity" + " ---> ";

    /**
     * Together with isPause, holds the play button state: playing is isPlaying true and isPause
     * false, paused is the reverse, and the code always flips the two together.
     */
    private boolean isPlaying;

    private boolean isPause;

    /**
     * True until the first play request is sent; while it is true the play button sends MSG_PLAY
     * with the lesson index instead of pause or continue. A no-loop completion sets it back to
     * true.
     */
    private boolean isFirstTime = true;

    private Timer timer;

    private Button backButton;

    private Button preLessonButton;

    private Button nextLessonButton;

    /**
     * 不循环，单句循环，单课循环，多课循环的标记
     */
    public static int loopMode = LoopMode.LOOP_MODE_NOLOOP;

    private Button loopButton;

    private Button playPauseButton;

    private TextView currentTimeTextView;

    private TextView totalTimeTextView;

    private SeekBar progressBar;

    private int lessonIndex;

    private Resource resource;

    private SimpleDownloadInfo info;

    private TextView contentTitleTextView;

    private IntentFilter filter;

    private MyBroadcastReceiver receiver;

    /**
     * Parsed lyric lines, in the same list the adapter shows, so setBackground changes appear
     * after notifyDataSetChanged; the time lookups treat the lines as ordered by start time.
     */
    private ArrayList<LRCItem> lrcitems;

    private ListView lrcContentList;

    private LRCContentListAdapter lrcContentListAdapter;

    /**
     * Shown by play() while the audio is being prepared and dismissed when MSG_PREPARED reaches
     * mHandler.
     */
    private AlertDialogUtils dialog;

    /**
     * Index of the active lyric line, -1 until a progress update, a seek or a tap sets it; the
     * sentence loop runs from this line's start to the next line's start.
     */
    public int nowPlayingItem = -1;

    /**
     * Play modes; playModeNow is only ever PLAY_MODE_AUTO in this class, so every lesson switch
     * makes the new page start playing.
     */
    private static int PLAY_MODE_AUTO = 1;
    private static int PLAY_MODE_NOTAUTO = 2;

    private static int playModeNow = PLAY_MODE_AUTO;

    /**
     * Static so that it survives into the Content that preLesson or nextLesson starts: it is set
     * before the switch, read in the new page's onCreate to start playback, and cleared in
     * onResume.
     */
    private static boolean isClickedNextOrPreLesson = false;

    /**
     * Created while the activity is constructed on the main thread, so it runs there. MSG_PROGRESS
     * carries the current position in arg1 and the duration in arg2.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    int current = msg.arg1;
                    int duration = msg.arg2;
                    updateUI(current, duration);
                    break;

                case MSG_PREPARED:
                    dialog.dismissDialog();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        Intent intent = getIntent();
        // The lesson index comes from the list page or from preLesson and nextLesson, and it
        // indexes both the download info and the resource list.
        lessonIndex = intent.getIntExtra("position", -1);
        info = DownloaderManager.instance().getSimpleDownloadInfo(lessonIndex);
        resource = ResourceLabs.instance().obtainResources().get(lessonIndex);
        dialog = new AlertDialogUtils();
     
        // The receiver is registered before initLRC, so it is registered even when the page
        // finishes early, and onDestroy always has something to unregister.
        filter = new IntentFilter();
        filter.addAction("net.weldelor.www.ky8000.action.prepared");
        filter.addAction("net.weldelor.www.ky8000.action.progress");
        filter.addAction("net.weldelor.www.ky8000.action.complete");
        receiver = new MyBroadcastReceiver();
        registerReceiver(receiver, filter);
        // initLRC must run before initView, because the adapter built there is handed lrcitems.
        // After a failure initLRC has finished the page, and nothing is left to show.
        initLRC();
        if (isFinishing()) {
            return;
        }
        initView();
        // 如果是自动播放模式且点击了上下课，则自动播放该课
        if (isClickedNextOrPreLesson == true) {
            if (playModeNow == PLAY_MODE_AUTO) {
                playPauseButton.performClick();
            }
        }
        // When MediaPlayerService.isPlaying is set and its lessonIndex is this lesson, the page
        // opens in the playing state, so the next press pauses instead of restarting the audio.
        if (MediaPlayerService.isPlaying == true) {
            if (MediaPlayerService.lessonIndex == lessonIndex) {
                isFirstTime = false;
                isPlaying = true;
                isPause = false;
                playPauseButton.setBackgroundResource(R.drawable.pausebtn_s);
            }
        }
    }



    private void initView() {
        currentTimeTextView = (TextView) findViewById(R.id.progress_current_time);
        totalTimeTextView = (TextView) findViewById(R.id.progress_total_time);
        contentTitleTextView = (TextView) findViewById(R.id.content_title);
        contentTitleTextView.setText(resource.getFlag() + " " + resource.getTitle());

        progressBar = (SeekBar) findViewById(R.id.progress_bar);
        progressBar.setOnSeekBarChangeListener(new SeekBarChangeListener());

        backButton = (Button) findViewById(R.id.back_btn);
        preLessonButton = (Button) findViewById(R.id.pre_lesson);
        nextLessonButton = (Button) findViewById(R.id.next_lesson);
        playPauseButton = (Button) findViewById(R.id.play_and_pause_btn);
        loopButton = (Button) findViewById(R.id.audio_loop);

        backButton.setOnClickListener(this);
        preLessonButton.setOnClickListener(this);
        nextLessonButton.setOnClickListener(this);
        loopButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        lrcContentList = (ListView) findViewById(R.id.lrc_content_list);
        lrcContentListAdapter = new LRCContentListAdapter(mContext, lrcitems);
        lrcContentList.setAdapter(lrcContentListAdapter);
        lrcContentList.setOnItemClickListener(this);
    }

    /**
     * 
     * 初始化LRC
     */
    private void initLRC() {
        boolean isok = true;
        try {
            // Finds the lyric resource through reflection: the R.raw field named by
            // resource.getLrcname() holds the resource id, and a missing name throws
            // NoSuchFieldException, which is caught below.
            Field field = R.raw.class.getField(resource.getLrcname());
            // The field is static, so getInt ignores the R.raw instance passed to it.
            int resid = field.getInt(new R.raw());
            lrcitems = LRCParser.parse(mContext, resid);
        } catch (Exception e) {
            e.printStackTrace();
            isok = false;
        }
        // finish() only schedules the teardown, which is why onCreate checks isFinishing() before
        // building the view.
        if (isok == false) {
            showToast(R.string.lrc_init_failure);
            finish();
        }
    }

    /**
     * 更新ui
     */
    private void updateUI(int currentTime, int duration) {
        // The maximum is set before the progress, so a longer duration does not clamp the new
        // progress to the old maximum.
        progressBar.setMax(duration);
        progressBar.setProgress(currentTime);
        currentTimeTextView.setText(DataFormat.formatSecond(currentTime));
        totalTimeTextView.setText(DataFormat.formatSecond(duration));

        findLRCItemAndRendering(currentTime);
    }

    /**
     * 
     * 查找当前时间对应的歌词行，高亮显示并滚动列表
     */
    private void findLRCItemAndRendering(int currenttime) {
        // Picks the line that was active at currenttime: the first line starting after it,
        // stepped back one. For example, with starts 0, 5000, 9000 and currenttime 6000, the loop
        // finds index 2 and the line shown is 1. If no line starts after it, the last line is
        // the active one. An empty list throws at get().
        int index = lrcitems.size();
        for (int i = 0; i < lrcitems.size(); i++) {
            if (currenttime < lrcitems.get(i).getStarttime()) {
                index = i;
                break;
            }
        }
        index--;
        index = index < 0 ? 0 : index;
        index = index > lrcitems.size() - 1 ? lrcitems.size() - 1 : index;
        int position = index;
        // Every highlight is cleared first, so exactly one line is marked after the update.
        for (int i = 0; i < lrcitems.size(); i++) {
            lrcitems.get(i).setBackground(false);
        }
        lrcitems.get(position).setBackground(true);
        lrcContentListAdapter.notifyDataSetChanged();

        // Scrolling to two rows above the active line keeps it near the top and in view.
        // nowPlayingItem holds the active line.
        int scrollRow = position;
        scrollRow -= 2;
        scrollRow = scrollRow < 0 ? 0 : scrollRow;
        nowPlayingItem = position;
        lrcContentList.setSelection(scrollRow);
    }

    /**
     *
     * 返回指定时间对应的LRC列表定位
     * @param currenttime
     * @return 指定时间在LRC列表中的定位
     */
    private int findLRCItem(int currenttime) {
        // Same lookup as findLRCItemAndRendering without touching the UI. It returns the scroll
        // row (active line minus 2, at least 0) and sets nowPlayingItem to the active line.
        int index = lrcitems.size();
        for (int i = 0; i < lrcitems.size(); i++) {
            if (currenttime < lrcitems.get(i).getStarttime()) {
                index = i;
                break;
            }
        }
        index--;
        index = index < 0 ? 0 : index;
        index = index > lrcitems.size() - 1 ? lrcitems.size() - 1 : index;
        int position = index;
        int scrollRow = position;
        scrollRow -= 2;
        scrollRow = scrollRow < 0 ? 0 : scrollRow;
        nowPlayingItem = position;
        return scrollRow;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.pre_lesson:
                preLesson();
                break;
            case R.id.play_and_pause_btn:
                // The first press sends MSG_PLAY; after that each press alternates between
                // MSG_PAUSE and MSG_CONTINUE, as decided by isPlaying and isPause.
                if (isFirstTime == true) {
                    play();
                    isFirstTime = false;
                    isPlaying = true;
                    isPause = false;
                } else {
                    if (isPlaying == true) {
                        playPauseButton
                                .setBackgroundResource(R.drawable.playbtn_s);
                        // Commands to the service name MediaPlayerService as an explicit class and
                        // carry the command in the "msg" extra.
                        Intent intent = new Intent(
                                "net.weldelor.www.ky8000.service.flag").setClass(this, MediaPlayerService.class);
                        intent.putExtra("msg", Constant.MSG_PAUSE);
                        startService(intent);
                        isPlaying = false;
                        isPause = true;
                    } else if (isPause == true) {
                        playPauseButton
                                .setBackgroundResource(R.drawable.pausebtn_s);
                        Intent intent = new Intent(
                                "net.weldelor.www.ky8000.service.flag").setClass(this, MediaPlayerService.class);
                        intent.putExtra("msg", Constant.MSG_CONTINUE);
                        startService(intent);
                        isPlaying = true;
                        isPause = false;
                    }
                }
                break;
            case R.id.next_lesson:
                nextLesson();
                break;
            case R.id.audio_loop:
                changeLoopMode();
                break;
        }
    }

    /**
     * 
     * 开始播放音频并显示对话框
     */
    private void play() {
        // The dialog stays up until a prepared broadcast comes in and mHandler dismisses it.
        dialog.showDialog(mContext);
        playPauseButton.setBackgroundResource(R.drawable.pausebtn_s);
        Intent intent = new Intent("net.weldelor.www.ky8000.service.flag").setClass(this, MediaPlayerService.class);
        intent.putExtra("msg", Constant.MSG_PLAY);
        intent.putExtra("index", lessonIndex);
        startService(intent);
    }

    /**
     * 
     *循环模式点击后的切换
     */
    private void changeLoopMode() {
        // Each press steps no loop, sentence, lesson, all lessons and back to no loop, and
        // broadcasts the new mode; only the sentence step adds the "start" and "end" bounds.
        Intent intent = new Intent();
        intent.setAction(ACTION_LOOP_MODE);
        if (loopMode == LoopMode.LOOP_MODE_NOLOOP) {
            loopMode = LoopMode.LOOP_MODE_DANJU;
            loopButton.setBackgroundResource(R.drawable.button_cycle_sentence);
            // The active line (line 0 before any progress), capped at the last line. An end of
            // -1 means loop to the end of the audio.
            int index = Math.max(0, Math.min(nowPlayingItem, lrcitems.size() - 1));
            intent.putExtra("start", lrcitems.get(index).getStarttime());
            if (index == lrcitems.size() - 1) {
                intent.putExtra("end", -1);
            } else {
                intent.putExtra("end", lrcitems.get(index + 1).getStarttime());
            }
            Toast.makeText(getApplicationContext(), "当前为单句循环模式",
                    Toast.LENGTH_SHORT).show();
        } else if (loopMode == LoopMode.LOOP_MODE_DANJU) {
            loopMode = LoopMode.LOOP_MODE_ONE;
            loopButton.setBackgroundResource(R.drawable.button_cycle_artical);
            Toast.makeText(getApplicationContext(), "当前为单课循环模式",
                    Toast.LENGTH_SHORT).show();
        } else if (loopMode == LoopMode.LOOP_MODE_ONE) {
            loopMode = LoopMode.LOOP_MODE_ALL;
            loopButton.setBackgroundResource(R.drawable.button_cycle_all);
            Toast.makeText(getApplicationContext(), "当前为多课循环模式",
                    Toast.LENGTH_SHORT).show();
        } else if (loopMode == LoopMode.LOOP_MODE_ALL) {
            loopMode = LoopMode.LOOP_MODE_NOLOOP;
            loopButton.setBackgroundResource(R.drawable.button_cycle_no);
            Toast.makeText(getApplicationContext(), "当前为不循环模式",
                    Toast.LENGTH_SHORT).show();
        }
        // The mode is sent on every step, so receivers always learn the current loop mode.
        intent.putExtra("mode", loopMode);
        sendBroadcast(intent);
    }


     /**
     *
     * 切换到上一课
     */
    private void preLesson() {
        // The flag is set before the bounds check, so it is also true when no switch happens,
        // until onResume clears it.
        isClickedNextOrPreLesson = true;

        lessonIndex--;
        // At the first lesson the index goes back to 0 and only a toast is shown.
        if (lessonIndex < 0) {
            lessonIndex = 0;
            showToast(R.string.is_first_lesson);
        } else {
            // Receivers get the new lesson index first; then a fresh Content is opened for that
            // index and this page finishes.
            Intent i = new Intent(ACTION_UD_LESSON);
            i.putExtra("lessonIndex", lessonIndex);
            sendBroadcast(i);

            Intent intent = new Intent(Content.this, Content.class);
            intent.putExtra("position", lessonIndex);
            startActivity(intent);

            finish();
        }
    }

    /**
     *
     * 切换到下一课
     */
    private void nextLesson() {
        isClickedNextOrPreLesson = true;

        lessonIndex++;
        // The upper bound is the size of the resource list minus one; at the last lesson the index
        // stays there and only a toast is shown.
        if (lessonIndex > (ResourceLabs.instance().obtainResources().size() - 1)) {
            lessonIndex = ResourceLabs.instance().obtainResources().size() - 1;
            showToast(R.string.is_last_lesson);
        } else {
            Intent i = new Intent(ACTION_UD_LESSON);
            i.putExtra("lessonIndex", lessonIndex);
            sendBroadcast(i);

            Intent intent = new Intent(Content.this, Content.class);
            intent.putExtra("position", lessonIndex);
            startActivity(intent);

            finish();
        }
    }

    /**
     * 点击文本按照指定的时间重新进行播放
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // position indexes lrcitems directly because the adapter shows that very list, and the
        // tapped line's start time becomes the seek target.
        int time = lrcitems.get(position).getStarttime();
        // The tapped line becomes the active one and bounds the sentence loop.
        nowPlayingItem = position;
        Intent intent = new Intent(ACTION_SEEK);
        intent.putExtra("current", time);
        intent.putExtra("index", position);
        int index = Math.max(0, Math.min(nowPlayingItem, lrcitems.size() - 1));
        intent.putExtra("start", lrcitems.get(index).getStarttime());
        if (index == lrcitems.size() - 1) {
            intent.putExtra("end", -1);
        } else {
            intent.putExtra("end", lrcitems.get(index + 1).getStarttime());
        }
        sendBroadcast(intent);

    }

    /**
     * 进度条
     *
     */
    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            // Only drags by the user seek; setProgress calls from updateUI also reach this
            // listener, but with fromUser false, and are ignored.
            if (fromUser == true) {
                Intent intent = new Intent(ACTION_SEEK);
                intent.putExtra("current", progress);
                int scrollRow = findLRCItem(progress);
                // The "index" extra here is the scroll row from findLRCItem, which is the active
                // line minus 2 and at least 0. For a drag to 6000 with lines starting at 0, 5000
                // and 9000 the active line is 1 and the row sent is 0.
                intent.putExtra("index", scrollRow);
                // nowPlayingItem was just set by findLRCItem to the active line, which bounds
                // the sentence loop.
                int index = Math.max(0, Math.min(nowPlayingItem, lrcitems.size() - 1));
                intent.putExtra("start", lrcitems.get(index).getStarttime());
                if (index == lrcitems.size() - 1) {
                    intent.putExtra("end", -1);
                } else {
                    intent.putExtra("end", lrcitems.get(index + 1)
                            .getStarttime());
                }
                sendBroadcast(intent);

            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        // Cleared once the page is shown, after onCreate has read it, so a later plain opening of
        // a lesson does not start playback by itself.
        isClickedNextOrPreLesson = false;

    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);

    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * 广播接收器
     *
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Missing extras default to -1, and progress and prepared are passed on to mHandler as
            // messages.
            if (action.equals("net.weldelor.www.ky8000.action.progress")) {
                int current = intent.getIntExtra("current", -1);
                int duration = intent.getIntExtra("duration", -1);
                Message msg = Message.obtain();
                msg.what = MSG_PROGRESS;
                msg.arg1 = current;
                msg.arg2 = duration;
                mHandler.sendMessage(msg);
            } else if (action.equals("net.weldelor.www.ky8000.action.prepared")) {
                Message msg = Message.obtain();
                msg.what = MSG_PREPARED;
                mHandler.sendMessage(msg);
            } else if (action.equals("net.weldelor.www.ky8000.action.complete")) {
                // In no-loop mode the page goes back to its first-play state, so the next press
                // sends MSG_PLAY again. In all-lessons mode it moves on through nextLesson, which
                // stops at the last lesson with a toast. Any other mode changes nothing here.
                int mode = intent.getIntExtra("mode", -1);
                // 0: 不循环，3: 多课循环
                if (mode == LoopMode.LOOP_MODE_NOLOOP) {
                    playPauseButton.setBackgroundResource(R.drawable.playbtn_s);
                    progressBar.setProgress(0);
                    currentTimeTextView.setText("00:00");
                    isPlaying = false;
                    isPause = true;
                    isFirstTime = true;
                } else if (mode == LoopMode.LOOP_MODE_ALL) {
                    nextLesson();
                }
            }
        }
    }
}
