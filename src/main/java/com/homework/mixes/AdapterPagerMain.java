/*
 * Creates the two main pages when the pager asks for them, the playlist at index 0 and the player
 * at index 1, and rebuilds the tag under which the fragment pager adapter stores each one so the
 * activity can find the live fragments.
 */
package com.homework.mixes;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

public class AdapterPagerMain extends FragmentPagerAdapter {

	private final String TAG = this.getClass().toString();
	
	public final static int PAGE_PLAYLIST = 0;
	public final static int PAGE_PLAYER = 1;

	public AdapterPagerMain(FragmentManager fm) {
		super(fm);
		Log.d(TAG, "AdapterPagerMain - Create");
	}

	@Override
	public Fragment getItem(int page) {
		Log.d(TAG, "getItem");
		Fragment fragment = null;
		switch (page) {
		case PAGE_PLAYLIST: {
			fragment = new FragmentPlaylist();
			break;
		}
		case PAGE_PLAYER: {
			fragment = new FragmentPlayer();
			break;
		}
		}

		// Positions other than 0 and 1 give null; getCount keeps the pager within that range.
		return fragment;
	}

	@Override
	public int getCount() {
		return 2;
	}

	public String getFragmentTag(int viewPagerId, int fragmentPosition) {
		// Matches the tag the support FragmentPagerAdapter assigns, for example
		// android:switcher:<pager id>:1 for the player page.
		return "android:switcher:" + viewPagerId + ":" + fragmentPosition;
	}

}
