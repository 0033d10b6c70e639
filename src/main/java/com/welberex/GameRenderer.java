/*
 * Forwards GLSurfaceView's renderer callbacks to the GameView given at construction. Surface
 * setup, resizing and per-frame drawing all happen in GameView, on the GL rendering thread.
 */
package com.welberex;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
	private static final String LOG_TAG = "GameRenderer";
	private GameView mGameView = null;
	
	public GameRenderer(GameView v) {
		mGameView = v;
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// Called repeatedly once the surface has been created and sized.
		mGameView.renderGame();
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		Log.d(LOG_TAG, "onSurfaceChanged");
		mGameView.resizeGame(width, height);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		Log.d(LOG_TAG, "onSurfaceCreated");
		mGameView.glSurfaceCreated(gl, config);
	}
}
