package com.PelviTo.Mahdi;

final class ShowDialogTask implements Runnable {

	/**
	 * Reference to the enclosing Audioplayer_1611409170_5f6e2dbbda to allow UI updates.
	 */
	final Audioplayer_1611409170_5f6e2dbbda outer;

	/**
	 * Reference to the AudioItem for which the track info was to be retrieved.
	 */
	final AudioItem item;

	ShowDialogTask(Audioplayer_1611409170_5f6e2dbbda parentActivity,
			AudioItem audioItem) {
		this.outer = parentActivity;
		this.item = audioItem;
	}

	@Override
	public final void run() {

		// dialog 3: downloading track info
		this.outer.removeDialog(3);
		this.outer.resetTrackInfoRetrievalStatus();
		// Here the song is added to the cache before the fields are updated and removed after, the
		// reverse of InfoCallback's order.
		this.outer.addSongToTrackCache();
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackGenre = "";
		this.outer.trackComment = "";
		this.outer.trackPath = this.item.path;
		this.outer.removeTrackCache();
		this.outer.trackInfoShown = true;

		// dialog 2: track info
		this.outer.showDialog(2);
	}
}
