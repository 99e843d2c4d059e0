/*
 * Opens MainActivity under Robolectric and shows each ViewPager page in turn, pumping the main
 * looper for about 3 s so the page's searches can answer. It then prints the page's visible views:
 * lists as groups and children, text views with their text, and other views by class name.
 */
package com.brisalio.ipower;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Stand-in host (not the product's code): Robolectric plays the Android device. This runner
 * launches MainActivity, waits for the LAN search, then shows each page in turn and prints what
 * it shows. Start it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class AppRunner {

	@Test
	public void run() throws Exception {
		ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = ctl.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page);
			for (int i = 0; i < 30; i++) {		// let the page's searches answer
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			System.out.println("== page " + page + ": " + pager.getAdapter().getPageTitle(page));
			dump(activity.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView(), "  ");
		}
		ctl.pause().stop().destroy();
	}

	static void dump(View v, String indent) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof ExpandableListView) {
			ExpandableListAdapter a = ((ExpandableListView) v).getExpandableListAdapter();
			System.out.println(indent + "[list]" + (a == null || a.getGroupCount() == 0 ? " (empty)" : ""));
			for (int g = 0; a != null && g < a.getGroupCount(); g++) {
				System.out.println(indent + "  + " + text(a.getGroupView(g, true, null, null)));
				for (int c = 0; c < a.getChildrenCount(g); c++)
					System.out.println(indent + "    - " + text(a.getChildView(g, c, false, null, null)));
			}
		} else if (v instanceof TextView) {
			System.out.println(indent + "[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), indent);
		} else {
			System.out.println(indent + "[" + v.getClass().getSimpleName() + "]");
		}
	}

	static String text(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append("  ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(text(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
