/*
 * Wraps the array of expansion files, handing it whole to the delivery check or looking one up by
 * kind.
 */
package com.welberex.obb;

/**
 * The expansion files of the build: the main file and the patch file.
 */
public class XAPKFileColl {
	private final XAPKFile[] mXApks;

	public XAPKFileColl(XAPKFile[] xApks) {
		mXApks = xApks;
	}

	/**
	 * @param isMain <code>true</code> for the main file, <code>false</code> for the patch file.
	 * @return The first file of that kind, or <code>null</code>.
	 */
	public XAPKFile GetXApk(boolean isMain) {
		// Array order decides which entry wins when two entries share a kind.
		for (XAPKFile xApk : mXApks) {
			if (xApk.mIsMain == isMain)
				return xApk;
		}
		return null;
	}

	public XAPKFile[] GetXApksArray() {
		return mXApks;
	}
}
