/*
 * Supplies guide pages from parallel resource arrays of titles, descriptions and images, one page
 * per description entry. Each page inflates page_guide, hides its title when that entry is empty,
 * sets its image, and shows a counter built from the one-based position and the page count. Pages
 * are added to and removed from the ViewPager directly, and no state is saved or restored.
 */
package com.homework.mixes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterPagerGuide extends PagerAdapter {

	/**
	 * Static, so it holds the description count from the most recently constructed adapter.
	 */
	private static int PAGES_COUNT;

	private Context context;
	private String[] descs;
	private String[] titles;
	private TypedArray images;

	public AdapterPagerGuide(Context context) {
		super();
		this.context = context;
		this.titles = context.getResources().getStringArray(R.array.guide_titles);
		this.descs = context.getResources().getStringArray(R.array.guide_descs);

		PAGES_COUNT = descs.length;
	}

	@Override
	public int getCount() {
		return PAGES_COUNT;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	@SuppressLint("InflateParams")
	public Object instantiateItem(View collection, int position) {
		LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.page_guide, null);

		TextView text = view.findViewById(R.id.textGuidePageTitle);
		// The titles and images arrays need at least as many entries as descs, since positions run
		// up to the description count.
		text.setText(titles[position]);
		text.setVisibility(titles[position].isEmpty() ? TextView.GONE : TextView.VISIBLE);

		text = view.findViewById(R.id.textGuidePageDesc);
		text.setText(descs[position]);

		ImageView iv = view.findViewById(R.id.imgGuidePage);

		try {
			// The image array is obtained and recycled per page; an OutOfMemoryError while setting
			// the image is printed and the page is still returned.
			images = context.getResources().obtainTypedArray(R.array.guide_images);
			iv.setImageResource(images.getResourceId(position, -1));
			images.recycle();
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		text = view.findViewById(R.id.textGuidePager);
		// Example: position 1 with 5 pages formats the counter with 2 and 5.
		text.setText(String.format(context.getResources().getString(R.string.player_song_number), position + 1, PAGES_COUNT));

		((ViewPager) collection).addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

}
