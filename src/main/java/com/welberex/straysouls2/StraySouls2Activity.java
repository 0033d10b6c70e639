/*
 * Game activity that loads its native libraries when the class loads and reapplies orientation
 * after creation and after each configuration change. It supplies build-specific values to the
 * base class from string resources or constants.
 */
package com.welberex.straysouls2;

import android.content.res.Configuration;
import android.os.Bundle;

import com.welberex.Test;
import com.welberex.straysouls2.full.R;

public class StraySouls2Activity extends Test 
{
	static { 
		// The shared C++ runtime is loaded before the native libraries that link against it.
		System.loadLibrary( "gnustl_shared" );
		System.loadLibrary( "amagic" ); 
		System.loadLibrary( "openal" );
		System.loadLibrary( "box2d_sdk" );
		System.loadLibrary( "vpx" );
		System.loadLibrary( "webp" );
		System.loadLibrary( "basic_lib" ); 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Runs after the base setup, so orientation is applied to the fully created activity.
			setupOrientationForActivity( this );
		}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    setupOrientationForActivity( this );
	}
	
	@Override
	protected String getFlurryAPIKey() {
		return getString( R.string.flurryAPIKey );
	}

	@Override
	protected String getBillingTypeString() {
		return getString( R.string.billingType );
	}

	@Override
	public boolean IsSupportedGles2() {
		return true;
	}
	
	@Override
	protected String getScoreLoopSecret() {
		// This build provides no secret.
		return null;
	}
	
	@Override
	protected String GetTapticaUrl() {
		return "http://localhost?testarg";
	}

}
