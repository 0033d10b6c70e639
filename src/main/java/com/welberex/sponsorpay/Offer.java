/*
 * Plain holder that SaxOffersParser fills field by field; unset text stays null and payout stays
 * 0.
 */
package com.welberex.sponsorpay;

/**
 * One offer of the SponsorPay offers feed, as SaxOffersParser reads it from an &lt;offer&gt; element.
 */
public class Offer {
	String mOfferId = null;
	String mTitle = null;
	String mTeaser = null;
	String mRequiredActions = null;
	String mLink = null;
	int mPayout = 0;
}
