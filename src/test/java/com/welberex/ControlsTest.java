/*
 * Tests the running activity's input and UI handling: push intents, the edit box, hardware keys
 * and the quit flow. Each test launches through AppTestSupport, then checks the Engine log lines,
 * view visibility or isFinishing.
 */
package com.welberex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.welberex.straysouls2.StraySouls2Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	@org.junit.Test
	public void pushMessageReachesTheRunningActivity() {
		StraySouls2Activity activity = AppTestSupport.startGame();
		activity.onNewIntent(new Intent().putExtra("PUSH_RECEIVE_EVENT", "new level"));
		boolean received = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("test"))
			received |= item.msg.equals("xxx: message recieved: push message is new level");
		assertTrue(received);
	}

	@org.junit.Test
	public void editBoxShowsSendsTypedTextToTheEngineAndHides() {
		StraySouls2Activity activity = AppTestSupport.startGame();
		EditText edit = (EditText) activity.findViewById(R.id.EditText);
		assertFalse(edit.isShown());
		// This relies on sm_activity being set again during startup after create cleared it. The
		// check comes after the idle, so any work the call posts has run.
		NativeCallsReciever.sm_activity.showEditText();
		shadowOf(getMainLooper()).idle();
		assertTrue(edit.isShown());
		edit.setText("Hero");
		// There is no idle here, so the engine must be told within setText itself.
		assertTrue(AppTestSupport.engineLog().contains("nativeOnEditTextChanged(Hero)"));

		activity.hideEditText();
		shadowOf(getMainLooper()).idle();
		assertEquals(View.GONE, edit.getVisibility());
	}

	@org.junit.Test
	public void volumeKeysChangeMusicVolumeAndOtherKeysReachTheEngine() {
		StraySouls2Activity activity = AppTestSupport.startGame();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Starting at 5 makes one step each way visible: up gives 6, and down returns to 5.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The arguments are action, key code and character. The press gives 0, KEYCODE_A (29) and
		// 'a' (97); the release gives 1, KEYCODE_BACK (4) and 0.
		assertTrue(AppTestSupport.engineLog().contains("nativeOnKeyEvent(0, 29, 97)"));
		assertTrue(AppTestSupport.engineLog().contains("nativeOnKeyEvent(1, 4, 0)"));
		// With a game running, back goes to the engine instead of finishing the activity.
		assertFalse(activity.isFinishing());
	}

	@org.junit.Test
	public void backWithoutAGameAsksToQuitOrQuits() {
		// Uses create() without startGame, so back is handled by the activity itself.
		StraySouls2Activity activity = AppTestSupport.create();
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.confirm_message), shadowOf(dialog).getMessage());
		AppTestSupport.click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		// A second back, on key down this time, finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@org.junit.Test
	public void quitConfirmationEndsTheGame() {
		StraySouls2Activity activity = AppTestSupport.startGame();
		activity.terminateGame();
		// The idle lets any dialog the call posts be shown before it is looked up.
		shadowOf(getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		AppTestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertTrue(AppTestSupport.engineLog().contains("nativeOnDestroy()"));
	}
}
