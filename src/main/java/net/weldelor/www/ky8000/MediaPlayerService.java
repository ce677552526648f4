/*
 * Plays one lesson's audio at a time for the app's activities through a single MediaPlayer.
 * Activities start it with command intents (play, pause, resume, record the visible position) and
 * steer it with broadcasts registered in onCreate (loop mode, seek, lesson change); the static
 * lessonIndex, dynimicPosition, isPlaying and isPause fields are shared with them. play() picks an
 * asset, a downloaded file or a network stream and prepares it asynchronously; the prepared
 * listener then starts playback. A one-second Timer broadcasts progress, the completion listener
 * applies the loop mode, and a self-restarting CountDownTimer repeats an A-B section.
 */
package net.weldelor.www.ky8000;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import net.weldelor.www.ky8000.bean.Constant;
import net.weldelor.www.ky8000.bean.LoopMode;
import net.weldelor.www.ky8000.bean.SimpleDownloadInfo;
import net.weldelor.www.ky8000.db.DownloadInfoDB;
import net.weldelor.www.ky8000.tool.DownloaderManager;

public class MediaPlayerService extends Service {

    private static final String TAG = "MediaPlayerService";
    /**
     * Index of the lesson loaded in the player; it stays -1 until a play command or a lesson
     * change sets it.
     */
    public static int lessonIndex = -1;
    /**
     * Position last reported by the list page or by a lesson change; progress is broadcast only
     * while it equals lessonIndex.
     */
    public static int dynimicPosition = -1;
    private int loopMode = LoopMode.LOOP_MODE_NOLOOP;
    public static boolean isPlaying = false;
    public static boolean isPause = false;
    //自定义的播放广播Action
    public static final String ACTION_PREPARED = "net.weldelor.www.ky8000.action.prepared";
    public static final String ACTION_PROGRESS = "net.weldelor.www.ky8000.action.progress";
    public static final String ACTION_COMPLETE = "net.weldelor.www.ky8000.action.complete";


