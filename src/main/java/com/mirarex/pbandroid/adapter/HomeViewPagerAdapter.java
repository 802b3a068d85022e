/*
 * Pager adapter for a looping banner that maps every position onto a fixed list of views by
 * remainder. With three views, positions 0, 3 and 6 all show views.get(0), so one view object
 * serves many pages.
 */
package com.mirarex.pbandroid.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Endless banner: the count is unbounded and position p shows views.get(p % size), so the pager
 * can keep moving forward from its middle.
 */
public class HomeViewPagerAdapter extends PagerAdapter {

	private List<View> views;

	public HomeViewPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The list must not be empty, since the remainder divides by its size.
		View view = views.get(position % views.size());
		// The same view serves every position with that remainder, so it leaves its old place first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
