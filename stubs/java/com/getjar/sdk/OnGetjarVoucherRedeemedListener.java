/* Stand-in for GetJar's SDK: the answer to a voucher redemption (status 0 when redeemed). */
package com.getjar.sdk;

public interface OnGetjarVoucherRedeemedListener {
	void onVoucherRedeemed(int statusCode, GetjarVoucherRedeemedResult result);
}
