/*
 * Immutable values that the delivery check turns into an expected expansion file name and size. A
 * version of zero makes the check skip the entry.
 */
package com.welberex.obb;

/**
 * Description of one APK expansion file of the build.
 */
public class XAPKFile {
	/**
	 * <code>true</code> for the main file, <code>false</code> for the patch file.
	 */
	public final boolean mIsMain;
	/**
	 * Version code in the file name; 0 when the build has no such file.
	 */
	public final int mFileVersion;
	/**
	 * Length in bytes; negative when not known.
	 */
	public final long mFileSize;

	public XAPKFile(boolean isMain, int fileVersion, long fileSize) {
		mIsMain = isMain;
		mFileVersion = fileVersion;
		mFileSize = fileSize;
	}
}
