/*
 * Drives the app under Robolectric the way a device would. It resets static state and launches the
 * activity from the package's launcher intent. It writes the pack files the activity asks for. It
 * plays the GL thread by calling the renderer callbacks directly, with a GL10 proxy that reports a
 * chosen extension list. startGame runs these in a fixed order: create, installPacks, probeGL on
 * the content view's first child, then playSurface on the game view. Every helper that can post
 * work drains the main looper before returning, so callers can assert right away.
 */
package com.welberex;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.welberex.straysouls2.StraySouls2Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app as the device would: the launcher from its launcher intent, and the GL thread's
 * part (the renderer callbacks with a GL whose extension list is given).
 */
public class AppTestSupport {
	public static final String EXTENSIONS = "GL_OES_compressed_ETC1_RGB8_texture GL_IMG_texture_compression_pvrtc";

	/**
	 * Writes into the application's meta-data bundle; tests call it before starting the activity.
	 * Booleans and Integers keep their type, and anything else is stored as its String.valueOf
	 * text, so a null value becomes the string "null".
	 */
	public static void setSwitch(String key, Object value) {
		Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.applicationInfo.metaData;
		if (value instanceof Boolean)
			metaData.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer)
			metaData.putInt(key, (Integer) value);
		else
			metaData.putString(key, String.valueOf(value));
	}

	public static StraySouls2Activity create() {
		return create(StraySouls2Activity.class);
	}

	public static <T extends StraySouls2Activity> T create(Class<T> activityClass) {
		// Static fields outlive a single test in the same JVM, so each launch first clears the
		// ones the app fills in at startup.
		NativeCallsReciever.sm_instance = null;
		NativeCallsReciever.sm_activity = null;
		FlurryReportAPI.m_initialized.set(false);
		GameView.mPlayingMovie = false;
		com.facebook.Session.setActiveSession(null);
		// This is null if the manifest has no launcher activity, and setClass would then throw.
		// setClass keeps the intent's action and categories but retargets it to the requested
		// class, so subclasses launch the same way.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		launcher.setClass(RuntimeEnvironment.getApplication(), activityClass);
		// setup() drives the activity to resumed and visible; the idle then runs whatever the
		// lifecycle posted to the main looper.
		T activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	public static GL10 gl(final String extensions) {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					// glGetString(GL_EXTENSIONS) gets the given text and any other glGetString
					// gets an empty string. Other calls return false, 0 or null by return type, so
					// void calls do nothing.
					if (method.getName().equals("glGetString"))
						return (Integer) args[0] == GL10.GL_EXTENSIONS ? extensions : "";
					Class<?> type = method.getReturnType();
					if (type == boolean.class)
						return false;
					if (type == int.class)
						return 0;
					return null;
				});
	}

	public static GLSurfaceView.Renderer rendererOf(GLSurfaceView view) {
		try {
			// Reads GLSurfaceView's private mRenderer field; if it cannot be read, the reflective
			// error is rethrown as IllegalStateException.
			Field renderer = GLSurfaceView.class.getDeclaredField("mRenderer");
			renderer.setAccessible(true);
			return (GLSurfaceView.Renderer) renderer.get(view);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void probeGL(Activity activity, String extensions) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The content view's first child must be a GLSurfaceView; its renderer gets
		// onSurfaceCreated with a null config.
		rendererOf((GLSurfaceView) content.getChildAt(0)).onSurfaceCreated(gl(extensions), null);
		shadowOf(getMainLooper()).idle();
	}

	public static void installPacks(Test activity) {
		PackFilesManager packs = activity.GetPackFilesManager();
		packs.SetUpAndCheckResolutions(activity);
		// Only URLs the manager still needs get a file. The name is the text after the last slash,
		// so a/b/c gives c. It is placed where GetDestinationFileName says, with its parent
		// folders created, and given a short body naming it.
		for (String url : ResValuesManager.getUrls(activity, packs)) {
			if (!packs.IsNeedFile(url))
				continue;
			File pack = new File(packs.GetDestinationFileName(url.substring(url.lastIndexOf('/') + 1)));
			pack.getParentFile().mkdirs();
			// Any IOException ends the test as an IllegalStateException.
			try (FileOutputStream out = new FileOutputStream(pack)) {
				out.write(("placeholder pack " + pack.getName()).getBytes("UTF-8"));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static GameView gameView(Activity activity) {
		// Throws ClassCastException if the view with this id is not a GameView.
		return (GameView) activity.findViewById(777);
	}

	/**
	 * Plays the GL thread for the game view: surface created and changed, one frame.
	 */
	public static void playSurface(Activity activity) {
		GameView view = gameView(activity);
		GLSurfaceView.Renderer renderer = rendererOf(view);
		GL10 gl = gl(EXTENSIONS);
		renderer.onSurfaceCreated(gl, null);
		// The size passed is the view's current width and height.
		renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
		renderer.onDrawFrame(gl);
		shadowOf(getMainLooper()).idle();
	}

	public static StraySouls2Activity startGame() {
		StraySouls2Activity activity = create();
		installPacks(activity);
		probeGL(activity, EXTENSIONS);
		playSurface(activity);
		return activity;
	}

	public static List<String> engineLog() {
		List<String> messages = new ArrayList<String>();
		// Messages are kept in logging order and compared as text, such as nativeOnDestroy().
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
			messages.add(item.msg);
		return messages;
	}

	public static void click(AlertDialog dialog, int which) {
		// getButton returns null for a button the dialog lacks, which throws here; the idle runs
		// any handlers the click posted.
		dialog.getButton(which).performClick();
		shadowOf(getMainLooper()).idle();
	}
}
