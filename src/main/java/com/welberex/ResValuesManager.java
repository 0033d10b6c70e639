/*
 * Every value is read straight from resource arrays on each call, with nothing cached.
 * Resolutions, sizes and folder names are parallel arrays indexed together, and getUrls combines
 * the URL prefix, the manager's data resolution and the pack lists.
 */
package com.welberex;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-build values kept in resources: supported resolutions, resource sizes and the URLs of the
 * data packs on the content server.
 */
public class ResValuesManager {

	/**
	 * Flat width,height pairs, smallest first.
	 */
	public static int[] getResolutions(Context context) {
		return context.getResources().getIntArray(R.array.resolutions);
	}

	/**
	 * Flat width,height pairs, one for each entry of getResolutions.
	 */
	public static int[] getResourcesSize(Context context) {
		return context.getResources().getIntArray(R.array.resources_size);
	}

	/**
	 * The resolution folder names on the content server, one for each entry of getResolutions.
	 */
	public static String[] getUrlsResolutions(Context context) {
		return context.getResources().getStringArray(R.array.urls_resolutions);
	}

	/**
	 * URLs of every pack: the packs of the data resolution, each language pack in every language
	 * (named <name>.<language>.afgpack) and the audio packs under dataAudio.
	 */
	public static String[] getUrls(Context context, PackFilesManager manager) {
		Resources res = context.getResources();
		String prefix = res.getString(R.string.urlsPrefix);
		// E.g. prefix "p" and data resolution "r" give the folder "p/r/".
		String resolutionFolder = prefix + "/" + manager.GetDataResolution() + "/";
		List<String> urls = new ArrayList<String>();

		for (String pack : res.getStringArray(R.array.packs))
			urls.add(resolutionFolder + pack);
		// Every language pack is listed once per language, so two such packs and three languages
		// add six URLs.
		for (String pack : res.getStringArray(R.array.language_packs))
			for (String language : res.getStringArray(R.array.pack_languages))
				urls.add(resolutionFolder + pack + "." + language + ".afgpack");
		for (String pack : res.getStringArray(R.array.audio_packs))
			urls.add(prefix + "/dataAudio/" + pack);

		return urls.toArray(new String[urls.size()]);
	}
}
