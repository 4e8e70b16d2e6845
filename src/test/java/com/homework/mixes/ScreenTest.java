/*
 * Exercises the player's track list with play, skip and restore, dragging the player down, the
 * volume keys and volume bar, copying the album info, and Back. Tests use lanterns' 150 + 130 +
 * 170 s album. The row and rowText helpers count list rows from 0 under the header.
 */
package com.homework.mixes;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.homework.musiclib.MusicLibrary;
import com.homework.phone.Phone;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.homework.mixes.ServicePlayer.CurrentAlbum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's track list, the action bar's volume and album info, and Back. */
public class ScreenTest extends AppTestBase {

	@Test
	public void tracklistPlaysExcludesAndAddsBackTracks() throws Exception {
		lanterns();
		start();
		tapRow(0);
		click(R.id.imgPlayerShowTracks);
		ListView tracks = view(R.id.listPlayerTracks);
		assertEquals(View.VISIBLE, tracks.getVisibility());
		// Row 1 is track 02, whose 130 s show as 2:10.
		assertEquals("02", rowText(tracks, 1, R.id.textTracklistItemNumber));
		assertEquals("2:10", rowText(tracks, 1, R.id.textTracklistItemDuration));
		// The playing row shows the time left, 150 s less the few seconds played, so -2:2x, and a
		// progress bar above 0.
		assertTrue(rowText(tracks, 0, R.id.textTracklistItemDuration).startsWith("-2:2"));
		assertTrue(((ProgressBar) row(tracks, 0).findViewById(R.id.progressTrack)).getProgress() > 0);

		Phone.tap(row(tracks, 1));
		Phone.idle(1);
		// Tapping row 1 jumps to Paper Boats' start at 150000 ms.
		assertEquals(150000, CurrentAlbum.LastPosition, 1500);
		assertEquals("Paper Boats", text(R.id.textTrackTitle));

		// Skipping Low Tide takes its 170 s off the bar: 450000 - 170000 - 1 = 279999; the row is
		// dimmed to 0.4 alpha.
		rowMenu(tracks, 2, "Skip");
		assertTrue(MusicLibrary.getInstance(activity).getPrefsTracksExcluded().hasTrackStored(album(0).getTrackByIndex(2)));
		assertEquals(279999, ((SeekBar) view(R.id.seekTrack)).getMax());
		assertEquals(0.4f, row(tracks, 2).getAlpha(), 0.01);

		// Position 2 + 1 counts the header; clicking a skipped row opens a dialog instead of
		// playing.
		tracks.performItemClick(row(tracks, 2), 2 + 1, 0);
		Phone.idle(0.5);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Restoring the track sets the bar's max back to 449999.
		Phone.menu("Play this track again");
		assertFalse(MusicLibrary.getInstance(activity).getPrefsTracksExcluded().hasTrackStored(album(0).getTrackByIndex(2)));
		assertEquals(449999, ((SeekBar) view(R.id.seekTrack)).getMax());

		// Swiping the mini player by -300 px hides the track list; swiping the player's touch area
		// by +300 px shows it again.
		Phone.swipe(view(R.id.layoutPlayerMini), -300);
		assertEquals(View.GONE, tracks.getVisibility());
		Phone.swipe(view(R.id.layoutPlayerOriginalTouch), 300);
		assertEquals(View.VISIBLE, tracks.getVisibility());
	}

	/** On a screen whose travel is an odd number of pixels, the drag can end at twice the middle. */
	@Test
	@Config(qualifiers = "w360dp-h641dp-mdpi")
	public void slowDragDownToTheBottomCollapsesThePlayer() throws Exception {
		lanterns();
		start();
		tapRow(0);
		View player = view(R.id.layoutPlayer);
		// 1400 px is far more than the 641 px screen at mdpi, so the drag reaches the bottom, and
		// the player must end fully collapsed, with a top margin equal to the parent's height less
		// the mini player's height.
		slowDrag(view(R.id.layoutPlayerOriginalTouch), 1400);
		assertEquals(((View) player.getParent()).getHeight() - view(R.id.layoutPlayerMini).getLayoutParams().height,
				((FrameLayout.LayoutParams) player.getLayoutParams()).topMargin);
	}

