/*
 * Robolectric tests of the analytics and install tracking the activity sets up: session events,
 * rewards, first-start and every-start tracking, the install referrer fan-out and the push
 * registration id. An HTTP server records each request URI so tracking calls can be checked.
 * messages filters Robolectric's log by tag and prefix, and await polls it while running
 * main-looper work.
 */
package com.welberex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.welberex.straysouls2.StraySouls2Activity;

import flurryrewards.RewardService;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	/**
	 * Contains a space, so the request check shows that it survives URL encoding and decoding.
	 */
	private static final String REFERRER = "utm_source=ads&utm_medium=spring banner";

	private HttpServer trackingServer;
	/**
	 * Synchronized because the server thread adds entries while the test thread reads them.
	 */
	private final List<String> trackedRequests = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void startTrackingServer() throws Exception {
		trackingServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 18650), 0);
		trackingServer.createContext("/", exchange -> {
			trackedRequests.add(exchange.getRequestURI().toString());
			// A length of -1 sends the headers with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		trackingServer.start();
	}

	@After
	public void stopTrackingServer() {
		trackingServer.stop(0);
	}

	private static List<String> messages(String tag, String prefix) {
		List<String> found = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.startsWith(prefix))
				found.add(item.msg);
		return found;
	}

	/** Waits up to 5 s, running posted work, until the tag has count messages starting with prefix. */
	private static List<String> await(String tag, String prefix, int count) throws InterruptedException {
		// At most 100 polls of 50 ms, about 5 s. Idling the looper lets posted callbacks log.
		for (int i = 0; i < 100 && messages(tag, prefix).size() < count; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		return messages(tag, prefix);
	}

	private void awaitRequests(int count) throws InterruptedException {
		// Does not idle the main looper, so only work already running off it can add requests.
		for (int i = 0; i < 100 && trackedRequests.size() < count; i++)
			Thread.sleep(50);
	}

	@Test
	public void sessionCarriesEngineDownloadAndPurchaseEventsUntilItEnds() {
		StraySouls2Activity activity = AppTestSupport.create();
		// Messages logged while the activity was created are skipped when the events below are
		// compared.
		int startCount = ShadowLog.getLogsForTag("FlurryAgent").size();
		NativeCallsReciever.SendFlurryEvent("Level", new String[] { "stage", "score" }, new String[] { "3", "120" }, true);
		NativeCallsReciever.EndFlurryTimedEvent("Level");
		FlurryReportAPI.ReportDownloadEvent(activity, FlurryReportAPI.DownloadEventValue.FAILED, "timeout");
		FlurryReportAPI.ReportPurchaseEvent(activity, "gold", FlurryReportAPI.PurchaseEventValue.RESTORED);
		shadowOf(getMainLooper()).idle();
		activity.onStop();
		// Sent after onStop. The expected list ends at onEndSession, so this event must not
		// appear.
		NativeCallsReciever.SendFlurryEvent("Late", new String[0], new String[0], false);
		shadowOf(getMainLooper()).idle();

		List<String> log = messages("FlurryAgent", "");
		assertEquals(Arrays.asList("onStartSession(YOUR_FLURRY_API_KEY)", "setUserId(" + activity.GetUniqueId() + ")"),
				log.subList(0, 2));
		// score precedes stage in the expected map text, though the arrays list stage first. The
		// failure detail is appended straight to Failed, and the purchase key joins Result_ and
		// the item id.
		assertEquals(Arrays.asList("logEvent(Level, {score=120, stage=3}, true)", "endTimedEvent(Level)",
				"logEvent(Download, {Result=Failedtimeout})", "logEvent(Purchase, {Result_gold=Restored})",
				"onEndSession()"), log.subList(startCount, log.size()));
	}

	@Test
	public void rewardsSinceTheInstallTimeReachTheEngine() throws Exception {
		StraySouls2Activity activity = AppTestSupport.create();
		GameView view = new GameView(activity, null);
		// Stopped in finally, so the second request below finds no service.
		RewardService service = new RewardService(18651);
		try {
			service.grant("YOUR_FLURRY_API_KEY", 100, "gold:10");
			service.grant("YOUR_FLURRY_API_KEY", 300, "gem:2");
			service.grant("OTHER_APP_KEY", 400, "gold:99");
			// With time 200, only the game key's grant after it, 300 gem:2, returns, as one
			// newline-ended line with code 0. The other key's grant at 400 is left out.
			activity.RequestRewards(view, 200);
			assertEquals(Arrays.asList("nativeOnFlurryRewards(0, 300 gem:2\n)"),
					await("Engine", "nativeOnFlurryRewards", 1));
		} finally {
			service.stop();
		}
		activity.RequestRewards(view, 200);
		// With the service gone, the engine gets code -1.
		assertTrue(await("Engine", "nativeOnFlurryRewards", 2).get(1).startsWith("nativeOnFlurryRewards(-1, "));
	}

	@Test
	public void leadBoltTracksOnlyTheFirstStartAndAppsFlyerEveryStart() throws Exception {
		AppTestSupport.setSwitch("SUPPORT_LEADBOLT", true);
		AppTestSupport.setSwitch("SUPPORT_APPSFLYER", true);
		StraySouls2Activity activity = AppTestSupport.create();
		awaitRequests(1);
		// Second start: LeadBolt must not track again, but AppsFlyer must.
		AppTestSupport.create();
		// Gives a second tracking request time to arrive before the requests are counted.
		Thread.sleep(500);

		assertEquals(1, trackedRequests.size());
		Uri request = Uri.parse(trackedRequests.get(0));
		assertEquals("/leadbolt/track", request.getPath());
		assertEquals(activity.getPackageName(), request.getQueryParameter("app"));
		// One AppsFlyer sendTracking per start, with the package name and dev key.
		assertEquals(Collections.nCopies(2, "sendTracking(com.welberex.straysouls2.full, YOUR_APPSFLYER_DEV_KEY)"),
				messages("AppsFlyerLib", ""));
	}

	@Test
	public void installReferrerReachesEveryReceiverAndTheEngine() throws Exception {
		StraySouls2Activity activity = AppTestSupport.create();
		// Limited to this package so that the app's own receivers get it.
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName())
				.putExtra("referrer", REFERRER));
		shadowOf(getMainLooper()).idle();

		// One referrer lands in three places: this preference file, the native getter and
		// SponsorPay's advertiser preferences.
		assertEquals(REFERRER, activity.getSharedPreferences("InstallReferrerFile", 0).getString("INSTALL_REFERRER", null));
		assertEquals(REFERRER, NativeCallsReciever.MarketReferrer());
		assertEquals(REFERRER, activity.getSharedPreferences("SponsorPayAdvertiserState", 0).getString("InstallReferrer", null));
		assertEquals(Arrays.asList("logEvent(UdidReport, {Referrer=" + REFERRER + "})"),
				await("FlurryAgent", "logEvent(UdidReport, {Referrer=", 1));
		// A second UdidReport event carries an HTTP exception result.
		assertEquals(1, await("FlurryAgent", "logEvent(UdidReport, {Result=HTTP exception:", 1).size());
		awaitRequests(1);
		Uri request = Uri.parse(trackedRequests.get(0));
		assertEquals("/mdotm/install", request.getPath());
		// The referrer arrives as a query parameter and is decoded back to the original text,
		// space included.
		assertEquals(REFERRER, request.getQueryParameter("referrer"));

		AppTestSupport.setSwitch("ENABLE_GETTING_REFERRER", false);
		AppTestSupport.create();
		// With ENABLE_GETTING_REFERRER off, a new start leaves the native referrer empty.
		assertEquals("", NativeCallsReciever.MarketReferrer());
		// An intent without the referrer extra makes the receiver throw NullPointerException.
		assertThrows(NullPointerException.class,
				() -> new InstallReferrerReceiver().onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER")));
	}

	@Test
	public void pushRegistrationIdIsTheOneTheDeviceHolds() {
		StraySouls2Activity activity = AppTestSupport.create();
		// Empty until the GCM preference file holds a regId; the next call then returns the stored
		// value.
		assertEquals("", NativeCallsReciever.GetPushWooshRegistrationId());
		activity.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "APA91-device-7").commit();
		assertEquals("APA91-device-7", NativeCallsReciever.GetPushWooshRegistrationId());
	}
}
