/*
 * Shows the lesson list and drives audio downloads for it. onCreate loads every entry from
 * DownloadInfoDB, marks the first two (built-in audio) as downloaded, and hands the map to the
 * DownloaderManager singleton. It then registers one Downloader per remaining entry, each
 * reporting progress to the list adapter's handler. Tapping an item opens Content and tells
 * MediaPlayerService which position is on screen. The batch button toggles a background thread
 * that polls every half second, starts idle unfinished Downloaders and reports completion through
 * mHandler; onDestroy stops that thread, the service and all downloaders.
 */
package net.weldelor.www.ky8000;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

import java.util.Collection;
import java.util.LinkedHashMap;

import net.weldelor.www.ky8000.adapter.ListPageAdapter;
import net.weldelor.www.ky8000.bean.Constant;
import net.weldelor.www.ky8000.bean.SimpleDownloadInfo;
import net.weldelor.www.ky8000.db.DownloadInfoDB;
import net.weldelor.www.ky8000.main.R;
import net.weldelor.www.ky8000.tool.Downloader;
import net.weldelor.www.ky8000.tool.DownloaderManager;

public class List extends Base implements AdapterView.OnItemClickListener {

    private static final String TAG = "ListActivity ---> ";
    private ListView resourcesListView;
    private ListPageAdapter adapter;
    private Button batchDownload;
    /**
     * True while a batch run is switched on; each button tap flips it, and mHandler clears it once
     * every entry is downloaded.
     */
    private boolean isClicked = false;
    /**
     * Written on the UI thread by the click handler and onDestroy, and read by the batch thread;
     * the thread checks it once per pass, so a stop takes effect within about one sleep.
     */
    private volatile boolean threadRunning = true;
    private long lastBackPressMillis;
    private DownloadInfoDB db;
    /**
     * Entries read from DownloadInfoDB; onCreate looks up keys 0 and 1 in it, and initDownloaders
     * walks it in iteration order.
     */
    private LinkedHashMap<Integer, SimpleDownloadInfo> infos;


