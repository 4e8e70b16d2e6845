/*
 * Covers the playlist's album menu, favourites, the props panel opened by the action bar's Mixes
 * button, the first-run guide and analytics. Rows are counted from 0 under the header, and the
 * adapters count two items besides the albums, so a playlist of one album has 1 + 2 items. Several
 * tests first play an album with tapRow and then press Back, so that album is current when its
 * menu is used.
 */
package com.homework.mixes;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.homework.musiclib.MusicLibrary;
import com.homework.phone.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.homework.mixes.ServicePlayer.CurrentAlbum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist's favourites, album menu, props panel and guide. */
public class PlaylistTest extends AppTestBase {

	/** The user marks two of the album's tracks favourite in the player; the app starts again. */
	private void twoFavourites() throws Exception {
		lanterns();
		start();
		tapRow(0);
		click(R.id.imgPlayerShowTracks);
		// Rows 1 and 2 of the track list are Paper Boats and Low Tide, which become the
		// favourites.
		rowMenu(view(R.id.listPlayerTracks), 1, "Favorite");
		rowMenu(view(R.id.listPlayerTracks), 2, "Favorite");
		// A new process and start rebuild the library, so the favourites album appears.
		Phone.endProcess();
		start();
	}

	@Test
	public void favouriteTracksMakeTheFavoritesAlbumAndLeaveItFromThePlayer() throws Exception {
		twoFavourites();
		// The favourites album takes row 0 and holds only the two marked tracks.
		assertEquals(MusicLibrary.ALBUM_FAV_TRACKS_KEY, album(0).getData().Key);
		assertEquals(2, album(0).getTracksCount());

		tapRow(0);
		// Paper Boats plays first because it is the favourites album's first track.
		assertEquals("Paper Boats", text(R.id.textTrackTitle));
		click(R.id.imgPlayerShowTracks);
		// Unmarking the playing track removes it from the album, leaving one track (1 + 2 items),
		// and playback moves on to Low Tide.
		rowMenu(view(R.id.listPlayerTracks), 0, "Favorite");
		assertEquals(1 + 2, ((android.widget.ListView) view(R.id.listPlayerTracks)).getAdapter().getCount());
		assertEquals("Low Tide", text(R.id.textTrackTitle));
		assertTrue(CurrentAlbum.isPlaying);

		// Unmarking the last favourite empties the album: the pager returns to the playlist,
		// Harbour Lights is row 0 again, the album info leaves the action bar and the Mixes button
		// comes back.
		rowMenu(view(R.id.listPlayerTracks), 0, "Favorite");
		assertEquals(AdapterPagerMain.PAGE_PLAYLIST, ((ViewPager) view(R.id.pagerMain)).getCurrentItem());
		assertEquals("Harbour Lights", album(0).getTitle());
		assertEquals(View.GONE, view(R.id.layoutActionBarAlbumInfo).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.btnActionBarMixes).getVisibility());
	}

	@Test
	public void clearFavouritesEmptiesAndRemovesTheAlbum() throws Exception {
		twoFavourites();
		// Clear favorites empties the stored set and drops the album, leaving only Harbour Lights.
		rowMenu(albums(), 0, "Clear favorites");
		assertEquals(0, MusicLibrary.getInstance(activity).getPrefsTracksFavorites().getCount());
		assertEquals(1 + 2, albums().getAdapter().getCount());
		assertEquals("Harbour Lights", album(0).getTitle());
	}

	@Test
	public void deletingAnAlbumRemovesItsFilesAndRow() throws Exception {
		lanterns();
		wav("Quiet Hours/Quiet Hours/01 Dawn.wav", 60);
		wav("Quiet Hours/Quiet Hours/02 Dusk.wav", 60);
		start();
		// Playing and then going back makes Harbour Lights the current album before it is deleted.
		tapRow(0);
		activity.onBackPressed();
		Phone.idle(1);

		// Deleting removes the album's files, its row and the player button, and sets the current
		// album key to "".
		rowMenu(albums(), 0, "Delete");
		Phone.idle(1);
		assertFalse(new File(music, "The Lanterns/Harbour Lights/01 Harbour Lights.wav").exists());
		assertEquals(1 + 2, albums().getAdapter().getCount());
		assertEquals("Quiet Hours", album(0).getTitle());
		assertEquals(View.GONE, view(R.id.btnPlaylistPlayer).getVisibility());
		assertEquals("", CurrentAlbum.KeyAlbum);

		// With both files already gone, deleting fails: the cant_delete toast shows and the row
		// stays.
		new File(music, "Quiet Hours/Quiet Hours/01 Dawn.wav").delete();
		new File(music, "Quiet Hours/Quiet Hours/02 Dusk.wav").delete();
		rowMenu(albums(), 0, "Delete");
		Phone.idle(1);
		assertEquals(activity.getString(R.string.playlist_item_cant_delete), ShadowToast.getTextOfLatestToast());
		assertEquals(1 + 2, albums().getAdapter().getCount());
	}

	@Test
	public void albumMenuSetsSpeechCoverAndPin() throws Exception {
		lanterns();
		wav("Quiet Hours/Quiet Hours/01 Dawn.wav", 60);
		wav("Quiet Hours/Quiet Hours/02 Dusk.wav", 60);
		// A 4x4 PNG under the music folder is the image the pick result below must resolve to.
		File picture = new File(music, "Pictures/sea.png");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		start();
		tapRow(0);
		activity.onBackPressed();
		Phone.idle(1);

		// Speech marks the current album as a podcast, switches its EQ to the speech curve and
		// sets the forward step to 30 s.
		rowMenu(albums(), 0, "Speech");
		assertTrue(album(0).isPodcast);
		assertEquals(ServicePlayer.EQ_SPEECH, CurrentAlbum.EQ);
		assertEquals("equalizer 60 Hz 0, 230 Hz 0, 910 Hz 375, 3600 Hz 675, 14000 Hz 0 mB; bass boost 100", Phone.effects());
		assertEquals(30000, ServicePlayer.PLAYER_SEEK_STEP_FORWARD);

		rowMenu(albums(), 0, "Set cover");
		// Set cover starts an image pick; the returned content URI with id 1 must resolve to
		// sea.png's path.
		Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.parse(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1")));
		Phone.idle(1);
		assertEquals(picture.getPath(), MusicLibrary.getInstance(activity).getPrefsAlbumsCovers().getCoverPath(album(0)));
		// A stored cover shows the row's mask layer.
		assertEquals(View.VISIBLE, albums().getChildAt(1).findViewById(R.id.layoutPlaylistItemMask).getVisibility());
		rowMenu(albums(), 0, "Remove cover");
		assertFalse(MusicLibrary.getInstance(activity).getPrefsAlbumsCovers().hasCoverStored(album(0)));

		// Pinning row 1 moves Quiet Hours to the top with a star; unpinning hides the star.
		rowMenu(albums(), 1, "Pin to top");
		assertEquals("Quiet Hours", album(0).getTitle());
		assertEquals(View.VISIBLE, albums().getChildAt(1).findViewById(R.id.imgAlbumslistItemStar).getVisibility());
		rowMenu(albums(), 0, "Unpin");
		assertEquals(View.GONE, albums().getChildAt(1).findViewById(R.id.imgAlbumslistItemStar).getVisibility());
	}

	@Test
	public void propsPanelShowsSizesAndOpensItsLinks() throws Exception {
		lanterns();
		start();
		click(R.id.btnActionBarMixes);
		Phone.idle(1);

		// Free space picks the sizes button's colour: at least 500 MiB (500L << 20 = 524288000
		// bytes) is enough, at least 150 MiB gives warning, less gives critical; 200 MiB would
		// give warning.
		long free = MusicLibrary.DeviceProps.getDriveSpaceFree();
		MusicLibrary library = MusicLibrary.getInstance(activity);
		assertEquals(String.format(activity.getString(R.string.props_stats_sizes), MusicLibrary.DeviceProps.bytesToHuman(library.getLibrarySize()),
				MusicLibrary.DeviceProps.bytesToHuman(free)), text(R.id.btnPropsSizes));
		int colour = free >= 500L << 20 ? R.drawable.btn_props_sizes_enough_selector : free >= 150L << 20 ? R.drawable.btn_props_sizes_warning_selector : R.drawable.btn_props_sizes_critical_selector;
		assertEquals(colour, shadowOf(view(R.id.btnPropsSizes).getBackground()).getCreatedFromResId());

		assertEquals(View.VISIBLE, view(R.id.textPropsFishNote).getVisibility());
		// The note opens the store URL and records in preferences that it was seen.
		click(R.id.textPropsFishNote);
		assertEquals(AppCore.APP_STORE_URL, shadowOf(activity).getNextStartedActivity().getData().toString());
		assertEquals("prefs.fishnote.playlist.id.001", android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString("prefs.fishnote.playlist", ""));

		// Share wraps a send intent in a chooser whose text embeds the store URL.
		click(R.id.btnPropsShare);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(String.format(activity.getString(R.string.app_share_text), AppCore.APP_STORE_URL),
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		click(R.id.btnPropsHomepage);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		click(R.id.btnAdAmby);
		assertEquals(AppCore.AD_AMBY_URL, shadowOf(activity).getNextStartedActivity().getData().toString());

		// The about dialog reads version 1.0; it is dismissed before the next click on the panel.
		click(R.id.btnPropsAbout);
		TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.textDialogAboutVersion);
		assertEquals(String.format(activity.getString(R.string.dialog_about_version), "1.0"), version.getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		// What's new reopens the guide at its last page.
		click(R.id.btnPropsWhatsnew);
		Phone.idle(1);
		ViewPager guide = view(R.id.pagerGuide);
		assertEquals(guide.getAdapter().getCount() - 1, guide.getCurrentItem());
		assertEquals(View.VISIBLE, view(R.id.layoutGuide).getVisibility());
	}

	@Test
	public void scanForNewMusicRebuildsTheListWhenTheStoreChanged() throws Exception {
		wav("Night Radio/Mix 01.wav", 16 * 60);
		lanterns();
		wav("Single/Only One.wav", 100);
		start();
		app.recreate();
		// After recreate the controller holds a new activity, so the field is read again; view
		// lookups would otherwise go to the old one.
		activity = app.get();
		Phone.idle(4.5);
		click(R.id.btnActionBarMixes);

		// With nothing changed on disk, the sizes button reports no new tracks.
		click(R.id.btnPropsSizes);
		assertEquals(activity.getString(R.string.props_stats_library_no_new_tracks), ShadowToast.getTextOfLatestToast());

		// A fourth file in the album makes the next scan rebuild the list: three albums remain,
		// and the album in row 2 now has 4 tracks.
		wav("The Lanterns/Harbour Lights/04 New Song.wav", 100);
		click(R.id.btnPropsSizes);
		Phone.idle(2);
		assertEquals(activity.getString(R.string.props_stats_library_updating), ShadowToast.getTextOfLatestToast());
		assertEquals(3 + 2, albums().getAdapter().getCount());
		assertEquals(4, album(2).getTracksCount());
	}

	@Test
	public void firstRunGuideLeadsToThePlaylistOnce() throws Exception {
		lanterns();
		// Clears the seen marker so the guide shows at start.
		guideSeen(false);
		start();
		ViewPager guide = view(R.id.pagerGuide);
		assertEquals(View.VISIBLE, view(R.id.layoutGuide).getVisibility());
		assertEquals(0, guide.getCurrentItem());

		// count - 1 clicks on the nav button step from page 0 to the last page, where the button
		// reads close.
		for (int page = 1; page < guide.getAdapter().getCount(); page++) click(R.id.btnGuideNav);
		assertEquals(guide.getAdapter().getCount() - 1, guide.getCurrentItem());
		assertEquals(activity.getString(R.string.guide_btn_close), ((Button) view(R.id.btnGuideNav)).getText().toString());
		click(R.id.btnGuideNav);
		Phone.idle(1);
		assertEquals(View.GONE, view(R.id.layoutGuide).getVisibility());
		assertTrue(albums().isShown());

		// After a new process the guide stays hidden, so closing it was stored.
		Phone.endProcess();
		start();
		assertEquals(View.GONE, view(R.id.layoutGuide).getVisibility());
	}

	@Test
	public void analyticsGoOutOnlyWithPlayServices() throws Exception {
		lanterns();
		// Tracker.sent collects hits; clearing it drops any from earlier.
		Tracker.sent.clear();
		start();
		// While AppCore.isGooglePlayServicesAvailable is false, a menu action sends nothing.
		rowMenu(albums(), 0, "Pin to top");
		assertTrue(Tracker.sent.isEmpty());

		AppCore.isGooglePlayServicesAvailable = true;
		// With it true, Unpin is sent with "Unpin" as its ea field.
		rowMenu(albums(), 0, "Unpin");
		assertEquals("Unpin", Tracker.sent.get(0).get("ea"));
		// Set back to false, the value the first half of this test depended on.
		AppCore.isGooglePlayServicesAvailable = false;
	}
}
