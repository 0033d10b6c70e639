/* Stand-in for Google+ sharing: builds the Google+ app's share intent. */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;

public class PlusShare {

	public static class Builder {

		private final Intent m_intent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");

		/**
		 * The activity goes unused here, unlike the library's builder.
		 */
		public Builder(Activity activity) {
		}

		public Builder setType(String mimeType) {
			m_intent.setType(mimeType);
			return this;
		}

		public Builder setText(CharSequence text) {
			m_intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Intent getIntent() {
			return m_intent;
		}
	}
}
