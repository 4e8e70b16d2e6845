/*
 * Drives the player through the playlist and checks the result in ServicePlayer.CurrentAlbum, the
 * player views and the audio effects that Phone reports. Most tests use the three-track album from
 * lanterns, 150 + 130 + 170 s, so album-wide positions run from 0 to 450000 ms and the tracks
 * start at 0, 150000 and 280000. Seeking goes through drag, which moves the track seek bar to an
 * album-wide position.
 */
package com.homework.mixes;

import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;

import com.homework.phone.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.homework.mixes.ServicePlayer.CurrentAlbum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Playing an album from the playlist and the player's controls. */
public class PlayerTest extends AppTestBase {

	@Test
	public void tappingAnAlbumPlaysItsFirstTrackInThePlayer() throws Exception {
		lanterns();
		start();
		tapRow(0);

		assertEquals(album(0).getData().Key, CurrentAlbum.KeyAlbum);
		assertTrue(CurrentAlbum.isPlaying);
		assertEquals(AdapterPagerMain.PAGE_PLAYER, ((ViewPager) view(R.id.pagerMain)).getCurrentItem());
		assertEquals("Harbour Lights", text(R.id.textTrackTitle));
		assertEquals("1 / 3", text(R.id.textTrackNumber));
		assertTrue(text(R.id.textTrackPosFromStart).startsWith("0:0"));
		// The end counter covers the whole album: 450 s less the few seconds played reads as
		// -7:2x, not the 2:30 of the first track.
		assertTrue(text(R.id.textTrackPosFromEnd).startsWith("-7:2"));
		assertEquals("Harbour Lights", text(R.id.textActionBarAlbum));
		assertEquals("The Lanterns", text(R.id.textActionBarArtist));
		// Child 1 is the first album row, child 0 being the header, while the list is at the top.
		assertTrue(albums().getChildAt(1).findViewById(R.id.layoutPlaylistItemBase) instanceof FrameLayout);
	}

	@Test
	public void playPauseFromPlayerAndMiniPlayerResumesWhereItPaused() throws Exception {
		lanterns();
		start();
		tapRow(0);
		Phone.idle(3);

		click(R.id.btnPlayerPlay);
		assertFalse(CurrentAlbum.isPlaying);
		// The paused position must not move while paused, and resuming must continue from it
		// within 2 s.
		int paused = CurrentAlbum.LastPosition;
		Phone.idle(3);
		assertEquals(paused, CurrentAlbum.LastPosition);

		click(R.id.imgPlayerShowTracks);
		click(R.id.btnPlayerMiniPlay);
		assertTrue(CurrentAlbum.isPlaying);
		assertTrue(CurrentAlbum.LastPosition >= paused && CurrentAlbum.LastPosition < paused + 2000);
	}

	@Test
	public void stepsFollowTheAlbumType() throws Exception {
		wav("Night Radio/Mix 01.wav", 16 * 60);
		lanterns();
		for (int i = 1; i <= 3; i++) wav("Talks/Talks/0" + i + " Talk.wav", 180, 1000);
		start();

		// Forward and backward steps in ms for rows 0 to 2, which hold the 16-minute mix, the
		// three-track album and the slow-rate talks; the music album steps 60 s forward and 30 s
		// back, the talks half that.
		int[][] steps = {{90000, 45000}, {60000, 30000}, {30000, 15000}};
		for (int row = 0; row < 3; row++) {
			tapRow(row);
			click(R.id.btnPlayerStepForward);
			int forward = CurrentAlbum.LastPosition;
			assertEquals(steps[row][0], forward, 2500);
			click(R.id.btnPlayerStepBackward);
			assertEquals(forward - steps[row][1], CurrentAlbum.LastPosition, 2500);
			// Pauses and goes back to the playlist so the next row can be tapped.
			click(R.id.btnPlayerPlay);
			activity.onBackPressed();
			Phone.idle(1);
		}
	}

