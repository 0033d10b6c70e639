/*
 * Tests the Facebook calls the engine makes through NativeCallsReciever: login and logout, Graph
 * requests, batching, dialogs and permission requests. start clears the active session, turns on
 * ENABLE_FACEBOOK and starts the game. answerLogin then plays the login screen by delivering a
 * result for the next LOGIN intent the activity started. Outcomes are read from
 * nativeOnFacebookActionCompleted lines in the Engine log, written as action code, result code and
 * response text. Calls made before login wait until a session opens.
 */
package com.welberex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Session;
import com.welberex.straysouls2.StraySouls2Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/**
	 * The report after a successful login: action 0, result 0, and the session's permissions.
	 */
	private static final String OPENED = "nativeOnFacebookActionCompleted(0, 0, [user_birthday, user_location])";
	/**
	 * The response text writes the path with an escaped slash, me\/friends.
	 */
	private static final String FRIENDS = "{\"path\":\"me\\/friends\",\"method\":\"GET\",\"fields\":\"id\",\"limit\":\"5\"}";

	private static StraySouls2Activity start() {
		// The session is static, so one left by another test would change every result.
		Session.setActiveSession(null);
		AppTestSupport.setSwitch("ENABLE_FACEBOOK", true);
		return AppTestSupport.startGame();
	}

	/** Plays the user on the login screen the session started. */
	private static void answerLogin(Activity activity, int resultCode) {
		// Throws NullPointerException if nothing was started, and fails the test if the screen was
		// not LOGIN.
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.facebook.LOGIN", login.intent.getAction());
		// callOnActivityResult hands the request code back to the activity's onActivityResult,
		// with no result data.
		shadowOf(activity).callOnActivityResult(login.requestCode, resultCode, null);
		shadowOf(getMainLooper()).idle();
	}

	private static boolean logged(int actionCode, int resultCode, String response) {
		return AppTestSupport.engineLog()
				.contains("nativeOnFacebookActionCompleted(" + actionCode + ", " + resultCode + ", " + response + ")");
	}

	@Test
	public void failedLoginThenLoginIsAuthValidAndLogoutReportStatesToTheEngine() {
		StraySouls2Activity activity = start();
		// A return of 0 means the login screen was started, not that login succeeded.
		assertEquals(0, NativeCallsReciever.Facebook_Authenticate());
		answerLogin(activity, Activity.RESULT_CANCELED);
		assertFalse(NativeCallsReciever.Facebook_IsAuthValid());
		NativeCallsReciever.Facebook_Authenticate();
		answerLogin(activity, Activity.RESULT_OK);
		assertTrue(NativeCallsReciever.Facebook_IsAuthValid());
		// Comparing the whole list also proves no other Facebook report was made: result 10 for
		// the cancel, then OPENED.
		assertEquals(List.of("nativeOnFacebookActionCompleted(0, 10, )", OPENED), AppTestSupport.engineLog().stream()
				.filter(call -> call.startsWith("nativeOnFacebook")).toList());

		NativeCallsReciever.Facebook_Logout();
		assertFalse(NativeCallsReciever.Facebook_IsAuthValid());
		// Logout reports result 11 with an empty response.
		assertTrue(logged(0, 11, ""));
	}

	@Test
	public void loginAfterLogoutOpensTheNewSession() {
		StraySouls2Activity activity = start();
		NativeCallsReciever.Facebook_Authenticate();
		answerLogin(activity, Activity.RESULT_OK);
		NativeCallsReciever.Facebook_Logout();
		NativeCallsReciever.Facebook_Authenticate();
		answerLogin(activity, Activity.RESULT_OK);
		assertTrue(NativeCallsReciever.Facebook_IsAuthValid());
		// The second session's report lists no permissions, unlike OPENED.
		assertEquals(List.of(OPENED, "nativeOnFacebookActionCompleted(0, 11, )", "nativeOnFacebookActionCompleted(0, 0, [])"),
				AppTestSupport.engineLog().stream().filter(call -> call.startsWith("nativeOnFacebook")).toList());
	}

	@Test
	public void graphCallWaitsForLoginThenItsAnswerReachesTheEngine() {
		StraySouls2Activity activity = start();
		// Returns 0 while not logged in. Nothing reaches the engine, even after idling, until the
		// login answer arrives.
		assertEquals(0, NativeCallsReciever.Facebook_CallGraphAPI(5, "GET", "me/friends?fields=id&limit=5", true, false));
		shadowOf(getMainLooper()).idle();
		assertFalse(logged(5, 0, FRIENDS));
		answerLogin(activity, Activity.RESULT_OK);
		assertTrue(logged(5, 0, FRIENDS));
	}

	@Test
	public void requestParsingMethodsAndErrors() {
		start();
		// The failure set on this path makes request 1 answer with error code 190 and its message.
		// It is cleared afterwards so it does not outlive this test.
		Request.setFailure("me/feed", new FacebookRequestError(190, "Error validating access token"));
		NativeCallsReciever.Facebook_CallGraphAPI(1, "post", "me/feed", false, false);
		// Shows the query parsing. Lowercase post is sent as POST, a value keeps everything after
		// the first '=' (a=b=c), and a repeated key keeps its last value, type=page.
		NativeCallsReciever.Facebook_CallGraphAPI(2, "post", "search?q=a=b=c&type=user&type=page", false, false);
		// An unknown method such as PATCH goes out as GET, and a bare trailing '?' adds no
		// parameters.
		NativeCallsReciever.Facebook_CallGraphAPI(3, "PATCH", "me", false, false);
		NativeCallsReciever.Facebook_CallGraphAPI(4, "GET", "me?", false, false);
		shadowOf(getMainLooper()).idle();
		Request.setFailure("me/feed", null);

		assertTrue(logged(1, 190, "Error validating access token"));
		assertTrue(logged(2, 0, "{\"path\":\"search\",\"method\":\"POST\",\"q\":\"a=b=c\",\"type\":\"page\"}"));
		assertTrue(logged(3, 0, "{\"path\":\"me\",\"method\":\"GET\"}"));
		assertTrue(logged(4, 0, "{\"path\":\"me\",\"method\":\"GET\"}"));
	}

	@Test
	public void batchedCallsGoOutTogetherOnceLoggedIn() {
		StraySouls2Activity activity = start();
		// With the last flag set, the call is queued for the batch instead of being sent.
		NativeCallsReciever.Facebook_CallGraphAPI(1, "GET", "me", true, true);
		NativeCallsReciever.Facebook_CallGraphAPI(2, "DELETE", "1234", true, true);
		// Executing before login sends nothing and returns 0, while the queued calls remain.
		assertEquals(0, NativeCallsReciever.Facebook_ExecuteBatchedRequests());
		NativeCallsReciever.Facebook_Authenticate();
		answerLogin(activity, Activity.RESULT_OK);
		assertFalse(logged(1, 0, "{\"path\":\"me\",\"method\":\"GET\"}"));

		// Returns the number of calls sent, 2, and empties the queue, so the next execute returns
		// 0.
		assertEquals(2, NativeCallsReciever.Facebook_ExecuteBatchedRequests());
		assertEquals(0, NativeCallsReciever.Facebook_ExecuteBatchedRequests());
		shadowOf(getMainLooper()).idle();
		assertTrue(logged(1, 0, "{\"path\":\"me\",\"method\":\"GET\"}"));
		assertTrue(logged(2, 0, "{\"path\":\"1234\",\"method\":\"DELETE\"}"));
	}

	@Test
	public void appRequestDialogReportsRecipientsOr600() {
		StraySouls2Activity activity = start();
		// Called before login it returns 0 and waits. After login, request 7, which has a to list,
		// reports its recipients as 11,22.
		assertEquals(0, NativeCallsReciever.Facebook_Dialog(7, "apprequests", "message=Help me&to=11,22"));
		answerLogin(activity, Activity.RESULT_OK);
		NativeCallsReciever.Facebook_Dialog(8, "apprequests", "message=Help me");
		shadowOf(getMainLooper()).idle();
		assertTrue(logged(7, 0, "11,22"));
		// Without a to list, the dialog reports 600 with an empty response.
		assertTrue(logged(8, 600, ""));
	}

	@Test
	public void permissionsAreAskedOnlyForAValidFlagPairAndMissingOnes() {
		StraySouls2Activity activity = start();
		String[] publish = { "publish_actions" };
		// Before login the request is refused with 1.
		assertEquals(1, NativeCallsReciever.Facebook_RequestPermissions(false, true, publish, 1, 0));
		NativeCallsReciever.Facebook_Authenticate();
		answerLogin(activity, Activity.RESULT_OK);
		// After login, a request with both flags set is refused, and so is a read permission the
		// session already holds.
		assertEquals(1, NativeCallsReciever.Facebook_RequestPermissions(true, true, publish, 1, 0));
		assertEquals(1, NativeCallsReciever.Facebook_RequestPermissions(true, false, new String[] { "user_location" }, 1, 0));
		// One flag with a permission the session lacks returns 0 and starts a new login screen,
		// which is answered next. The engine then gets action 0, result 1 and the grown permission
		// list.
		assertEquals(0, NativeCallsReciever.Facebook_RequestPermissions(false, true, publish, 1, 0));
		answerLogin(activity, Activity.RESULT_OK);
		assertTrue(logged(0, 1, "[user_birthday, user_location, publish_actions]"));
	}

	@Test
	public void permissionRequestCarriesTheAskedAudienceAndLoginBehavior() {
		StraySouls2Activity activity = start();
		NativeCallsReciever.Facebook_Authenticate();
		answerLogin(activity, Activity.RESULT_OK);
		String[] publish = { "publish_actions" };
		// The last two arguments pick the audience and the login behavior. 2 and 2 ask for
		// EVERYONE with SUPPRESS_SSO; 0 and 1 ask for ONLY_ME with SSO_ONLY. Both are read back
		// from the started intent's extras.
		assertEquals(0, NativeCallsReciever.Facebook_RequestPermissions(false, true, publish, 2, 2));
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("EVERYONE SUPPRESS_SSO", request.getStringExtra("audience") + " " + request.getStringExtra("loginBehavior"));
		assertEquals(0, NativeCallsReciever.Facebook_RequestPermissions(true, false, new String[] { "email" }, 0, 1));
		request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("ONLY_ME SSO_ONLY", request.getStringExtra("audience") + " " + request.getStringExtra("loginBehavior"));
	}

	@Test
	public void withFacebookOffEachCallReturnsItsFailureValue() {
		// This test does not set ENABLE_FACEBOOK, so every call takes its disabled branch.
		Session.setActiveSession(null);
		AppTestSupport.startGame();
		// The disabled values are 1 from Authenticate, false for IsAuthValid, -2 for the Graph,
		// batch and dialog calls, and -1 for permissions.
		assertEquals(1, NativeCallsReciever.Facebook_Authenticate());
		assertFalse(NativeCallsReciever.Facebook_IsAuthValid());
		assertEquals(-2, NativeCallsReciever.Facebook_CallGraphAPI(1, "GET", "me", false, false));
		assertEquals(-2, NativeCallsReciever.Facebook_ExecuteBatchedRequests());
		assertEquals(-2, NativeCallsReciever.Facebook_Dialog(1, "apprequests", "to=1"));
		assertEquals(-1, NativeCallsReciever.Facebook_RequestPermissions(true, false, new String[] { "email" }, 1, 0));
	}
}
