/*
 * Drives the Getjar SDK on behalf of a host activity passed to the constructor. onCreate builds a
 * GetjarClient when SupportedFeaturesHelper.isGetJar allows it and queues the launch intent;
 * onStart connects. Intents marked as Getjar results, from activity results or background work,
 * are queued without duplicates. Once connected, they are drained on one background thread, which
 * calls redeemVoucher for voucher intents. The redeem listener reads the signed payload, remembers
 * each new token, confirms it and calls nativeGetJarFinished. A SharedPreferences flag lets
 * onConnected reopen the offer wall after an account resolution interrupts an earn flow.
 */
package com.welberex.getjar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.welberex.SupportedFeaturesHelper;
import com.welberex.Test;
import com.getjar.sdk.Account;
import com.getjar.sdk.GetjarClient;
import com.getjar.sdk.GetjarConnectionCallbacks;
import com.getjar.sdk.GetjarConnectionResult;
import com.getjar.sdk.GetjarVoucherRedeemedResult;
import com.getjar.sdk.OnGetjarVoucherRedeemedListener;
import com.getjar.sdk.OnGetjarWorkFinishedListener;
import com.getjar.sdk.utilities.StringUtility;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * Uses the Getjar API to present the Getjar Interstitial and purchasing views
 * on behalf of the hosting activity.
 */
public class GetJar extends Activity
{
	/**
	 * Host activity: context, launch intent, system services and every startActivityForResult call
	 * go through it, since that method is overridden here to forward to it.
	 */
	private Test mContext = null;
	/**
	 * Stays null when isGetJar() was false in onCreate; onStart is guarded by the same flag and
	 * processReceivedIntents checks for null, while the other callers expect it to exist.
	 */
	private GetjarClient mGetJar = null;
	/**
	 * Resolution intent saved by the last failed connection that offered one. The next
	 * showOfferWall launches it with REQUEST_ENSURE_USER_FOR_EARN instead of the purchase screen,
	 * then clears it.
	 */
	private Intent _pendingResolutionIntent = null;
    private final Object _processIntentsLock = new Object();
    /**
     * Getjar intents waiting for a connected client; contains() uses GetjarIntentWrapper's
     * equality to drop repeats.
     */
    private LinkedBlockingQueue<GetjarIntentWrapper> _receivedIntents = new LinkedBlockingQueue<GetjarIntentWrapper>();
    /**
     * Voucher tokens already credited by this instance; kept only in memory, so a new instance
     * starts empty.
     */
    private ConcurrentLinkedQueue<String> _redeemedVouchers = new ConcurrentLinkedQueue<String>();

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * REQUEST_INTERSTITIAL results fall to the default branch and are ignored.
     */
    private static final int REQUEST_INTERSTITIAL 		= 0;
    private static final int REQUEST_ENSURE_USER          = 1;
    private static final int REQUEST_ENSURE_USER_FOR_EARN = 2;
	private static final int REQUEST_EARN 				= 3;
    private static final int REQUEST_PURCHASE             = 11;

    /**
     * Static, so every instance shares one worker thread and drain tasks run one after another in
     * submission order.
     */
    private static final ExecutorService _ExecutorService = Executors.newSingleThreadExecutor();
	
	public GetJar(Test context)
	{
		mContext = context;
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        if(SupportedFeaturesHelper.isGetJar())
        {
	    	mGetJar = new GetjarClient.Builder(
		    		Constant.APP_TOKEN, mContext, mContext.getIntent(),
		    		backgroundListener, onConnectionListener)
		    		.setAccountPickerTitle("Please pick an account to use with Getjar")
			    	.create();
        }

    	// Queued even when no client was built; processReceivedIntents then schedules nothing, and
    	// the intent waits until a connection exists.
    	enqueueGetjarIntent(mContext.getIntent());
    }

    @Override
    public void startActivityForResult( Intent intent, int nRequestCode )
    {
    	mContext.startActivityForResult(intent, nRequestCode);
    }

