/* Stand-in for ZeeRabbit's SDK: a flyer card drawn into a view group of the host's layout,
 * showing the player's ZeeRabbit summary. */
package com.zeerabbit.sdk.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zeerabbit.sdk.ZeeRabbit;

public class FlyerCard {
	private final Activity mActivity;
	private final int mViewId;

	public FlyerCard(Activity activity, int viewId) {
		mActivity = activity;
		mViewId = viewId;
	}

	/**
	 * Replaces the view group's children with the card and shows it.
	 */
	public void load() {
		ViewGroup container = (ViewGroup) mActivity.findViewById(mViewId);
		TextView card = new TextView(mActivity);
		card.setText("ZeeRabbit: " + ZeeRabbit.getPlayerSummary());
		container.removeAllViews();
		container.addView(card);
		container.setVisibility(View.VISIBLE);
	}
}
