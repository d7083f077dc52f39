package com.PelviTo.Mahdi;

/**
 * Track info callback for one AudioItem. It closes the download dialog, copies the info into the
 * activity's fields, refreshes the track cache and opens the info dialog.
 */
final class InfoCallback implements TrackInfoCallback {

	/**
	 * Reference to the enclosing Audioplayer_1611409170_5f6e2dbbda to allow UI updates.
	 */
	final Audioplayer_1611409170_5f6e2dbbda outer;

	/**
	 * Reference to the AudioItem for which the track info was to be retrieved.
	 */
	final AudioItem item;

	InfoCallback(Audioplayer_1611409170_5f6e2dbbda parentActivity,
			AudioItem audioItem) {
		this.outer = parentActivity;
		this.item = audioItem;
	}

	// Success callback
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// dialog 3: downloading track info
			this.outer.removeDialog(3);
			this.outer.resetTrackInfoRetrievalStatus();
			this.outer.trackTitle = this.item.title;
			if (null != trackInfo) {
				this.outer.trackArtist = trackInfo.artist;
				this.outer.trackAlbum = trackInfo.album;
				this.outer.trackGenre = trackInfo.genre;
			} else {
				// A null result blanks the fields, so values from the previous track do not
				// remain.
				this.outer.trackArtist = "";
				this.outer.trackAlbum = "";
				this.outer.trackGenre = "";
			}
			this.outer.trackComment = "";
			this.outer.trackPath = this.item.path;
			// The old entry is removed before the song is re-added, so the cache receives the
			// values set above.
			this.outer.removeTrackCache();
			this.outer.trackInfoShown = true;
			this.outer.addSongToTrackCache();
			// dialog 2: track info
			this.outer.showDialog(2);
		}
}
