/*
 * Shows and hides a loading dialog built from a layout resource, and keeps a flag that records
 * whether it is up.
 */
package net.weldelor.www.ky8000.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

import net.weldelor.www.ky8000.main.R;

public class AlertDialogUtils {

	private AlertDialog mDialog = null;
	private boolean isShowing = false;
	private static final String TAG = "AlertDialogUtils";

	public void showDialog(Context context) {
		showRoundProcessDialog(context, R.layout.loading_process_dialog);
	}

	/**
	 * Only the dialog from the latest show call is held, so an earlier dialog replaced by a second
	 * show is not dismissed here.
	 */
	public void dismissDialog() {
		if (mDialog != null){
			mDialog.dismiss();
			isShowing = false;
		}
			
	}

	/**
	 * loading加载窗口
	 * 
	 * @param mContext
	 * @param layout
	 */
	public void showRoundProcessDialog(Context mContext, int layout) {

		// Consuming the back key stops the user from closing the dialog, so only dismissDialog
		// hides it.
		DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				else
					return false;
			}
		};

		mDialog = new AlertDialog.Builder(mContext).create();
		mDialog.setOnKeyListener(keyListener);
		mDialog.show();
		// 注意此处要放在show之后 否则会报异常
		mDialog.setContentView(layout);

		isShowing = true;
		Log.v(TAG, "dialog showing");

	}

	public interface OnDialogShowingPressedBackButton {
		public void onPressedBackButton();
	}

	/**
	 * Reflects only the show and dismiss calls made through this class.
	 */
	public boolean isDialogShowing() {
		return isShowing;
	}
}
