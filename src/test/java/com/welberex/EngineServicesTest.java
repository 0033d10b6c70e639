/*
 * Checks the static NativeCallsReciever services the engine calls once a game is running: device
 * and app facts, network state, image conversion, exporting profile files to external storage,
 * handing an APK to the installer, and HTTP fetches. The inputs come from Robolectric's shadows,
 * which each test sets before the call, and from a local HttpServer for the network calls. Each
 * test first runs startGame, so the static services have a running activity behind them.
 */
package com.welberex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.welberex.straysouls2.StraySouls2Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {

	@org.junit.Test
	public void deviceAndAppInformation() {
		StraySouls2Activity activity = AppTestSupport.startGame();
		// The value is set after startup, so GetUDID has to read ANDROID_ID at call time.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
		assertEquals("device-42", NativeCallsReciever.GetUDID());
		assertEquals("1.0", NativeCallsReciever.GetAppVersion());
		assertEquals("1", NativeCallsReciever.GetAppVersionCode());
		// The updatable folder sits under external storage, in the package's android/data folder,
		// and ends with a slash.
		assertEquals(Environment.getExternalStorageDirectory().getPath()
				+ "/android/data/com.welberex.straysouls2.full/updatable_resources/",
				NativeCallsReciever.GetDeviceUpdatableResourcesFolder());
		// Robolectric runs with an English default locale.
		assertEquals("en", NativeCallsReciever.ActualLanguage());
		assertFalse(NativeCallsReciever.HasExpansionPatch());
		assertArrayEquals(new String[] { "http://127.0.0.1:18642/packs", "StraySouls2", "1.0", "pvr" },
				NativeCallsReciever.DownloadManagerProperties());

		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// An empty SIM country makes CountryIsoCode fall back to the network country.
		shadowOf(telephony).setSimCountryIso("");
		shadowOf(telephony).setNetworkCountryIso("de");
		assertEquals("de", NativeCallsReciever.CountryIsoCode());

		// With no account the name is an empty string, not null; adding a com.google account makes
		// its name appear.
		assertEquals("", NativeCallsReciever.GoogleUsername());
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
		assertEquals("player@example.com", NativeCallsReciever.GoogleUsername());
	}

	@org.junit.Test
	public void onlineAndWifiState() {
		StraySouls2Activity activity = AppTestSupport.startGame();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		assertTrue(NativeCallsReciever.isOnline());
		assertTrue(NativeCallsReciever.IsWifiConnected());

		// Clearing the active network and disconnecting the wifi entry turns both answers false.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.DISCONNECTED));
		assertFalse(NativeCallsReciever.isOnline());
		assertFalse(NativeCallsReciever.IsWifiConnected());
		// With the mobile entry also gone, IsInternet reports no connection.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertFalse(activity.IsInternet());
	}

	@org.junit.Test
	public void jpegBecomesPng() {
		AppTestSupport.startGame();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 4x4 bitmap at quality 90 gives a small JPEG input.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] png = NativeCallsReciever.ConvertJpegToPng(jpeg.toByteArray());
		// Checks the PNG signature: byte 0x89 followed by the ASCII letters PNG.
		assertEquals((byte) 0x89, png[0]);
		assertEquals("PNG", new String(png, 1, 3));
	}

	@org.junit.Test
	public void wallpaperAndMusicAreExportedFromTheProfileFolder() throws Exception {
		StraySouls2Activity activity = AppTestSupport.startGame();
		// Both exports look for the named file in this profile folder under getFilesDir.
		File profile = new File(activity.getFilesDir(), "StraySouls2/user/Friday's games/profile1");
		profile.mkdirs();
		Files.write(new File(profile, "shot.png").toPath(), "picture".getBytes());
		Files.write(new File(profile, "theme.ogg").toPath(), "music".getBytes());

		NativeCallsReciever.SetWallPaper("shot.png");
		NativeCallsReciever.SaveMusic("theme.ogg");
		String storage = Environment.getExternalStorageDirectory().getPath();
		File wallpaper = new File(storage + "/StraySouls2_wallpapers/shot.png");
		File music = new File(storage + "/Music/theme.ogg");
		assertEquals("picture", new String(Files.readAllBytes(wallpaper.toPath())));
		assertEquals("music", new String(Files.readAllBytes(music.toPath())));
		// The source files are gone afterwards, so the exports move rather than copy.
		assertFalse(new File(profile, "shot.png").exists());
		assertFalse(new File(profile, "theme.ogg").exists());
		// Only the first broadcast is checked: the media scan for the wallpaper.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(wallpaper), scan.getData());

		// A copy that cannot be written keeps the source.
		Files.write(new File(profile, "full.png").toPath(), "picture".getBytes());
		Files.write(new File(profile, "full.ogg").toPath(), "music".getBytes());
		// These links need the folders the first exports created. On Linux every write to
		// /dev/full fails for lack of space, so both copies fail.
		Files.createSymbolicLink(new File(wallpaper.getParent(), "full.png").toPath(), new File("/dev/full").toPath());
		Files.createSymbolicLink(new File(music.getParent(), "full.ogg").toPath(), new File("/dev/full").toPath());
		NativeCallsReciever.SetWallPaper("full.png");
		NativeCallsReciever.SaveMusic("full.ogg");
		assertTrue(new File(profile, "full.png").exists() && new File(profile, "full.ogg").exists());
	}

	@org.junit.Test
	public void downloadedApkIsHandedToTheInstaller() {
		StraySouls2Activity activity = AppTestSupport.startGame();
		// The APK file is never created; only the intent built for it is checked.
		File apk = new File(activity.getCacheDir(), "update.apk");
		activity.InstallExternalApk(activity, apk);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		// The install intent must carry FLAG_ACTIVITY_NEW_TASK.
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@org.junit.Test
	public void httpGetAndDownloadAgainstALocalServer() throws Exception {
		AppTestSupport.startGame();
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only /scores answers 200 with top=100; any other path gets 404 with the body
			// missing.
			boolean found = exchange.getRequestURI().getPath().equals("/scores");
			byte[] body = (found ? "top=100" : "missing").getBytes();
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertEquals("top=100", NativeCallsReciever.HttpGet(base + "/scores"));
			// HttpGet returns the 404 body as text, while HttpDownload returns null for the same
			// answer.
			assertEquals("missing", NativeCallsReciever.HttpGet(base + "/other"));
			assertEquals("top=100", new String(NativeCallsReciever.HttpDownload(base + "/scores", 2000, 2000)));
			assertNull(NativeCallsReciever.HttpDownload(base + "/other", 2000, 2000));
		} finally {
			server.stop(0);
		}
		// After stop the connection fails: HttpGet gives an empty string, and HttpDownload an
		// empty array rather than null.
		assertEquals("", NativeCallsReciever.HttpGet(base + "/scores"));
		assertEquals(0, NativeCallsReciever.HttpDownload(base + "/scores", 2000, 2000).length);
	}
}
