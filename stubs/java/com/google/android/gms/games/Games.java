/* Stand-in for Google Play games services: achievements, kept per signed-in account. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public final class Games {

	public static final class Achievements {

		/**
		 * Unlocks live in this process's memory, keyed by account name. The games services keep
		 * them on their server.
		 */
		private static final Map<String, Set<String>> sm_unlocked = new ConcurrentHashMap<String, Set<String>>();

		public static void unlock(GoogleApiClient client, String id) {
			unlocked(client).add(id);
		}

		/**
		 * The achievements screen, given the ids the player has unlocked.
		 */
		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").putStringArrayListExtra("unlocked",
					new ArrayList<String>(unlocked(client)));
		}

		private static Set<String> unlocked(GoogleApiClient client) {
			return sm_unlocked.computeIfAbsent(client.getAccountName(), account -> new ConcurrentSkipListSet<String>());
		}
	}
}
