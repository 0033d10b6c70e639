/*
 * Immutable subtitle entry sent between components as a Parcelable.
 */
package com.welberex.mediaplayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One subtitle of a movie: its text and the window it shows in, start and end in seconds.<br>
 * Passed to MoviePlayerActivity in the intent's "subtitles" list.
 */
public class MoviesSubtitleItem implements Parcelable {

	public final float start;
	public final float end;
	public final String text;

	public MoviesSubtitleItem(float start, float end, String text) {
		this.start = start;
		this.end = end;
		this.text = text;
	}

	@Override
	public int describeContents() {
		// Nothing special such as a file descriptor is written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(start);
		dest.writeFloat(end);
		dest.writeString(text);
	}

	public static final Parcelable.Creator<MoviesSubtitleItem> CREATOR = new Parcelable.Creator<MoviesSubtitleItem>() {
		@Override
		public MoviesSubtitleItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads follow the write order start,
			// end, text. Reordering either side swaps the values.
			return new MoviesSubtitleItem(in.readFloat(), in.readFloat(), in.readString());
		}

		@Override
		public MoviesSubtitleItem[] newArray(int size) {
			return new MoviesSubtitleItem[size];
		}
	};
}
