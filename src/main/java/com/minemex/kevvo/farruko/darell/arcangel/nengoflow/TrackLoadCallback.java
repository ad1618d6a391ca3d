/*
 * Listener that passes metadata for one item to the activity and keeps the source text of results
 * -3 or -1 as lastBadHtml.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

final class TrackLoadCallback implements MetadataTask.TrackLoadListener
{
	final AudioItem item;
	final Audio585904 audio;

	TrackLoadCallback(Audio585904 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastInfo info)
	{
		audio.notifyNewMetadata(item, info);
	}

	@Override
	public final void onResult(String source, int result)
	{
		// Any other result code leaves lastBadHtml unchanged.
		if (result == -3 || result == -1)
		{
			audio.lastBadHtml = source;
		}
	}
}
