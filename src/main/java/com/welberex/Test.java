/*
 * Hosts a native game engine in an abstract Activity and prepares everything it needs before play.
 * onCreate renders one frame on a temporary GLSurfaceView to read the GL extension string.
 * DownloadData(String) then checks the resource packs and either starts the game at once or
 * fetches the missing packs, over HTTP with resume and a CRC check or through the expansion
 * downloader. Both paths end in afterDownload → LoadGame, which builds the engine layout, the
 * GameView and the logo splash chain. The engine calls public methods from its own threads, so
 * anything that touches views goes through mViewCommandHandler messages, mHandler posts or
 * runOnUiThread. Lifecycle callbacks are passed on to the billing, ad, analytics and social
 * components, each switched on by a SupportedFeaturesHelper flag.
 */
package com.welberex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welberex.Billing.BillingService;
import com.welberex.amazon.Billing.AmazonBillingService;
import com.welberex.getjar.GetJar;
import com.welberex.obb.OBBSupportHelper;
import com.welberex.socialconnect.GooglePlusSC;
import com.welberex.socialconnect.SocialConnectMng;
import com.welberex.sponsorpay.Offer;
import com.welberex.sponsorpay.Rewarder;
import com.appsflyer.AppsFlyerLib;
import com.azakh.zge.AssetsFileDescriptorData;
import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.sponsorpay.sdk.android.SponsorPay;
import com.sponsorpay.sdk.android.publisher.AbstractResponse;
import com.sponsorpay.sdk.android.publisher.InterstitialLoader;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.sdk.android.publisher.currency.VirtualCurrencyConnector;
import com.sponsorpay.sdk.android.publisher.unlock.SPUnlockResponseListener;
import com.sponsorpay.sdk.android.publisher.unlock.UnlockedItemsResponse;
import com.zeerabbit.sdk.ZeeRabbit;
import com.zeerabbit.sdk.ui.FlyerCard;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Subclasses supply the Flurry key, the billing type name, the Taptica URL and the ScoreLoop
 * secret. The class is the TextWatcher of the engine's EditText and the IDownloaderClient of the
 * expansion-file downloader, so typed text and download callbacks both arrive here.
 */
public abstract class Test extends Activity implements TextWatcher, IDownloaderClient {
	protected static final String LOG_TAG = "test";
	/**
	 * Passed as the result code to nativeOnPurchase when the billing service disconnects, so the
	 * engine can tell a lost connection from a real purchase result.
	 */
	protected static final int ERR_BILLING_RESPONSE = -1;
	/**
	 * Ids understood by ShowBrowser(int): 0 opens the store search page and 2 opens this app's
	 * rating page; any other value maps to no URL.
	 */
	protected static final int URL_MORE_GAMES = 0;
	protected static final int URL_RATE_ME = 2;

	/**
	 * Used as the buffer size of both buffered streams in downloadFile and as the size of each
	 * read, so every progress update covers at most 8192 bytes.
	 */
	static final int BUFFER_SIZE = 8192;

	/**
	 * Parallel arrays loaded from the adMobModule and adMobModuleId resource arrays: entry i of
	 * the first is a location name and entry i of the second is its ad unit id. Both stay null
	 * unless AdMob is enabled, and showInterstitial then skips all AdMob work.
	 */
	private static String[] mAdMobModule = null;
	private static String[] mAdMobModuleId = null;
	/**
	 * Holds the orientation the Activity requested in onCreate, read after
	 * setupOrientationForActivity has run. Being static, it keeps the value from the most recent
	 * onCreate.
	 */
	public static int mOrintation = 0;
	/**
	 * The ad unit id chosen by the last showInterstitial call. A location with no match leaves the
	 * id from an earlier call in place.
	 */
	static String adId;

	/**
	 * Purchase backends; getBillingType chooses one from the subclass's string, and
	 * RequestPurchase and RestorePurchase switch on it.
	 */
	private enum BillingType {
		ANDROID, FORTUMO, AMAZON, NONE
	};

	private AmazonBillingService mAmazonBillingService;
	/**
	 * Null until EnableInAppPurchases assigns it on the UI thread. Switching on a null enum throws
	 * NullPointerException, which the catch blocks of RequestPurchase and RestorePurchase absorb,
	 * so both return false until billing is enabled.
	 */
	private BillingType billingType;
	private BillingService mBillingService;

	private static final String REFERRER_PREFERENCES_VALUE_ID = "ReferrerValue";
	private static final String FIRST_RUN_PREFERENCES_VALUE_ID = "FirstRun";
	/**
	 * Name of the private preferences file that stores the first-run flag read and cleared in
	 * onStart.
	 */
	private static final String USER_DETAILS_PREFERENCES_ID = "UserDetails";
	protected static final int OTHER = 6;

	/**
	 * Returning null makes ReportTaptica do nothing.
	 */
	protected abstract String GetTapticaUrl();

	/**
	 * Set once the GL probe reports back, and passed to the GameView constructor in StartGame so
	 * the engine sees the same extensions that guided the resource choice.
	 */
	private String m_glExtensionString;
	private ViewGroup mGameLayout = null;
	private ViewGroup mLogoLoading = null;
	private ViewGroup mBlackBackground = null;
	private ProgressBar mProgressBar = null;
	private View mProgressView = null;
	/**
	 * Drawable ids of the splash logos in the order they appear; AnimateBackground takes one off
	 * the head for each fade-in, and an empty queue ends the splash.
	 */
	private Queue<Integer> m_logoResQueue;
	private GameView mGameView = null;
	private EditText mTextEdit = null;
	/**
	 * Created in onCreate on the main thread; the download thread and the engine callbacks post to
	 * it so that their view updates run on the main thread.
	 */
	private Handler mHandler = null;
	/**
	 * The logo and loading-screen ids are filled by localizePictures and read when the splash
	 * starts or the loading screen appears.
	 */
	private int mResLogoWelberex = 0;
	private int mResLogoFridays = 0;
	private int mResLoadingScreen = 0;

	/**
	 * Fallback title and text for ALERT_SHOW when the message carries neither; the restore methods
	 * set them before sending an empty message.
	 */
	private String mMessageTitle = null;
	private String mMessage = null;
	private String mPayloadContents = null;
	/**
	 * Result of the Android billing setup, or a fixed value for other backends; when false,
	 * restore attempts show an alert instead of querying the store.
	 */
	private boolean supportedBilling = true;
	private ScreenReceiver mReceiver = null;
	/**
	 * Used as the lock in StartGame and destroyGame so the GameView is not created while teardown
	 * runs; StartGame creates nothing while it holds true.
	 */
	private Boolean m_bCloseApp = false;

	private PackFilesManager mPackFilesManager = null;
	private OBBSupportHelper mOBBSupportHelper = null;

	private NativeCallsReciever m_nativeReciever = null;

	SocialConnectMng mSocialConnect = null;

