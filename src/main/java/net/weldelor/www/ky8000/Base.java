/*
 * Base activity that stores the activity itself as mContext in onCreate and shows messages through
 * one reused Toast. Both showToast overloads build that Toast from mContext on first use, so they
 * must run after onCreate, and later calls only swap its text.
 */
package net.weldelor.www.ky8000;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

/**
 * 基类（抽象类），提供一些所有Activity都需要的公共功能<br>
 * 
 */
public abstract class Base extends Activity {

	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		
		
	}

	/**
	 * 保存UI线程的Toast对象
	 */
	private Toast toast;

	/**
	 * <p>
	 * 单例模式显示Toast
	 * </p>
	 * 
	 * @param content
	 *            消息内容
	 */
	protected void showToast(String content) {
		if (toast == null) {
			toast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
		}
		toast.setText(content);
		toast.show();
	}

	/**
	 * <p>
	 * 重载方法，单例模式显示Toast
	 * </p>
	 * 
	 * @param resid
	 *            资源ID
	 */
	protected void showToast(int resid) {
		if (toast == null) {
			toast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
		}
		toast.setText(resid);
		toast.show();
	}
}
