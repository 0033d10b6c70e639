/* Stand-in for the expansion downloader library's progress report: bytes of all expansion files
 * together, and how many of them are saved. */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;

	/**
	 * The library's progress also carries time remaining and speed.
	 */
	public DownloadProgressInfo(long overallTotal, long overallProgress) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
	}
}
