/*
 * Base for social network connectors: the constructor registers the instance with its manager, and
 * subclasses reach the manager's activity and native caller through it and implement the lifecycle
 * callbacks.
 */
package com.welberex.socialconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welberex.GameView;

abstract class SocialConnectInstance {

	private SocialConnectMng m_mng;
	public SocialConnectInstance(SocialConnectMng mng)
	{
		m_mng = mng;
		// Runs inside the superclass constructor, so the subclass is registered before its own
		// field initializers have run.
		m_mng.RegisterSocialInstance(this);
	}
	
 	protected Activity GetActivity() {
		return m_mng.m_activity;
	}

	protected GameView GetNativeCaller() {
		return m_mng.m_nativeCaller;
	}
	
	//callback
	public abstract void onCreate(Bundle savedInstanceState);
	public abstract void onStart();
	public abstract void onStop();
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void onSaveInstanceState(Bundle outState);
}
