/*
 * IsExpansionFilesDelivered fills the missing-name list that startDownloadIfRequired hands to the
 * downloader, so the check must run first. When a download is needed, a client stub is created and
 * connected. The activity's onResume and onStop reconnect and disconnect the stub.
 * onServiceConnected builds the service proxy and registers the stub's messenger. The pause choice
 * is kept locally, so a choice made while disconnected is replayed when the service connects.
 */
package com.welberex.obb;

import android.os.Messenger;
import android.widget.Button;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.welberex.R;
import com.welberex.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects the activity to the APK expansion downloader.<br>
 * Checks that the expansion files are delivered, starts the downloader for the missing ones and
 * passes the pause, resume and cellular download choices of the download screen on to it.
 * The activity gets the downloader's state and progress as its <code>IDownloaderClient</code>.
 */
public class OBBSupportHelper {
	private final Test mActivity;
	/**
	 * Names of the expansion files that the last delivery check found missing.
	 */
	private final List<String> mMissingFileNames = new ArrayList<String>();
	/**
	 * Client side of the downloader connection; <code>null</code> until a download is started.
	 */
	private IStub mDownloaderClientStub = null;
	/**
	 * The connected downloader; <code>null</code> while not connected.
	 */
	private IDownloaderService mRemoteService = null;
	/**
	 * The user's last pause choice, kept even while no service is connected.
	 */
	private boolean mPauseActive = false;
	/**
	 * Set only by grantCellularDownloading and never cleared.
	 */
	private boolean mCellularPermissionGranted = false;

	public OBBSupportHelper(Test activity) {
		mActivity = activity;
	}

	/**
	 * Checks that every expansion file of the build is saved with its expected size.<br>
	 * A file with version code 0 is not part of the build.
	 * @param xAPKS Expansion files of the build.
	 * @return <code>true</code> if none is missing.
	 */
	public boolean IsExpansionFilesDelivered(XAPKFile[] xAPKS) {
		// Cleared first so that names from an earlier check don't reach the downloader.
		mMissingFileNames.clear();
		for (XAPKFile xAPK : xAPKS) {
			if (xAPK.mFileVersion == 0)
				continue;
			String fileName = Helpers.getExpansionAPKFileName(mActivity, xAPK.mIsMain, xAPK.mFileVersion);
			if (!Helpers.doesFileExist(mActivity, fileName, xAPK.mFileSize))
				mMissingFileNames.add(fileName);
		}
		return mMissingFileNames.isEmpty();
	}

	/**
	 * Starts the downloader for the files that the last delivery check found missing and connects
	 * the activity to it; with nothing to fetch the game is loaded.
	 */
	public void startDownloadIfRequired() {
		int result = DownloaderClientMarshaller.startDownloadServiceIfRequired(mActivity,
				mMissingFileNames.toArray(new String[mMissingFileNames.size()]));
		// Any other result counts as a started download and leads to connecting the stub.
		if (result == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
			mActivity.afterDownload();
			return;
		}
		// Kept so that onResume, onStop and onServiceConnected all reach the same stub.
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(mActivity);
		mDownloaderClientStub.connect(mActivity);
	}

	/**
	 * Called when the downloader is connected: asks it for its state and progress.
	 * @param m Messenger of the downloader.
	 */
	public void onServiceConnected(Messenger m) {
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Replays a pause chosen while disconnected, before the client registers.
		if (mPauseActive)
			mRemoteService.requestPauseDownload();
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	public boolean DownloaderClientConnected() {
		return mRemoteService != null;
	}

	public void onResume() {
		if (mDownloaderClientStub != null)
			mDownloaderClientStub.connect(mActivity);
	}

	public void onStop() {
		if (mDownloaderClientStub != null)
			mDownloaderClientStub.disconnect(mActivity);
		// Cleared so that setPause and grantCellularDownloading only record their choice until the
		// service connects again.
		mRemoteService = null;
	}

	/**
	 * The pause button toggles between pause and resume.
	 * @param b The pause button, whose text shows what the next touch does.
	 */
	public void pauseTouched(Button b) {
		setPause(!mPauseActive);
		// Read after setPause has flipped the flag: while paused the button offers resume,
		// otherwise pause.
		b.setText(mPauseActive ? R.string.downloading_resume : R.string.downloading_pause);
	}

	public void setPause(boolean pause) {
		mPauseActive = pause;
		// While disconnected only the flag changes; onServiceConnected sends a pending pause
		// later.
		if (mRemoteService == null)
			return;
		if (pause)
			mRemoteService.requestPauseDownload();
		else
			mRemoteService.requestContinueDownload();
	}

	public boolean isPauseActive() {
		return mPauseActive;
	}

	public boolean cellularPermissionGranted() {
		return mCellularPermissionGranted;
	}

	/**
	 * Lets the downloader use the mobile network and resumes the download.
	 */
	public void grantCellularDownloading() {
		mCellularPermissionGranted = true;
		// While disconnected the cellular choice is only recorded here.
		if (mRemoteService != null)
			mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
		// Also clears any pause, which asks a connected service to continue.
		setPause(false);
	}
}