	/** The finger goes slowly down the view by dy pixels and lets go. */
	private static void slowDrag(View view, int dy) throws Exception {
		// All events share one down time; each move's time is down + y, so the finger travels 10
		// px every 10 ms.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 100, 0));
		// Moves run from 10 to dy in 10 px steps below the touch at y 100, and the up comes at 100
		// + dy.
		for (int y = 10; y <= dy; y += 10)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 10, 100 + y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + dy, MotionEvent.ACTION_UP, 10, 100 + dy, 0));
		Phone.idle(1);
	}

	@Test
	public void volumeKeysAndBarSetTheMusicVolume() throws Exception {
		start();
		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = view(R.id.seekActionBarVolume);

		// One key press per step from the current volume to 12; the assert below confirms each
		// press added one.
		for (int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC); volume < 12; volume++) Phone.key(KeyEvent.KEYCODE_VOLUME_UP, 1);
		assertEquals(12, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(12, bar.getProgress());
		// While the volume bar is shown, the Mixes button is hidden.
		assertEquals(View.GONE, view(R.id.btnActionBarMixes).getVisibility());
		// Volume 12 shows the warning drawable and 15 the critical one.
		assertEquals(R.drawable.seekbar_volume_progress_warning, shadowOf(bar.getProgressDrawable()).getCreatedFromResId());
		for (int volume = 12; volume < 15; volume++) Phone.key(KeyEvent.KEYCODE_VOLUME_UP, 1);
		assertEquals(R.drawable.seekbar_volume_progress_critical, shadowOf(bar.getProgressDrawable()).getCreatedFromResId());
		Phone.key(KeyEvent.KEYCODE_VOLUME_DOWN, 1);
		assertEquals(14, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Dragging the bar to 0 mutes the stream and shows the mute icon; 2.5 s later the icon
		// goes and the Mixes button is back.
		Phone.drag(bar, 0);
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(View.VISIBLE, view(R.id.imageVolumeMute).getVisibility());

		Phone.idle(2.5);
		assertEquals(View.GONE, view(R.id.imageVolumeMute).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.btnActionBarMixes).getVisibility());
	}

	@Test
	public void longPressOnTheAlbumInfoCopiesWhatIsPlaying() throws Exception {
		lanterns();
		start();
		tapRow(0);
		Phone.idle(4);

		// The long press copies a listen-now line with the album title, artist and app hashtag,
		// and confirms it with a toast.
		view(R.id.layoutActionBarAlbumInfo).performLongClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(String.format(activity.getString(R.string.player_listen_now), "Harbour Lights", "The Lanterns", activity.getString(R.string.app_hashtag)),
				clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(activity.getString(R.string.player_title_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backLeadsFromPlayerAndPanelsToThePlaylistThenPlayerElseHome() throws Exception {
		lanterns();
		start();
		// With nothing played, Back leaves to the home screen.
		activity.onBackPressed();
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		tapRow(0);
		ViewPager pager = view(R.id.pagerMain);
		// After playing, Back goes from the player to the playlist.
		activity.onBackPressed();
		Phone.idle(1);
		assertEquals(AdapterPagerMain.PAGE_PLAYLIST, pager.getCurrentItem());

		click(R.id.btnActionBarMixes);
		assertEquals(View.VISIBLE, view(R.id.layoutProps).getVisibility());
		// Back closes the props panel first and leaves the playlist showing.
		activity.onBackPressed();
		Phone.idle(1);
		assertEquals(View.GONE, view(R.id.layoutProps).getVisibility());
		assertTrue(albums().isShown());

		// On the playlist with an album current, Back returns to the player.
		activity.onBackPressed();
		Phone.idle(1);
		assertEquals(AdapterPagerMain.PAGE_PLAYER, pager.getCurrentItem());
	}

	/**
	 * The child index is row + 1 for the header, less the first visible position; row 2 with the
	 * list at the top is child 3.
	 */
	private static View row(ListView list, int row) {
		return list.getChildAt(row + 1 - list.getFirstVisiblePosition());
	}

	private static String rowText(ListView list, int row, int id) {
		return ((TextView) row(list, row).findViewById(id)).getText().toString();
	}
}
