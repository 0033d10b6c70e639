/*
 * Init has to run before any query; until then, or when the app has no metadata, every switch
 * reads false. Each query is a boolean lookup of one metadata key with false as the default.
 */
package com.welberex;

import android.content.Context;
import android.os.Bundle;

/**
 * Per-build feature switches, read from the manifest's application meta-data by Init.
 * A switch that is missing reads as off.
 */
public class SupportedFeaturesHelper {

	/**
	 * Kept for the life of the process; calling Init again replaces it with a fresh read.
	 */
	private static Bundle sm_metaData = null;

	public static void Init(Context context) {
		sm_metaData = Test.GetAppMetadata(context);
	}

	private static boolean isOn(String key) {
		// getBoolean with a default returns false for a key stored with another type, e.g. "true"
		// stored as text still reads as off.
		return sm_metaData != null && sm_metaData.getBoolean(key, false);
	}

	public static boolean isFlurryReportFromEngineDisabled() {
		return isOn("DISABLE_FLURRY_REPORT_FROM_ENGINE");
	}

	public static boolean isApkExpansionsSupported() {
		return isOn("SUPPORT_APK_EXPANSIONS");
	}

	public static boolean isOBBPacksSupported() {
		return isOn("SUPPORT_OBB_PACKS");
	}

	public static boolean isResourcesUpdatable() {
		return isOn("RESOURCES_UPDATABLE");
	}

	public static boolean isStrictModeEnabled() {
		return isOn("ENABLE_STRICT_MODE");
	}

	public static boolean isAutorotateSupported() {
		return isOn("SUPPORT_AUTOROTATE");
	}

	public static boolean isChartBoostEnabled() {
		return isOn("ENABLE_CHARTBOOST");
	}

	public static boolean isAdMob() {
		return isOn("ENABLE_ADMOB");
	}

	public static boolean isAppsFlyerSupported() {
		return isOn("SUPPORT_APPSFLYER");
	}

	public static boolean isLeadBoltSupported() {
		return isOn("SUPPORT_LEADBOLT");
	}

	public static boolean isGooglePlusSupported() {
		return isOn("SUPPORT_GOOGLE_PLUS");
	}

	public static boolean isFacebookEnabled() {
		return isOn("ENABLE_FACEBOOK");
	}

	public static boolean isGetJar() {
		return isOn("ENABLE_GETJAR");
	}

	public static boolean isAmazonVersion() {
		return isOn("AMAZON_VERSION");
	}

	public static boolean isDisablePurchases() {
		return isOn("DISABLE_PURCHASES");
	}

	public static boolean isGettingReferrerEnabled() {
		return isOn("ENABLE_GETTING_REFERRER");
	}
}
