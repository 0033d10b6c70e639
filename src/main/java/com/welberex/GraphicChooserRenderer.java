/*
 * Only onSurfaceCreated does any work; resize and draw are empty, so this view renders nothing.
 */
package com.welberex;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the probe view shown before the game: reads the device's GL extension string once
 * the surface exists and hands it to the callback, which picks the texture compression.
 */
public class GraphicChooserRenderer implements GLSurfaceView.Renderer {
	private static final String LOG_TAG = "GraphicChooserRenderer";

	public interface GraphicChooserRendererCB {
		void launchGraphics(String glExtensionString);
	}

	private GraphicChooserRendererCB mCallback = null;

	public GraphicChooserRenderer(GraphicChooserRendererCB cb) {
		mCallback = cb;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		Log.d(LOG_TAG, "GL extensions: " + extensions);
		// The callback runs on the GL thread with the string as returned, and fires again whenever
		// the surface is recreated; moving to the UI thread is up to the callback.
		mCallback.launchGraphics(extensions);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
