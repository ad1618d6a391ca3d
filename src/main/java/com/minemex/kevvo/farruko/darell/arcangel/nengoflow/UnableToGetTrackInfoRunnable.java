package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio585904 audio;

	UnableToGetTrackInfoRunnable(Audio585904 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Only removes the progress dialog and shows a long toast; no track info fields are
		// changed and no details dialog is opened.
		audio.removeDialog(Audio585904.ID_INFO_PROGRESS);
		Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
