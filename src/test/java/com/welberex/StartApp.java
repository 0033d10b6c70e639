/*
 * Runs the activity as a printed walk-through rather than a test with assertions. It creates the
 * activity, installs packs when asked and answers the GL probe with the chosen extensions. It then
 * runs main-looper tasks one at a time and prints the screen whenever it changes, until the game
 * view exists, a dialog appears or about ten seconds pass. If the game view came up, surface
 * creation is played and printed too, and the run ends with the texture compression name and the
 * engine call log. print and printView turn the dialog, toast and view tree into text, so two
 * screens can be compared as strings.
 */
package com.welberex;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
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

/**
 * The start command (see README): starts the app under Robolectric from its launcher intent,
 * plays the GL thread's part and prints what the screen shows and the engine stand-in's log.
 * Options (system properties): screen (qualifiers such as w320dp-h470dp), extensions (the GL
 * extension list) and packs ("present" writes the packs first).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@org.junit.Test
	public void start() {
		// Qualifiers are applied before create so the activity is built with that screen.
		if (System.getProperty("screen") != null)
			RuntimeEnvironment.setQualifiers(System.getProperty("screen"));
		StraySouls2Activity activity = AppTestSupport.create();
		if ("present".equals(System.getProperty("packs")))
			AppTestSupport.installPacks(activity);
		String shown = print(activity, "launcher started: GL probe view", "");

		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Right after create, the probe view is the only child of content; calling its renderer's
		// onSurfaceCreated does the GL thread's part.
		AppTestSupport.rendererOf((GLSurfaceView) content.getChildAt(0)).onSurfaceCreated(
				AppTestSupport.gl(System.getProperty("extensions", AppTestSupport.EXTENSIONS)), null);
		// Up to 100 rounds of 100 ms. A dialog ends the wait because it needs an answer, and
		// printing after every single task catches short-lived screens such as progress text.
		for (int wait = 0; wait < 100 && AppTestSupport.gameView(activity) == null
				&& ShadowDialog.getLatestDialog() == null; wait++) {
			while (!shadowOf(getMainLooper()).isIdle()) {
				shadowOf(getMainLooper()).runOneTask();
				shown = print(activity, "screen", shown);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt cuts the wait short, and the final state is still printed.
				break;
			}
		}
		shadowOf(getMainLooper()).idle();
		shown = print(activity, "screen", shown);
		System.out.println("== texture compression: " + activity.GetPackFilesManager().GetTextureName());

		// Without a game view there is no engine surface to play, so only the log follows.
		if (AppTestSupport.gameView(activity) != null) {
			AppTestSupport.playSurface(activity);
			print(activity, "engine surface created", shown);
		}
		System.out.println("== engine log");
		for (String call : AppTestSupport.engineLog())
			System.out.println("  " + call);
	}

	/**
	 * Prints the screen under the heading when it differs from the one shown before.
	 * @return The screen.
	 */
	static String print(Activity activity, String heading, String shown) {
		StringBuilder screen = new StringBuilder();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing AlertDialog is printed, with its title, message and visible buttons in
		// positive, neutral, negative order.
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			AlertDialog alert = (AlertDialog) dialog;
			screen.append("  dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage() + "\n");
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
					DialogInterface.BUTTON_NEGATIVE }) {
				Button button = alert.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE)
					screen.append("  dialog button: " + button.getText() + "\n");
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			screen.append("  toast: " + ShadowToast.getTextOfLatestToast() + "\n");
		printView(activity.findViewById(android.R.id.content), "  ", screen);
		if (activity.isFinishing())
			screen.append("  (activity finishing)\n");
		// Prints only on change and returns the screen, so the caller passes it back as shown; the
		// first call's "" forces a print.
		if (!screen.toString().equals(shown))
			System.out.print("== " + heading + "\n" + screen);
		return screen.toString();
	}

	static void printView(View view, String indent, StringBuilder screen) {
		// Invisible views are skipped along with their whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		// Resource names are looked up only for positive ids other than 777; those views are
		// printed without a name.
		if (view.getId() > 0 && view.getId() != 777)
			line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
		// A background name is printed only when the drawable was created from a resource id.
		if (view.getBackground() != null && shadowOf(view.getBackground()).getCreatedFromResId() > 0)
			line.append(" background=")
					.append(view.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId()));
		if (view instanceof TextView)
			line.append(" \"").append(((TextView) view).getText()).append('"');
		if (view instanceof ProgressBar)
			line.append(" progress=").append(((ProgressBar) view).getProgress());
		screen.append(line).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printView(((ViewGroup) view).getChildAt(i), indent + "  ", screen);
	}
}
