/*
 * Stand-in for the phone's media player under Robolectric: as on a phone, a seek takes the
 * position a player reports to its target at once (Robolectric's player finishes it later), a
 * seek after the end of the media makes the next start play from there, not from the beginning,
 * and the player chained with setNextMediaPlayer starts when this one's media ends.
 */
package com.homework.phone;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class PhoneMediaPlayer extends ShadowMediaPlayer {

	private MediaPlayer next;

	@Implementation
	protected void setNextMediaPlayer(MediaPlayer next) {
		this.next = next;
	}

	@Override
	public void invokeCompletionListener() {
		if (next != null) next.start();
		super.invokeCompletionListener();
	}

	@Override
	@Implementation
	protected void seekTo(long msec, int mode) {
		setSeekDelay(-1);
		super.seekTo(msec, mode);
		if (getPendingSeek() >= 0) invokeSeekCompleteListener();
		if (getState() == State.PLAYBACK_COMPLETED) setState(State.PAUSED);
	}
}
