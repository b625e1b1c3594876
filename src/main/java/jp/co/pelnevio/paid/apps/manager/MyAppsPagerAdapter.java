package jp.co.pelnevio.paid.apps.manager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the tab screen: one fragment a page, titled for the PagerTabStrip by the title at the
 * same index.
 */
public class MyAppsPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragments;
	private String[] mTitles;

	/**
	 * titles needs at least as many entries as fragments, because getPageTitle is asked for every
	 * position below getCount.
	 */
	public MyAppsPagerAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles) {
		super(fm);
		mFragments = fragments;
		mTitles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTitles[position];
	}
}
