/*
 * Holds the user, app-id override, custom parameters and secret key used for offer-feed requests,
 * and builds the extra URL key/values (timestamp, locale, custom). When an AsyncRequest completes,
 * it cancels the pending timeout callback on the handler. It then parses the XML body into offers
 * and reports one of three outcomes to the LoadingStatusListener.
 */
package com.welberex.sponsorpay;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.sponsorpay.sdk.android.HostInfo;
import com.sponsorpay.sdk.android.UrlBuilder;
import com.sponsorpay.sdk.android.publisher.AsyncRequest;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Rewarder implements AsyncRequest.AsyncRequestResultListener {
	
	/**
	 * At most one of these is called per completed request, and none when the listener is null.
	 */
	public interface LoadingStatusListener {

		void onOffersRequestError(String strResponse );
		void onNoOffersAvailable( String strResponse );
		void onOffersReceived( String strResponse, List<Offer> offers );
	}

	private static final String BASE_URL =  "http://api.sponsorpay.com/feed/v1/offers.xml?";

	private Context m_context = null;
	private HostInfo mHostInfo = null;
	private AsyncRequest mAsyncRequest;
	private String		 mUserId = null;
	private String		 mOverrideAppId = null;
	private HashMap<String, String> mCustomParams = null;
	private LoadingStatusListener mLoadingStatusListener;
	private String		mSecretKey = null;

	private Runnable mCancelLoadingOnTimeOut;

	private Handler mHandler;


	public Rewarder( Context context, String strUserId, String overrideAppId, HashMap<String, String> customParams, String strSecretKey, LoadingStatusListener statusListener ) {
		m_context = context;

		mLoadingStatusListener = statusListener;
		
		mHostInfo = new HostInfo( context ); 
		mUserId = strUserId;
		mOverrideAppId = overrideAppId;
		mCustomParams = customParams;
		mSecretKey = strSecretKey;

		// Without an override, HostInfo keeps the app id it derives itself.
		if( mOverrideAppId != null )
			mHostInfo.setOverriddenAppId(mOverrideAppId);
	}

	
	// Returns the first non-loopback address of any network interface.
	public String getLocalIpAddress() {
		try {
			// The result follows the interface enumeration order and may be an IPv6 or link-local
			// address. It is null when only loopback addresses exist or the lookup throws.
			for (Enumeration< NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} 
		catch (SocketException ex) 
		{
			Log.e( this.getClass().getSimpleName(), ex.toString() );
		}
		return null;
	}
	
    public static  String GetCurrencyConnectorKey( String strAppId, String strPlayer )
    {
    	// A null part reads "null"; ("123", "p1") gives "123#p1".
    	return strAppId + "#" + strPlayer;
    }
	
    public String GetTimestamp()  {
    	
    	// Whole seconds since the epoch, truncated: 1700000000999 ms gives "1700000000".
    	return String.valueOf(System.currentTimeMillis() / 1000);
    }


	Map<String,String> GetAllKeyValues()
	{
		final String[] UrlExtraKeys =    { "timestamp", "locale" };
		final String[] UrlExtraValues = { GetTimestamp(), Locale.getDefault().getLanguage() };
		Map<String,String> keysValues = UrlBuilder.mapKeysToValues( UrlExtraKeys, UrlExtraValues );
		
		// Custom parameters are added last, so a custom "timestamp" or "locale" key replaces the
		// built-in value.
		if( mCustomParams != null )
			keysValues.putAll( mCustomParams );
		return keysValues;
	}

	private void cancelLoading() 
	{
			    
		if ( null != mAsyncRequest && !mAsyncRequest.isCancelled() )
		{
			// Passing false lets a running request finish without interruption. The field is
			// cleared either way, so a later cancel does nothing.
			mAsyncRequest.cancel(false);
		}
		mAsyncRequest = null;
	}

	
	@Override
	public void onAsyncRequestComplete(AsyncRequest request)
	{
		 // drop the pending timeout cancellation
		 if (null != mCancelLoadingOnTimeOut && null != mHandler )
		 {
			 // Removing the callback stops the timeout runnable from running after the response
			 // has already arrived.
			 mHandler.removeCallbacks( mCancelLoadingOnTimeOut );
		 }


	    Log.v( this.getClass().getSimpleName(), "xxx: request completed with status code: " + request.getHttpStatusCode() + ", status: " + request.getStatus()
	    		+ ", did trigger exception: " + request.didRequestThrowError());
	    Log.d( this.getClass().getSimpleName(), "xxx: " + request.getResponseBody() );
	    
	    // A successful status code is checked first, then a thrown error. Any other failure, such
	    // as a 404 without an exception, is reported as no offers available.
	    if( request.hasSucessfulStatusCode() )
	    {
	    	// The body is parsed even when no listener is set.
	    	List<Offer> offers = ReadXml(request.getResponseBody());
			if( null != mLoadingStatusListener )
				mLoadingStatusListener.onOffersReceived( request.getResponseBody(), offers );
	    }
	    else if( request.didRequestThrowError() )
	    {
	    	if( null != mLoadingStatusListener )
	    		mLoadingStatusListener.onOffersRequestError( request.getResponseBody() );
	    }
	    else
	    {
	    	if( null != mLoadingStatusListener )
		    	mLoadingStatusListener.onNoOffersAvailable( request.getResponseBody() );
	    }
	}
	
	private List<Offer> ReadXml( String strData ) {
		return new SaxOffersParser( strData ).parse();
	}
}
