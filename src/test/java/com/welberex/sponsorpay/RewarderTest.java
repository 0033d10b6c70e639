/*
 * Checks the SponsorPay offer classes. Rewarder must sort each finished AsyncRequest into offers,
 * no offers or an error, and SaxOffersParser must turn each offer element of the feed into one
 * Offer. A local HttpServer serves the feed at /feed and returns 404 for every other path.
 */
package com.welberex.sponsorpay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sponsorpay.sdk.android.publisher.AsyncRequest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RewarderTest {
	/**
	 * Two offers, the second with only an id and a payout. The text is ASCII, so its length also
	 * counts its bytes for the response header.
	 */
	private static final String FEED = "<response><offers><offer>"
			+ "<title>Fish</title><offer_id>13</offer_id><teaser>Get it</teaser><required_actions>Start</required_actions>"
			+ "<link>x/13</link><offer_types><offer_type><title>App</title></offer_type></offer_types>"
			+ "<payout>90</payout></offer><offer><offer_id>77</offer_id><payout>15</payout></offer></offers></response>";

	@org.junit.Test
	public void finishedRequestIsSortedIntoOffersErrorOrNone() throws Exception {
		List<String> outcomes = new ArrayList<>();
		Rewarder rewarder = new Rewarder(RuntimeEnvironment.getApplication(), "p1", "app1", null, "key",
				new Rewarder.LoadingStatusListener() {
					public void onOffersRequestError(String response) {
						outcomes.add("error");
					}

					public void onNoOffersAvailable(String response) {
						outcomes.add("none");
					}

					public void onOffersReceived(String response, List<Offer> offers) {
						outcomes.add(offers.size() + " offers");
					}
				});
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean feed = exchange.getRequestURI().getPath().equals("/feed");
			// A length of -1 tells HttpServer there is no body.
			exchange.sendResponseHeaders(feed ? 200 : 404, feed ? FEED.length() : -1);
			exchange.getResponseBody().write(feed ? FEED.getBytes() : new byte[0]);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		new AsyncRequest(base + "/feed", rewarder).execute();
		new AsyncRequest(base + "/gone", rewarder).execute();
		// Nothing can listen on port 0, so this request fails to connect and must give the error.
		new AsyncRequest("http://127.0.0.1:0/feed", rewarder).execute();
		// Waits up to 250 rounds of 20 ms, about 5 s, idling the main looper so that answers
		// posted to it are delivered; the assert expects them in the order the requests were sent.
		for (int i = 0; i < 250 && outcomes.size() < 3; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		server.stop(0);
		assertEquals("[2 offers, none, error]", outcomes.toString());
	}

	@org.junit.Test
	public void offersFeedGivesOneOfferPerOfferElement() {
		List<Offer> offers = new SaxOffersParser(FEED).parse();
		Offer first = offers.get(0);
		assertEquals("13 Fish Get it Start x/13 90", first.mOfferId + " " + first.mTitle + " " + first.mTeaser
				+ " " + first.mRequiredActions + " " + first.mLink + " " + first.mPayout);
		assertEquals("2 77", offers.size() + " " + offers.get(1).mOfferId);
		// Broken XML yields no offers at all, not even the complete first one.
		assertEquals(0, new SaxOffersParser("<response><offers><offer><title>Cut</title></offer><offer>").parse().size());
	}
}