    private static int FLAG = 0;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        resourcesListView = (ListView) this.findViewById(R.id.resource_list);
        batchDownload = (Button) this.findViewById(R.id.batch_download);
        batchDownload.setOnClickListener(new BatchDownloadListener());
        // The Handler is built here on the UI thread, so the batch thread's message is handled on
        // that thread and may safely change the button text.
        mHandler = getHandler();
        db = new DownloadInfoDB(mContext);
        infos = db.getAllInfos();
        infos.get(0).setStatus(DownloadInfoDB.DOWNLOAD_STATUS_DOWNLOADED); //序号0为内置音频,状态100代表已完成下载
        infos.get(1).setStatus(DownloadInfoDB.DOWNLOAD_STATUS_DOWNLOADED); //序号1为内置音频,状态100代表已完成下载
        DownloaderManager.instance().addSimpleDownloadInfo(infos);
        adapter = new ListPageAdapter(mContext, resourcesListView, DownloaderManager.instance()
                .getAllSimpleDownloadInfos());
        resourcesListView.setAdapter(adapter);
        resourcesListView.setOnItemClickListener(this);
        //初始化Downloader
        initDownloaders();
    }

    /**
     * Creates a Downloader for each entry that is not built in. pos counts entries in iteration
     * order, not map keys, so the third entry gets pos 2 and the fifth gets pos 4. That pos is
     * both the Downloader's index and its key in DownloaderManager, and the remote and SD-card
     * file names come from the entry's mp3 name. It must run after the adapter exists, since each
     * Downloader gets the adapter's handler.
     */
    private void initDownloaders() {
        int pos = 0;
        for(SimpleDownloadInfo sinfo : infos.values()) {
            //跳过前两首(内置音频)
            if(pos==0 || pos==1) {
                pos++;
                continue;
            }
            Downloader downloader = new Downloader(mContext,  sinfo.getTitle(), pos,
                    adapter.obtainHandler(), "http://online2.audio.example/android/kouyu8000/" + sinfo.getMp3Name() +".mp3", "/sdcard/ting_kouyu8000/" + sinfo.getMp3Name() +".mp3");
            DownloaderManager.instance().addDownloader(pos, downloader);
            pos++;
        }
    }

    /**
     * list item 点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //进入播放页面
        Intent intent = new Intent(this, Content.class);
        // The same position goes to Content and to the service as a position-only command; the
        // service sends progress broadcasts only while this position equals the lesson it is
        // playing.
        intent.putExtra("position", position);
        startActivity(intent);
        //通知播放服务当前位置
        Intent i = new Intent("net.weldelor.www.ky8000.service.flag").setClass(this, MediaPlayerService.class);
        i.putExtra("msg", Constant.MSG_DYNIMIC_POSITION);
        i.putExtra("dynimic_pos", position);
        startService(i);
    }

    /**
     * Handles the single message the batch thread sends when every entry is downloaded: it ends
     * the batch state and relabels the button, so a later tap shows the all-downloaded toast
     * instead of starting another run.
     */
    private Handler getHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                isClicked = false;
                batchDownload.setText("下载完毕");
            }
        };
    }

    /**
     * While downloads run, a dialog names how many and asks for confirmation; confirming finishes
     * the activity, and its onDestroy clears the downloaders. Otherwise a second press within 1500
     * ms exits. For example, presses at 10000 ms and 11000 ms differ by 1000, which is under 1500,
     * so the app exits. A second press at 12000 ms instead rearms the timer and shows the toast
     * again.
     */
    @Override
    public void onBackPressed() {
        if(DownloaderManager.instance().hasDownloading()) {
            int count = DownloaderManager.instance().getDownladerDownloadingSize();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("英语口语8000句提示!");
            builder.setMessage("当前有"+ count +"个音频文件正在下载，确认要退出吗?退出将会暂停当前的下载。");

            builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    List.super.onBackPressed();
                }
            });

            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }else  {
            // lastBackPressMillis starts at 0, so the first press always falls into the toast branch.
            if ((System.currentTimeMillis() - lastBackPressMillis) < 1500) {
                super.onBackPressed();
                finish();
            } else {
                lastBackPressMillis = System.currentTimeMillis();
                Toast.makeText(mContext, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //百度统计时长
        StatService.onResume(this);
        // 刷新ListView的Adapter
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //百度统计时长
        StatService.onPause(this);
    }

    /*
        批量下载按钮监听
        isClicked --> true  表示批量下载已开启   false  表示批量下载未开启
        threadRunning --> true 表示线程正在运行
     */
    private class BatchDownloadListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Counts finished entries first, and when all are done nothing is toggled. Otherwise
            // each tap flips the mode. Turning it on starts a fresh BatchDownloadThread. Turning
            // it off clears threadRunning, so the old thread exits at its next check, and clears
            // all downloaders.
            int downloaded = 0;
            Collection<SimpleDownloadInfo> infos = DownloaderManager.instance().getAllSimpleDownloadInfos().values();
            for(SimpleDownloadInfo s : infos) {
                if(s.getStatus() == DownloadInfoDB.DOWNLOAD_STATUS_DOWNLOADED) {
                    downloaded ++;
                }
            }
            if(downloaded == infos.size()) {
                Toast.makeText(mContext, "音频已全部下载完毕!", Toast.LENGTH_SHORT).show();
            } else {
                isClicked = !isClicked;
                if (isClicked) {
                    batchDownload.setText("暂停下载");
                    StatService.onEvent(List.this, "batch_download", "批量下载", 1);
                    threadRunning = true;
                    new Thread(new BatchDownloadThread()).start();
                } else {
                    batchDownload.setText("批量下载");
                    threadRunning = false;
                    DownloaderManager.instance().clearAllDownloaders();
                }
            }
        }
    }

    /*
        批量下载
        正在下载的任务不超过2个时, 每轮启动一个未完成的下载
     */
    private class BatchDownloadThread implements Runnable {

        @Override
        public void run() {
            Log.d(TAG, "批量下载线程启动");
            // Each pass re-reads the manager's shared maps, so status changes made by downloaders
            // or by the UI are seen on the next pass.
            while (threadRunning) {
                LinkedHashMap<Integer, SimpleDownloadInfo> infos = DownloaderManager.instance().getAllSimpleDownloadInfos();
                Collection<SimpleDownloadInfo> infoList = infos.values();
                int allDownload = 0;
                for (SimpleDownloadInfo info : infoList) {
                    if (info.getStatus() == DownloadInfoDB.DOWNLOAD_STATUS_DOWNLOADED) {
                        allDownload ++;
                    }
                }
                //下载完毕，退出
                if (allDownload == infos.size()) {
                    threadRunning = false;
                    // Message 0 is the only one mHandler receives; it resets isClicked and the
                    // button text on the UI thread.
                    mHandler.sendEmptyMessage(0);
                    return ;
                }
                LinkedHashMap<Integer, Downloader> downloaders = DownloaderManager.instance().getDownloaders();
                int downloadingLength = 0;
                // With no downloaders registered, as after clearAllDownloaders, a pass does
                // nothing but sleep.
                if(downloaders.size() > 0) {
                    synchronized (List.this) {
                        for (Downloader download : downloaders.values()) {
                            if (download.isDownloading()) {
                                downloadingLength ++;
                            }
                        }
                    }

                    // Starting only while at most two are running allows up to three at once; this
                    // branch goes straight to the next pass and skips the half-second sleep below.
                    if(downloadingLength > 2) {
                        continue;
                    }
                    // pos starts at 1 and is raised before each check, so the first downloader is
                    // paired with entry key 2 and the next with key 3. This matches the positions
                    // initDownloaders registered, provided the downloader map keeps that order;
                    // 100 is the downloaded status.
                    int pos = 1;
                    for (Downloader downloader : downloaders.values()) {
                        pos ++;
                        //不处于下载状态且未下载完毕的任务才能启动
                        if (!downloader.isDownloading() && infos.get(pos).getStatus() != 100) {
                            downloader.startDownload();
                            Log.d(TAG, "启动了一个下载:" + downloader.getFlag());
                            break;
                        }
                    }
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops playback and resets the service's static flags, so a later launch does not see a
        // stale playing or paused state; clearing threadRunning ends any batch thread within one
        // pass.
        super.onDestroy();
        stopService(new Intent("net.weldelor.www.ky8000.service.flag").setClass(this, MediaPlayerService.class));
        MediaPlayerService.isPause = false;
        MediaPlayerService.isPlaying = false;
        threadRunning = false;
        DownloaderManager.instance().clearAllDownloaders();
        if (db != null) {
            db.close();
        }
        Log.v(TAG, "list页面销毁了!");
    }

}
