/*
 * Runnable that closes the track-info progress dialog and opens the metadata dialog showing only
 * the item's title and description, with artist, album, year and shoutcast blanked.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

final class EmptyTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio585904 audio;

	EmptyTrackInfoRunnable(Audio585904 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio585904.ID_INFO_PROGRESS);

		audio.showToast();

		audio.hideKeyboard();

		audio.trackInfoTitle = item.title;

		// Blanked so values left from an earlier item are not shown.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear= "";
		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		audio.showTrackInfo();

		audio.showingTrackInfo = true;

		audio.showDialog(Audio585904.ID_METADATA);
	}
}
