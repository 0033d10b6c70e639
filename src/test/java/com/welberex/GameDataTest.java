/*
 * Robolectric tests of how the activity finds, downloads and reads game pack files. The download
 * tests write packs into a JUnit temporary folder and serve them with ContentServer. They then
 * drive the main looper by hand while the activity asks about the download, fetches packs and
 * brings up the game view, and the server's request log proves the order and byte ranges of the
 * fetches. Other tests check which pack URLs count as needed for a given screen and language, and
 * the order in which engine asset reads search the data folder, the updatable folder and the
 * expansion zips. The running server is kept in mServer so stopServer can stop it after every
 * test.
 */
package com.welberex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.azakh.zge.AssetsFileDescriptorData;
import com.google.android.vending.expansion.downloader.Helpers;
import com.welberex.obb.ExpansionDownloadTest;
import com.welberex.straysouls2.StraySouls2Activity;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
	/**
	 * The server answers under /packs/, so a file written to the folder as 800x480/data.afgpack
	 * appears in the request log as PACKS + "data.afgpack".
	 */
	private static final String PACKS = "/packs/800x480/";

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	/**
	 * Set only by serve, so it stays null in tests that never serve, which is why stopServer
	 * checks it.
	 */
	private ContentServer mServer;

	@After
	public void stopServer() {
		if (mServer != null)
			mServer.stop();
	}

	/**
	 * Returns a byte array unchanged and encodes a String with the platform default charset; any
	 * other type fails the cast with ClassCastException.
	 */
	public static byte[] bytes(Object content) {
		return content instanceof byte[] ? (byte[]) content : ((String) content).getBytes();
	}

	public static void write(File file, Object content) throws Exception {
		// Creates missing parent folders first, so tests can write into pack folders that don't
		// exist yet; Files.write then replaces any file already there.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes(content));
	}

	/** Serves the temporary folder with the given files (path, content...). */
	private void serve(Object... files) throws Exception {
		// Arguments come in path/content pairs, and an odd count throws on the last path. All
		// files are written before the server starts, so the first request already finds them.
		for (int i = 0; i < files.length; i += 2)
			write(new File(mFolder.getRoot(), (String) files[i]), files[i + 1]);
		mServer = new ContentServer(mFolder.getRoot(), 18642);
		mServer.start();
	}

	/** Runs the main looper until the latest dialog shows the message. */
	public static AlertDialog waitForDialog(String message) throws InterruptedException {
		// Polls up to 1000 times with a 10 ms sleep each, because the dialog can be posted from
		// another thread after a network step; idling first lets any posted show run.
		for (int i = 0; i < 1000; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only a showing AlertDialog with exactly this message counts; an older or dismissed
			// latest dialog keeps the loop going.
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& message.equals(shadowOf((AlertDialog) dialog).getMessage().toString()))
				return (AlertDialog) dialog;
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog: " + message);
	}

	private static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Answers the GL probe with the default extension list so the activity goes on to check its
	 * packs; none are installed, so the download question follows.
	 */
	private static StraySouls2Activity startWithoutData() {
		StraySouls2Activity activity = AppTestSupport.create();
		AppTestSupport.probeGL(activity, AppTestSupport.EXTENSIONS);
		return activity;
	}

	/**
	 * The resource holds '#' where the size goes; askMessage(3) gives the text expected for a 3 MB
	 * download.
	 */
	private static String askMessage(int megabytes) {
		return RuntimeEnvironment.getApplication().getString(R.string.NeedToDownloadMsg).replace("#", "" + megabytes);
	}

	@org.junit.Test
	public void firstStartDownloadsNeededPacksResumingAndLoadsTheGame() throws Exception {
		// Just over 3 MB, which the question shows as 3. Because 251 doesn't divide 1000, the
		// pattern differs at the 1000-byte resume offset, so a resume appended at the wrong place
		// fails the byte comparison below.
		byte[] data = new byte[3 * 1024 * 1024 + 100];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 251);
		// The Russian pack is served but the language is English, so it must never be requested;
		// it is absent from the expected request log.
		serve("800x480/data.afgpack", data, "800x480/localization.en.afgpack", "en",
				"800x480/localization.ru.afgpack", "ru", "dataAudio/music.afgpack", "music");
		StraySouls2Activity activity = startWithoutData();
		AlertDialog ask = waitForDialog(askMessage(3));
		PackFilesManager packs = activity.GetPackFilesManager();
		// A 1000-byte partial .tmp file makes the data pack resume with "bytes=1000-" instead of
		// starting over.
		File tmp = new File(packs.GetDestinationFileName("data.afgpack.tmp"));
		write(tmp, Arrays.copyOf(data, 1000));
		// Longer than the served pack: the server refuses the range, and the pack is asked again whole.
		write(new File(packs.GetDestinationFileName("music.afgpack.tmp")), "old partial");

		// Accepting starts the download; single tasks run until the progress layout is inflated,
		// because its views don't exist before that.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		while (activity.findViewById(R.id.progressTxt) == null)
			shadowOf(getMainLooper()).runOneTask();
		TextView text = (TextView) activity.findViewById(R.id.progressTxt);
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar1);
		Set<String> texts = new HashSet<String>();
		int progress = 0;
		// A twenty-second deadline. When the looper is idle the test sleeps so download threads
		// can post, and after each task it records the text and the highest progress, since the
		// in-between values are gone by the end.
		long end = System.currentTimeMillis() + 20000;
		while (AppTestSupport.gameView(activity) == null && System.currentTimeMillis() < end) {
			if (shadowOf(getMainLooper()).isIdle())
				Thread.sleep(1);
			else
				shadowOf(getMainLooper()).runOneTask();
			texts.add(text.getText().toString());
			progress = Math.max(progress, bar.getProgress());
		}
		assertTrue(AppTestSupport.gameView(activity) != null);
		assertTrue(texts.containsAll(Arrays.asList("Downloading data.afgpack", "Downloading localization.en.afgpack",
				"Downloading music.afgpack")));
		assertTrue(progress > 1000);
		assertArrayEquals(data, Files.readAllBytes(new File(packs.GetDestinationFileName("data.afgpack")).toPath()));
		assertFalse(tmp.exists());
		assertEquals("music", new String(Files.readAllBytes(new File(packs.GetDestinationFileName("music.afgpack")).toPath())));
		// One request per needed pack, then the downloads: data resumes from byte 1000,
		// localization comes whole, and music is asked from byte 11 (the length of "old partial"),
		// then again whole after the range is refused.
		assertEquals(Arrays.asList(PACKS + "data.afgpack", PACKS + "localization.en.afgpack",
				"/packs/dataAudio/music.afgpack", PACKS + "data.afgpack bytes=1000-", PACKS + "localization.en.afgpack",
				"/packs/dataAudio/music.afgpack bytes=11-", "/packs/dataAudio/music.afgpack"), mServer.getRequests());
	}

	@org.junit.Test
	public void cancelServerDownAndBadPackFinishTheActivity() throws Exception {
		StraySouls2Activity activity = startWithoutData();
		// With no server running the size comes out as 0 MB; cancelling the question finishes the
		// activity.
		waitForDialog(askMessage(0)).cancel();
		idle();
		assertTrue(activity.isFinishing());

		activity = startWithoutData();
		// Accepting with nothing served leads to the connection-failed dialog, and its positive
		// button finishes the activity.
		waitForDialog(askMessage(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog(activity.getString(R.string.ConnectionFailed)).getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
		idle();
		assertTrue(activity.isFinishing());

		// An empty pack fails the engine's pack check: fetched four times, then the activity ends.
		serve("800x480/data.afgpack", "", "800x480/localization.en.afgpack", "en", "dataAudio/music.afgpack", "m");
		activity = startWithoutData();
		waitForDialog(askMessage(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Up to 500 rounds of 10 ms for the retries to run out.
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(activity.isFinishing());
		String pack = PACKS + "data.afgpack";
		// After the first request to each pack only data.afgpack is fetched again, so the download
		// stops at the failing pack and never re-fetches localization or music.
		assertEquals(Arrays.asList(pack, PACKS + "localization.en.afgpack", "/packs/dataAudio/music.afgpack", pack, pack,
				pack, pack), mServer.getRequests());
		// The failed pack leaves nothing under its final name, so it still counts as needed.
		assertFalse(new File(activity.GetPackFilesManager().GetDestinationFileName("data.afgpack")).exists());
	}

	@org.junit.Test
	public void neededPacksFollowResolutionLanguageAndDataFolder() throws Exception {
		// "+de-rAT" adds German and an Austrian region to the default qualifiers, and the
		// supported language comes out as "de" without the region.
		RuntimeEnvironment.setQualifiers("+de-rAT");
		StraySouls2Activity activity = AppTestSupport.create();
		PackFilesManager packs = activity.GetPackFilesManager();
		// Sets the resolution and language that the IsNeedFile and GetSupportedLanguage checks
		// below are made against.
		packs.SetUpAndCheckResolutions(activity);
		String prefix = activity.getString(R.string.urlsPrefix);
		assertEquals("de", packs.GetSupportedLanguage());
		assertTrue(packs.IsNeedFile(prefix + "/800x480/localization.de.afgpack"));
		assertFalse(packs.IsNeedFile(prefix + "/800x480/localization.ru.afgpack"));
		assertFalse(packs.IsNeedFile(prefix + "/1280x720/data.afgpack"));
		assertTrue(packs.IsNeedFile(prefix + "/dataAudio/music.afgpack"));
		assertTrue(packs.IsNeedFile(prefix + "/800x480/data.afgpack"));
		// Once the pack exists under its destination name, it no longer counts as needed.
		write(new File(packs.GetDestinationFileName("data.afgpack")), "pack");
		assertFalse(packs.IsNeedFile(prefix + "/800x480/data.afgpack"));

		// French has no pack: English. A display above all listed: the largest one's packs.
		RuntimeEnvironment.setQualifiers("+fr-rFR-w1920dp-h1080dp");
		activity = AppTestSupport.create();
		packs = activity.GetPackFilesManager();
		packs.SetUpAndCheckResolutions(activity);
		assertEquals("en", packs.GetSupportedLanguage());
		// With a 1920x1080 dp screen, the data resolution is 1280x720 and the URL list uses that
		// folder.
		assertEquals("1280x720", packs.GetDataResolution());
		assertTrue(Arrays.asList(ResValuesManager.getUrls(activity, packs)).contains(prefix + "/1280x720/data.afgpack"));
	}

	/**
	 * Reads exactly what the engine would: Length bytes from Offset in the descriptor's file. A
	 * nonzero offset is tagged " (inside the zip)" so the assertions show where each pack came
	 * from.
	 */
	private static String read(String name) throws Exception {
		AssetsFileDescriptorData data = (AssetsFileDescriptorData) NativeCallsReciever.GetAssetsFileDescriptorData(name);
		ByteBuffer buffer = ByteBuffer.allocate((int) data.Length);
		new FileInputStream(data.FD).getChannel().read(buffer, data.Offset);
		return new String(buffer.array()) + (data.Offset > 0 ? " (inside the zip)" : "");
	}

	@org.junit.Test
	public void engineFilesComeFromDataUpdatableThenExpansionZips() throws Exception {
		RuntimeEnvironment.setQualifiers("+de");
		// Turns on expansion files and updatable resources with patch version 2. The main zip
		// (version 1) holds a to d, and the patch zip (version 2) holds its own c plus the German
		// localization.
		AppTestSupport.setSwitch("SUPPORT_APK_EXPANSIONS", true);
		AppTestSupport.setSwitch("RESOURCES_UPDATABLE", true);
		AppTestSupport.setSwitch("EXPANSION_VERSION_CODE_PATCH", 2);
		Context app = RuntimeEnvironment.getApplication();
		ExpansionDownloadTest.writeZip(new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app,
				true, 1))), "a.afgpack", "main a", "b.afgpack", "main b", "c.afgpack", "main c", "d.afgpack", "main d");
		ExpansionDownloadTest.writeZip(new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app,
				false, 2))), "c.afgpack", "patch c", "localization.de.afgpack", "de");

		// Both expansion files are there: no download.
		StraySouls2Activity activity = AppTestSupport.create();
		AppTestSupport.probeGL(activity, AppTestSupport.EXTENSIONS);
		assertTrue(AppTestSupport.gameView(activity) != null);
		assertTrue(NativeCallsReciever.HasExpansionPatch());
		// HasExpansionPatch reads the switch at call time: a patch version of 0 gives false even
		// though the patch zip exists.
		AppTestSupport.setSwitch("EXPANSION_VERSION_CODE_PATCH", 0);
		assertFalse(NativeCallsReciever.HasExpansionPatch());

		PackFilesManager packs = activity.GetPackFilesManager();
		// Together the reads below fix the lookup order. The data folder beats the updatable
		// folder (a), the updatable folder beats the zips (b), the patch zip beats the main zip
		// (c), the main zip comes last (d), and a name found nowhere gives null (e).
		write(new File(packs.GetDestinationFileName("a.afgpack")), "data a");
		write(new File(packs.GetDestinationFilePathForUpdatableResources("a.afgpack")), "upd a");
		write(new File(packs.GetDestinationFilePathForUpdatableResources("b.afgpack")), "upd b");
		assertEquals("data a", read("a.afgpack"));
		assertEquals("upd b", read("b.afgpack"));
		assertEquals("patch c (inside the zip)", read("c.afgpack"));
		assertEquals("main d (inside the zip)", read("d.afgpack"));
		assertNull(NativeCallsReciever.GetAssetsFileDescriptorData("e.afgpack"));
		assertEquals("de", packs.GetSupportedLanguage());

		// Without metadata the expansion files take their defaults.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		assertEquals(1, PackFilesManager.GetXApkFiles(app)[1].mFileVersion);
	}
}
