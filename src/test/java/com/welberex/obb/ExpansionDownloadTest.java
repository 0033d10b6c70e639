/*
 * Runs the expansion file download against a local ContentServer that serves a temporary folder.
 * With expansion support on, the game activity must ask before downloading over a mobile network,
 * then report progress. A pause must stop all writing, and resuming must send a ranged request
 * from where the partial file ends. The game view appears only once the saved file matches the
 * served obb.
 */
package com.welberex.obb;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.welberex.AppTestSupport;
import com.welberex.GameDataTest;
import com.welberex.R;
import com.welberex.straysouls2.StraySouls2Activity;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloadTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/** Writes a zip of stored entries (name, content...). */
	public static void writeZip(File file, Object... entries) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				byte[] data = GameDataTest.bytes(entries[i + 1]);
				ZipEntry entry = new ZipEntry((String) entries[i]);
				CRC32 crc = new CRC32();
				crc.update(data);
				// A STORED entry needs its size and CRC set before putNextEntry, or
				// ZipOutputStream throws; the data stays uncompressed inside the zip.
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCrc(crc.getValue());
				out.putNextEntry(entry);
				out.write(data);
			}
		}
	}

	@org.junit.Test
	public void downloaderAsksForCellularShowsProgressPausesAndResumes() throws Exception {
		String name = "main.1.com.welberex.straysouls2.full.obb";
		File obb = new File(mFolder.getRoot(), "obb/" + name);
		// 3 << 20 is 3 MiB of zeros, which the test relies on to catch the download part way after
		// 500 ms.
		writeZip(obb, "data.afgpack", new byte[3 << 20], "localization.en.afgpack", "en");
		ContentServer server = new ContentServer(mFolder.getRoot(), 18642);
		server.start();
		try {
			AppTestSupport.setSwitch("SUPPORT_APK_EXPANSIONS", true);
			StraySouls2Activity activity = AppTestSupport.create();
			AppTestSupport.probeGL(activity, AppTestSupport.EXTENSIONS);
			// On the mobile network it asks first.
			AlertDialog ask = GameDataTest.waitForDialog(
					activity.getString(R.string.downloading_ask_cellular_permission_dialog));
			Button pause = (Button) activity.findViewById(R.id.downloading_pause_button);
			TextView text = (TextView) activity.findViewById(R.id.progressTxt);
			assertEquals("Resume", pause.getText().toString());
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));

			File saveFile = new File(Helpers.generateSaveFileName(activity, name));
			File tmp = new File(saveFile.getPath() + ".tmp");
			// Progress shows whole MiB and a floored percent: 1 MiB saved of a total just over 3
			// MiB reads "Downloading 1Mb/3Mb (33%)".
			long saved = tmp.length(), total = obb.length();
			assertTrue(saved > 0 && saved < total);
			assertEquals("Downloading " + (saved >> 20) + "Mb/" + (total >> 20) + "Mb (" + 100 * saved / total + "%)",
					text.getText().toString());
			assertEquals("Pause", pause.getText().toString());

			pause.performClick();
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals("Resume", pause.getText().toString());
			assertEquals(activity.getString(R.string.state_paused_by_request), text.getText().toString());
			// An unchanged .tmp length after a full second proves the pause stopped all writing.
			assertEquals(saved, tmp.length());
			assertNull(AppTestSupport.gameView(activity));

			pause.performClick();
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
			// The game view exists only after resuming, and the saved file must then equal the
			// served obb byte for byte.
			assertTrue(AppTestSupport.gameView(activity) != null);
			assertArrayEquals(Files.readAllBytes(obb.toPath()), Files.readAllBytes(saveFile.toPath()));
			// The second request must ask for bytes from the saved length onward, so resuming
			// continues the partial file.
			assertEquals("/packs/obb/" + name + " bytes=" + saved + "-", server.getRequests().get(1));
		} finally {
			// Stopped in finally so the fixed port 18642 is free again even when an assert fails.
			server.stop();
		}
	}
}
