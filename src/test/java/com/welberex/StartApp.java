package com.welberex;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welberex.straysouls2.StraySouls2Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

/**
 * The start command (see README): starts the app under Robolectric from its launcher intent,
 * plays the GL thread's part and prints what the screen shows and the engine stand-in's log.
 * Nothing draws here, so the logo splashes stay until tapped, as a player may tap them away.
 * Options (system properties): screen (qualifiers such as w320dp-h470dp), extensions (the GL
 * extension list) and packs ("present" writes the packs first).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@org.junit.Test
	public void start() {
		if (System.getProperty("screen") != null)
			RuntimeEnvironment.setQualifiers(System.getProperty("screen"));
		ShadowView.setUseRealViewAnimations(true);
		StraySouls2Activity activity = AppTestSupport.create();
		print(activity, "launcher started: GL probe view");
		if ("present".equals(System.getProperty("packs")))
			AppTestSupport.installPacks(activity);

		AppTestSupport.probeGL(activity, System.getProperty("extensions", AppTestSupport.EXTENSIONS));
		System.out.println("texture compression: " + activity.GetPackFilesManager().GetTextureName());
		for (int i = 0; i < 100 && AppTestSupport.gameView(activity) == null && ShadowDialog.getLatestDialog() == null; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
			shadowOf(getMainLooper()).idle();
		}
		print(activity, "after the GL probe, resolution and data check");

		if (AppTestSupport.gameView(activity) != null) {
			View logos = activity.findViewById(R.id.LogoLayoutInMain);
			for (String screen : new String[] { "a tap skips to the next logo", "a tap skips the last logo" }) {
				logos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
				shadowOf(getMainLooper()).idle();
				print(activity, screen);
			}
			AppTestSupport.playSurface(activity);
			print(activity, "engine surface created and loaded");
		}
		System.out.println("== engine log");
		for (String call : AppTestSupport.engineLog())
			System.out.println("  " + call);
	}

	static void print(Activity activity, String heading) {
		System.out.println("== " + heading + (activity.isFinishing() ? " (activity finishing)" : ""));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			AlertDialog alert = (AlertDialog) dialog;
			System.out.println("  dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage());
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
					DialogInterface.BUTTON_NEGATIVE }) {
				Button button = alert.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE)
					System.out.println("  dialog button: " + button.getText());
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		printView(activity.findViewById(android.R.id.content), "  ");
	}

	static void printView(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() > 0 && view.getId() != 777)
			line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
		if (view.getBackground() != null && shadowOf(view.getBackground()).getCreatedFromResId() > 0)
			line.append(" background=")
					.append(view.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId()));
		if (view instanceof TextView)
			line.append(" \"").append(((TextView) view).getText()).append('"');
		if (view instanceof ProgressBar)
			line.append(" progress=").append(((ProgressBar) view).getProgress());
		System.out.println(line);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printView(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
