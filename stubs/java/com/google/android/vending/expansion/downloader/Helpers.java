/* Stand-in for the expansion downloader library's helpers: names and places of expansion files
 * (<external storage>/Android/obb/<package>/main.<version>.<package>.obb) and the text of each
 * download state (strings in res/values/downloader.xml). */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	public static String generateSaveFileName(Context c, String fileName) {
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName() + File.separator
				+ fileName;
	}

	/**
	 * @param fileSize Expected length in bytes; a negative size accepts any length.
	 * @return <code>true</code> if the file is saved with the expected length.
	 */
	public static boolean doesFileExist(Context c, String fileName, long fileSize) {
		File file = new File(generateSaveFileName(c, fileName));
		// The library compares the length exactly and can delete a mismatched file; accepting any
		// length for a negative size is this stub's own rule.
		return file.exists() && (fileSize < 0 || file.length() == fileSize);
	}

	public static int getDownloaderStringResourceIDFromState(int state) {
		switch (state) {
		case IDownloaderClient.STATE_CONNECTING:
			return R.string.state_connecting;
		case IDownloaderClient.STATE_DOWNLOADING:
			return R.string.state_downloading;
		case IDownloaderClient.STATE_COMPLETED:
			return R.string.state_completed;
		case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
			return R.string.state_paused_network_unavailable;
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			return R.string.state_paused_by_request;
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			return R.string.state_paused_need_cellular_permission;
		case IDownloaderClient.STATE_FAILED:
			return R.string.state_failed;
		default:
			return R.string.state_unknown;
		}
	}
}
