/*
 * The constructor picks GLES 2 when the activity supports it and installs a GameRenderer, whose
 * surface, resize and draw callbacks forward here into the engine. The texture compression type
 * has to be set before the surface is created, since glSurfaceCreated hands it to the engine then.
 * Lifecycle calls run the GLSurfaceView's own handling first and then notify the engine; the
 * remaining native methods are called from other Java code, such as BillingService and
 * FlurryRewardAPI, with their results.
 */
package com.welberex;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view the engine draws into. GameRenderer calls it on the GL thread; the native* methods
 * belong to the engine.
 */
public class GameView extends GLSurfaceView {
	private static final String LOG_TAG = "GameView";

	/**
	 * True while MoviePlayerActivity shows a movie.
	 */
	public static boolean mPlayingMovie = false;

	private Test mActivity = null;
	private String mGlExtensionString = null;
	private int mTextureCompressionType = 0;
	/**
	 * Volatile so that a read on another thread sees the write made on the GL thread; it turns
	 * true only after the engine's surface setup returns and is never reset.
	 */
	private volatile boolean mNativeInited = false;

	public GameView(Test activity, String glExtensionString) {
		super(activity);
		mActivity = activity;
		mGlExtensionString = glExtensionString;
		// Without GLES 2 support no client version is set, so the view's default context version
		// is used.
		if (activity.IsSupportedGles2())
			setEGLContextClientVersion(2);
		setRenderer(new GameRenderer(this));
	}

	public void setTextureCompressionType(int type) {
		mTextureCompressionType = type;
	}

	public void glSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.d(LOG_TAG, "glSurfaceCreated");
		nativeOnSurfaceCreated(mTextureCompressionType, mGlExtensionString);
		mNativeInited = true;
	}

	public void resizeGame(int width, int height) {
		nativeOnSurfaceChanged(width, height);
	}

	public void renderGame() {
		nativeOnDrawFrame();
	}

	public boolean IsNativeInited() {
		return mNativeInited;
	}

	/**
	 * Called when the last logo splash has faded out.
	 */
	public void afterLogos() {
		mActivity.launchLoadingScreen();
	}

	public void OnEditTextChanged(String text) {
		nativeOnEditTextChanged(text);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The view's render thread is paused first, then the engine is told.
		nativeOnPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		nativeOnResume();
	}

	public void onStop() {
		nativeOnStop();
	}

	public void onFocusChanged(boolean hasFocus) {
		nativeOnFocusChanged(hasFocus);
	}

	public native void nativeOnSurfaceCreated(int textureCompressionType, String glExtensionString);
	public native void nativeOnSurfaceChanged(int width, int height);
	public native void nativeOnDrawFrame();
	public native void nativeOnPause();
	public native void nativeOnResume();
	public native void nativeOnStop();
	public native void nativeOnDestroy();
	public native void nativeOnFocusChanged(boolean hasFocus);
	public native void nativeOnPauseMusic();
	public native void nativeOnResumeMusic();
	public native void nativeOnKeyEvent(int action, int keyCode, int unicodeChar);
	public native void nativeOnEditTextChanged(String text);
	public native void nativeOnRated(int choice);
	public native void nativeOnPurchase(int responseCode, String productId, int purchaseState, String orderId);
	public native void nativeOnPurchaseError(String productId, String message);
	public native void nativeOnSponsorpayCurrency(int resultCode, String appId, double deltaOfCoins, String transactionId);
	public native void nativeOnSponsorpayFeatures(int resultCode, String[] unlockedIds);
	public native void nativeOnSponsorpayOffers(int resultCode, String response);
	public native void nativeOnFacebookActionCompleted(int actionCode, int resultCode, String response);
	public native void nativeOnFlurryRewards(int resultCode, String rewards);
}
