/*
 * Only name suffixes are checked and no file is opened, so an empty list or one without packs
 * gives false.
 */
package com.welberex;

/**
 * Tells whether the game's packs ship inside the APK.
 */
public class GameResourcesHasher {

	/**
	 * @param assetFiles Names listed in an assets folder; may be null.
	 * @return <code>true</code> if any of them is a pack (.afgpack).
	 */
	public static boolean IsRawDataIncludedInProject(String[] assetFiles) {
		if (assetFiles == null)
			return false;
		for (String name : assetFiles) {
			if (name.endsWith(".afgpack"))
				return true;
		}
		return false;
	}
}
