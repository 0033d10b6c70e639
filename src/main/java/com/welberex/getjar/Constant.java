/*
 * Holds the preference key, log tag and application token read by GetJar, where PREFS_SHOW_EARN
 * names the stored flag for an interrupted earn flow.
 */
package com.welberex.getjar;

public class Constant 
{
    protected static final String CURRENCY_KEY = "sample.emeralds";

	/**
	 * The set of preferences this application uses
	 */
	protected static final String PREFS_SHOW_EARN = "prefs.show_earn";

    /**
     * GetJar application token; must be set before the GetjarClient is created.
     */
    protected static String APP_TOKEN = "YOUR_GETJAR_APP_TOKEN";


    protected static String LOGGING_TAG = "GetjarActivity";
}
