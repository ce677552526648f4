/*
 * Click listener that calls stopDownload on the Downloader it was built with; the adapter uses it
 * on downloading rows.
 */
package net.weldelor.www.ky8000;

import android.view.View;

import net.weldelor.www.ky8000.tool.Downloader;

public class StopDownloadListener implements View.OnClickListener {
	private Downloader downloader;
	
	public StopDownloadListener(Downloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void onClick(View v) {
		downloader.stopDownload();
	}

}