	/**
	 * Sums the sizes of the packs still needed so the user can be asked before downloading. It
	 * runs on a background thread and hands the total in bytes to askUserForDownload on the UI
	 * thread.
	 */
	private class CountDownloadingSizeTask extends AsyncTask<String[], Integer, Long> {
		protected Long doInBackground(String[]... params) {
			long totalSize = 0;
			String[] urls = params[0];
			URL url;
			URLConnection connection;
			for (int i = 0; i < urls.length; i++) {
				// Files the pack manager no longer needs are not requested, so already-present
				// packs add nothing to the total.
				if (mPackFilesManager.IsNeedFile(urls[i])) {
					try {
						url = new URL(urls[i]);
						connection = url.openConnection();

						HttpURLConnection hconn = (HttpURLConnection) connection;
						hconn.setInstanceFollowRedirects(true);

						// getResponseCode performs the request; a URL that fails with an
						// IOException is printed and skipped, so the total covers only the URLs
						// that answered.
						int statuscode = hconn.getResponseCode();
						Log.v("engine", hconn.getResponseMessage());
						Log.v("engine", "code:" + statuscode);
						// Any redirect status still reported abandons the whole count and returns
						// 0, so the dialog then shows 0 MB.
						if (statuscode == HttpStatus.SC_MOVED_TEMPORARILY || statuscode == HttpStatus.SC_MOVED_PERMANENTLY
								|| statuscode == HttpStatus.SC_SEE_OTHER || statuscode == HttpStatus.SC_TEMPORARY_REDIRECT) {
							Log.v("engine", hconn.getResponseMessage());
							return 0L;
						}

						// Example: two needed files of 5,242,880 and 3,145,728 bytes give
						// 8,388,608, which the dialog shows as 8 MB.
						totalSize += connection.getContentLength();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return totalSize;
		}

		protected void onPostExecute(Long result) {
			// Runs on the UI thread, which the dialog built in askUserForDownload requires.
			askUserForDownload(result);
		}
	}

	/**
	 * Reports the lost connection to the engine twice: once as a purchase result carrying
	 * ERR_BILLING_RESPONSE and empty fields, and once as a purchase error for the placeholder
	 * product id "NO_ID".
	 */
	public void BillingDisconnected() {
		Log.e("Test", "Billing service disconnected!");
		mGameView.nativeOnPurchase(ERR_BILLING_RESPONSE, "", 0, "");
		mGameView.nativeOnPurchaseError("NO_ID", "Billing is unavailable");
	}

	private void ShowBillingAlert(boolean successed, boolean restore, String strProductId) {
	}

	private void RequestPurchaseFortumo() {
		mViewCommandHandler.sendEmptyMessage(REQUEST_PURCHASE_FORTUMO);
		Log.w("Test", "......................RequestPurchaseFortumo");
	}

	private void RequestPurchaseFortumoHandler() {
	}

	private String getFortumoDisplayingText() {
		return getString(R.string.fortumo_displaying_text);
	}

	private boolean RestorePurchaseFortumo(boolean buyAfterRestore) {
		return true;
	}

	/**
	 * Matches the subclass string ignoring case: "Amazon" gives AMAZON and "NONE" gives NONE,
	 * while null or an unknown value such as "paypal" falls back to ANDROID.
	 */
	private BillingType getBillingType() {
		String billingTypeString = getBillingTypeString();
		if (billingTypeString == null)
			return BillingType.ANDROID;

		if (billingTypeString.compareToIgnoreCase("fortumo") == 0)
			return BillingType.FORTUMO;
		else if (billingTypeString.compareToIgnoreCase("android") == 0)
			return BillingType.ANDROID;
		else if (billingTypeString.compareToIgnoreCase("amazon") == 0)
			return BillingType.AMAZON;
		else if (billingTypeString.compareToIgnoreCase("none") == 0)
			return BillingType.NONE;

		return BillingType.ANDROID;
	}

	protected abstract String getBillingTypeString();

	/**
	 * Safe to call from the engine thread because it only sends GAME_SCREEN_SHOW to
	 * mViewCommandHandler, which calls showGameLayout on the main thread.
	 */
	public void requestShowGameView() {
		mViewCommandHandler.sendEmptyMessage(GAME_SCREEN_SHOW);
	}

	/**
	 * Returns an empty string if called before onCreate has created the pack manager.
	 */
	public String GetDeviceUpdatableResourcesFolder() {
		return mPackFilesManager != null
				? mPackFilesManager.GetDataSDFolderForUpdatableResources()
				: "";
	}

	public String GetRemoteUpdatableResourcesFolder() {
		return "";
	}

	public String GetWelberexServicesPath() {
		return "";
	}

	public String GetProfileStorePath() {
		return "";
	}

	/**
	 * Message codes for mViewCommandHandler. They must stay distinct from each other, because
	 * handleMessage uses the first case whose value matches.
	 */
	protected static final int EDIT_SHOW = 0;
	protected static final int EDIT_HIDE = 1;
	protected static final int RATE_SHOW = 4;
	protected static final int SPLASH_SHOW = 2;
	protected static final int SPLASH_HIDE = 3;
	protected static final int GAME_FEED_HIDE = 7;
	protected static final int GAME_FEED_SHOW = 8;
	protected static final int ENABLE_OPEN_FEINT = 9;
	protected static final int REQUEST_PURCHASE_FORTUMO = 11;
	protected static final int ALERT_SHOW = 20;
	protected static final int SUBMIT_HIGH_SCORE = 30;
	protected static final int RETRIEVE_SCORE = 31;
	protected static final int GAME_SCREEN_SHOW = 32;
	protected static final int LOADING_SCREEN_SHOW = 6;
	protected static final int SUBSCRIBER_SHOW = 5;

	public void processException(Exception e) {
		processException(null, e);
	}

	/**
	 * Prints the throwable's full trace, including causes, into an in-memory writer and returns
	 * the text, so it can be logged and shown in a dialog.
	 */
	public static final String getStackTrace(final Throwable throwable) {
		final Writer writer = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(writer);
		throwable.printStackTrace(printWriter);
		return writer.toString();
	}

	/**
	 * Logs the trace under cat, or under "error" when cat is null, then shows the same text in a
	 * dialog. Building the dialog needs the main thread, so the download code calls this from
	 * handler posts.
	 */
	public void processException(String cat, Exception e) {

		Log.e(cat == null ? "error" : cat, getStackTrace(e));
		if (this != null) {
			this.showMessage(getStackTrace(e));
		}
	}

	/**
	 * Returns null when the current content view has no such view; the download layout set by
	 * runDownload provides it.
	 */
	public ProgressBar getDownloadProgressBar() {
		ProgressBar retVal = null;
		try {
			retVal = (ProgressBar) findViewById(R.id.progressBar1);
		} catch (Exception e) {
			processException("getDownloadProgressBar", e);
		}
		return retVal;
	}

	/**
	 * The failure is reported under the tag getDownloadProgressBar, the same tag the progress-bar
	 * getter uses.
	 */
	public TextView getDownloadProgressTxt() {
		TextView retVal = null;
		try {
			retVal = (TextView) findViewById(R.id.progressTxt);
		} catch (Exception e) {
			Log.e(LOG_TAG, "error in getDownloadProgressTxt");
			processException("getDownloadProgressBar", e);
		}
		return retVal;
	}

	public String getDownloadTxt(String resFileName) {
		return getString(R.string.downloading) + " " + resFileName;
	}

	/**
	 * Only starts the size count; the download question appears later, when
	 * CountDownloadingSizeTask finishes and calls askUserForDownload.
	 */
	public void preDownload() {
		String[] urls = ResValuesManager.getUrls(this, mPackFilesManager);

		new CountDownloadingSizeTask().execute(new String[][] { urls });
	}

	/**
	 * Asks whether to download the packs. OK reports the request and starts runDownload;
	 * cancelling the dialog finishes the Activity. Any failure while building the dialog ends the
	 * timed download event and posts a connection-failed dialog that quits.
	 */
	public void askUserForDownload(long download_size) {

		try {
			final Resources resources = getResources();
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.app_name);
			String message = resources.getString(R.string.NeedToDownloadMsg);
			// Bytes become whole megabytes by two integer divisions, and the first '#' in the
			// message is replaced: 8,900,000 bytes shows as 8, and anything under 1,048,576 shows
			// as 0.
			message = message.replaceFirst("#", Long.toString(download_size / 1024 / 1024));
			alertDialog.setMessage(message);
			alertDialog.setButton(resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled())
						FlurryReportAPI.ReportDownloadEvent(Test.this, FlurryReportAPI.DownloadEventValue.REQUESTED,
								null);
					runDownload();
				}
			});
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled())
						FlurryReportAPI.ReportDownloadEvent(Test.this, FlurryReportAPI.DownloadEventValue.CANCELED, null);
					finish();
				}
			});
			if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
				FlurryReportAPI.ReportDownloadEvent(this, FlurryReportAPI.DownloadEventValue.SCREEN_SHOWN, null);
				// Records the display resolution and chosen resolution along with the dialog
				// impression.
				FlurryReportAPI.ReportEvent(this, R.string.DownloadEvent, R.string.DownloadResolutionsParam,
						mPackFilesManager.GetDisplayResolutionString() + " " + mPackFilesManager.GetResolution());
			}
			alertDialog.show();
		} catch (Exception e) {
			if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
				FlurryReportAPI.EndTimedEvent(getString(R.string.DownloadTimeEvent));
				FlurryReportAPI.ReportDownloadEvent(this, FlurryReportAPI.DownloadEventValue.FAILED, e.getMessage());
			}
			mHandler.post(new Runnable() {
				public void run() {
					showMessageAndQuit(getString(R.string.ConnectionFailed));
				}
			});
		}
	}

	/**
	 * Both the OK button and cancelling finish the Activity, so this dialog always ends it.
	 */
	public void showMessageAndQuit(String msg) {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(msg);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});
		alertDialog.show();
	}

	/**
	 * Same dialog as showMessageAndQuit, except that dismissing it leaves the Activity running.
	 */
	public void showMessage(String msg) {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(msg);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Switches to the download layout and starts a worker thread. Without expansion files the
	 * worker fetches each needed pack itself. With them it only asks the pack manager, on the main
	 * thread, to start the expansion downloader, whose progress arrives through onDownloadProgress
	 * and onDownloadStateChanged.
	 */
	public void runDownload() {
		setContentView(R.layout.download);
		if (SupportedFeaturesHelper.isApkExpansionsSupported()) {
			// The pause button is only shown for expansion downloads, where the pack manager can
			// pause and resume the downloader.
			final Button pause_button = (Button) findViewById(R.id.downloading_pause_button);
			if (pause_button != null) {
				pause_button.setVisibility(View.VISIBLE);
				pause_button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mPackFilesManager.OnDownloadingPauseTouched(pause_button);
					}
				});
			}
		}

		Thread t = new Thread(new Runnable() {

			public void run() {
				// Views are looked up once before downloading starts; both come from the download
				// layout set just before the thread starts.
				final ProgressBar progressBar = getDownloadProgressBar();
				final TextView progressTxt = getDownloadProgressTxt();
				try {
					if (!SupportedFeaturesHelper.isApkExpansionsSupported()) {
						mHandler.post(new Runnable() {
							public void run() {
								if (progressBar != null) {
									progressBar.setProgress(0);
								}
							}
						});
					}

					if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled())
						FlurryReportAPI.ReportEvent(getString(R.string.DownloadTimeEvent), true);

					if (!SupportedFeaturesHelper.isApkExpansionsSupported()) {
						String[] urls = ResValuesManager.getUrls(Test.this, mPackFilesManager);
						// try_count counts attempts for the current file only; it is reset each
						// time the loop moves on to the next URL.
						int try_count = 0;
						int i = 0;
						// a file is downloaded again until it is no longer needed
						while (i < urls.length) {

							String file = urls[i];
							// The same index is checked again after each download, so a file is
							// only passed once the pack manager stops reporting it as needed.
							if (!mPackFilesManager.IsNeedFile(file)) {
								i++;
								try_count = 0;
								continue;
							}

							// The post-increment allows four downloads of one file (try_count 0 to
							// 3). The fifth check sees 4 > 3 and finishes the Activity without a
							// message.
							if (try_count++ > 3) {
								Log.e("Test", "the servers afgpack is checksum mismatched");
								finish();
								return;
							}

							// Takes the name after the last slash, so ".../packs/data_hd.afgpack"
							// gives "data_hd.afgpack"; this name picks the destination path and
							// decides whether a CRC check applies.
							int p = file.lastIndexOf('/');
							final String resFileName = file.substring(p + 1);
							Log.v("java", "downloading " + resFileName);
							Log.v("java", "from " + file);
							downloadFile(progressBar, progressTxt, new URL(file), resFileName);
							Log.v("java", "downloading " + resFileName + " done");
						}
						if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
							FlurryReportAPI.EndTimedEvent(getString(R.string.DownloadTimeEvent));
							FlurryReportAPI.ReportDownloadEvent(Test.this,
									FlurryReportAPI.DownloadEventValue.COMPLETE, null);
						}

						// afterDownload replaces the content view, so it is posted to the main
						// thread; its exceptions are shown through processException.
						mHandler.post(new Runnable() {
							public void run() {
								try {
									afterDownload();
								} catch (Exception e) {
									processException(e);
								}
							}
						});
					} else {
						// obb files are downloaded by the expansion downloader
						mHandler.post(new Runnable() {
							public void run() {
								mPackFilesManager.StartDownloadIfRequired();
							}
						});
					}
				} catch (Exception e1) {
					if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
						FlurryReportAPI.EndTimedEvent(getString(R.string.DownloadTimeEvent));
						FlurryReportAPI.ReportDownloadEvent(Test.this, FlurryReportAPI.DownloadEventValue.FAILED,
								e1.getMessage());
					}
					mHandler.post(new Runnable() {
						public void run() {
							showMessageAndQuit(getString(R.string.ConnectionFailed));
						}
					});
				}
			}

			// Downloads one file into destination + ".tmp" and resumes from its current length,
			// then renames it to the destination. It returns without renaming on a redirect or
			// when the server ignored the resume request, so the caller's loop retries the file
			// and uses up one of its attempts.
			private void downloadFile(final ProgressBar progressBar, final TextView progressTxt, URL url,
					final String resFileName) throws IOException, FileNotFoundException {

				mHandler.post(new Runnable() {
					public void run() {
						progressTxt.setText(getDownloadTxt(resFileName));
					}
				});

				final String destination = mPackFilesManager.GetDestinationFileName(resFileName);
				final String tmp = destination + ".tmp";
				final File fout = new File(tmp);
				// File.length() is 0 when the temporary file does not exist, so a fresh download
				// sends no Range header.
				final long already_downloaded_length = fout.length();

				HttpGet request = null;

				try {
					request = new HttpGet(url.toURI());
					// resume a partially downloaded file
					if (already_downloaded_length > 0) {
						// Asks only for the missing tail: with 1,048,576 bytes already on disk the
						// header reads "bytes=1048576-".
						request.addHeader("Range", "bytes=" + already_downloaded_length + "-");
					}
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				}
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(request);
				InputStream input_stream = response.getEntity().getContent();

				int statuscode = response.getStatusLine().getStatusCode();

				Log.v("engine", response.getStatusLine().toString());
				Log.v("engine", "code:" + statuscode);
				// A redirect leaves the temporary file untouched and counts as a failed attempt in
				// the caller's loop.
				if (statuscode == HttpStatus.SC_MOVED_TEMPORARILY || statuscode == HttpStatus.SC_MOVED_PERMANENTLY
						|| statuscode == HttpStatus.SC_SEE_OTHER || statuscode == HttpStatus.SC_TEMPORARY_REDIRECT) {
					Log.v("engine", response.getStatusLine().toString());
					return;
				}
				// a part that the server does not resume is dropped, and the whole file is asked again
				if (already_downloaded_length > 0 && statuscode != HttpStatus.SC_PARTIAL_CONTENT) {
					// Deleting the partial file makes the next attempt start from byte zero with
					// no Range header.
					fout.delete();
					return;
				}
				// Any status other than 200 or 206 throws, which ends the whole download in run's
				// failure path.
				if (statuscode != HttpStatus.SC_OK && statuscode != HttpStatus.SC_PARTIAL_CONTENT)
					throw new IOException(response.getStatusLine().toString());

				// For a 206 reply Content-Length is the size of the remaining part, so the bar's
				// maximum adds the bytes already on disk: 1,048,576 already present plus a header
				// of 2,097,152 gives a maximum of 3,145,728.
				Header lenHeader = response.getHeaders("Content-Length")[0];
				final int length = Integer.parseInt(lenHeader.getValue());

				progressBar.setMax((int) already_downloaded_length + length);
				final BufferedInputStream in = new BufferedInputStream(input_stream, BUFFER_SIZE);
				// A fresh download creates the empty file; a resumed one starts the bar at the
				// bytes already on disk.
				if (already_downloaded_length == 0) {
					fout.createNewFile();
				} else {
					progressBar.setProgress((int) already_downloaded_length);
				}

				// Opened in append mode so resumed bytes follow the ones already written instead
				// of replacing them.
				FileOutputStream fos = new FileOutputStream(fout, true);
				BufferedOutputStream bout = new BufferedOutputStream(fos, BUFFER_SIZE);
				byte[] data = new byte[BUFFER_SIZE];
				int downloaded = 0;
				while (true) {
					final int x = in.read(data, 0, BUFFER_SIZE);
					if (x < 0) {
						break;
					}
					bout.write(data, 0, x);
					downloaded += x;
					// The running count is copied into a final local so each posted Runnable shows
					// the value from its own chunk.
					final int pos = downloaded;
					mHandler.post(new Runnable() {
						public void run() {
							progressBar.setProgress(pos + (int) already_downloaded_length);
						}
					});
				}
				// Closing the output stream flushes its buffer, which must happen before the CRC
				// check and the rename see the file.
				bout.close();
				in.close();
				// Only names containing "afgpack" get the native CRC check; a failed check deletes
				// the temporary file so the next attempt downloads it whole. Other files are
				// renamed without any check.
				if (resFileName.indexOf("afgpack") != -1 && !nativeCheckFileCRC(tmp)) {
					fout.delete();
				} else {
					File fnew = new File(destination);
					fout.renameTo(fnew);
				}
			}
		}, "1");
		t.start();
	}

	/**
	 * Implemented in the native library; downloadFile treats false as a failed check and discards
	 * the file.
	 */
	public native boolean nativeCheckFileCRC(String filename);

	/**
	 * Called on the main thread after the last pack is present; both download paths end here
	 * before the game layout is built.
	 */
	public void afterDownload() {
		LoadGame();
	}

	/**
	 * Kept so that components created after the first onCreate lines, such as GetJar, get the same
	 * saved state.
	 */
	Bundle mSavedInstanceState = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mSavedInstanceState = savedInstanceState;
		Log.d(LOG_TAG, "qqq: onCreate");
		super.onCreate(savedInstanceState);

		mHandler = new Handler();
		Log.w("Test", "kkk onCreate");

		final Window window = getWindow();
		// Asks for hardware acceleration on the Activity window before any content view is set.
		window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		m_nativeReciever = NativeCallsReciever.Instance(this);
		// Initialize SupportedFeaturesHelper
		SupportedFeaturesHelper.Init(this);

		// Must follow SupportedFeaturesHelper.Init, as must every later flag check in this method.
		setupOrientationForActivity(this);
		mOrintation = this.getRequestedOrientation();

		if (SupportedFeaturesHelper.isStrictModeEnabled())
			enableStrictMode();

		// Setup Receiver
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		mReceiver = new ScreenReceiver();
		// The receiver only records whether the screen is on; it is registered for screen on,
		// screen off and user-present broadcasts.
		registerReceiver(mReceiver, filter);

		// Download and Check Resources
		mPackFilesManager = new PackFilesManager();
		mPackFilesManager.Init(this);
		// The OBB helper is shared: the pack manager uses it to download, and the
		// IDownloaderClient callbacks here forward to it.
		mOBBSupportHelper = new OBBSupportHelper(this);
		mPackFilesManager.SetOBBSupportHelper(mOBBSupportHelper);

		// Catching Throwable keeps a failing social SDK from stopping startup. If the constructor
		// throws, mSocialConnect stays null and every later call to it is skipped.
		try {
			mSocialConnect = new SocialConnectMng(this);
			mSocialConnect.onCreate(savedInstanceState);
		} catch (Throwable e) {
			Log.e(LOG_TAG, "Exeption on SocialConnectMng creation: " + e.getMessage());
			e.printStackTrace();
		}

		// Returns as soon as the GL probe view is on screen; resource checks and the game start
		// continue in the probe's callback.
		DownloadData();

		if (IsChartBoostAllowed()) {
			try {
				initChartBoost();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception: " + e.getMessage());
			}
		}

		if (SupportedFeaturesHelper.isAdMob()) {
			// On load the listener shows mInterstitialAd at once; on close it drops the reference
			// so the next showInterstitial creates a new ad.
			mAdListener = new AdListener() {

				@Override
				public void onAdClosed() {

					mInterstitialAd = null;
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					// getErrorReason turns the error code into text, and unknown codes give an
					// empty reason; the toast is posted to the UI thread because listener
					// callbacks may come from elsewhere.
					String message = String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode));
					Log.d(LOG_TAG, message);
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(Test.this, message, Toast.LENGTH_SHORT).show();
						}
					});
				}

				@Override
				public void onAdLoaded() {
					Log.d("Ads", "onAdLoaded");
					mInterstitialAd.show();
				}
			};

			// Both resource arrays must exist. A missing one makes getIdentifier return 0 and
			// getStringArray throw, which ends onCreate at this point.
			int resource_id = getResources().getIdentifier("adMobModule", "array", getPackageName());
			mAdMobModule = getResources().getStringArray(resource_id);
			resource_id = getResources().getIdentifier("adMobModuleId", "array", getPackageName());
			mAdMobModuleId = getResources().getStringArray(resource_id);
			
			// The old cached configuration is deleted first, so the file read below is the one
			// just fetched, or is missing if the fetch fails.
			File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Music/" + "admob.xml");
			if(file.exists())
			{
				Log.v("Ads", "Delete file "+file.getName());
				file.delete();
			}
			
			// loaded off the main thread, where the platform forbids network access
			new Thread(new Runnable() {
				// Fetches admob.xml from the urlsPrefix base into the external Music folder, then
				// parses it as an XML Properties file. A fetch failure is printed, and the parse
				// then fails on the missing file, leaving mAdmobProp null.
				public void run() {
					try {
						int urlsPrefixId = getResources().getIdentifier("urlsPrefix", "string", getPackageName());
						String prefix = getResources().getString(urlsPrefixId);
						LoadXMLFromHTTP(prefix + "/admob.xml", Environment.getExternalStorageDirectory().getPath()
								+ "/Music/" + "admob.xml");
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						FileInputStream fis = new FileInputStream(Environment.getExternalStorageDirectory().getPath()
								+ "/Music/" + "admob.xml");
						Properties admobProp = new Properties();
						admobProp.loadFromXML(fis);
						// Assigned only after loadFromXML succeeds, so other code sees either null
						// or a fully loaded set of properties.
						mAdmobProp = admobProp;
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}).start();
		}

		if (SupportedFeaturesHelper.isAppsFlyerSupported()) {
			AppsFlyerLib.sendTracking(this, "YOUR_APPSFLYER_DEV_KEY");
		}
		if (SupportedFeaturesHelper.isGooglePlusSupported()) {
			// The Google+ connector gets the saved state; it is also driven from onStart,
			// onResume, onPause, onStop and onActivityResult.
			m_googlePlus = new GooglePlusSC(this);
			m_googlePlus.onCreate(savedInstanceState);
		}

		// The null check keeps an existing GetJar instance from being replaced if onCreate runs
		// again on the same object.
		if (SupportedFeaturesHelper.isGetJar() && (mGetJar == null)) {
			mGetJar = new GetJar(this);
			mGetJar.onCreate(mSavedInstanceState);
		}

		// Created under the same condition onResume uses before calling it, so onResume never
		// reaches a missing Amazon service in a build where this is false.
		if (SupportedFeaturesHelper.isAmazonVersion()&&!SupportedFeaturesHelper.isDisablePurchases()) {
			mAmazonBillingService = new AmazonBillingService();
			mAmazonBillingService.onCreate(this);			
		}

		Log.d(getClass().getSimpleName(), "onCreate end");
	}

	/**
	 * Reads the Chartboost id and signature from the manifest meta-data. Missing values are only
	 * logged and are passed on as null, and impressions are set to use activities.
	 */
	private void initChartBoost() {
		String strAppId = getValueFromAppMetadata("CHARTBOOST_APP_ID");
		String strAppSignature = getValueFromAppMetadata("CHARTBOOST_APP_SIGNATURE");
		if (strAppId == null || strAppSignature == null) {
			Log.e(LOG_TAG, "Failed to recieve CHARTBOOST_APP_ID or CHARTBOOST_APP_SIGNATURE from manifest");
		}

		m_cb = Chartboost.sharedChartboost();
		m_cb.onCreate(this, strAppId, strAppSignature, null);

		m_cb.setImpressionsUseActivities(true);
	}

	/**
	 * A GLSurfaceView becomes the content view so the GraphicChooserRenderer gets a GL context and
	 * can call cb with the extension string. Rendering only on demand keeps it from drawing more
	 * than needed.
	 */
	void DetectGraphicsType(GraphicChooserRenderer.GraphicChooserRendererCB cb) {
		mGLView = new GLSurfaceView(this);

		mGLView.setRenderer(new GraphicChooserRenderer(cb));
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		setContentView(mGLView);
	}

	/**
	 * Starts the GL probe. Its callback drops the probe view and posts the rest of the startup to
	 * mHandler, so DownloadData(String) runs on the main thread whichever thread calls back.
	 */
	private void DownloadData() {
		GraphicChooserRenderer.GraphicChooserRendererCB cb = new GraphicChooserRenderer.GraphicChooserRendererCB() {

			public void launchGraphics(String glExtensionString) {
				mGLView = null;
				mHandler.post(new Runnable() {
					public void run() {
						DownloadData(glExtensionString);
					}
				});
			}

		};

		DetectGraphicsType(cb);

	}

	/**
	 * Passes the extension string to the pack manager, which uses it to choose resolutions and
	 * texture formats. If that check fails nothing more happens. If the data directory already
	 * holds everything, the game loads at once; otherwise the pack manager starts a download.
	 */
	private void DownloadData(String glExtensionString) {

		m_glExtensionString = glExtensionString;
		mPackFilesManager.SetUpGLExtensionsString(glExtensionString);
		if (mPackFilesManager.SetUpAndCheckResolutions(this)) {
			mPackFilesManager.PrepareDataDirectory();
			if (mPackFilesManager.IsDataReady()) {
				LoadGame();
			} else {
				mPackFilesManager.DownloadData(this);
			}
		}

	}

	@TargetApi(11)
	public void enableStrictMode() {
	}

	private boolean IsChartBoostAllowed() {
		return SupportedFeaturesHelper.isChartBoostEnabled();
	}

	/**
	 * When there is no active network the null NetworkInfo throws inside the try, so the method
	 * returns false instead of failing.
	 */
	public boolean isOnline() {
		Log.d(LOG_TAG, "isOnline");
		boolean bRet;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			bRet = (netInfo.isConnectedOrConnecting());
		} catch (Exception e) {
			Log.e(LOG_TAG, "isOnline Exception: " + e.getMessage());
			e.printStackTrace();
			bRet = false;
		}

		return bRet;
	}

	public String getUDID() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getIMEI() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	/**
	 * Sends one GET with the device IMEI and Android id, but only when the stored install referrer
	 * is exactly "taptica" and a network is up. The request runs on the calling thread and its
	 * failures are only printed.
	 */
	private void ReportTaptica() {
		String tapticaUrl = GetTapticaUrl();

		if (tapticaUrl == null)
			return;

		SharedPreferences prefs = getSharedPreferences(InstallReferrerReceiver.PREFS_FILE_NAME, MODE_PRIVATE);
		String referrer = prefs.getString("INSTALL_REFERRER", "");

		if (referrer.equals("taptica")) {
			if (isOnline()) {
				String url = tapticaUrl + "&tt_deviceid=" + getIMEI() + "&tt_deviceid2=" + getUDID();
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet request = new HttpGet(url);
					httpclient.execute(request);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected abstract String getScoreLoopSecret();

	public void EnableScoreLoop() {
		try {

			Log.w("Test", "init ScoreLoop");

		} catch (Throwable e1) {
			e1.printStackTrace();
		}
	}

	private GLSurfaceView mGLView;

	/**
	 * Builds the GameView inside the close lock and sets the texture compression the pack manager
	 * chose before adding it to the game layout. It then gives the view to the social connector,
	 * keeps the screen on and reports the device's A/B segment. The game layout must already
	 * exist, so LoadGame calls this after initControlVariables.
	 */
	private void StartGame() {
		synchronized (m_bCloseApp) {
			if (m_bCloseApp == true) {
				return;
			}

			mGameView = new GameView(Test.this, m_glExtensionString);

			mGameView.setId(777);
			mGameView.setFocusable(true);
			mGameView.setFocusableInTouchMode(true);
			mGameView.setTextureCompressionType(mPackFilesManager.GetTexturesType());
			mGameLayout.addView(mGameView);
			if (mSocialConnect != null)
				mSocialConnect.SetNativeCaller(mGameView);

			if (mGameView == null) {
				Log.e(LOG_TAG, "xxx: mGameView == null");
			}

			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// The index is 0 or 1 and selects the event name from the AB_SegmentEvents array, so
			// that array needs at least two entries.
			int iABSegmentId = GetABSegmentIdx();

			if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
				FlurryReportAPI.ReportEvent(getResources().getStringArray(R.array.AB_SegmentEvents)[iABSegmentId],
						"param", "value");
			}

		}
	}

	/**
	 * Called on every onResume; missing or empty SPONSORPAY_APP_ID meta-data skips the start, and
	 * any SDK failure is logged without stopping the resume.
	 */
	private void RegisterSponsorPay() {
		try {

			String appId = getValueFromAppMetadata("SPONSORPAY_APP_ID");

			if (appId == null || appId.equals("")) {
				return;
			}

			Log.d(LOG_TAG, "before SponsorPay init");

			// login
			SponsorPay.start(appId, null, null, this.getApplicationContext());
		} catch (Throwable e) {
			Log.e(LOG_TAG, "Failed to register");
			e.printStackTrace();
		}
	}

	/**
	 * fProgress runs from 0 to 1 and becomes a whole percentage, so 0.375 gives 37. While the bar
	 * reads 0 the logo and black layers are hidden and the progress view is brought forward. At
	 * 100 or more a hide animation starts, and its end resets the bar to 0 so the next call shows
	 * the view again. Must run on the UI thread.
	 */
	public void ShowProgressView(float fProgress) {
		final int iProgress = (int) (fProgress * 100);

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressViewProgressBar);

		if (progressBar.getProgress() == 0) {
			Log.d(LOG_TAG, "qqq: ShowProgressView null == mProgressView");
			mLogoLoading.setVisibility(View.INVISIBLE);
			mBlackBackground.setVisibility(View.INVISIBLE);
			mProgressView.setVisibility(View.VISIBLE);
			mProgressView.bringToFront();
			mProgressView.invalidate();
			mGameView.invalidate();
			mLogoLoading.invalidate();
			mBlackBackground.invalidate();
		}
		progressBar.setProgress(iProgress);

		if (iProgress >= 100) {

			Log.d(LOG_TAG, "qqq: ShowProgressView iProgress >= 100");

			Animation HideAnimation = AnimationUtils.loadAnimation(this, R.anim.progress_hide);
			HideAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					mProgressView.setVisibility(View.GONE);
					progressBar.setProgress(0);
				}

				public void onAnimationRepeat(Animation animation) {
					;
				}

				public void onAnimationStart(Animation animation) {
					// Asks the engine to draw a frame as the overlay starts fading, so the game
					// shows through it.
					mGameView.requestRender();
				}
			});
			mProgressView.startAnimation(HideAnimation);
		}
	}

	/**
	 * The hash modulo 2 is -1, 0 or 1, and the absolute value folds it to 0 or 1; a hash of -7
	 * gives -1 and so segment 1. The same IMEI and Android id always give the same segment.
	 */
	public int GetABSegmentIdx() {
		return StrictMath.abs(GetUniqueIdHash() % 2);
	}

	/**
	 * String concatenation turns a null IMEI or Android id into the text "null", so the id and its
	 * hash remain defined.
	 */
	public String GetUniqueId() {
		return "UID:" + getIMEI() + getUDID();
	}

	public int GetUniqueIdHash() {
		return GetUniqueId().hashCode();
	}

	/**
	 * Queues the two logos, shows only the logo layer and starts the fade chain, which calls
	 * mGameView.afterLogos when the queue runs out.
	 */
	private void StartLogos() {
		m_logoResQueue = new LinkedList<Integer>();

		m_logoResQueue.add(mResLogoWelberex);
		m_logoResQueue.add(mResLogoFridays);
		showLogoLoading();
		AnimateBackground();
	}

	/**
	 * A touch resets the chain to the fade-in state, so AnimateBackground moves straight to the
	 * next logo, or to the game when none are left.
	 */
	private void SkipLogo() {
		m_logoFadeState = 0;
		AnimateBackground();
	}

	private int m_logoFadeState = 0; // 0 - fade in, 1 - show, 2- fade out;

	/**
	 * Each call runs one step and its end listener calls again: fade in for 1 s and take the next
	 * logo, hold for 1 s, then fade out for 1 s. With two logos the splash lasts about 6 s before
	 * afterLogos.
	 */
	private void AnimateBackground() {
		long lFadeInterval = 1000;
		long lVisibleInterval = 1000;
		AlphaAnimation fadeAnim;

		// The end is only checked in the fade-in state, so the last logo finishes its fade-out
		// before the engine is told the logos are over.
		if (m_logoFadeState == 0 && m_logoResQueue.isEmpty()) {
			mGameView.afterLogos();
			return;
		}

		if (m_logoFadeState == 0) {
			mLogoLoading.setBackgroundResource(m_logoResQueue.poll());

			fadeAnim = new AlphaAnimation(0, 1);
			fadeAnim.setDuration(lFadeInterval);

			m_logoFadeState = 1;
		} else if (m_logoFadeState == 1) {
			fadeAnim = new AlphaAnimation(1, 1);
			fadeAnim.setDuration(lVisibleInterval);
			m_logoFadeState = 2;
		} else {
			fadeAnim = new AlphaAnimation(1, 0);
			fadeAnim.setDuration(lFadeInterval);

			m_logoFadeState = 0;
		}

		Animation.AnimationListener animList = new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				AnimateBackground();
			}

			public void onAnimationRepeat(Animation animation) {
			};

			public void onAnimationStart(Animation animation) {
			};
		};

		fadeAnim.setAnimationListener(animList);
		mLogoLoading.startAnimation(fadeAnim);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reloads the logo ids so that resource qualifiers for the new configuration apply to the
		// next logo shown.
		localizePictures();
	}

	private void localizePictures() {
		mResLogoWelberex = R.drawable.logo_welberex;
		mResLogoFridays = R.drawable.logo_fridays;
		mResLoadingScreen = R.drawable.load_game;
	}

	/**
	 * The steps must run in this order: the engine layout provides the views that
	 * initControlVariables looks up, StartGame adds the GameView to that layout, and the splash
	 * needs both the logo layer and the GameView it reports to when it ends.
	 */
	private void LoadGame() {
		setContentView(R.layout.engine);

		initControlVariables();
		
		if (SupportedFeaturesHelper.isGooglePlusSupported())
			m_googlePlus.setGameStart(true);
		StartGame();

		// Add logos
		setupLogoSplashes();
	}

	private FlurryRewardAPI flurryRewardAPI = null;

	/**
	 * Does nothing without a valid Flurry key. The reward API is created only once, while a Flurry
	 * session starts on every onStart; FlurryEnd in onStop ends it.
	 */
	protected void FlurryStart() {
		if (FlurryAPIKeyValid()) {
			if (flurryRewardAPI == null)
				flurryRewardAPI = new FlurryRewardAPI(this, getString(R.string.flurry_access_code), getFlurryAPIKey());
			FlurryReportAPI.StartFlurrySession(this, getPackageName() + ".ACTION_CATALOG", getFlurryAPIKey(),
					getFlurryUserId());
		}
	}

	protected void FlurryEnd() {
		FlurryReportAPI.EndFlurrySession();
	}
	
	/**
	 * Shows a Chartboost interstitial when allowed, then tries AdMob. It picks the ad unit id
	 * whose module name matches the location ignoring case and reads the location's setting from
	 * admob.xml. If the setting is anything other than "disabled", it builds an interstitial and
	 * loads it on the UI thread; its listener shows the ad as soon as it has loaded.
	 */
	public void showInterstitial(String location) {
		Log.v("Ads", "location " + location);
		if (IsChartBoostAllowed())
			m_cb.showInterstitial(location);
		if (mAdMobModule != null) {
			for (int i = 0; i < mAdMobModule.length; i++) {
				// There is no break, so when several modules match the last one wins.
				if (mAdMobModule[i].equalsIgnoreCase(location)) {
					adId = mAdMobModuleId[i];
					Log.v("Ads", "location " + location + " " + adId);
				}
			}
			if (SupportedFeaturesHelper.isAdMob()) {
				String canShowModule = "disabled";
				// Runs when the background load from onCreate has not finished or failed; it
				// fetches and parses on the calling thread. If parsing fails after the new
				// Properties is assigned, the empty set stays in place, every location then reads
				// "disabled", and this reload is not attempted again.
				if (mAdmobProp == null) {
					File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Music/"
							+ "admob.xml");
					if(file.exists())
					{
						Log.v("Ads", "Delete file "+file.getName());
						file.delete();
					}
					try {

						int urlsPrefixId = getResources().getIdentifier("urlsPrefix", "string", getPackageName());
						String prefix = getResources().getString(urlsPrefixId);
						LoadXMLFromHTTP(prefix + "/admob.xml", Environment.getExternalStorageDirectory().getPath()
								+ "/Music/" + "admob.xml");
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						FileInputStream fis = new FileInputStream(Environment.getExternalStorageDirectory().getPath()
								+ "/Music/" + "admob.xml");
						mAdmobProp = new Properties();
						mAdmobProp.loadFromXML(fis);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}

				if (mAdmobProp != null)
					canShowModule = mAdmobProp.getProperty(location, "disabled");
				if ((adId != null) && !canShowModule.equalsIgnoreCase("disabled")) {
					// The ad object is created on the calling thread, while its listener is
					// attached and the load is started on the UI thread.
					mInterstitialAd = new InterstitialAd(this);

					mInterstitialAd.setAdUnitId(adId);

					if (adId != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								mInterstitialAd.setAdListener(new AdListener() {

									@Override
									public void onAdClosed() {

										mInterstitialAd = null;
									}

									@Override
									public void onAdFailedToLoad(int errorCode) {
										String message = String.format("onAdFailedToLoad (%s)",
												getErrorReason(errorCode));
										Log.d(LOG_TAG, message);
										runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(Test.this, message, Toast.LENGTH_SHORT).show();
											}
										});
									}

									@Override
									public void onAdLoaded() {
										Log.d("Ads", "onAdLoaded");
										// The listener shows the ad only if it reports itself
										// loaded.
										if (mInterstitialAd.isLoaded()) {
											mInterstitialAd.show();
										}
									}

									@Override
									public void onAdOpened() {
										Log.d("Ads", "onAdOpened");
									}
								});

								AdRequest adRequest = new AdRequest.Builder().build();
								mInterstitialAd.loadAd(adRequest);
							}
						});
					}
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		Log.d(LOG_TAG, "qqq: onRestart");
		super.onRestart();
	}

	/**
	 * Starts the Amazon service when that backend is selected, opens the Flurry session and does
	 * first-run tracking. It then starts the social connector, Chartboost, Google+ and GetJar
	 * according to their feature flags.
	 */
	@Override
	protected void onStart() {
		Log.d(LOG_TAG, "qqq: onStart");
		super.onStart();

		// While billingType is still null this test passes but the AMAZON test does not, so
		// nothing starts before EnableInAppPurchases.
		if (billingType != BillingType.ANDROID) {
			if (billingType == BillingType.AMAZON)
			{
				if(mAmazonBillingService != null)
					mAmazonBillingService.onStart();
			}

		}

		FlurryStart();

		SharedPreferences userDetails = getSharedPreferences(USER_DETAILS_PREFERENCES_ID, MODE_PRIVATE);
		boolean firstRun = userDetails.getBoolean(FIRST_RUN_PREFERENCES_VALUE_ID, true);

		// The flag is written back as false straight away with commit, so LeadBolt tracking and
		// the texture report run only on the first onStart after the preferences are created.
		if (firstRun) {
			// Do first run stuff here then set 'firstrun' as false
			userDetails.edit().putBoolean(FIRST_RUN_PREFERENCES_VALUE_ID, false).commit();

			if (SupportedFeaturesHelper.isLeadBoltSupported())
				LeadBoltTracker.TrackApp(this);

			if (mPackFilesManager.GetTextureName() != null) {
				if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled())
					FlurryReportAPI.ReportEvent("UsedTextures", "TexturesType", mPackFilesManager.GetTextureName());
			}
		}

		if (mSocialConnect != null)
			mSocialConnect.onStart();

		// Chartboost onStart
		if (IsChartBoostAllowed()) {
			try {
				m_cb.onStart(this);
				m_cb.startSession();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception: " + e.getMessage());
			}
		}

		if (SupportedFeaturesHelper.isGooglePlusSupported())
			m_googlePlus.onStart();

		if (SupportedFeaturesHelper.isGetJar()) {
			Log.d(LOG_TAG, "qqq: mGetJar");
			mGetJar.onStart();
		}

	}

	/**
	 * Resumes the GameView, restarts a paused download and registers SponsorPay again. It starts
	 * Google+ and resumes Amazon billing under the same condition that created it in onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Log.d(LOG_TAG, "qqq: onResume");
		if (mGameView != null)
			mGameView.onResume();

		// Pairs with OnDownloadingPause in onStop, so a download stops while the Activity is
		// hidden and continues when it comes back.
		mPackFilesManager.OnDownloadingResume();

		RegisterSponsorPay();

		if (SupportedFeaturesHelper.isGooglePlusSupported())
			m_googlePlus.onStart();

		if (SupportedFeaturesHelper.isAmazonVersion()&&!SupportedFeaturesHelper.isDisablePurchases()) 
			mAmazonBillingService.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.d(LOG_TAG, "qqq: OnPause");
		if (mGameView != null) {
			mGameView.onPause();
		}
		if (SupportedFeaturesHelper.isGooglePlusSupported())
			m_googlePlus.isSignedIn();
	}

	/**
	 * Hides any custom toast, stops the GameView and ends the Flurry session opened in onStart. It
	 * then pauses the download and stops the social, Chartboost and Google+ components.
	 */
	@Override
	protected void onStop() {
		Log.d(LOG_TAG, "qqq: OnStop");
		this.ToastHide();
		super.onStop();

		BillingType billingType = BillingType.ANDROID;
		if (mGameView != null) {
			mGameView.onStop();
		}

		FlurryEnd();

		mPackFilesManager.OnDownloadingPause();

		if (mSocialConnect != null)
			mSocialConnect.onStop();

		if (IsChartBoostAllowed()) {
			try {
				m_cb.onStop(this);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception: " + e.getMessage());
			}
		}

		if (SupportedFeaturesHelper.isGooglePlusSupported())
			m_googlePlus.onStop();

	}

	@Override
	protected void onDestroy() {

		// destroyGame runs last because it kills the process, so Chartboost must be cleaned up
		// before it.
		super.onDestroy();

		if (IsChartBoostAllowed()) {
			try {
				m_cb.onDestroy(this);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception: " + e.getMessage());
			}
		}

		Log.w(LOG_TAG, "qqq: OnDestroy");
		destroyGame();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(LOG_TAG, "qqq: onSaveInstanceState");
		super.onSaveInstanceState(outState);
		if (mSocialConnect != null)
			mSocialConnect.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "qqq: onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The engine's music follows window focus: it resumes when the window gains focus and pauses
	 * when a dialog or another window takes it. The GameView is told either way.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(LOG_TAG, "qqq: onWindowFocusChanged hasFocus: " + hasFocus);
		if (mGameView != null) {
			if (hasFocus) {
				Log.d(LOG_TAG, "qqq: before nativeOnResumeMusic");
				mGameView.nativeOnResumeMusic();
				Log.d(LOG_TAG, "qqq: after nativeOnResumeMusic");

			} else
				mGameView.nativeOnPauseMusic();
			mGameView.onFocusChanged(hasFocus);
		}

	}

	protected abstract String getFlurryAPIKey();

	protected String getFlurryUserId() {
		return GetUniqueId();
	}

	public void ShowFlurryOffers(final String offersPlace) {
		Log.w("Test", "Flurry Offers have been temporary turned off");
	}

	/**
	 * Works only after FlurryStart has created the reward API with a valid key; otherwise the
	 * request is dropped silently.
	 */
	public void RequestRewards(GameView view, long lastInstallTime) {
		Log.w("Test", "......................RequestRewards");
		if (flurryRewardAPI != null)
			flurryRewardAPI.RequestRewardsInThread(view, lastInstallTime);
	}

	/**
	 * Posts the confirm-exit dialog to the main thread, so the engine can call it from its own
	 * thread.
	 */
	public void terminateGame() {
		mHandler.post(new Runnable() {
			public void run() {
				showMessageAndQuit();
			}
		});
	}

	/**
	 * Releases Android billing and stops its service, then tells the native engine to shut down
	 * and kills the process while holding the close lock. Nothing in the process runs after
	 * killProcess, so callers must do their own cleanup first.
	 */
	public void destroyGame() {
		if (billingType == BillingType.ANDROID) {
			if (mBillingService != null) {
				mBillingService.dispose();
				mBillingService = null;
			}

			Intent i = new Intent(this, BillingService.class);
			stopService(i);
		}

		synchronized (m_bCloseApp) {
			if (mGameView != null) {
				mGameView.nativeOnDestroy();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Text goes to the engine only while the field is visible, so EDIT_SHOW's clearing of the
	 * text, done while the field is still hidden, is not forwarded.
	 */
	public void afterTextChanged(Editable s) {
		if (mTextEdit.getVisibility() == View.VISIBLE) {
			mGameView.OnEditTextChanged(s.toString());
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Both show and hide go through mViewCommandHandler, so the engine thread can call them
	 * without touching views.
	 */
	public void showEditText() {
		mViewCommandHandler.sendEmptyMessage(EDIT_SHOW);
	}

	public void hideEditText() {
		mViewCommandHandler.sendEmptyMessage(EDIT_HIDE);
	}

	/**
	 * Volume keys move the music stream one step with the system volume UI, for example from 7
	 * down to 6. Other keys go to the engine, and before a GameView exists Back finishes the
	 * Activity. Returning true means the system never handles these keys itself.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			int index_increment;
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				index_increment = -1;
			} else {
				index_increment = 1;
			}

			AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			int volume_index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_index + index_increment,
					AudioManager.FLAG_SHOW_UI);

		} else {
			if (mGameView != null) {
				mGameView.nativeOnKeyEvent(event.getAction(), event.getKeyCode(), event.getUnicodeChar());
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
		}

		return true;
	}

	/**
	 * On release, Back first goes to Chartboost when it is allowed, so an open interstitial can
	 * close. Otherwise keys go to the engine, and before a GameView exists Back asks whether to
	 * quit.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			// volume is handled in onKeyDown
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK && IsChartBoostAllowed() && m_cb.onBackPressed())
				return true;

			if (mGameView != null) {
				mGameView.nativeOnKeyEvent(event.getAction(), event.getKeyCode(), event.getUnicodeChar());
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				showMessageAndQuit();
			}
		}

		return true;
	}

	public void showNewsSubscriber() {
		mViewCommandHandler.sendEmptyMessage(SUBSCRIBER_SHOW);
	}

	private void launchSubscriberActivity() {
	}

	/**
	 * Either asks first through the three-button dialog on the main thread, or opens the store
	 * rating page directly.
	 */
	public void showRateMyApp(boolean showChoice) {
		if (showChoice)
			mViewCommandHandler.sendEmptyMessage(RATE_SHOW);
		else
			ShowBrowser(URL_RATE_ME);
	}

	/**
	 * The three buttons report different values to the engine: rate now sends 0 and opens the
	 * store page, no sends 1, and later sends 2. The message text depends on whether this is the
	 * Amazon build.
	 */
	public void createRateMyApp() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		final Context ctx = getApplicationContext();
		alertDialog.setTitle(ctx.getString(R.string.rate_me_title));
		if (IsAmazonVersion())
			alertDialog.setMessage(ctx.getString(R.string.rate_me_text_amazon_store));
		else
			alertDialog.setMessage(ctx.getString(R.string.rate_me_text_google_play));

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(R.string.rate_me_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mGameView.nativeOnRated(0);
						dialog.dismiss();
						ShowBrowser(URL_RATE_ME);
					}
				});

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(R.string.rate_me_later),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mGameView.nativeOnRated(2);
						dialog.dismiss();
					}
				});

		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,ctx.getString(R.string.rate_me_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mGameView.nativeOnRated(1);
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	public void showAlert(String title, String message) {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		alertDialog.show();
	}

	/**
	 * urlID is not read; the URL is opened with ACTION_VIEW as given.
	 */
	public void ShowBrowser(String url, int urlID) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));

		startActivity(intent);
	}

	public void ShowBrowser(String strUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(strUrl));

		startActivity(intent);
	}

	/**
	 * Turns an id into a URL: 0 gives the store search page, which differs for Amazon builds, and
	 * 2 gives the app's rating page from GetRateUrl.
	 */
	public void ShowBrowser(int urlID) {
		String navigateUrl = null;

		switch (urlID) {
		case URL_MORE_GAMES:
			if (IsAmazonVersion()) {
				navigateUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName().toLowerCase()
						+ "&showAll=1";
			} else
				navigateUrl = "market://search?q=welberex";

			break;
		case URL_RATE_ME:
			navigateUrl = GetRateUrl();
			break;
		}

		ShowBrowser(navigateUrl);
	}

	private String GetRateUrl() {
		if (IsAmazonVersion())
			return "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName().toLowerCase();
		return "market://details?id=" + getPackageName().toLowerCase();
	}

	/**
	 * Chooses the billing backend on the UI thread. Android billing is set up and then asked to
	 * restore past purchases. Fortumo counts as supported without setup, Amazon only restores, and
	 * NONE marks billing unsupported. Failures are printed, and billingType may already be set
	 * when one occurs.
	 */
	public void EnableInAppPurchases() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Initialize Billing Service
					billingType = getBillingType();

					if (billingType == BillingType.ANDROID) {
						mBillingService = new BillingService(getBaseContext(), PublicKeyExtractor
								.getPublicKey(getApplicationContext()));
						mBillingService.enableDebugLogging(true);
						Log.d("qqq", "Starting setup.");
						supportedBilling = mBillingService.startSetup();

						// Read All purchases history
						RestorePurchaseAndroid();
					} else if (billingType == BillingType.FORTUMO) {
						supportedBilling = true;
					} else if (billingType == BillingType.AMAZON) {
						// Read All purchases history
						RestorePurchaseAmazon();
					} else
						supportedBilling = false;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});

	}

	/*
	 * ===================================================================
	 * Purchases using Android Purchases
	 * ===================================================================
	 */

	private boolean RequestPurchaseAndroid(String strPurchaseId) {
		if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled())
			FlurryReportAPI.ReportEvent("IAP_AndroidEngine", "RequestPurchase", strPurchaseId);

		mBillingService.launchPurchaseFlow(this, strPurchaseId);

		return true;
	}

	private boolean RequestPurchaseAmazon(String strPurchaseId) {

		if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled())
			FlurryReportAPI.ReportEvent("IAP_AndroidEngine", "RequestPurchase", strPurchaseId);

		mAmazonBillingService.launchPurchase(strPurchaseId);

		return true;
	}

	/**
	 * Returns false for FORTUMO and NONE, and also when the switch or the backend call throws.
	 */
	public boolean RequestPurchase(String strPurchaseId) {
		boolean bRet = false;
		try {
			switch (billingType) {
			case ANDROID:
				bRet = RequestPurchaseAndroid(strPurchaseId);
				break;
			case FORTUMO:
				break;
			case AMAZON:
				bRet = RequestPurchaseAmazon(strPurchaseId);
				break;
			case NONE:
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bRet;
	}

	public boolean RestorePurchase() {
		boolean bRet = false;
		try {
			switch (billingType) {
			case ANDROID:
				Log.w("Test", "RestorePurchase1111");
				bRet = RestorePurchaseAndroid();
				break;
			case FORTUMO:
				break;
			case AMAZON:
				bRet = RestorePurchaseAmazon();
				break;
			case NONE:
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bRet;
	}

	/**
	 * Unsupported billing shows the not-supported alert instead of querying the store. Because
	 * ALERT_SHOW is sent with no data, the handler falls back to the title and message stored just
	 * before.
	 */
	private boolean RestorePurchaseAndroid() {
		boolean bRet = false;
		if (!supportedBilling) {
			mMessageTitle = getResources().getString(R.string.billing_not_supported_title);
			mMessage = getResources().getString(R.string.billing_not_supported_message);
			mViewCommandHandler.sendEmptyMessage(ALERT_SHOW);
			bRet = false;
			Log.v("Test", "RestorePurchaseAndroid return false"); 
		} else {
			// try to restore all purchases
			if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled())
				FlurryReportAPI.ReportEvent("IAP_AndroidEngine", "RestoreTransactions", "");
			mBillingService.restoreTransactions();
			bRet = true;
			Log.v("Test", "RestorePurchaseAndroid return true"); 
		}

		return bRet;
	}

	private boolean RestorePurchaseAmazon() {
		boolean bRet = false;
		if (!supportedBilling) {
			mMessageTitle = getResources().getString(R.string.billing_not_supported_title);
			mMessage = getResources().getString(R.string.billing_not_supported_message);
			mViewCommandHandler.sendEmptyMessage(ALERT_SHOW);
			bRet = false;
			Log.v("Test", "RestorePurchaseAndroid return false"); 
		} else {
			// try to restore all purchases
			if (!SupportedFeaturesHelper.isFlurryReportFromEngineDisabled())
				FlurryReportAPI.ReportEvent("IAP_AndroidEngine", "RestoreTransactions", "");
			mAmazonBillingService.restoreTransactions();
			bRet = true;
			Log.v("Test", "RestorePurchaseAndroid return true"); 
		}

		return bRet;
	}

	/**
	 * A null or empty key counts as invalid, which disables every Flurry session and the reward
	 * API.
	 */
	private boolean FlurryAPIKeyValid() {
		String apiKey = getFlurryAPIKey();
		return apiKey != null && !apiKey.equals("");
	}

	public void SendFlurryEvent(String eventId, Map<String, String> parameters, boolean timed) {
		FlurryReportAPI.SendEvent(eventId, parameters, timed);
	}

	public void EndFlurryTimedEvent(String eventId) {
		FlurryReportAPI.EndTimedEvent(eventId);
	}

	public void GameFeedHide() {
		Log.w("Test", "..................GameFeedHide");
		mViewCommandHandler.sendEmptyMessage(GAME_FEED_HIDE);
	}

	public void GameFeedShow() {
		Log.w("Test", "..................GameFeedShow");
		mViewCommandHandler.sendEmptyMessage(GAME_FEED_SHOW);
	}

	public void EnableOpenFeint() {
		Log.w("Test", "..................EnableOpenFeint");
		mViewCommandHandler.sendEmptyMessage(ENABLE_OPEN_FEINT);
	}

	/**
	 * The MIME type comes from the file extension, so an .apk file opens the package installer.
	 * FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start it.
	 */
	public void InstallExternalApk(Context context, File fileApk) {
		Log.d("Test", "xxx: begin InstallExternalApk, strApkPath = " + fileApk.getAbsolutePath());

		Intent promptInstall = new Intent(Intent.ACTION_VIEW);

		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(fileApk).toString());
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		promptInstall.setDataAndType(Uri.fromFile(fileApk), mimetype);
		promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(promptInstall);

		Log.w("Test", "xxx: end InstallExternalApk");
	}

	/**
	 * Looper.prepare fails with an exception on a thread that already has a looper, and the catch
	 * absorbs it. Otherwise Looper.loop blocks the calling thread until its looper quits.
	 */
	protected void ShowInterstitial() {
		final InterstitialLoader.InterstitialLoadingStatusListener loadingStatusListener = new InterstitialLoader.InterstitialLoadingStatusListener() {
			public void onWillShowInterstitial() {
				Log.d("test", "xxx: Will show interstitial");
			}

			public void onNoInterstitialAvailable() {
				Log.d("test", "xxx: No Interstitial available");
			}

			public void onInterstitialRequestError() {
				Log.w("test", "xxx: Interstitial request error");
			}

			public void onInterstitialLoadingTimeOut() {
				Log.w("test", "xxx: Interstitial loading time out");
			}
		};

		try {
			Looper.prepare();

			Log.d("test", "xxx: before loadShowInterstitial");

			Log.d("test", "xxx: after loadShowInterstitial");
			Looper.loop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 at once; the result comes later through the listener. A delta calls the engine
	 * with status 0, the coin delta and the latest transaction id, or an empty id when there is
	 * none. A server error calls it with status 100 and a delta of 0.0.
	 */
	public int SponsorPayGetCurrency(final String strAppID, final String strSecurityToken, final String strPlayer) {

		SPCurrencyServerListener listener = new SPCurrencyServerListener() {
			@Override
			public void onSPCurrencyDeltaReceived(CurrencyServerDeltaOfCoinsResponse deltaOfCoins) {
				Log.d(LOG_TAG, "onSPCurrencyDeltaReceived: " + deltaOfCoins.toString());
				String strLatestTransactionId = deltaOfCoins.getLatestTransactionId();
				Log.d(LOG_TAG, "onSPCurrencyDeltaReceived for strAppID = " + strAppID + " : strLatestTransactionId = "
						+ strLatestTransactionId + ", DeltaOfCoins = " + deltaOfCoins.getDeltaOfCoins());
				mGameView.nativeOnSponsorpayCurrency(0, strAppID, deltaOfCoins.getDeltaOfCoins(),
						strLatestTransactionId != null ? strLatestTransactionId : "");
			}

			@Override
			public void onSPCurrencyServerError(CurrencyServerAbstractResponse error) {

				Log.d(LOG_TAG, "onSPCurrencyDeltaReceived: onSPCurrencyServerError recieved for strAppID = " + strAppID
						+ " : " + error.toString() + ", code = " + error.getErrorCode() + ", message = "
						+ error.getErrorMessage());
				mGameView.nativeOnSponsorpayCurrency(100, strAppID, 0.0, "");
			}
		};

		runOnUiThread(new Runnable() {
			public void run() {
				Map<String, String> customParams = new TreeMap<String, String>();

				try {
					// Starting the SDK
					String strCredsToken = SponsorPay.start(strAppID, strPlayer, strSecurityToken,
							getApplicationContext());

					// No toast popup for successful coin requests
					SponsorPayPublisher.displayNotificationForSuccessfullCoinRequest(false);

					// Request delta of coins from your currency server
					SponsorPayPublisher.requestNewCoins(strCredsToken, getApplicationContext(), listener, null,
							customParams, null);

				} catch (Throwable e) {
					Log.e(LOG_TAG, "requestNewCoins exception: " + e);
				}
			}
		});

		return 0;
	}

	public int SponsorPayCallRewarder(final String strAppID, final String strSecretKey, final String strSecurityToken,
			final String strPlayer, final String strOfferTypes) {

		Log.e(LOG_TAG, "SponsorPayCallRewarder: not implemented");

		Context context = getApplicationContext();
		HashMap<String, String> customParams = new HashMap<String, String>();
		customParams.put("pub0", "qwerty0");
		customParams.put("offer_types", strOfferTypes);

		final GameView view = mGameView;

		// Maps the three outcomes to engine status codes: offers received gives 0, no offers gives
		// 1 and a request error gives 2, each with the raw response XML.
		Rewarder.LoadingStatusListener listener = new Rewarder.LoadingStatusListener() {
			@Override
			public void onOffersReceived(String responseXML, List<Offer> offers) {
				Log.d(this.getClass().getSimpleName(), "onOffersReceived");
				view.nativeOnSponsorpayOffers(0, responseXML);
			}

			@Override
			public void onOffersRequestError(String responseXML) {
				Log.d(this.getClass().getSimpleName(), "onOffersRequestError");
				view.nativeOnSponsorpayOffers(2, responseXML);
			}

			@Override
			public void onNoOffersAvailable(String responseXML) {
				Log.d(this.getClass().getSimpleName(), "onNoOffersAvailable");
				view.nativeOnSponsorpayOffers(1, responseXML);
			}
		};
		Rewarder r = new Rewarder(context, strPlayer, strAppID, customParams, strSecretKey, listener);
		String strOffersKey = Rewarder.GetCurrencyConnectorKey(strAppID, strPlayer);
		mSponsorpayCurrencyConnectors.containsKey(strOffersKey);

		return -1;
	}

	/**
	 * Returns 0 at once. Once the response arrives, and only if its signature checks out against
	 * the security token, the ids of all unlocked items are sent to the engine with status 0. An
	 * invalid signature or a request error makes no engine call.
	 */
	public int SponsorPayRequestFeatureUnlockStatus(final String strAppID, final String strPlayer,
			final String strSecurityToken) {
		HashMap<String, String> customParams = new HashMap<String, String>();

		SPUnlockResponseListener listener = new SPUnlockResponseListener() {
			@Override
			public void onSPUnlockRequestError(AbstractResponse errorResponse) {
				errorResponse.verifySignature(strSecurityToken);
			}

			@Override
			public void onSPUnlockItemsStatusResponseReceived(final UnlockedItemsResponse unlockItemsResponse) {
				Vector<String> aIds = new Vector<String>();

				// Check if the response has a valid signature
				if (unlockItemsResponse.verifySignature(strSecurityToken)) {
					// The response is valid, collect the ids of all unlocked items
					Map<String, UnlockedItemsResponse.Item> aItems = unlockItemsResponse.getItems();
					for (Map.Entry<String, UnlockedItemsResponse.Item> entry : aItems.entrySet()) {
						UnlockedItemsResponse.Item value = entry.getValue();
						if (value.isUnlocked()) {
							aIds.add(value.getId());
						}
					}

					mGameView.nativeOnSponsorpayFeatures(0, aIds.toArray(new String[0]));
				}

			}
		};

		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Starting the SDK
					String strCredsToken = SponsorPay.start(strAppID, strPlayer, strSecurityToken,
							getApplicationContext());

					// Requesting status info about unlocked items
					SponsorPayPublisher.requestUnlockItemsStatus(strCredsToken, getApplicationContext(), listener,
							customParams);
				} catch (Throwable e) {
					Log.e(LOG_TAG, "requestUnlockItemsStatus exception: " + e);
				}
			}
		});

		return 0;
	}

	/**
	 * Starts SponsorPay with the player's credentials and opens the unlock offer wall for one
	 * item. The offer types filter what is shown, and the result comes back through
	 * onActivityResult.
	 */
	public void ShowSponsorPayFeatureUnlockWall(final String strAppID, final String strSecurityToken,
			final String strPlayer, final String strOfferTypes, final String unlockItemId, final String unlockItemName) {
		// setup custom tags for the offers user wants to see
		HashMap<String, String> customParams = new HashMap<String, String>();

		customParams.put("offer_types", strOfferTypes);

		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Starting the SDK
					String strCredsToken = SponsorPay.start(strAppID, strPlayer, strSecurityToken,
							getApplicationContext());

					Intent unlockIntent = SponsorPayPublisher.getIntentForUnlockOfferWallActivity(strCredsToken,
							getApplicationContext(), unlockItemId, unlockItemName, customParams);

					startActivityForResult(unlockIntent, 0xFE);
				} catch (Throwable e) {
					Log.e(LOG_TAG, "getIntentForUnlockOfferWallActivity exception: " + e);
				}
			}
		});

	}

	/**
	 * Same start-up as the unlock wall, but opens the general offer wall for the given offer
	 * types.
	 */
	public void ShowSponsorPayOfferwall(final String strAppID, final String strSecurityToken, final String strPlayer,
			final String strOfferTypes) {

		HashMap<String, String> customParams = new HashMap<String, String>();

		customParams.put("offer_types", strOfferTypes);

		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Starting the SDK
					String strCredsToken = SponsorPay.start(strAppID, strPlayer, strSecurityToken,
							getApplicationContext());

					Intent offerWallIntent = SponsorPayPublisher.getIntentForOfferWallActivity(strCredsToken,
							getApplicationContext(), true, null, customParams);
					startActivityForResult(offerWallIntent, 0xFF);
				} catch (Throwable e) {
					Log.e(LOG_TAG, "getIntentForOfferWallActivity exception: " + e);
				}

			}
		});

	}

	/**
	 * Every result goes to each component that exists: social connector, Google+, GetJar and
	 * Android billing. None of them stops the others from seeing it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "xxx: onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		if (mSocialConnect != null)
			mSocialConnect.onActivityResult(requestCode, resultCode, data);

		if (m_googlePlus != null)
			m_googlePlus.onActivityResult(requestCode, resultCode, data);

		if (mGetJar != null)
			mGetJar.onActivityResult(requestCode, resultCode, data);
		
		if (mBillingService != null)
			mBillingService.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		SupportedFeaturesHelper.isGetJar();
	}

	private int mSubmitScoreValue;
	private String mLeaderboard;

	/**
	 * The values are stored in fields and read only when the message is handled, so two calls
	 * before the handler runs submit only the second score.
	 */
	public void SubmitHighscore(int scoreValue, String leaderboard) {
		mSubmitScoreValue = scoreValue;
		mLeaderboard = leaderboard;
		Log.w("Test", ".................SubmitHighscore: submitScore " + scoreValue);
		mViewCommandHandler.sendEmptyMessage(SUBMIT_HIGH_SCORE);
	}

	public void SubmitHighscoreHandle(int scoreValue, String leaderboard) {
		try {
			Log.w("Test", ".................SubmitHighscoreHandle start");
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same field hand-off as SubmitHighscore: range and board id are read when RETRIEVE_SCORE is
	 * handled.
	 */
	public void retrieveScore(int range, int leaderBoardId) {
		mRange = range;
		mLeaderBoardId = leaderBoardId;

		mViewCommandHandler.sendEmptyMessage(RETRIEVE_SCORE);
	}

	public void RetrieveScoreHandle(int range, int leaderBoardId) {
	}

	public boolean IsSupportedGles2() {
		return false;
	};

	public boolean IsAmazonVersion() {
		return SupportedFeaturesHelper.isAmazonVersion();
	}

	/**
	 * The store rating URL is added on a new line after the body, so every shared message links to
	 * the app.
	 */
	public void OpenSendMessageWindow(String body, String subject) {
		try {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			String emailBody = body + '\n';
			emailBody += GetRateUrl();
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
			startActivity(Intent.createChooser(emailIntent, "Email:"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private CustomToast toast = null;

	/**
	 * Each call builds a new toast on the UI thread and keeps only the newest in toast, so
	 * ToastHide hides only that one.
	 */
	public void ToastNotification(final String message, final float time, final int gravity) {
		runOnUiThread(new Runnable() {
			public void run() {
				toast = CustomToast.makeToast(getApplicationContext(), message, time);
				toast.setGravity(gravity, 0, 0);
				toast.show();
			}
		});
	}

	public void ToastHide() {
		if (toast != null) {
			toast.hide();
			toast = null;
		}
	}

	/**
	 * Tracks whether the screen is on from the screen on and off broadcasts; the user-present
	 * broadcast also arrives here but leaves the flag as it is.
	 */
	public class ScreenReceiver extends BroadcastReceiver {

		private boolean wasScreenOn = true;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				setWasScreenOn(false);
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				setWasScreenOn(true);
			}
		}

		public boolean wasScreenOn() {
			return wasScreenOn;
		}

		public void setWasScreenOn(boolean screenOn) {
			wasScreenOn = screenOn;
		}

	}

	/**
	 * The new intent is installed only long enough to check it, then replaced with an empty one,
	 * so later getIntent calls do not see the same push extras again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		checkMessage(intent);
		setIntent(new Intent());
	}

	private void showMessageToast(String message) {
		Log.d(LOG_TAG, "xxx: message recieved: " + message);
	}

	/**
	 * Only the first matching extra is handled, in the order push message, register, unregister,
	 * register error, unregister error; each is only logged.
	 */
	private void checkMessage(Intent intent) {
		if (null != intent) {
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
				showMessageToast("push message is " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
			} else if (intent.hasExtra("REGISTER_EVENT")) {
				showMessageToast("register");
			} else if (intent.hasExtra("UNREGISTER_EVENT")) {
				showMessageToast("unregister");
			} else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
				showMessageToast("register error");
			} else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
				showMessageToast("unregister error");
			}
		}
	}

	/**
	 * Touching outside does not close the dialog, but Back cancels it through the key listener.
	 * Yes finishes the Activity and then destroyGame kills the process.
	 */
	public void showMessageAndQuit() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.confirm_message)).setCancelable(false)
				.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
						destroyGame();
					}
				}).setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyNumber, KeyEvent event) {
						if (keyNumber == KeyEvent.KEYCODE_BACK) {
							dialog.cancel();
						}
						return false;
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onServiceConnected(Messenger m) {
		// Only used for expansion-file downloads; the downloader's service messenger is handed to
		// the OBB helper.
		if (mOBBSupportHelper != null && SupportedFeaturesHelper.isApkExpansionsSupported()) {
			mOBBSupportHelper.onServiceConnected(m);
		}
	}

	private boolean mAskForCellularDialogIsVisible = false;

	/**
	 * On completion it ignores the event unless the downloader client is connected. It then
	 * reports the finished download, stops the OBB helper and loads the game. On a pause that
	 * needs cellular permission it either asks the user or grants it, depending on the stored
	 * permission. Every state ends by showing the downloader's status text.
	 */
	public void onDownloadStateChanged(int newState) {
		if (newState == STATE_COMPLETED) {
			if (mOBBSupportHelper != null && mOBBSupportHelper.DownloaderClientConnected() == false)
				return;

			if (SupportedFeaturesHelper.isFlurryReportFromEngineDisabled() == false) {
				FlurryReportAPI.EndTimedEvent(getString(R.string.DownloadTimeEvent));
				FlurryReportAPI.ReportDownloadEvent(this, FlurryReportAPI.DownloadEventValue.COMPLETE, null);
			}
			try {
				if (mOBBSupportHelper != null && SupportedFeaturesHelper.isApkExpansionsSupported())
					mOBBSupportHelper.onStop();
				afterDownload();
			} catch (Exception e) {
				processException(e);
			}

		} else if (newState == STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION
				|| newState == STATE_PAUSED_NEED_CELLULAR_PERMISSION)//Pause
		{
			// The flag keeps repeated pause states from stacking several permission dialogs while
			// one is open.
			if (!mAskForCellularDialogIsVisible) {
				if (mOBBSupportHelper.cellularPermissionGranted() == false) {
					mOBBSupportHelper.setPause(true);
					Button pause_button = (Button) findViewById(R.id.downloading_pause_button);
					pause_button.setText(R.string.downloading_resume);
					askForCellularDownloadingPermission();
				} else {
					mOBBSupportHelper.grantCellularDownloading();

					Button pause_button = (Button) findViewById(R.id.downloading_pause_button);
					pause_button.setText(R.string.downloading_pause);
				}
			}
		}

		// Runs for every state; after a completed download afterDownload has already swapped the
		// layout, so getDownloadProgressTxt returns null and no text is set.
		int MessageStringId = Helpers.getDownloaderStringResourceIDFromState(newState);
		TextView downloading_status = getDownloadProgressTxt();
		if (downloading_status != null) {
			downloading_status.setText(MessageStringId);
		}

	}

	/**
	 * The flag is raised before the dialog shows and cleared by either button. Yes grants cellular
	 * downloading and turns the button back to pause; no keeps the download paused.
	 */
	private void askForCellularDownloadingPermission() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(getString(R.string.downloading_ask_cellular_permission_dialog));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mOBBSupportHelper.grantCellularDownloading();

						Button pause_button = (Button) findViewById(R.id.downloading_pause_button);
						pause_button.setText(R.string.downloading_pause);

						mAskForCellularDialogIsVisible = false;
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mOBBSupportHelper.setPause(true);
						mAskForCellularDialogIsVisible = false;
					}
				});
		mAskForCellularDialogIsVisible = true;
		alertDialog.show();
	}

	/**
	 * Updates the pause button and the progress text from the downloader's overall counts.
	 * Example: 157,286,400 of 524,288,000 bytes gives 30 percent and the text "150Mb/500Mb (30%)"
	 * after the downloading label. The percentage is computed in long arithmetic, so large files
	 * do not overflow int.
	 */
	public void onDownloadProgress(DownloadProgressInfo progress) {
		long downloadedSize = progress.mOverallProgress;
		long overallSize = progress.mOverallTotal;

		if (mOBBSupportHelper != null && SupportedFeaturesHelper.isApkExpansionsSupported()) {
			final Button pause_button = (Button) findViewById(R.id.downloading_pause_button);
			if (pause_button != null) {
				if (mOBBSupportHelper.isPauseActive()) {
					pause_button.setText(R.string.downloading_resume);
				} else {
					pause_button.setText(R.string.downloading_pause);
				}

				if (overallSize > 0) {

					int percents = (int) (100 * downloadedSize / overallSize);
					String progress_text = null;
					if (downloadedSize > 0) {
						progress_text = getString(R.string.downloading) + " " + downloadedSize / (1024 * 1024) + "Mb"
								+ "/" + overallSize / (1024 * 1024) + "Mb" + " (" + percents + "%)";
					} else if (mOBBSupportHelper.isPauseActive() == false) {
						progress_text = getString(R.string.downloading_sending_request);
					}

					TextView downloading_status = getDownloadProgressTxt();
					downloading_status.setText(progress_text);

					ProgressBar progressBar = getDownloadProgressBar();
					progressBar.setProgress(percents);
				}
			}
		}
	}

	/**
	 * Created during instance initialisation on the thread that builds the Activity, the main
	 * thread, so every view command posted from engine threads runs there. Each case catches its
	 * own exceptions, so one failed command does not stop later messages.
	 */
	private Handler mViewCommandHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case EDIT_SHOW: {
					InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// The text is cleared before the field becomes visible, so afterTextChanged
					// does not send the clearing to the engine.
					mTextEdit.setText("");
					mTextEdit.setVisibility(View.VISIBLE);
					mTextEdit.requestFocus();
					mgr.showSoftInput(mTextEdit, InputMethodManager.SHOW_FORCED);
					break;
				}
				case EDIT_HIDE:

					// Hides the keyboard and sets the window's soft input to always hidden. Focus
					// moves back to the game layout before the field is hidden, so focus does not
					// stay on a view that is gone.
					InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(mTextEdit.getWindowToken(), 0);
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					mGameLayout.requestFocus();
					mTextEdit.setVisibility(View.GONE);

					break;
				case LOADING_SCREEN_SHOW:
					launchLoadingScreen();
					break;
				case GAME_FEED_HIDE:
					IsAmazonVersion();
					break;
				case GAME_FEED_SHOW:
					IsAmazonVersion();
					break;
				case SUBSCRIBER_SHOW:
					launchSubscriberActivity();
					break;
				case RATE_SHOW:
					createRateMyApp();
					break;

				case ALERT_SHOW: {
					// A title or message in the message data replaces the stored ones; if both are
					// empty, as with sendEmptyMessage, the values stored by the caller are shown.
					String strMessageTitle = msg.getData().getString("Title", "");
					String strMessage = msg.getData().getString("Message", "");
					if ((strMessageTitle.length() != 0) || (strMessage.length() != 0)) {
						mMessageTitle = strMessageTitle;
						mMessage = strMessage;
					}
					showAlert(mMessageTitle, mMessage);
				}
					break;
				case REQUEST_PURCHASE_FORTUMO: {
					RequestPurchaseFortumoHandler();
				}
					break;
				case ENABLE_OPEN_FEINT:
					IsAmazonVersion();
					break;
				case SUBMIT_HIGH_SCORE:
					SubmitHighscoreHandle(mSubmitScoreValue, mLeaderboard);
					break;
				case RETRIEVE_SCORE:
					RetrieveScoreHandle(mRange, mLeaderBoardId);
					break;
				case GAME_SCREEN_SHOW:
					showGameLayout();
					break;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};
	private int mLeaderBoardId;
	private int mRange;

	/**
	 * Decodes the JPEG bytes into a bitmap and encodes it again as PNG. Bytes that do not decode
	 * give a null bitmap, whose use throws inside the try, so the method returns null.
	 */
	byte[] ConvertJPGtoPNG(byte[] jpg) {
		try {
			Bitmap bmp = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			return stream.toByteArray();
		} catch (Exception e) {
			Log.e("test", "Failed to execute ConvertJPGtoPNG");
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns null when the package cannot be found, and also returns null when the manifest
	 * declares no meta-data.
	 */
	public static Bundle GetAppMetadata(Context context) {
		ApplicationInfo appInfo;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "NameNotFoundException: " + e.getMessage());
			return null;
		}
		return appInfo.metaData;
	}

	/**
	 * Any meta-data type is turned into a string, so an integer value 12345 returns "12345". A
	 * missing key, or no meta-data at all, returns null.
	 */
	public String getValueFromAppMetadata(String key) {
		String strReturn = null;
		Bundle metaDataBundle = Test.GetAppMetadata(this);
		if (metaDataBundle != null ) {
			Object returnObject = metaDataBundle.get(key);
			if ( returnObject != null )
				strReturn = returnObject.toString();
		}
		return strReturn;
	}

	public static void setupOrientationForActivity(Activity activity) {
		if (!SupportedFeaturesHelper.isAutorotateSupported()) {
		}
	}

	/**
	 * Needs the engine layout to be the content view. It hides the EditText and registers this
	 * Activity as its text watcher, hides the progress overlay, makes every layer visible and puts
	 * the logo layer in front.
	 */
	@SuppressLint("NewApi")
	private void initControlVariables() {
		mProgressView = findViewById(R.id.progress_view_id);
		mLogoLoading = (ViewGroup) findViewById(R.id.LogoLayoutInMain);
		mProgressBar = (ProgressBar) findViewById(R.id.LogoProgressBarInMain);
		mGameLayout = (ViewGroup) findViewById(R.id.GameLayout);
		mTextEdit = (EditText) findViewById(R.id.EditText);

		mTextEdit.setVisibility(View.GONE);

		mTextEdit.addTextChangedListener(this);
		mProgressView.setVisibility(View.INVISIBLE);
		mBlackBackground = (ViewGroup) findViewById(R.id.BlackBackground);

		showAllLayoutElements();

		mLogoLoading.bringToFront();
	}

	/**
	 * A touch down on the logo layer skips the current logo. The logo ids are loaded before the
	 * chain starts, because StartLogos queues them.
	 */
	private void setupLogoSplashes() {
		mLogoLoading.setOnTouchListener(new View.OnTouchListener() {

			@TargetApi(8)
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					SkipLogo();
					return true;
				}

				return false;
			}
		});
		localizePictures();
		StartLogos();
	}

	public void showAllLayoutElements() {
		mLogoLoading.setVisibility(View.VISIBLE);
		mGameLayout.setVisibility(View.VISIBLE);
		mBlackBackground.setVisibility(View.VISIBLE);
	}

	/**
	 * Makes the game layout the visible front layer and removes the black background and logo
	 * layers, ending both the splash and the loading screen.
	 */
	public void showGameLayout() {
		Log.w(LOG_TAG, "showGameLayout");
		mGameLayout.setVisibility(View.VISIBLE);
		mGameLayout.bringToFront();

		mBlackBackground.setVisibility(View.GONE);

		mLogoLoading.setVisibility(View.GONE);
	}

	public boolean isGameViewShown() {
		return mGameLayout.isShown();
	}

	public void showLogoLoading() {
		mBlackBackground.setVisibility(View.GONE);
		mGameLayout.setVisibility(View.GONE);
		mLogoLoading.setVisibility(View.VISIBLE);
	}

	private boolean mStopAnim = false;

	/**
	 * Shows the loading background with its progress bar only while the engine is not yet
	 * initialised and StopLogos has not asked to stop; otherwise it goes straight to the game
	 * layout.
	 */
	public void launchLoadingScreen() {
		if (mStopAnim == false && mGameView.IsNativeInited() == false) {
			Log.w("Test", "launchLoadingScreen");

			mGameLayout.setVisibility(View.VISIBLE);
			mBlackBackground.setVisibility(View.VISIBLE);

			mBlackBackground.setBackgroundResource(mResLoadingScreen);
			mBlackBackground.bringToFront();

			mProgressBar.setVisibility(getProgressBarVisibility());
		} else {
			showGameLayout();
		}

	}

	protected int getProgressBarVisibility() {
		return ProgressBar.VISIBLE;
	}

	/**
	 * val runs from 0 to 1 and becomes a percentage, so 0.42 gives 42. The update is posted to the
	 * main thread and applied only while the loading background is on screen.
	 */
	public void SetProgressValue(double val) {
		final int pos = (int) (100. * val);
		mHandler.post(new Runnable() {
			public void run() {
				if (mBlackBackground.isShown())
					mProgressBar.setProgress(pos);
			}
		});
	}

	/**
	 * If the loading background is showing, the game layout appears at once; otherwise mStopAnim
	 * is set so that a later launchLoadingScreen skips the loading screen.
	 */
	public void StopLogos(boolean hideLogo) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mBlackBackground.isShown())
					showGameLayout();
				else
					mStopAnim = true;
			}
		});
	}

	public PackFilesManager GetPackFilesManager() {
		return mPackFilesManager;
	}

	public String GetAppVersion() {
		String strVersion = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			strVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return strVersion;
	}

	public String GetAppVersionCode() {
		String strVersion = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			strVersion = String.valueOf(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return strVersion;
	}

	public String GetGivenBalanceGroupId() {
		return "";
	}

	/**
	 * Locking on the Activity makes engine threads take turns when they ask the pack manager for
	 * asset descriptors.
	 */
	public AssetsFileDescriptorData GetAssetsFileDescriptorData(String szfileName) {
		synchronized (this) {
			return mPackFilesManager.GetAssetsFileDescriptorData(szfileName);
		}
	}

	public void SetFlurryAPIKey(String flurryAPIKey, String details) {
	}

	/**
	 * Returns the name of the first Google account on the device, or an empty string when there is
	 * none.
	 */
	public String GoogleUsername() {
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		if (accounts.length > 0)
			return accounts[0].name;
		return "";
	}

	/**
	 * Uses the SIM's country code and falls back to the network's when the SIM gives none; without
	 * a telephony service the result is empty.
	 */
	public String CountryIsoCode() {
		TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String simCountryIso = "";
		if (teleMgr != null) {
			simCountryIso = teleMgr.getSimCountryIso();
			// fall back to the network country
			if (simCountryIso == null || simCountryIso.length() == 0)
				simCountryIso = teleMgr.getNetworkCountryIso();
		}
		return simCountryIso;
	}

	/**
	 * A patch counts as present only when the EXPANSION_VERSION_CODE_PATCH meta-data is non-empty
	 * and not "0".
	 */
	public boolean HasExpansionPatch() {
		String version = getValueFromAppMetadata("EXPANSION_VERSION_CODE_PATCH");
		return version != null && version.length() != 0 && !version.equals("0");
	}

	public String MarketReferrer() {
		// The stored referrer is returned only when referrer capture is enabled; otherwise the
		// result is empty.
		if (SupportedFeaturesHelper.isGettingReferrerEnabled())
			return ReferralReceiver.Referrer(getApplicationContext());
		return "";
	}

	public String ActualLanguage() {
		return mPackFilesManager.GetActualLanguage();
	}

	/**
	 * Wi-Fi counts only when it is available and in the CONNECTED detailed state, not while it is
	 * still connecting.
	 */
	public boolean IsWifiConnected() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null)
			return false;

		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		return wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
	}

	/**
	 * && binds tighter than ||, so the result is true when mobile data is connected or Wi-Fi is
	 * connected.
	 */
	public boolean IsInternet() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED
				|| conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED;
	}

	/**
	 * Returns null if either resource array is missing. Otherwise the list is the downloadable
	 * properties followed by the app version and then a compression name. The texture type is
	 * treated as 1-based, so type 1 picks textures[0] and type 2 picks textures[1]. A type above
	 * the array's length keeps the default "pvr".
	 */
	public String[] DownloadManagerProperties() {
		int downloadablesResourceId = getResources().getIdentifier("downloadable_resources_properties", "array",
				getPackageName());
		int texturesResourceId = getResources().getIdentifier("texture_compression_types", "array", getPackageName());
		if (downloadablesResourceId == 0 || texturesResourceId == 0)
			return null;

		String[] raw = getResources().getStringArray(downloadablesResourceId);
		ArrayList<String> properties = new ArrayList<String>(Arrays.asList(raw));
		properties.add(GetAppVersion());

		String[] textures = getResources().getStringArray(texturesResourceId);
		String compression = "pvr";
		int compressionType = mPackFilesManager.GetTexturesType();
		if (compressionType <= textures.length)
			compression = textures[compressionType - 1];
		properties.add(compression);

		return properties.toArray(new String[properties.size()]);
	}

	public GooglePlusSC GetGooglePlusSC() {
		return m_googlePlus;
	}

	public void ShowOfferWall(String productID, String productName, String productDesc, int amount) {
		// Needs GetJar to have been created in onCreate, which depends on its feature flag.
		mGetJar.showOfferWall(productID, productName, productDesc, amount);
	}

	/**
	 * Moves a file from the app's private user folder to an external wallpapers folder named after
	 * the app. The name of every subdirectory found is appended to the base path, so the lookup
	 * expects exactly one. After copying it asks the media scanner to index the copy and deletes
	 * the source.
	 */
	public void SetWallPaper(String fileName) {
		File filesDir = getFilesDir();
		if (filesDir == null) {
			Log.e("GameView", "Can't getFilesDir(), maybe SD Card problem");
		}
		String dataDir = filesDir.getPath() + "/" + getResources().getString(R.string.app_name);
		String userDataDir = dataDir + "/user/Friday's games/";
		File[] files = new File(dataDir + "/user/Friday's games").listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				userDataDir = userDataDir + files[i].getName();
			}
		}

		File image = new File(userDataDir, fileName);
		if (image.exists()) {
			try {
				String gameName = getResources().getString(R.string.app_name);
				String wallpapersDir = Environment.getExternalStorageDirectory().getPath() + "/" + gameName
						+ "_wallpapers";
				File dir = new File(wallpapersDir);
				if (!dir.exists())
					dir.mkdirs();

				InputStream inStream = new FileInputStream(image);
				FileOutputStream outStream = new FileOutputStream(wallpapersDir + "/" + fileName);
				// Copies in 1 KB chunks; a copy error returns before the scan and before the
				// source is deleted, so the original is kept.
				byte[] buffer = new byte[1024];
				try {
					int read;
					while ((read = inStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, read);
					}
					inStream.close();
					outStream.flush();
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}

				// let the media scanner pick up the copied file
				Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri fileContentUri = Uri.fromFile(new File(wallpapersDir + "/" + fileName));
				mediaScannerIntent.setData(fileContentUri);
				sendBroadcast(mediaScannerIntent);
				image.delete();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same move as SetWallPaper, but into the external Music folder; the source is deleted only
	 * after a full copy and the scan request.
	 */
	public void SaveMusic(String fileName) {
		File filesDir = getFilesDir();
		if (filesDir == null) {
			Log.e("GameView", "Can't getFilesDir(), maybe SD Card problem");
		}
		String dataDir = filesDir.getPath() + "/" + getResources().getString(R.string.app_name);
		String userDataDir = dataDir + "/user/Friday's games/";
		File[] files = new File(dataDir + "/user/Friday's games").listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				userDataDir = userDataDir + files[i].getName();
			}
		}

		File image = new File(userDataDir, fileName);
		if (image.exists()) {
			try {
				getResources().getString(R.string.app_name);
				String musicDir = Environment.getExternalStorageDirectory().getPath() + "/Music/";
				File dir = new File(musicDir);
				if (!dir.exists())
					dir.mkdirs();

				InputStream inStream = new FileInputStream(image);
				FileOutputStream outStream = new FileOutputStream(musicDir + fileName);
				byte[] buffer = new byte[1024];
				try {
					int read;
					while ((read = inStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, read);
					}
					inStream.close();
					outStream.flush();
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}

				// let the media scanner pick up the copied file
				Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri fileContentUri = Uri.fromFile(new File(musicDir + fileName));
				mediaScannerIntent.setData(fileContentUri);
				sendBroadcast(mediaScannerIntent);
				image.delete();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public void ShowZeeRabbit() {
		Log.v("qqq", "ShowZeeRabbit");
		runOnUiThread(new Runnable() {
			public void run() {
				// Opens the ZeeRabbit home screen on the UI thread, so the engine can call this
				// from its own thread.
				ZeeRabbit.displaySdkHomeScreen(Test.this);
			}
		});
	}

	public void SendZeeRabbitPoint(int points, int time) {
		Log.v("qqq", "SendZeeRabbitPoint points:" + points + " time: " + time);
		// Points are sent only when the user is authorized; otherwise the call does nothing.
		if (ZeeRabbit.isAuthorized())
			ZeeRabbit.sendPoints(points, time);
	}

	public void ShowZeeRabbitFlyer() {
		Log.d("Test", "zee_flyer_view " + R.id.zee_flyer_view);
		runOnUiThread(new Runnable() {
			// The flyer container is brought to the front before a card is created inside it and
			// loaded.
			public void run() {
				View view = findViewById(R.id.zee_flyer_view);
				view.bringToFront();
				FlyerCard flyer = ZeeRabbit.createFlyerCard(Test.this, R.id.zee_flyer_view);
				flyer.load();
			}
		});
	}

	/**
	 * Maps the four known AdMob request error codes to short text; any other code gives an empty
	 * string.
	 */
	private String getErrorReason(int errorCode) {
		String errorReason = "";
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorReason = "No fill";
			break;
		}
		return errorReason;
	}

	/**
	 * Copies a remote text file line by line into fileName, deleting any old copy first. Lines are
	 * written with println, so line endings become the platform's. Any failure is thrown to the
	 * caller, which only prints it.
	 */
	private void LoadXMLFromHTTP(String http, String fileName) throws Exception {
		URL url = new URL(http);
		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		Log.v("Ads", "fileName " + fileName);
		File file = new File(fileName);
		if (file.exists()) {
			Log.v("Ads", "Delete file " + file.getName());
			file.delete();
		}
		PrintWriter out = new PrintWriter(fileName);
		String inputLine;
		while ((inputLine = in.readLine()) != null) {
			out.println(inputLine);
		}
		out.close();
		in.close();
	}

	private FlyerCard mFlyerCard;

	AdRequest mAdRequest;

	private AdListener mAdListener;

	/**
	 * SponsorPay currency connectors stored by the key Rewarder.GetCurrencyConnectorKey builds
	 * from app id and player.
	 */
	private Map<String, VirtualCurrencyConnector> mSponsorpayCurrencyConnectors = new HashMap<String, VirtualCurrencyConnector>();
	private GooglePlusSC m_googlePlus = null;
	private Chartboost m_cb = null;
	private InterstitialAd mInterstitialAd = null;
	private GetJar mGetJar = null;

	/**
	 * Ad settings per location from admob.xml. Null until the background load in onCreate or the
	 * fallback load in showInterstitial succeeds.
	 */
	Properties mAdmobProp = null;
	private static boolean mIsRestore = false;
}
