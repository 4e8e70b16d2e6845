package com.homework.mixes;

import com.homework.phone.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** J7-J10, J18: the playlist's favourites, album menu, props panel and guide. */
public class PlaylistTest extends AppTestBase {

	@Test
	public void scanForNewMusicRebuildsTheListWhenTheStoreChanged() throws Exception {
		wav("Night Radio/Mix 01.wav", 16 * 60);
		lanterns();
		wav("Single/Only One.wav", 100);
		start();
		click(R.id.btnActionBarMixes);

		click(R.id.btnPropsSizes);
		assertEquals(activity.getString(R.string.props_stats_library_no_new_tracks), ShadowToast.getTextOfLatestToast());

		wav("The Lanterns/Harbour Lights/04 New Song.wav", 100);
		click(R.id.btnPropsSizes);
		Phone.idle(2);
		assertEquals(activity.getString(R.string.props_stats_library_updating), ShadowToast.getTextOfLatestToast());
		assertEquals(3 + 2, albums().getAdapter().getCount());
		assertEquals(4, album(2).getTracksCount());
	}
}
