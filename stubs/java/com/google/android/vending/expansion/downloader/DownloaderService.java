/* Stand-in for the expansion downloader library's downloading service. It runs in the app's process
 * on the main looper and fetches the expansion files over HTTP from the address in the resource
 * string expansion_files_url (<address>/<file name>), one buffer every TICK_MILLIS, into "<name>.tmp"
 * beside the saved file; a paused or broken transfer resumes with a Range request. Over a network
 * other than Wi-Fi it waits for FLAGS_DOWNLOAD_OVER_CELLULAR. State and progress go to the client
 * messenger given by onClientUpdated; a client that connects later gets the last ones. */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike the library's service, an Android Service that the app subclasses and that shows a
 * progress notification, this stub is a plain Handler on the main looper and posts no
 * notification.
 */
class DownloaderService extends Handler {
	static DownloaderService sService = null;

	private static final int MSG_TICK = 100;
	private static final int TICK_MILLIS = 100;
	private static final int BUFFER_SIZE = 256 * 1024;

	final Messenger mMessenger = new Messenger(this);
	Messenger mClient = null;

	private final Context mContext;
	private final String[] mFileNames;
	private int mFlags = 0;
	private int mState = IDownloaderClient.STATE_CONNECTING;
	private DownloadProgressInfo mProgress = new DownloadProgressInfo(0, 0);
	/**
	 * Open transfers, by the file they save to; empty when not downloading.
	 */
	private final Map<File, HttpURLConnection> mTransfers = new LinkedHashMap<File, HttpURLConnection>();

	DownloaderService(Context context, String[] fileNames) {
		super(Looper.getMainLooper());
		mContext = context;
		mFileNames = fileNames;
		sendEmptyMessage(DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
			if (stop())
				report(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
			break;
		case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
			if (mTransfers.isEmpty() && mState != IDownloaderClient.STATE_COMPLETED)
				begin();
			break;
		case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
			mFlags = msg.arg1;
			break;
		case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
			mClient = msg.replyTo;
			report(mState);
			send(DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, 0, mProgress);
			break;
		case MSG_TICK:
			transfer();
			break;
		}
	}

	/**
	 * Opens a transfer for every file not saved yet, from where its ".tmp" file ends.
	 */
	private void begin() {
		NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			report(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
			return;
		}
		if (network.getType() != ConnectivityManager.TYPE_WIFI
				&& (mFlags & IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
			report(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
			return;
		}
		report(IDownloaderClient.STATE_CONNECTING);
		long total = 0;
		long saved = 0;
		try {
			String address = mContext.getString(R.string.expansion_files_url);
			for (String fileName : mFileNames) {
				File file = new File(Helpers.generateSaveFileName(mContext, fileName));
				// Any file already at the save path counts as finished here, whatever its length;
				// the library also checks the file's expected size.
				if (file.exists())
					continue;
				File tmp = new File(file.getPath() + ".tmp");
				file.getParentFile().mkdirs();
				HttpURLConnection connection = (HttpURLConnection) new URL(address + "/" + fileName).openConnection();
				if (tmp.length() > 0)
					connection.setRequestProperty("Range", "bytes=" + tmp.length() + "-");
				mTransfers.put(file, connection);
				int code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK)
					tmp.delete();
				else if (code != HttpURLConnection.HTTP_PARTIAL)
					throw new IOException("HTTP " + code + " for " + fileName);
				saved += tmp.length();
				total += tmp.length() + connection.getContentLengthLong();
			}
		} catch (IOException e) {
			stop();
			report(IDownloaderClient.STATE_FAILED);
			return;
		}
		mProgress = new DownloadProgressInfo(total, saved);
		report(IDownloaderClient.STATE_DOWNLOADING);
		sendEmptyMessageDelayed(MSG_TICK, TICK_MILLIS);
	}

	/**
	 * Saves the next buffer of the first open transfer; a finished file loses its ".tmp".
	 */
	private void transfer() {
		Map.Entry<File, HttpURLConnection> transfer = mTransfers.entrySet().iterator().next();
		File tmp = new File(transfer.getKey().getPath() + ".tmp");
		try {
			InputStream in = transfer.getValue().getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int count = in.readNBytes(buffer, 0, BUFFER_SIZE);
			try (FileOutputStream out = new FileOutputStream(tmp, true)) {
				out.write(buffer, 0, count);
			}
			mProgress = new DownloadProgressInfo(mProgress.mOverallTotal, mProgress.mOverallProgress + count);
			send(DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, 0, mProgress);
			if (count < BUFFER_SIZE) {
				in.close();
				mTransfers.remove(transfer.getKey());
				if (!tmp.renameTo(transfer.getKey()))
					throw new IOException("Cannot save " + transfer.getKey());
			}
		} catch (IOException e) {
			stop();
			report(IDownloaderClient.STATE_FAILED);
			return;
		}
		if (mTransfers.isEmpty())
			report(IDownloaderClient.STATE_COMPLETED);
		else
			sendEmptyMessageDelayed(MSG_TICK, TICK_MILLIS);
	}

	/**
	 * Closes the open transfers.
	 * @return <code>true</code> if a download was running.
	 */
	boolean stop() {
		removeMessages(MSG_TICK);
		boolean running = !mTransfers.isEmpty();
		for (HttpURLConnection connection : mTransfers.values())
			connection.disconnect();
		mTransfers.clear();
		return running;
	}

	private void report(int state) {
		mState = state;
		send(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, null);
		// Like the real service, the stand-in ends once a client has learnt of the completion.
		if (state == IDownloaderClient.STATE_COMPLETED && mClient != null && sService == this)
			sService = null;
	}

	private void send(int what, int arg, Object obj) {
		if (mClient == null)
			return;
		try {
			mClient.send(Message.obtain(null, what, arg, 0, obj));
		} catch (RemoteException e) {
			mClient = null;
		}
	}
}
