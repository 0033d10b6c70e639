/* Stand-in for SponsorPay's SDK: an answer of the virtual currency server. */
package com.sponsorpay.sdk.android.publisher.currency;

import com.sponsorpay.sdk.android.publisher.AbstractResponse;

public abstract class CurrencyServerAbstractResponse extends AbstractResponse {
}
