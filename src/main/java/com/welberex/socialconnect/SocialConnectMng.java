/*
 * Keeps the hosting activity and native caller for social-network connectors, and passes activity
 * lifecycle events on to every connector registered with it. The Facebook connector is created
 * lazily, and only when the feature helper enables it. Connectors join the shared collection
 * through the package-private RegisterSocialInstance. Each lifecycle method forwards to them in
 * registration order.
 */
package com.welberex.socialconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welberex.GameView;
import com.welberex.SupportedFeaturesHelper;

import java.util.Collection;
import java.util.Vector;

public class SocialConnectMng {

	Activity	m_activity = null;
	GameView	m_nativeCaller = null;
	
	private FacebookSC m_facebook = null;
	private TwitterSC m_twitter = null;
	
    /**
     * Vector.add always succeeds and does not reject duplicates, so an instance registered twice
     * receives every forwarded callback twice.
     */
    private Collection<SocialConnectInstance>	m_aSocialInstances = new Vector<SocialConnectInstance>(2);
    
	private static final String	LOG_TAG	= "SocialConnectMng";

    public SocialConnectMng( Activity nativeActivity )
    {
        m_activity = nativeActivity;

        // Calling the getters here creates the Facebook connector, when enabled, before the
        // activity forwards any lifecycle event.
        GetFacebookSC();
        GetTwitterSC();
    }
    
    public void SetNativeCaller( GameView nativeCaller )
    {
    	m_nativeCaller = nativeCaller;
    }
    
    public FacebookSC GetFacebookSC()
    {
    	// The check runs on every call, so the connector is built at most once. While the feature
    	// is disabled this returns null, and callers must handle that.
    	if( m_facebook == null && SupportedFeaturesHelper.isFacebookEnabled() )
    		m_facebook = new FacebookSC( this );
    	
    	return m_facebook;
    }
    
    public TwitterSC GetTwitterSC()
    {
    	return m_twitter;
    }

    boolean RegisterSocialInstance( SocialConnectInstance inst )
    {
    	// Always true for a Vector.
    	return m_aSocialInstances.add( inst );
    }

    public void onCreate(Bundle savedInstanceState)
    {
    	//  forward "onCreate" to all registered social instances. 
    	for (SocialConnectInstance inst : m_aSocialInstances) {
    		inst.onCreate( savedInstanceState );
		}
    }

    public void onStart() {
    	//  forward "onStart" to all registered social instances. 
    	for (SocialConnectInstance inst : m_aSocialInstances) {
    		inst.onStart();
		}
    }

    public void onStop() 
    {

    	//  forward "onStop" to all registered social instances. 
        for (SocialConnectInstance inst : m_aSocialInstances) 
        {
            inst.onStop();
        }    	
    }

    public void onActivityResult( int requestCode, int resultCode, Intent data ) 
    {
    	//  forward "onActivityResult" to all registered social instances. 
    	for (SocialConnectInstance inst : m_aSocialInstances) {
    		// Results are not filtered by request code, so each instance sees results started by
    		// other code too.
    		inst.onActivityResult(requestCode, resultCode, data);
		}
    }
    
    public void onSaveInstanceState(Bundle outState) 
    {
        // forward "onSaveInstanceState" to all registered social instances. 
      	for (SocialConnectInstance inst : m_aSocialInstances) {
            inst.onSaveInstanceState(outState);
        }
    }
}
