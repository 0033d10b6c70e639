/*
 * Handles the install referrer broadcast by saving the referrer extra into its own private
 * preferences file, then passing the same intent to four other receivers in a fixed order. Each
 * receiver is created fresh for every broadcast and runs synchronously, so an exception in one
 * skips all the ones after it.
 */
package com.welberex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receives the install referrer broadcast, stores the referrer string
 * in shared preferences and forwards the intent to the other referrer receivers.
 */

public class InstallReferrerReceiver extends BroadcastReceiver
{
	public static final	String PREFS_FILE_NAME = "InstallReferrerFile";
	
	void TapticaOnReceive(Context context, Intent intent)
	{
	    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    // getExtras() returns null when the intent carries no extras; the call then throws before
	    // any receiver gets the intent.
	    String referrer = intent.getExtras().getString("referrer");
	    editor.putString("INSTALL_REFERRER", referrer);
	    // commit writes synchronously, so the value is stored before forwarding begins.
	    editor.commit();	
	}
	
    @Override
    public void onReceive(Context context, final Intent intent)
    {
    	TapticaOnReceive(context, intent);
    	
        ReferralReceiver referralReceiver = new ReferralReceiver();
        referralReceiver.onReceive(context, intent);
        
        ReferrerReceiver referrerReceiver = new ReferrerReceiver();
        referrerReceiver.onReceive(context, intent);
        
        com.sponsorpay.sdk.android.advertiser.InstallReferrerReceiver sponsorPayInstallReferrerReceiver = new com.sponsorpay.sdk.android.advertiser.InstallReferrerReceiver();
        sponsorPayInstallReferrerReceiver.onReceive(context, intent);
        
        MdotmReceiver mdotmReceiver = new MdotmReceiver();
        mdotmReceiver.onReceive(context, intent);
    }

}
