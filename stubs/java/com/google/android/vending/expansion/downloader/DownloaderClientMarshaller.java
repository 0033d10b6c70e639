/* Stand-in for the expansion downloader library's client marshaller: starts the downloading service
 * (see DownloaderService) for the expansion files not yet saved, and makes the client stub whose
 * messenger turns the service's messages into IDownloaderClient calls on the main thread. */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	static final int MSG_ONDOWNLOADPROGRESS = 11;

	/**
	 * @param fileNames Names of the expansion files to fetch (see Helpers.getExpansionAPKFileName).
	 * @return NO_DOWNLOAD_REQUIRED when there is nothing to fetch, DOWNLOAD_REQUIRED when the
	 *         service was started.
	 */
	public static int startDownloadServiceIfRequired(Context context, String[] fileNames) {
		if (fileNames.length == 0)
			return NO_DOWNLOAD_REQUIRED;
		if (DownloaderService.sService != null)
			DownloaderService.sService.stop();
		DownloaderService.sService = new DownloaderService(context, fileNames);
		return DOWNLOAD_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client) {
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
					client.onDownloadStateChanged(msg.arg1);
				else if (msg.what == MSG_ONDOWNLOADPROGRESS)
					client.onDownloadProgress((DownloadProgressInfo) msg.obj);
			}
		});
		return new IStub() {
			public Messenger getMessenger() {
				return messenger;
			}

			public void connect(Context c) {
				// The library's stub binds to its service and calls onServiceConnected later; here
				// it is called at once, and never when no download was started.
				if (DownloaderService.sService != null)
					client.onServiceConnected(DownloaderService.sService.mMessenger);
			}

			public void disconnect(Context c) {
				if (DownloaderService.sService != null)
					DownloaderService.sService.mClient = null;
			}
		};
	}
}
