/*
 * Tests the Google Plus calls the engine makes through NativeCallsReciever: sign-in through the
 * account chooser, connection state, sign-out, sharing, cloud saves and achievements. Before each
 * test the switch is turned on and one Google account is added to the device. signIn answers the
 * chooser by handing its request code back with a result and the account name, so the activity's
 * own result handling runs as it would after a real pick.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.welberex.straysouls2.StraySouls2Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusTest {

	/**
	 * The same account name is put on the device, returned by the chooser and expected in the
	 * cloud-save log.
	 */
	private static final String PLAYER = "player@example.com";

	@Before
	public void switchOnWithAnAccount() {
		AppTestSupport.setSwitch("SUPPORT_GOOGLE_PLUS", true);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(PLAYER, "com.google"));
	}

	/** Asks for sign-in and plays the user on the account chooser. */
	private static void signIn(Activity activity, int resultCode) {
		NativeCallsReciever.GooglePlus_SingIn();
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// Sign-in must go through the platform account chooser activity, matched by the end of its
		// class name.
		assertTrue(chooser.intent.getComponent().getClassName().endsWith("ChooseTypeAndAccountActivity"));
		shadowOf(activity).callOnActivityResult(chooser.requestCode, resultCode,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, PLAYER));
	}

	@Test
	public void signInConnectedAndSignOut() {
		StraySouls2Activity activity = AppTestSupport.startGame();
		assertFalse(NativeCallsReciever.GooglePlus_Connected());
		// A plain game start must neither connect nor open the chooser.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		signIn(activity, Activity.RESULT_OK);
		assertTrue(NativeCallsReciever.GooglePlus_Connected());
		NativeCallsReciever.GooglePlus_SingOut();
		assertFalse(NativeCallsReciever.GooglePlus_Connected());

		// With the switch off, a new start followed by a share must not throw; nothing else is
		// checked.
		AppTestSupport.setSwitch("SUPPORT_GOOGLE_PLUS", false);
		AppTestSupport.startGame();
		NativeCallsReciever.GooglePlus_Sharing("I freed a soul");
	}

	@Test
	public void sharingCloudSaveAndAchievementsReachTheServices() {
		StraySouls2Activity activity = AppTestSupport.startGame();
		signIn(activity, Activity.RESULT_OK);
		NativeCallsReciever.GooglePlus_Sharing("I freed a soul");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("I freed a soul", share.getStringExtra(Intent.EXTRA_TEXT));

		NativeCallsReciever.GooglePlus_SaveToCloud("level=3");
		// A cloud save logs update(account, 0, data) under the AppStateManager tag, so the data
		// lands in slot 0.
		assertEquals("update(" + PLAYER + ", 0, level=3)", ShadowLog.getLogsForTag("AppStateManager").get(0).msg);

		NativeCallsReciever.GooglePlus_UnlockAchievement("first_soul");
		NativeCallsReciever.GooglePlus_ShowAchievement();
		// Unlocked achievements travel as a string-list extra named "unlocked" on the intent
		// opened for result.
		Intent achievements = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertTrue(achievements.getStringArrayListExtra("unlocked").contains("first_soul"));
	}

	@Test
	public void cancelledSignInStaysOutAndThePickedAccountSignsInAtTheNextGameStart() {
		StraySouls2Activity activity = AppTestSupport.startGame();
		// A cancelled chooser leaves the player signed out. The account picked by the later OK
		// signs in by itself on the next activity, once the GL probe passes and without the
		// chooser.
		signIn(activity, Activity.RESULT_CANCELED);
		assertFalse(NativeCallsReciever.GooglePlus_Connected());
		signIn(activity, Activity.RESULT_OK);

		activity = AppTestSupport.create();
		// Right after create, before packs and probe, the new activity is not yet connected.
		assertFalse(NativeCallsReciever.GooglePlus_Connected());
		AppTestSupport.installPacks(activity);
		AppTestSupport.probeGL(activity, AppTestSupport.EXTENSIONS);
		assertTrue(NativeCallsReciever.GooglePlus_Connected());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
