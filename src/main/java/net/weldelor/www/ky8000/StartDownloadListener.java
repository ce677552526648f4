/*
 * Click listener that calls startDownload on the Downloader it was built with, one listener per
 * list row.
 */
package net.weldelor.www.ky8000;

import android.view.View;

import net.weldelor.www.ky8000.tool.Downloader;

public class StartDownloadListener implements View.OnClickListener{
	private Downloader downloader;
	
	public StartDownloadListener(Downloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void onClick(View v) {
		downloader.startDownload();
	}

}
