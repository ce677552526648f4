/*
 * Splash screen that loads the lesson resources on a background thread and then picks the next
 * screen. The worker parses the resource list, stores it in ResourceLabs, makes the storage
 * folder, pads the wait to at least 1.5 seconds and, when a network exists, asks the server for a
 * version number. Its result reaches the UI thread only as a message to mHandler. Failure shows a
 * toast and closes, a newer version opens the update dialog, and any other outcome opens List.
 */
package net.weldelor.www.ky8000;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.weldelor.www.ky8000.bean.Constant;
import net.weldelor.www.ky8000.bean.Resource;
import net.weldelor.www.ky8000.main.R;
import net.weldelor.www.ky8000.tool.HttpUtils;
import net.weldelor.www.ky8000.tool.NetworkUtils;
import net.weldelor.www.ky8000.tool.ResourceLabs;
import net.weldelor.www.ky8000.tool.ResourceXMLParser;

public class Start extends Base {
	/**
	 * Message codes the worker sends to mHandler; they only need to differ from one another.
	 */
	private final int INIT_RESOURCE_FINISHED = 0x1000;
	private final int INIT_RESOURCE_FAILURE = INIT_RESOURCE_FINISHED + 1;
	private final int DIALOG_SHOW = INIT_RESOURCE_FINISHED + 3; //升级弹窗
	private Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_start);
		// Made on the UI thread before the worker starts, so handleMessage runs where activities
		// and dialogs may be started.
		mHandler  = getHandler();
		new Thread(new HandleThead()).start();
	}
	private Handler getHandler(){
		return new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case INIT_RESOURCE_FINISHED:
						Intent intent = new Intent(Start.this,List.class);
						startActivity(intent);
						finish();
						break;
					case INIT_RESOURCE_FAILURE:
						showToast(R.string.activity_start_resource_failure);
						finish();
						break;
					case DIALOG_SHOW:
						showUpdateDialog();
						break;
					default:
						break;
				}
			}
		};
	}
	private class HandleThead implements Runnable{

		@Override
		public void run() {
			long startTime = System.currentTimeMillis();
			ArrayList<Resource> resources = ResourceXMLParser.parse(mContext);
			// A null list ends startup with a toast, and no update check is made.
			if(resources == null) {
				Message msg = Message.obtain();
				msg.what = INIT_RESOURCE_FAILURE;
				mHandler.sendMessage(msg);
			}else {
				/***** 检查升级   ****/
				ResourceLabs.instance().holdResources(resources);
				File folder = new File("/sdcard/ting_kouyu8000/");
				if(!folder.exists()) folder.mkdirs();
				long endTime = System.currentTimeMillis();
				/*检查的时间不满1.5秒 睡眠至1.5秒*/
				if(endTime - startTime < 1500){
					try {
						// E.g. if loading took 400 ms, the thread sleeps 1100 ms more.
						Thread.sleep(1500-(endTime-startTime));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Stays null without a network, when the request throws, or when the reply is not
				// a number; each case falls through to the finished message below.
				String result = null;
				if(NetworkUtils.isNetworkExists(mContext)){
					try {
						result = HttpUtils.getStringWithGet("http://www.lesson-site.example/index.php?m=android&c=ky8000&a=check_update");
						Log.v("Start", "version:" + result);
						// E.g. if the reply is 2 and Constant.VERSION is 1, the dialog is shown; a
						// reply of 1 goes straight to List.
						int new_version = Integer.parseInt(result);
						/* 当前版本为 1，大于则提示升级*/
						if(new_version>Constant.VERSION){
							Message msg = Message.obtain();
							msg.what = DIALOG_SHOW;
							mHandler.sendMessage(msg);
						}else{
							Message msg = Message.obtain();
							msg.what = INIT_RESOURCE_FINISHED;
							mHandler.sendMessage(msg);
						}
						
					} catch (IOException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						// No version number in the reply: go on as without a reply.
						e.printStackTrace();
						result = null;
					}
				
				}
			
				/*****结束检查升级*****/
				if(result==null){
					Message msg = Message.obtain();
					msg.what = INIT_RESOURCE_FINISHED;
					mHandler.sendMessage(msg);
				}
				
			}
		}
	}
	/**
	 * Start stays open behind the dialog and finishes on either button.
	 */
	private void showUpdateDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("英语口语8000句提示:");
	    builder.setMessage("检测到有新版本，是否立即更新?");
	    builder.setPositiveButton("更新", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            	intent.setData(Uri.parse("http://www.lesson-site.example/android/app_update.apk"));
            	startActivity(intent);
        		finish();
            }
        });
	    builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
            	Intent intent = new Intent(Start.this,List.class);
            	startActivity(intent);
            	finish();
            }
        });
	    builder.show();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
