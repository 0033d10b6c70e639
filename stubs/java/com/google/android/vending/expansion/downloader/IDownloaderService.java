/* Stand-in for the expansion downloader library's service interface: the requests a client sends
 * to the downloading service. */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The library's interface also has requestAbortDownload and requestDownloadStatus.
 */
public interface IDownloaderService {
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void requestPauseDownload();

	void requestContinueDownload();

	void setDownloadFlags(int flags);

	void onClientUpdated(Messenger clientMessenger);
}
