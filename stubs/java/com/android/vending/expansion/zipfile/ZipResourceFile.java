/* Stand-in for the APK expansion zip library's ZipResourceFile: reads the entries of one or more
 * zip files through commons-compress and hands out a descriptor of a stored (uncompressed) entry's
 * bytes inside its zip; an entry of a later (patch) file replaces one of the same name. */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ZipResourceFile {
	private static class Entry {
		final File mZipFile;
		final long mOffset;
		final long mLength;

		Entry(File zipFile, long offset, long length) {
			mZipFile = zipFile;
			mOffset = offset;
			mLength = length;
		}
	}

	private final Map<String, Entry> mEntries = new HashMap<String, Entry>();

	public ZipResourceFile(String zipFileName) throws IOException {
		addPatchFile(zipFileName);
	}

	@SuppressWarnings("deprecation")
	void addPatchFile(String zipFileName) throws IOException {
		File file = new File(zipFileName);
		try (ZipFile zip = new ZipFile(file)) {
			for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
				// Compressed entries are dropped here, so they can neither be opened nor replace
				// an earlier file's entry of the same name; the library records every entry.
				if (entry.getMethod() == ZipEntry.STORED)
					mEntries.put(entry.getName(), new Entry(file, entry.getDataOffset(), entry.getSize()));
			}
		}
	}

	/**
	 * @return A descriptor of the entry's bytes, or <code>null</code> when no stored entry has
	 *         that name.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		Entry entry = mEntries.get(assetPath);
		if (entry == null)
			return null;
		try {
			return new AssetFileDescriptor(
					ParcelFileDescriptor.open(entry.mZipFile, ParcelFileDescriptor.MODE_READ_ONLY),
					entry.mOffset, entry.mLength);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
