/*
 * Provides static entry points that mostly forward to the Test activity captured by the first
 * Instance call and to its social connectors. Most of them turn failures into return codes or
 * defaults instead of exceptions. The Facebook wrappers return -2 on any Throwable, except
 * permissions (-1) and authenticate (1). The Google Plus wrappers either swallow errors or skip
 * the call when no connector exists. The two HTTP helpers run synchronous GETs on the calling
 * thread. Instance must run first, since every forwarding method dereferences sm_activity.
 */
package com.welberex;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NativeCallsReciever {
	private static String LOG_TAG = "NativeCallsReciever";
	
	static NativeCallsReciever sm_instance = null;
	/**
	 * Set only together with sm_instance, so a later Instance call with another activity leaves
	 * the first activity in place.
	 */
	static Test sm_activity = null;
	
	/**
	 * Created at class load, so it binds to the Looper of the thread that loads the class;
	 * Handler() throws on a thread without one.
	 */
	private static Handler mHandler = new Handler();

	
	private NativeCallsReciever()
	{
	}
	
	public static NativeCallsReciever Instance(Test activity)
	{
		// Only the first call stores the activity; later calls just return the existing instance.
		if( sm_instance == null )
		{
			sm_instance = new NativeCallsReciever();
			sm_activity = activity;
		}
		
		return sm_instance;
		
	}
	


	static int Facebook_Dialog(int iActionCode, String strMethod, String strParams)
	{
		int iRet = 0;
		Log.d(LOG_TAG, "Facebook_Dialog called with strMethod = " + strMethod + " strParams = " + strParams );
		try
		{
			// A return of 0 means only that the request call did not throw.
			sm_activity.mSocialConnect.GetFacebookSC().RequestDialogAction(iActionCode, strMethod, strParams);
		}
		catch (Throwable e) 
		{
			Log.e(LOG_TAG, "Throwable: " + e );
			e.printStackTrace();
			iRet = -2;
		}
		return iRet;
	}

	/**
	 * Returns the number of requests sent, and -2 if anything threw.
	 */
	static int Facebook_ExecuteBatchedRequests()
	{
		int iRet = 0;
		try
		{
			// On success this is the connector's own count. -2 replaces it only when the call
			// throws.
			iRet = sm_activity.mSocialConnect.GetFacebookSC().ExecuteBatchedRequests();
		}
		catch (Throwable e)
		{
			Log.e(LOG_TAG, "Throwable in ExecuteBatchedRequests: " + e );
			e.printStackTrace();
			iRet = -2;
		}

		return iRet;
	}
	
	static int Facebook_CallGraphAPI(
			int iActionCode, final String strMethod, final String strRequest, final boolean bAuthorize, final boolean bBatchMode)
	{
		Log.d(LOG_TAG, "Facebook_CallGraphAPI called with strMethod = " + strMethod + ", strRequest = " + strRequest + ", bAuthorize = " + bAuthorize + ", bBatchMode = " + bBatchMode );
		int iRet = 0;
        try
        {
        	// As with the dialog, 0 only means RequestOpenGraph returned without throwing.
        	sm_activity.mSocialConnect.GetFacebookSC().RequestOpenGraph(iActionCode, strMethod, strRequest, bAuthorize, bBatchMode);
        }
		catch (Throwable e) 
		{
			Log.e(LOG_TAG, "Facebook_CallGraphAPI Throwable: " + e );
			e.printStackTrace();
			iRet = -2;
		}
		Log.d(LOG_TAG, "Facebook_CallGraphAPI end" );
		return iRet;
	}
	
	static void Facebook_Logout()
	{
        try
        {
        	sm_activity.mSocialConnect.GetFacebookSC().Logout();
        }
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
	}
	
	static int Facebook_RequestPermissions(boolean bReadPermissions, boolean bPublishPermissions, String[] szPermissions, int iAudienceCode, int iLoginBehaviorCode )
	{
		// Stays -1 on a Throwable; otherwise the connector's return code is passed through.
		int iRet = -1;
        try
        {
        	iRet = sm_activity.mSocialConnect.GetFacebookSC().RequestPermissions(bReadPermissions, bPublishPermissions, szPermissions, iAudienceCode, iLoginBehaviorCode);
        }
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
		
		return iRet;
	}
	
	static int Facebook_Authenticate()
	{
		// Becomes 0 once Login returns normally and stays 1 if anything throws.
		int iRet = 1;

        try
        {
        	sm_activity.mSocialConnect.GetFacebookSC().Login();
            iRet = 0;
        }
		catch (Throwable e) 
		{
			e.printStackTrace();
			iRet = 1;
		}
		return iRet;
	}
	
	static boolean Facebook_IsAuthValid()
	{
		Log.d(LOG_TAG, "called Facebook_IsAuthValid" );

		// A Throwable leaves this false, so errors read as not authorised.
		boolean bRes =  false;
		try
		{
			bRes = sm_activity.mSocialConnect.GetFacebookSC().IsAuthorised();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		Log.d(LOG_TAG, "Facebook_IsAuthValid returning " + bRes);
		return bRes;
	}




	/* Native calls reciver functions */
    static void GooglePlus_SingIn()
    {
        try {
        	// Errors here and in sign-out are printed and swallowed; the caller gets no result.
        	sm_activity.GetGooglePlusSC().beginUserInitiatedSignIn();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    static void GooglePlus_SingOut()
    {
        try {
        	sm_activity.GetGooglePlusSC().signOut();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    static boolean GooglePlus_Connected()
    {
		boolean bRet = false;
        try {
		// Any Throwable, including a missing connector, reports not signed in.
		bRet = sm_activity.GetGooglePlusSC().isSignedIn();

        } catch (Throwable e) {
            e.printStackTrace();
			bRet = false;
        }
		return bRet;

    }

    static boolean GooglePlus_IsProfileLoad()
    {
        return false;
    }

    static void GooglePlus_Sharing(final String szSharingString)
    {
		// These connector wrappers skip the call when no connector exists. They catch nothing, so
		// exceptions from the connector reach the caller.
		if (null != sm_activity.GetGooglePlusSC())
		{
			sm_activity.GetGooglePlusSC().Sharing(szSharingString);
		}
    }

    static void GooglePlus_SaveToCloud(final String str)
	{
		if (null != sm_activity.GetGooglePlusSC())
		{
			sm_activity.GetGooglePlusSC().SaveToCloud(str);
		}
	}

    static void GooglePlus_ShowAchievement()
	{
		if (null != sm_activity.GetGooglePlusSC())
		{
			sm_activity.GetGooglePlusSC().ShowAchievements();
		}
	}

    static void GooglePlus_UnlockAchievement(final String szActualAchievementId)
	{
		if( null != sm_activity.GetGooglePlusSC() )
		{
			sm_activity.GetGooglePlusSC().UnlockAchievement( szActualAchievementId );
		}
	}

	static void SetWallPaper(String wallpaperName)
	{
		sm_activity.SetWallPaper(wallpaperName);
	}
	
	static void SaveMusic(String fileName)
	{
		sm_activity.SaveMusic(fileName);
	}
	
	static void ShowZeeRabbit()
	{
		sm_activity.ShowZeeRabbit();
	}
	
	static void SendZeeRabbitPoint(int points, int time)
	{
		sm_activity.SendZeeRabbitPoint(points, time);
	}
	
	static void ShowZeeRabbitFlyer()
	{
		sm_activity.ShowZeeRabbitFlyer();
	}
	
	public static void ShowProgressView(float progress)
	{
    	// Only logs the value; nothing is shown.
    	Log.d(LOG_TAG, "qqq: ncr, ShowProgressView, " + progress + " begin ");
	}


	public static  byte[] ConvertJpegToPng(byte[] szJpgData)
	{
		return sm_activity.ConvertJPGtoPNG(szJpgData);
	}


	public static String GetUDID()
	{
		return new String( sm_activity.getUDID() );
	}


	/**
	 * Returns null for any status other than 200 and an empty array on any exception; otherwise it
	 * returns the whole body. The timeouts are in milliseconds, one for connecting and one for
	 * each socket read.
	 */
	public static byte[] HttpDownload(String strRequest, int connectionTimeout, int socketTimeout)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try
		{
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
			HttpConnectionParams.setSoTimeout(params, socketTimeout);
			HttpClient client = new DefaultHttpClient(params);
			HttpGet method = new HttpGet(strRequest);
			HttpResponse response = client.execute(method);
			int iStatusCode = response.getStatusLine().getStatusCode();
			Log.d(LOG_TAG, "Status code = " + iStatusCode );

			// A non-200 response returns here, before any of its body is read.
			if( iStatusCode != HttpStatus.SC_OK )
			{
				return null;
			}

			InputStream in = new BufferedInputStream(response.getEntity().getContent());
			// The body is copied 128 bytes at a time until read returns -1 at end of stream.
			byte [] buf = new byte [128];

			for(;;)
			{
				int len = in.read(buf);
				if( -1 == len )
					break;

				out.write(buf, 0, len);
			}

			in.close();
		}
		catch (ClientProtocolException e) {
			Log.e(LOG_TAG, "HttpDownload ClientProtocolException: " + e );
			e.printStackTrace();
			// reset drops any bytes already copied, so a failure partway through returns an empty
			// array rather than a partial body.
			out.reset();
		} catch (ConnectTimeoutException e) {
			Log.e(LOG_TAG, "HttpDownload ConnectTimeoutException: " + e );
			e.printStackTrace();
			out.reset();
		} catch (SocketTimeoutException e) {
			Log.e(LOG_TAG, "HttpDownload SocketTimeoutException: " + e );
			e.printStackTrace();
			out.reset();
		} catch (IOException e) {
			Log.e(LOG_TAG, "HttpDownload IOException: " + e );
			e.printStackTrace();
			out.reset();
		} catch (Throwable e) {
			Log.e(LOG_TAG, "HttpDownload Throwable: " + e );
			e.printStackTrace();
			out.reset();
		}

		return out.toByteArray();
	}

	/**
	 * Returns the body for any status, including errors; the status code is only logged. Redirects
	 * are followed. Any exception yields "".
	 */
	public static String HttpGet(String strRequest)
	{
		Log.d(LOG_TAG, "HttpGet(" + strRequest + ")" );
		String strResponse = "";
		// Stays 999 in the log when execute throws before a status is read.
		int iStatusCode = 999;

		try
		{
			HttpClient client = new DefaultHttpClient();
			HttpClientParams.setRedirecting(client.getParams(), true);
			HttpGet method = new HttpGet(strRequest);
			HttpResponse response = client.execute(method);

			iStatusCode = response.getStatusLine().getStatusCode();
			// InputStreamReader without a charset decodes with the platform default charset, not
			// the one the response declares.
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			char [] buf = new char [128];

			for(;;)
			{
				int iLen = reader.read(buf);
				if( -1 == iLen )
					break;

				strResponse += new String(buf, 0, iLen);
			}

			reader.close();
		}
		catch (ClientProtocolException e) {
			Log.e(LOG_TAG, "HttpGet ClientProtocolException: " + e );
			e.printStackTrace();
			strResponse = "";
		} catch (IOException e) {
			Log.e(LOG_TAG, "HttpGet IOException: " + e );
			e.printStackTrace();
			strResponse = "";
		} catch (Throwable e) {
			Log.e(LOG_TAG, "HttpGet Throwable: " + e );
			e.printStackTrace();
			strResponse = "";
		}

		Log.d(LOG_TAG, "HttpGet Status code = " + iStatusCode + ", returns: \"" + strResponse + "\"" );

		return strResponse;
	}

	public static String GetAppVersion()
	{
		return sm_activity.GetAppVersion();
	}

	public static String GetAppVersionCode()
	{
		return sm_activity.GetAppVersionCode();
	}

	public static String GetDeviceUpdatableResourcesFolder()
	{
		return sm_activity.GetDeviceUpdatableResourcesFolder();
	}

	public static String GetGivenBalanceGroupId()
	{
		return sm_activity.GetGivenBalanceGroupId();
	}

	public static Object GetAssetsFileDescriptorData(final String name)
	{
		return sm_activity.GetAssetsFileDescriptorData(name);
	}

	public static String GetRemoteUpdatableResourcesFolder()
	{
		return sm_activity.GetRemoteUpdatableResourcesFolder();
	}

	public static String GetWelberexServicesPath()
	{
		return sm_activity.GetWelberexServicesPath();
	}

	public static String GetProfileStorePath()
	{
		return sm_activity.GetProfileStorePath();
	}

	public static void SetFlurryAPIKey( final String flurryAPIKey, final String details )
	{
		sm_activity.SetFlurryAPIKey( flurryAPIKey, details );
	}

	public static void ToastShow(String message, float time, int gravity)
	{
		sm_activity.ToastNotification(message,time,gravity);
	}
	
	public static void ToastHide()
	{
		sm_activity.ToastHide();
	}

	public static boolean isOnline()
	{
		return sm_activity.isOnline();
	}

	public static boolean HasExpansionPatch( )
	{
		return sm_activity.HasExpansionPatch();
	}

	public static void SendFlurryEvent(final String eventId, final String[] parametersNames, final String[] parametersValues, final boolean timed)
	{
		// converting parameters
		Map<String, String> flurryParams = new HashMap<String, String>();
		// Names and values are paired by index. A values array shorter than the names throws, and
		// a repeated name keeps its last value.
		for(int i=0;i<parametersNames.length;++i)
		{
			flurryParams.put(parametersNames[i], parametersValues[i]);
		}
		sm_activity.SendFlurryEvent(eventId, flurryParams, timed);
	}
	
	public static void EndFlurryTimedEvent(final String eventId)
	{
		sm_activity.EndFlurryTimedEvent(eventId);
	}

	public static String GetPushWooshRegistrationId()
	{
		String strRegistrationId = "";
		try
		{
			// A Throwable here is logged, and the empty default is returned.
			strRegistrationId = GCMRegistrar.getRegistrationId(sm_activity);
		} catch (Throwable e)
		{
			Log.e(LOG_TAG, "Failed to get Pushwoosh registration id: " + e);
		}

		// Turns a null id into "", so callers always receive a non-null string.
		if (strRegistrationId == null)
			strRegistrationId = "";

		Log.d(LOG_TAG, "Returning pushwoosh registration id: " + strRegistrationId);
		return strRegistrationId;
	}
	
	public static void ShowBrowser(String strURL)
	{
		sm_activity.ShowBrowser(strURL);
	}
	
	public static void EnableInAppPurchases()
	{
		sm_activity.EnableInAppPurchases();
	}
	
	public static String GoogleUsername()
	{
		return sm_activity.GoogleUsername();
	}

	public static String CountryIsoCode()
	{
		return sm_activity.CountryIsoCode();
	}

	public static String MarketReferrer()
	{
		return sm_activity.MarketReferrer();
	}
	
	public static String ActualLanguage()
	{
		return sm_activity.ActualLanguage();
	}

	public static int ActualUpTime()
	{
		// elapsedRealtime is in milliseconds since boot; the int cast wraps negative once uptime
		// passes 2^31 ms, about 24.8 days.
		return (int)SystemClock.elapsedRealtime();
	}
	
	public static boolean IsWifiConnected()
	{
		return sm_activity.IsWifiConnected();
	}

	public static String[] DownloadManagerProperties()
	{
		return sm_activity.DownloadManagerProperties();
	}

	/**
	 * Forwards unchanged; there is no null check on the activity, so Instance must have run first.
	 */
	static void ShowOfferWall(final String productID, final String productName, final String productDesc, final int amount)
	{
		sm_activity.ShowOfferWall(productID, productName, productDesc, amount);
	}
}
