/* Stand-in for the APK expansion zip library's APKExpansionSupport: opens the saved expansion
 * files (<external storage>/Android/obb/<package>/main|patch.<version>.<package>.obb) or given zip
 * files as one ZipResourceFile. */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
	/**
	 * @param mainVersion Version code of the main file; 0 for none.
	 * @param patchVersion Version code of the patch file; 0 for none.
	 */
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
			throws IOException {
		String packageName = ctx.getPackageName();
		String folder = Environment.getExternalStorageDirectory() + "/Android/obb/" + packageName + "/";
		return getResourceZipFile(new String[] {
				mainVersion > 0 ? folder + "main." + mainVersion + "." + packageName + ".obb" : null,
				patchVersion > 0 ? folder + "patch." + patchVersion + "." + packageName + ".obb" : null });
	}

	/**
	 * @param expansionFiles Zip files, later ones patching earlier ones; missing ones are skipped.
	 * @return The files as one, or <code>null</code> when none exists.
	 */
	public static ZipResourceFile getResourceZipFile(String[] expansionFiles) throws IOException {
		ZipResourceFile zipFile = null;
		for (String fileName : expansionFiles) {
			// Missing paths are skipped here, while the library's version opens every path it is
			// given and fails on a missing one.
			if (fileName == null || !new File(fileName).isFile())
				continue;
			if (zipFile == null)
				zipFile = new ZipResourceFile(fileName);
			else
				zipFile.addPatchFile(fileName);
		}
		return zipFile;
	}
}
