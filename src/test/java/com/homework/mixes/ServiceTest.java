/*
 * Checks ServicePlayer outside the activity: restoring the last album after the service or the
 * process restarts, the background notification and lock-screen state, media-button keys, and
 * pausing for focus loss, calls and an unplugged headset. Each test first plays the lanterns album
 * from row 0. Outcomes are read from ServicePlayer.CurrentAlbum, Phone.notification and
 * Phone.lockScreen.
 */
package com.homework.mixes;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.homework.phone.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.homework.mixes.ServicePlayer.CurrentAlbum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service's restore, notification, media buttons and interruptions. */
public class ServiceTest extends AppTestBase {

	@Test
	public void restartedServiceAndNewAppStartRestoreTheLastAlbumPaused() throws Exception {
		lanterns();
		start();
		tapRow(0);
		// A step forward, the bass EQ and a pause give a non-zero saved position and a non-default
		// EQ to look for after the restart.
		click(R.id.btnPlayerStepForward);
		click(R.id.btnTrackEQ);
		click(R.id.btnPlayerPlay);
		int saved = CurrentAlbum.LastPosition;
		String key = CurrentAlbum.KeyAlbum;

		Phone.kill();
		// Clearing the key and EQ in memory makes the restore below observable.
		CurrentAlbum.KeyAlbum = "";
		CurrentAlbum.EQ = 0;
		ServicePlayer restarted = Robolectric.buildService(ServicePlayer.class).create().get();
		// With a null intent, as in a system restart of the service, it must restore the album,
		// position and EQ from storage and stay paused.
		restarted.onStartCommand(null, 0, 1);
		assertEquals(key, CurrentAlbum.KeyAlbum);
		assertEquals(saved, CurrentAlbum.LastPosition);
		assertEquals(ServicePlayer.EQ_BASS, CurrentAlbum.EQ);
		assertFalse(CurrentAlbum.isPlaying);
		restarted.onDestroy();

		Phone.endProcess();
		// A fresh app start also restores the album paused, with the seek bar on the same second
		// as the saved position.
		start();
		assertEquals(key, CurrentAlbum.KeyAlbum);
		assertEquals(saved, CurrentAlbum.LastPosition, 100);
		assertEquals(ServicePlayer.EQ_BASS, CurrentAlbum.EQ);
		assertFalse(CurrentAlbum.isPlaying);
		assertEquals(saved / 1000, ((android.widget.SeekBar) view(R.id.seekTrack)).getProgress() / 1000);

		Phone.kill();
		// After another kill, tapping the row plays again and keeps the bass EQ.
		tapRow(0);
		assertTrue(CurrentAlbum.isPlaying);
		assertEquals(ServicePlayer.EQ_BASS, CurrentAlbum.EQ);
	}

	@Test
	public void inTheBackgroundANotificationAndTheLockScreenControlPlayback() throws Exception {
		lanterns();
		start();
		tapRow(0);
		// Pausing and stopping the activity leaves playback in the background, where the
		// notification and lock screen take over.
		app.pause().stop();
		Phone.idle(2);

		assertEquals("Harbour Lights", notificationText(R.id.textNotifTitle));
		assertEquals("The Lanterns", notificationText(R.id.textNotifArtist));
		assertTrue(Phone.lockScreen(), Phone.lockScreen().startsWith("playing | title: Harbour Lights | artist: The Lanterns"));

		int before = CurrentAlbum.LastPosition;
		// The notification's forward button steps 60 s; its play/pause button toggles playback,
		// and the lock screen follows.
		Phone.notification(activity.getApplication()).findViewById(R.id.btnNotifRewindFwd).performClick();
		Phone.idle(1);
		assertEquals(before + 60000, CurrentAlbum.LastPosition, 2500);
		Phone.notification(activity.getApplication()).findViewById(R.id.btnNotifPlayPause).performClick();
		Phone.idle(1);
		assertFalse(CurrentAlbum.isPlaying);
		assertTrue(Phone.lockScreen().startsWith("paused"));
		Phone.notification(activity.getApplication()).findViewById(R.id.btnNotifPlayPause).performClick();
		Phone.idle(1);
		assertTrue(CurrentAlbum.isPlaying);
		assertTrue(Phone.lockScreen(), Phone.lockScreen().startsWith("playing"));
		Phone.notification(activity.getApplication()).findViewById(R.id.btnNotifPlayPause).performClick();
		Phone.idle(1);

		// After 121 s paused, the service flags its notification for removal.
		Phone.idle(121);
		assertTrue(shadowOf(service()).getNotificationShouldRemoved());
	}

	@Test
	public void mediaButtonsToggleAndStep() throws Exception {
		lanterns();
		start();
		tapRow(0);

		// PAUSE pauses, HEADSETHOOK resumes and NEXT steps 60 s.
		Phone.key(KeyEvent.KEYCODE_MEDIA_PAUSE, 1);
		assertFalse(CurrentAlbum.isPlaying);
		Phone.key(KeyEvent.KEYCODE_HEADSETHOOK, 1);
		assertTrue(CurrentAlbum.isPlaying);
		int before = CurrentAlbum.LastPosition;
		Phone.key(KeyEvent.KEYCODE_MEDIA_NEXT, 1);
		assertEquals(before + 60000, CurrentAlbum.LastPosition, 2500);
		before = CurrentAlbum.LastPosition;
		// Phone.key's count is 3 here and 2 below: the triple press steps back 30 s, the double
		// steps forward 60 s.
		Phone.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 3);
		assertEquals(before - 30000, CurrentAlbum.LastPosition, 2500);
		before = CurrentAlbum.LastPosition;
		Phone.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2);
		assertEquals(before + 60000, CurrentAlbum.LastPosition, 2500);
	}

	@Test
	public void focusLossCallsAndUnpluggingPause() throws Exception {
		lanterns();
		start();
		tapRow(0);
		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;

		// A transient loss pauses, and the gain that follows resumes.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		Phone.idle(1);
		assertFalse(CurrentAlbum.isPlaying);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		Phone.idle(1);
		assertTrue(CurrentAlbum.isPlaying);

		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses; going back to idle makes the app ask for audio focus again, with
		// a request other than the previous one.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Phone.idle(1);
		assertFalse(CurrentAlbum.isPlaying);
		Object asked = shadowOf(am).getLastAudioFocusRequest();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertNotSame(asked, shadowOf(am).getLastAudioFocusRequest());

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		Phone.idle(1);
		// ACTION_HEADSET_PLUG with state 0 means unplugged and pauses playback.
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		Phone.idle(1);
		assertFalse(CurrentAlbum.isPlaying);

		click(R.id.btnPlayerPlay);
		// After a permanent loss, a later gain does not resume.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		Phone.idle(1);
		assertFalse(CurrentAlbum.isPlaying);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		Phone.idle(1);
		assertFalse(CurrentAlbum.isPlaying);
	}

	/**
	 * Reads a text view from the current notification's layout.
	 */
	private String notificationText(int id) {
		return ((TextView) Phone.notification(activity.getApplication()).findViewById(id)).getText().toString();
	}
}
