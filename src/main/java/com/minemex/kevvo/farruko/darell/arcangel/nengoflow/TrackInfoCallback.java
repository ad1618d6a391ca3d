/*
 * Listener that, once track info arrives, fills the activity's track-info fields from the item and
 * the received info, then opens the metadata dialog; a null info leaves artist, album and year
 * empty.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

final class TrackInfoCallback implements TrackInfoListener
{
	final AudioItem item;
	final Audio585904 audio;

	TrackInfoCallback (Audio585904 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Removes the progress dialog and shows the track info dialog, filled in below.
		audio.removeDialog(Audio585904.ID_INFO_PROGRESS);

		audio.showToast();

		audio.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear= trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear= "";
		}
		// Shoutcast is blank in both branches, because only the item and the TrackInfo are read
		// here.
		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		audio.showTrackInfo();

		audio.showingTrackInfo = true;

		audio.hideKeyboard();
		audio.showDialog(Audio585904.ID_METADATA);
	}
}