	@Test
	public void longPressesSeekBarAndRewindMoveThroughTheAlbum() throws Exception {
		lanterns();
		start();
		tapRow(0);

		// A long press on step forward jumps to the start of the next track, 150000 ms.
		view(R.id.btnPlayerStepForward).performLongClick();
		Phone.idle(1);
		assertEquals("2 / 3", text(R.id.textTrackNumber));
		assertEquals(150000, CurrentAlbum.LastPosition, 1500);

		Phone.idle(2);
		// Two seconds into track 2, a long press back lands on that track's own start, 150000, not
		// on track 1.
		view(R.id.btnPlayerStepBackward).performLongClick();
		Phone.idle(1);
		assertEquals(150000, CurrentAlbum.LastPosition, 1500);

		// 400000 lies past track 3's start at 280000, so Low Tide shows.
		drag(400000);
		assertEquals("Low Tide", text(R.id.textTrackTitle));
		assertEquals(400000, CurrentAlbum.LastPosition, 1500);

		click(R.id.btnTrackRewind);
		assertEquals("1 / 3", text(R.id.textTrackNumber));
		assertEquals(0, CurrentAlbum.LastPosition, 1500);
	}

	@Test
	public void albumEndStopsUnlessLooping() throws Exception {
		lanterns();
		start();
		tapRow(0);

		// 3 s before the end at 450000; without loop, playback stops on the last position, 449999.
		drag(447000);
		Phone.idle(5);
		assertFalse(CurrentAlbum.isPlaying);
		assertEquals(449999, CurrentAlbum.LastPosition);

		// With loop on, the same end wraps to track 1 and keeps playing.
		click(R.id.btnTrackLoop);
		assertTrue(CurrentAlbum.isLoop);
		drag(447000);
		Phone.idle(5);
		assertTrue(CurrentAlbum.isPlaying);
		assertEquals("1 / 3", text(R.id.textTrackNumber));
	}

	@Test
	public void theNextTrackTakesOverAtATrackEndWithTheEffectsOrFailsAfterTheCurrentOne() throws Exception {
		lanterns();
		start();
		tapRow(0);
		click(R.id.btnTrackEQ);
		// 3 s before track 1 ends at 150000; the next track must start with the bass EQ set just
		// before.
		drag(147000);
		Phone.idle(4);
		assertEquals("Paper Boats", text(R.id.textTrackTitle));
		assertTrue(CurrentAlbum.isPlaying);
		assertTrue(Phone.effects().endsWith("bass boost 700"));

		new File(music, "The Lanterns/Harbour Lights/03 Low Tide.wav").delete();
		// 3 s before Low Tide starts at 280000, and its file was just deleted: the error toast
		// shows and the position is held at 280000.
		drag(277000);
		Phone.idle(5);
		assertEquals(activity.getString(R.string.player_track_error), ShadowToast.getTextOfLatestToast());
		assertEquals(280000, CurrentAlbum.LastPosition);
	}

	@Test
	public void eqToggleReachesTheServiceAndIsSaved() throws Exception {
		lanterns();
		start();
		tapRow(0);

		click(R.id.btnTrackEQ);
		assertEquals(ServicePlayer.EQ_BASS, CurrentAlbum.EQ);
		assertEquals("equalizer 60 Hz 300, 230 Hz 0, 910 Hz 0, 3600 Hz 0, 14000 Hz 300 mB; bass boost 700", Phone.effects());
		// Clearing EQ in memory and then reloading the album shows that the setting was stored,
		// not just held.
		CurrentAlbum.EQ = 0;
		CurrentAlbum.loadAlbum(activity);
		assertEquals(ServicePlayer.EQ_BASS, CurrentAlbum.EQ);

		click(R.id.btnTrackEQ);
		assertEquals(ServicePlayer.EQ_NORMAL, CurrentAlbum.EQ);
		assertTrue(Phone.effects().endsWith("bass boost 100"));
	}

	/**
	 * Positions are album-wide ms on the track seek bar.
	 */
	private void drag(int position) throws Exception {
		Phone.drag(view(R.id.seekTrack), position);
	}
}