    private MediaPlayer player;
    private Timer timer;
    /**
     * The current A-B repeat timer; repeatAToB replaces it each round, so cancelling whatever this
     * field holds stops the repetition.
     */
    private CountDownTimer cdt;
    private BroadcastReceiver playerReceiver;
    private IntentFilter filter;
    private Handler mHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayerCompleteListener()); // 播放完毕的监听
        //注册播放相关广播接收器
        playerReceiver = new PlayerReceiver();
        filter = new IntentFilter();
        filter.addAction("net.weldelor.www.ky8000.ctl");
        filter.addAction("net.weldelor.www.ky8000.loop_mode");
        filter.addAction("net.weldelor.www.ky8000.seek");
        filter.addAction("net.weldelor.www.ky8000.updown.lesson");
        registerReceiver(playerReceiver, filter);
        Log.d(TAG, "服务启动了!");
        //启动timer,播放进度通知
        startTimer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Commands: 1 plays the "index" extra from the start, 2 pauses, 3 resumes, 100 only
        // records the on-screen position. A restart by the system brings no intent and no command.
        int msg = intent == null ? -1 : intent.getIntExtra("msg", -1);
        if (msg == Constant.MSG_PLAY) {
            lessonIndex = intent.getIntExtra("index", -1);
            Log.d(TAG, "dynimic-position:" + dynimicPosition + ",lessonIndex" + lessonIndex);
            play(0);
            Log.d(TAG, "开始播放,lessonIndex=" + lessonIndex);
        } else if (msg == Constant.MSG_PAUSE) {
            pause();
            Log.d(TAG, "暂停播放");
        } else if (msg == Constant.MSG_CONTINUE) {
            Log.d(TAG, "dynimic-position:" + dynimicPosition + ",lessonIndex" + lessonIndex);
            resume();
            Log.d(TAG, "继续播放");
        } else if (msg == Constant.MSG_DYNIMIC_POSITION) {
            dynimicPosition = intent.getIntExtra("dynimic_pos", -1);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 播放
     */
    private void play(int currentTime) {
        // Positions 0 and 1 play from bundled assets. Other lessons play from the SD-card copy
        // when their status is downloaded, and otherwise stream. currentTime is the offset applied
        // once prepared, 0 for a fresh play. Any exception is printed and leaves the player
        // without a prepared source.
        try {
            // reset returns a player that already had a source to the idle state, which
            // setDataSource requires.
            player.reset();
            if (lessonIndex == 0 || lessonIndex == 1) {
                String s = "";
                if (lessonIndex == 0) {
                    s = "mp3_01.mp3";
                } else {
                    s = "mp3_02.mp3";
                }
                Log.e(TAG, "播放" + s);
                AssetFileDescriptor fd = getAssets().openFd(s);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                        fd.getLength());
                // The player keeps its own reference once setDataSource returns, so the asset
                // descriptor can be closed here.
                fd.close();
                Log.d(TAG, "setDataSource -> assets");
            } else {
                SimpleDownloadInfo info = DownloaderManager.instance().getSimpleDownloadInfo(lessonIndex);
                if (info.getStatus() == DownloadInfoDB.DOWNLOAD_STATUS_DOWNLOADED) {
                    player.setDataSource("/sdcard/ting_kouyu8000/" + info.getMp3Name() + ".mp3");
                    Log.d(TAG, "setDataSource -> sdcard");
                } else {
                    player.setDataSource("http://online2.audio.example/android/kouyu8000/" + info.getMp3Name() + ".mp3");
                    Log.d(TAG, "setDataSource -> network");
                }
            }

            //加载完毕的监听
            player.setOnPreparedListener(new MediaPlayerPreparedListener(currentTime));  //预加载
            // prepareAsync returns at once; starting playback, the prepared broadcast and the seek
            // to currentTime happen later in MediaPlayerPreparedListener.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 暂停
     */
    private void pause() {
        // pause acts only while the player is playing, and resume acts only after such a pause, so
        // a resume command that arrives during preparation or after completion does nothing.
        if (player != null && player.isPlaying()) {
            player.pause();
            isPause = true;
            isPlaying = false;
        }
    }

    /**
     * 继续播放
     */
    private void resume() {
        if (isPause) {
            player.start();
            isPause = false;
            isPlaying = true;
        }
    }

    /**
     * 播放进度的timer定时器
     */
    private void startTimer() {
        timer = new Timer();
        final Intent intent = new Intent(ACTION_PROGRESS);
        // Runs on the Timer's own thread every 1000 ms, starting at once; the single Intent is
        // reused, and each tick overwrites its extras with position and duration in milliseconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Progress goes out only while the player is playing the lesson at the last
                // reported position, so a page showing another lesson receives none.
                if (player != null && player.isPlaying()
                        && dynimicPosition == lessonIndex) {
                    intent.putExtra("current", player.getCurrentPosition());
                    intent.putExtra("duration", player.getDuration());
                    sendBroadcast(intent);
                }
            }
        }, 0, 1000);

    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * 重复播放一段区间(轮播)
     *
     * @param startTime
     * @param endTime
     */
    private void repeatAToB(final int startTime, final int endTime) {
        // Seeks to the start, waits endTime - startTime milliseconds, then calls itself with the
        // same bounds. With start 2000 and end 5000, playback jumps back to 2000 every 3000 ms
        // until cdt is cancelled. Ticks are ignored, so the 1000 ms interval has no effect.
        player.seekTo(startTime);
        cdt = new CountDownTimer(endTime - startTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                repeatAToB(startTime, endTime);//递归
            }
        };
        cdt.start();
    }

    @Override
    public void onDestroy() {
        //销毁后台服务
        unregisterReceiver(playerReceiver);
        // The A-B timer is cancelled before the player is released, so its next finish cannot seek
        // a released player.
        if (cdt != null) {
            cdt.cancel();
            cdt = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        stopTimer();
        Log.e(TAG, "service停止了");
        super.onDestroy();
    }

    //MediaPlayer准备完毕的监听
    private class MediaPlayerPreparedListener implements MediaPlayer.OnPreparedListener {
        private int mCurrentTime;

        public MediaPlayerPreparedListener(final int currentTime) {
            this.mCurrentTime = currentTime;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            //准备完毕,开始播放
            player.start();
            Intent intent = new Intent(ACTION_PREPARED);  //播放准备好的广播
            sendBroadcast(intent);
            // The seek runs after start, so play(30000), triggered by a seek broadcast while not
            // playing, continues from about 30 seconds in.
            if (mCurrentTime > 0) {   //跳转到指定进度
                player.seekTo(mCurrentTime);
            }
            isPlaying = true;
            isPause = false;

        }
    }

    //MediaPlayer播放完毕的监听
    private class MediaPlayerCompleteListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // No-loop and loop-all only broadcast completion with the mode and leave the next step
            // to the receiver; loop-one restarts from 0 inside the service. Any other mode,
            // including LOOP_MODE_DANJU, does nothing here.
            if (loopMode == LoopMode.LOOP_MODE_NOLOOP) {
                //模式0--播放完毕通知
                Intent intent = new Intent(ACTION_COMPLETE);  //播放完毕的广播
                intent.putExtra("mode", LoopMode.LOOP_MODE_NOLOOP);
                sendBroadcast(intent);
            } else if (loopMode == LoopMode.LOOP_MODE_ONE) {
                //单曲轮播
                player.seekTo(0);
                player.start();
            } else if (loopMode == LoopMode.LOOP_MODE_ALL) {
                //模式3--播放完毕通知
                Intent intent = new Intent(ACTION_COMPLETE);  //播放完毕的广播
                intent.putExtra("mode", LoopMode.LOOP_MODE_ALL);
                sendBroadcast(intent);
            }
        }
    }

    //播放相关广播接收器
    private class PlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("net.weldelor.www.ky8000.ctl")) {
                //不做处理
            } else if (action.equals("net.weldelor.www.ky8000.loop_mode")) {
                //轮播设置
                loopMode = intent.getIntExtra("mode", -1);
                // Entering LOOP_MODE_DANJU starts an A-B repeat only while audio is playing, from
                // the start extra to the end extra, where a missing end means the whole track. Any
                // other mode cancels a running repeat.
                if (loopMode == LoopMode.LOOP_MODE_DANJU) {
                    //AB播放
                    if (player != null && player.isPlaying()) {
                        if (cdt != null) {
                            cdt.cancel();
                            cdt = null;
                        }
                        int startTime = intent.getIntExtra("start", -1);
                        int endTime = intent.getIntExtra("end", -1);
                        if (endTime == -1) {
                            endTime = player.getDuration();
                        }
                        repeatAToB(startTime, endTime);
                    }
                } else {
                    if (cdt != null) {
                        cdt.cancel();
                        cdt = null;
                    }
                }
            } else if (action.equals("net.weldelor.www.ky8000.seek")) {
                //seek控制
                final int current = intent.getIntExtra("current", -1);
                Log.d(TAG, "ACTION_SEEK:" + current);

                // While playing in LOOP_MODE_DANJU, a seek restarts the A-B repeat with the new
                // bounds and current is not used. In other modes it cancels any repeat and seeks
                // to current. When not playing, including while paused, play(current) reloads the
                // lesson at lessonIndex and starts from current.
                if (player != null && player.isPlaying()) {
                    if (loopMode == LoopMode.LOOP_MODE_DANJU) {
                        if (cdt != null) {
                            cdt.cancel();
                            cdt = null;
                        }
                        final int startTime = intent.getIntExtra("start", -1);
                        final int endTime = intent.getIntExtra("end", -1);
                        if (endTime == -1) {
                            repeatAToB(startTime, player.getDuration());
                        } else {
                            repeatAToB(startTime, endTime);
                        }
                    } else {
                        if (cdt != null) {
                            cdt.cancel();
                            cdt = null;
                        }
                        player.seekTo(current);
                    }
                } else if (player != null) {
                    play(current);
                }
            } else if (action.equals("net.weldelor.www.ky8000.updown.lesson")) {
                // A lesson change stops any A-B repeat and records the new index as both
                // positions; this branch does not load or play it. Leaving LOOP_MODE_DANJU also
                // resets Content's static mode so both sides agree.
                if (cdt != null) {
                    cdt.cancel();
                    cdt = null;
                }
                final int index = intent.getIntExtra("lessonIndex", -1);
                dynimicPosition = index;
                lessonIndex = index;
                if (loopMode == LoopMode.LOOP_MODE_DANJU) {
                    loopMode = LoopMode.LOOP_MODE_NOLOOP;
                    Content.loopMode = LoopMode.LOOP_MODE_NOLOOP;//同步播放页面的循环模式
                }
            }
        }
    }
}