    @Override
    public void onStart()
    {
		if(SupportedFeaturesHelper.isGetJar())
		{
	    	Log.d(Constant.LOGGING_TAG, "Try connect getjar");
			// connect() reports back asynchronously through onConnected or onConnectionFailed in
			// onConnectionListener.
			mGetJar.connect();
		}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(Constant.LOGGING_TAG, 
        		String.format(Locale.US,
        		"EarnActivity: onActivityResult() requestCode:%1$d resultCode:%2$d",
        		requestCode, resultCode));

        // For REQUEST_ENSURE_USER_FOR_EARN, the earn flag is set before reconnecting so that
        // onConnected reopens the offer wall with the saved product fields. REQUEST_EARN clears
        // the flag and, only on RESULT_OK, queues the returned intent for redemption.
        switch (requestCode)
        {
            case REQUEST_ENSURE_USER:
                mGetJar.connect();
                break;

            case REQUEST_ENSURE_USER_FOR_EARN:
                setShowingEarn(true);
                mGetJar.connect();
                break;

            case REQUEST_EARN:
                setShowingEarn(false);
            	if (resultCode == RESULT_OK)
                {
            		enqueueGetjarIntent(data);
                }
                break;
            default:
                // no implementation
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Receives result intents from SDK background work; they take the same queue-and-drain path as
     * activity results.
     */
    private OnGetjarWorkFinishedListener backgroundListener = new OnGetjarWorkFinishedListener() {

        @Override
        public void onWorkFinished(Intent resultsIntent)
        {
            Log.d(Constant.LOGGING_TAG, "Test: onWorkFinished()");
            enqueueGetjarIntent(resultsIntent);
        }

    };
    
    private void enqueueGetjarIntent(Intent intent)
    {
        // Only intents with a true "getjar" extra are queued. Processing is attempted either way,
        // which also drains anything queued earlier.
        if (intent.getBooleanExtra("getjar", false))
        {
            GetjarIntentWrapper wrappedIntent = new GetjarIntentWrapper(intent);

            if(!_receivedIntents.contains(wrappedIntent))
            {
                _receivedIntents.add(wrappedIntent);
            }
        }
        processReceivedIntents();
    }
    
    private GetjarConnectionCallbacks onConnectionListener = new GetjarConnectionCallbacks()
    {
        // Counts failed connections that offered a resolution and resets on connect. With
        // MAX_RETRIES 3, the post-increment lets the failures at counts 0, 1 and 2 store a
        // resolution; the fourth and later are ignored until a connect succeeds.
        private short retryCount = 0;
        private final short MAX_RETRIES = 3;

        @Override
        public void onConnected()
        {
            Log.d(Constant.LOGGING_TAG, "Test: onConnected()");
            Account account = mGetJar.getCurrentAccount();
            Log.d(Constant.LOGGING_TAG, "Test: onConnected()" + account.getName());
            // The queue is drained before the earn flow resumes, so redemptions waiting for the
            // connection are scheduled first.
            processReceivedIntents();
            retryCount = 0;

            // The flag stays true until a REQUEST_EARN result clears it, so every connect in
            // between reopens the offer wall with the last saved product.
            if(shouldStartEarn())
            {
				showOfferWall(mProductID, mProductName, mProductDesc, mAmount);
            }
        }

        @Override
        public void onConnectionFailed(GetjarConnectionResult result)
        {
            if(result.hasResolution() && retryCount++ < MAX_RETRIES)
            {
                _pendingResolutionIntent = result.getResolutionIntent();
            }
        }
    };

    private void showEarnPage()
    {
        Log.d(Constant.LOGGING_TAG, "Test: showEarnPage()");
        if(_pendingResolutionIntent != null)
        {
            startActivityForResult(_pendingResolutionIntent, REQUEST_ENSURE_USER_FOR_EARN);
            _pendingResolutionIntent = null;
        }
        else
        {

			Intent intent = mGetJar.getInterstitialIntent("Level1", "sample.emeralds");
			startActivityForResult(intent, REQUEST_INTERSTITIAL);
			setShowingEarn(true);
        }
    }

    /**
     * True when either the mobile or the Wi-Fi network reports CONNECTED. getNetworkInfo can
     * return null for a type the device lacks, hence the null check before each getState.
     */
    public boolean IsInternet()
    {
		ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService( CONNECTIVITY_SERVICE );
		if(conMgr.getNetworkInfo( ConnectivityManager.TYPE_MOBILE ) != null && conMgr.getNetworkInfo( ConnectivityManager.TYPE_MOBILE ).getState() == NetworkInfo.State.CONNECTED )
		{
			Log.d(Constant.LOGGING_TAG, "Test: showOfferWall() not mobile internet");
		}
		
		if( conMgr.getNetworkInfo( ConnectivityManager.TYPE_MOBILE ) != null 
				&& conMgr.getNetworkInfo( ConnectivityManager.TYPE_MOBILE ).getState() == NetworkInfo.State.CONNECTED 
			|| conMgr.getNetworkInfo( ConnectivityManager.TYPE_WIFI ) != null 
				&& conMgr.getNetworkInfo( ConnectivityManager.TYPE_WIFI ).getState() == NetworkInfo.State.CONNECTED )
		{
			return true;
		}
		
		return false;
    }
    
    String mProductID = null;
    String mProductName = null;
    String mProductDesc = null;
    long mAmount = 0;
    
    /**
     * Stops with a toast when there is no network, or when the client is not connected. In the
     * second case the product fields are already saved, so a later onConnected with the earn flag
     * set retries with them. Otherwise it launches either the stored resolution intent or the
     * Getjar purchase intent for the given product and amount.
     */
    public void showOfferWall(String ProductID, String ProductName, String ProductDesc, long Amount)
    {
		if( !IsInternet() )
		{
			final Context ctx = mContext.getApplicationContext();
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					 Toast.makeText( ctx, "Can't keep a profile on the server! Check the Internet connection!", Toast.LENGTH_LONG).show();				
				}
			});
			
			return;
		}
		else
		{
			Log.d(Constant.LOGGING_TAG, "Test: showOfferWall()");
			
			mProductID = ProductID;
			mProductName = ProductName;
			mProductDesc = ProductDesc;
			mAmount = Amount;
			
			if( !mGetJar.isConnected() )
			{
				final Context ctx = mContext.getApplicationContext();
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						 Toast.makeText( ctx, "Can't keep a profile on the server! Check the Internet connection!", Toast.LENGTH_LONG).show();				
					}
				});
				
				return;
			}
		}
    	
		if(_pendingResolutionIntent != null)
		{
			startActivityForResult(_pendingResolutionIntent, REQUEST_ENSURE_USER_FOR_EARN);
			_pendingResolutionIntent = null;
		} 
		else 
		{
			Intent intent = mGetJar.getPurchaseIntent(ProductID, ProductName, ProductDesc, Amount);
			startActivityForResult(intent, REQUEST_EARN);
		}
    }
    
    private void processReceivedIntents() 
    {
		// Without a connected client nothing is scheduled; queued intents stay until onConnected
		// calls this again.
		if (mGetJar != null && mGetJar.isConnected()) 
		{
			_ExecutorService.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Each task empties the whole queue under the lock, so a task scheduled right
					// after another may find nothing left to do.
					synchronized (_processIntentsLock) 
					{

						while (!_receivedIntents.isEmpty()) 
						{
							Intent intent = _receivedIntents.remove().getIntent();

							// Check to make sure we received an intent regarding the Getjar API. 
							String intentType = intent.getStringExtra("getjar.intent.type");

							// Intents with no type, or with a type other than redeem_voucher, are
							// removed and dropped.
							if (!TextUtils.isEmpty(intentType)) 
							{
								// Scenario 1: Redeem a voucher
								if ("redeem_voucher".equals(intentType)) 
								{
									String voucherToken = intent.getStringExtra("getjar.voucher_token");
									String devPayload   = "A custom string typically used to identify your user and/or transaction";
									// The result of the redemption comes back asynchronously
									// through redeemListener.
									mGetJar.redeemVoucher(voucherToken, devPayload, redeemListener);
									Log.d(Constant.LOGGING_TAG, String.format(Locale.US, "EarnActivity: GetjarClient.redeemVoucher() called [%1$s]", voucherToken));
								}
							}
						}
					}
				}
			});
		}
    } 
    
    private OnGetjarVoucherRedeemedListener redeemListener = new OnGetjarVoucherRedeemedListener() 
    {
        // All work runs inside runOnUiThread. Status 0 means success: the token from the signed
        // transaction data is checked against _redeemedVouchers, and only a new token is recorded,
        // confirmed and reported to native code. Status 3 shows an already-redeemed message, and
        // any other status shows its code. Any exception, such as a missing JSON key, is only
        // printed.
        @Override
        public void onVoucherRedeemed(final int statusCode, final GetjarVoucherRedeemedResult voucherRedeemedResult) 
        {
            Log.d(Constant.LOGGING_TAG, String.format(Locale.US, "GetJar: onVoucherRedeemed() statusCode:%1$d", statusCode));

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                	try
                	{
                   	    Log.d(Constant.LOGGING_TAG, "OnGetjarVoucherRedeemedListener");
                		
                		if(statusCode == 0)
                		{
                			JSONObject signedPayloadJson = new JSONObject(voucherRedeemedResult.getSignedTransactionData());
                   	    	Log.d(Constant.LOGGING_TAG, "OnGetjarVoucherRedeemedListener1");
                			String voucherToken = signedPayloadJson.getString("voucher_token");
                		
			                if(_redeemedVouchers.contains(voucherToken))	                        
			                {
		                   	    Log.d(Constant.LOGGING_TAG, "OnGetjarVoucherRedeemedListener2");
			                	String toastString = String.format(Locale.US, "Voucher previously redeemed [%1$s]", voucherToken);
			                    Toast.makeText(mContext, toastString, Toast.LENGTH_LONG).show();
			                    Log.d(Constant.LOGGING_TAG, String.format(Locale.US, "GetJar: onVoucherRedeemed() %1$s", toastString));
			                }
			                else
			                {
		                   	    Log.d(Constant.LOGGING_TAG, "OnGetjarVoucherRedeemedListener3");
			                    String buttonDisplayAmount = signedPayloadJson.getString("currency_display_amount");

			                    String toastString = String.format(Locale.US, "%1$s earned [%2$s]", buttonDisplayAmount, voucherToken);
			                    Toast.makeText(mContext, toastString, Toast.LENGTH_LONG).show();
			                    Log.d(Constant.LOGGING_TAG, String.format(Locale.US, "GetJar: onVoucherRedeemed() %1$s", toastString));
			                    // signedPayloadJson contains a voucher_token (unique id) that is used to ensure
			                    // this transaction is "new".
			                    _redeemedVouchers.add(voucherToken);
		            	        // The token is recorded before confirmVoucher, so a repeated
		            	        // callback with the same token shows the "previously redeemed"
		            	        // toast instead of crediting again.
		            	        mGetJar.confirmVoucher( voucherToken );
		            	        // Native code always receives 1 here, not the displayed currency
		            	        // amount.
		            	        nativeGetJarFinished( 1 );
			                }
                		}
                		else
                		{
	                   	    Log.d(Constant.LOGGING_TAG, "OnGetjarVoucherRedeemedListener4");
                			String toastString;
			                if (statusCode == 3) 
			                {
			                    toastString = "Voucher Already Redeemed";
			                } 
			                else 
			                {
				                toastString = String.format(Locale.US, "Redeem failed (statusCode:%1$d)", statusCode);
			                }
			                
			                Toast.makeText(mContext, toastString, Toast.LENGTH_LONG).show();
			                Log.d(Constant.LOGGING_TAG, String.format(Locale.US, "EarnActivity: onVoucherRedeemed() %1$s", toastString));
        				}
				        
                	} 
            	    catch (Exception ex) 
            	    {
                    	ex.printStackTrace();
            	    }
                }
            });
        }
    };
    
    private boolean shouldStartEarn()
    {
        // False when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(Constant.PREFS_SHOW_EARN, false);
    }
    
    private void setShowingEarn(boolean showingEarn)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Constant.PREFS_SHOW_EARN, showingEarn);
        // commit() writes synchronously, so the flag is stored before the connect() that follows
        // in onActivityResult can lead to onConnected reading it.
        editor.commit();
    }

	public void ShowInterstitial()
	{
        Intent intent = mGetJar.getInterstitialIntent("Level1", "sample.emeralds");
        startActivityForResult(intent, REQUEST_INTERSTITIAL);
	}
	
    /**
     * The Base64 key is read as an X.509 RSA public key, and the Base64 signature is decrypted
     * with RSA/ECB/PKCS1Padding. The result is compared byte for byte with the SHA-1 digest of
     * signedData's UTF-8 bytes. An empty or null argument throws IllegalArgumentException; key,
     * decoding and cipher errors propagate as exceptions.
     */
    public static boolean verifySignedData(String encryptionKey, String signedData, String signature) throws Exception
    {
        if (StringUtility.isNullOrEmpty(encryptionKey))
            throw new IllegalArgumentException("'encryptionKey' cannot be null or empty");
        if (StringUtility.isNullOrEmpty(signedData))
            throw new IllegalArgumentException("'signedData' cannot be null or empty");
        if (StringUtility.isNullOrEmpty(signature))
            throw new IllegalArgumentException("'signature' cannot be null or empty");

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(encryptionKey, Base64.DEFAULT)));

        MessageDigest sig = MessageDigest.getInstance("SHA1");
        byte[] signedHash = sig.digest(signedData.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        byte[] decryptedHash = cipher.doFinal(Base64.decode(signature, Base64.DEFAULT));

        if (signedHash == null || decryptedHash == null || signedHash.length != decryptedHash.length)
            return false;

        // Returns false at the first differing byte and true once the last byte matches. The final
        // return is reached only for a zero-length digest, which SHA-1 never yields, since it is
        // always 20 bytes.
        for (int i = 0; i < signedHash.length; i++)
            if (signedHash[i] != decryptedHash[i])
                return false;
            else if (i == signedHash.length - 1)
                return true;
        return false;
    }

	/**
	 * Implemented in native code; called once for each voucher this instance has not seen before.
	 */
	public native void nativeGetJarFinished(int amount);

}
