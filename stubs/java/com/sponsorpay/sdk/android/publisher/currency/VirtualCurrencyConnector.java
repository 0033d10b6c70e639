/* Stand-in for SponsorPay's SDK: a connection to the virtual currency server (the app only
 * names the type). */
package com.sponsorpay.sdk.android.publisher.currency;

public class VirtualCurrencyConnector {
}
