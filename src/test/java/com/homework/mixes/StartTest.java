/*
 * Runs the main activity under Robolectric over a music folder seeded with WAV files and checks
 * what it shows. It checks three things: the storage permission request and an empty library
 * before any grant, the order and contents of the album list after start(), and the no-music panel
 * for an empty folder.
 */
package com.homework.mixes;

import android.Manifest;
import android.preference.PreferenceManager;
import android.view.View;

import com.homework.musiclib.MusicAlbum;
import com.homework.musiclib.MusicLibrary;
import com.homework.musiclib.MusicMix;
import com.homework.phone.Phone;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, its permission prompt and the library it builds. */
public class StartTest extends AppTestBase {

	@Test
	public void asksForStoragePermissionBeforeReadingMusic() throws Exception {
		wav("Artist/Album/01 One.wav", 5);
		activity = Phone.launch().get();
		// One second of phone time runs background work and the main looper, so any scan that
		// started without permission would already show in the album count below.
		Phone.idle(1);

		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertEquals(0, MusicLibrary.getInstance(activity).getAlbumsCount());
	}

	@Test
	public void listsMixAlbumAndOtherTracks() throws Exception {
		wav("Night Radio/Mix 01.wav", 16 * 60);
		wav("The Lanterns/Harbour Lights/01 Harbour Lights.wav", 150);
		wav("The Lanterns/Harbour Lights/02 Paper Boats.wav", 130);
		wav("The Lanterns/Harbour Lights/03 Low Tide.wav", 170);
		wav("Single/Only One.wav", 100);
		start();

		// Three albums plus two further adapter rows; the empty-phone test below also finds
		// exactly two rows beyond its albums.
		assertEquals(3 + 2, albums().getAdapter().getCount());
		// The mix comes first, the other-tracks album second, then regular albums.
		MusicAlbum mix = album(0), other = album(1), lanterns = album(2);
		assertTrue(mix instanceof MusicMix);
		// A WAV of 16 * 60 seconds gives 960000 ms.
		assertEquals(16 * 60 * 1000, mix.getDuration());
		// The lone file under Single is grouped into the other-tracks album rather than an album
		// of its own.
		assertEquals(MusicLibrary.ALBUM_OTHER_TRACKS_KEY, other.getData().Key);
		assertEquals("Only One", other.getTrackByIndex(0).getTitle());
		assertEquals("Harbour Lights", lanterns.getTitle());
		assertEquals(3, lanterns.getTracksCount());
		assertEquals("The Lanterns", row(2, R.id.textPlaylistItemArtist));
		// The three tracks last 150 + 130 + 170 = 450 seconds, shown as 7:30.
		assertEquals("7:30", row(2, R.id.textTracklistItemDuration));
		assertTrue(albums().isShown());
		assertEquals(View.GONE, view(R.id.layoutNoMusic).getVisibility());
	}

	@Test
	public void emptyPhoneShowsNoMusicOnceAllowed() throws Exception {
		start();

		assertTrue(MusicLibrary.getInstance(activity).isLibraryReady());
		// The two non-album rows are subtracted, leaving zero albums.
		assertEquals(0, albums().getAdapter().getCount() - 2);
		assertEquals(View.GONE, albums().getVisibility());
		assertEquals(View.VISIBLE, view(R.id.layoutNoMusic).getVisibility());
		// The stored audio size is 0, not the -1 default, so the app recorded a size for the empty
		// store.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getLong("prefs.mediastore.audio.size", -1));
	}
}
