/*
 * Stand-in for Baidu's mobile analytics SDK (com.baidu.mobstat), which no registry here serves.
 * An analytics service is not rebuilt: these calls only log what the app reports, so its pages run.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
	private static final String TAG = "StatService";

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String eventId, String label, int count) {
		Log.d(TAG, "onEvent " + eventId + " " + label + " " + count);
	}
}
