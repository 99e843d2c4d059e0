/*
 * Sets up the start screen as a three-page ViewPager with LAN search, WAN search and My devices.
 * The inner adapter creates each page's fragment and keeps it in a field so other code can reach
 * it. Page titles come from string resources by position.
 */
package com.brisalio.ipower;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * The launcher: a pager with the LAN search, the WAN search and the My devices pages.
 */
public class MainActivity extends FragmentActivity {

	IPowerApplication ipower;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared application object; other screens get the saved-device data from it.
		ipower = (IPowerApplication) getApplication();
		setContentView(R.layout.activity_main);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// A limit of 2 keeps both other pages alive, so all three fragments exist together and
		// keep their state while the user swipes.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		LanSectionFragment lanFragment;
		WanSectionFragment wanFragment;
		MyDeviceFragment myDevFragment;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return lanFragment = new LanSectionFragment();
			case 1:
				return wanFragment = new WanSectionFragment();
			default:
				// Position 2, and any other position.
				return myDevFragment = new MyDeviceFragment();
			}
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(R.string.title_lan);
			case 1:
				return getString(R.string.title_wan);
			default:
				return getString(R.string.title_my_devices);
			}
		}
	}
}
