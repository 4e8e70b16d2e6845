package com.homework.mixes;

import android.Manifest;
import android.preference.PreferenceManager;
import android.view.View;

import com.homework.musiclib.MusicLibrary;
import com.homework.phone.Phone;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the start, its permission prompt and the library it builds. */
public class StartTest extends AppTestBase {

	@Test
	public void asksForStoragePermissionBeforeReadingMusic() throws Exception {
		wav("Artist/Album/01 One.wav", 5);
		activity = Phone.launch().get();
		Phone.idle(1);

		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertEquals(0, MusicLibrary.getInstance(activity).getAlbumsCount());
	}

	@Test
	public void emptyPhoneShowsNoMusicOnceAllowed() throws Exception {
		start();

		assertTrue(MusicLibrary.getInstance(activity).isLibraryReady());
		assertEquals(0, albums().getAdapter().getCount() - 2);
		assertEquals(View.GONE, albums().getVisibility());
		assertEquals(View.VISIBLE, view(R.id.layoutNoMusic).getVisibility());
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getLong("prefs.mediastore.audio.size", -1));
	}
}
