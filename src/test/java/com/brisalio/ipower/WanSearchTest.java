/*
 * Runs the WAN search and My Devices pages of MainActivity under Robolectric against a directory
 * server started from stubs/directory.txt for each test. Each test types a query or long-presses a
 * row. The helpers then pump the main looper and sleep in real time, so the app's background
 * search and update threads can finish and post their results. Results are read back as text: rows
 * flattens a list, and dialogText waits for the next alert that is not a progress spinner.
 */
package com.brisalio.ipower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.brisalio.ipower.stubs.DirectoryServerStub;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class WanSearchTest {
	DirectoryServerStub m_server;
	MainActivity m_activity;
	WanSectionFragment m_wan;
	MyDeviceFragment m_my;

	@Before
	public void setUp() throws Exception {
		// The server binds the fixed port 7878 for each test, so tearDown must close it or the
		// next test's bind fails.
		m_server = new DirectoryServerStub("stubs/directory.txt").start();
		m_activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		m_wan = m_activity.mSectionsPagerAdapter.wanFragment;
		m_my = m_activity.mSectionsPagerAdapter.myDevFragment;
	}

	@After
	public void tearDown() {
		m_server.stop();
	}

	@Test
	public void searchByNameListsEveryPlugByTypeAndShowsInfo() throws Exception {
		search("Plug");
		// Plugs are grouped under their type name, Office before Garage within 9258W2;
		// clickChild(0, 1) below relies on that order.
		assertEquals("IP POWER 9258W2: Office W2 Plug(0092900000A1), Garage Plug(009290000C03)"
				+ " | IP POWER M9823GP: Lab GP Plug(0076230000B2) | IP POWER MT9858: 客厅 Plug(007658000D04)", rows(m_wan.m_expandList));
		clickChild(m_wan.m_expandList, 0, 0);
		String info = dialogText();
		assertTrue(info, info.contains("Name:Office W2 Plug\nType:IP POWER 9258W2\nVersion:V1.05\nMAC:0092900000A1"));
		assertTrue(info, info.contains("IP address:127.0.0.1:18081\nCountry:Taiwan\nCity:Taipei\nUPnP/local:192.168.1.20:18081"));
		clickChild(m_wan.m_expandList, 0, 1);
		assertFalse(dialogText().contains("UPnP"));
	}

	@Test
	public void searchByMacFindsThatDevice() throws Exception {
		// Switches the search to MAC mode; the lower-case query still finds the device, which is
		// listed with its MAC in upper case.
		m_wan.getView().findViewById(R.id.radioButton2).performClick();
		search("0076230000b2");
		assertEquals("IP POWER M9823GP: Lab GP Plug(0076230000B2)", rows(m_wan.m_expandList));
	}

	@Test
	public void accessAndAddToMyDevices() throws Exception {
		search("Office");
		contextItem(m_wan.m_expandList, 0, 0, "Access");
		assertEquals("http://127.0.0.1:18081", shadowOf(m_activity).getNextStartedActivity().getDataString());
		contextItem(m_wan.m_expandList, 0, 0, "Add to my devices");
		// Adding to an empty My Devices store gives id 1, and the record keeps the WAN address and
		// port shown in the search.
		assertEquals("127.0.0.1:18081", m_activity.ipower.getMyDev().getDataById("1").wan_ip);
		assertEquals("IP POWER 9258W2: Office W2 Plug(0092900000A1)", rows(m_my.m_expandList));
	}

	@Test
	public void updateWanIpStoresWhatTheServerReports() throws Exception {
		IPDevice dev = IPDevice.getDeviceType("0076230000B2");
		dev.devMac = "0076230000B2";
		dev.devName = "Lab GP";
		dev.devIp = "192.168.1.30";
		dev.version = "V2.00";
		long id = m_activity.ipower.getMyDev().addData("Home", dev);
		m_my.m_adapter.notifyDataSetChanged();
		// Expanding the group and idling lays the new row out, since child() only finds rows that
		// have a view.
		m_my.m_expandList.expandGroup(0);
		idle();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());	// Robolectric's clock starts at 1970
		// Binding port 0 and closing at once leaves a local port with nothing listening, so a
		// connection to it is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// a server that refuses comes first: the next one is asked all the same
		m_activity.ipower.m_ipserverList.add(0, new IPServer("Server1", "127.0.0.1", closed.getLocalPort()));
		contextItem(m_my.m_expandList, 0, 0, "Update WAN IP");
		// Waits at most 100 rounds, about 5 s of real time, for the update thread, then one more
		// idle delivers what it posted.
		for (int i = 0; i < 100 && m_my.m_updateThread.isAlive(); i++)
			idle();
		idle();
		assertEquals("Device info updated", dialogText());
		IPDeviceExt saved = m_activity.ipower.getMyDev().getDataById(Long.toString(id));
		assertEquals("127.0.0.1:18082 18082 V2.01 Germany Berlin 0.0.0.0:0",
				saved.wan_ip + " " + saved.httpPort + " " + saved.version + " " + saved.remark1 + " "
				+ saved.remark2 + " " + saved.remark4);
		contextItem(m_my.m_expandList, 0, 0, "Device info");
		String info = dialogText();
		// (?s) lets .* span the earlier lines; the time stamp is only checked for its yyyy-MM-dd
		// HH:mm:ss shape, since its value follows the clock.
		assertTrue(info, info.matches("(?s).*WAN IP:127\\.0\\.0\\.1:18082\nUpdated at:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\nCountry:Germany\nCity:Berlin\n"));
		dev = IPDevice.getDeviceType("009290FFFFFF");
		dev.devMac = "009290FFFFFF";
		m_activity.ipower.getMyDev().addData("Home", dev);
		m_my.m_adapter.notifyDataSetChanged();
		m_my.m_expandList.expandGroup(0);
		idle();
		// The second device in Home is child 1; the directory has no record for its MAC, so the
		// update reports that it cannot find it.
		contextItem(m_my.m_expandList, 0, 1, "Update WAN IP");
		assertEquals("Cannot find the device", dialogText());
	}

	@Test
	public void errorsShowTheirMessage() throws Exception {
		search("Pl");
		assertEquals("Enter at least 3 characters", dialogText());
		search("Toaster");
		assertEquals("No device found", dialogText());
		m_server.stop();
		search("Plug");
		assertTrue(dialogText().startsWith("Cannot connect"));
		shadowOf((ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		search("Plug");
		assertEquals("No network connection", dialogText());
	}

	void search(String query) {
		ShadowAlertDialog.reset();
		((SearchView) m_wan.getView().findViewById(R.id.searchView1)).setQuery(query, true);
		// Waits like the update above, at most about 5 s; a null m_searchThread ends the wait at
		// once, and the last idle runs what the thread posted.
		for (int i = 0; i < 100 && m_wan.m_searchThread != null && m_wan.m_searchThread.isAlive(); i++)
			idle();
		idle();
	}

	/** Waits for the dialog the last action opens (the progress spinner aside) and gives its text. */
	String dialogText() throws Exception {
		for (int i = 0; i < 100; i++) {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// A ProgressDialog is also an AlertDialog, so it is skipped, as is a dialog already
			// dismissed; the reset makes the next call wait for a new one.
			if (d != null && !(d instanceof ProgressDialog) && d.isShowing()) {
				ShadowAlertDialog.reset();
				return shadowOf(d).getMessage().toString();
			}
			idle();
		}
		throw new AssertionError("no dialog");
	}

	void idle() {
		// Advances the main looper's clock by 50 ms, running what falls due, then gives background
		// threads 50 ms of real time; an interrupt only cuts the sleep short.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
	}

	View child(ExpandableListView list, int group, int child) {
		// Turns (group, child) into a flat list position, then into an index among the laid-out
		// rows; a row off screen or in a collapsed group gives null.
		int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	void clickChild(ExpandableListView list, int group, int child) {
		ShadowAlertDialog.reset();
		View v = child(list, group, child);
		// Passing the row's own flat position lets the list report that group and child to its
		// child-click listener.
		list.performItemClick(v, list.getPositionForView(v), 0);
		idle();
	}

	/** Long-presses a row and picks the named item of its context menu. */
	void contextItem(ExpandableListView list, int group, int child, String title) {
		ShadowAlertDialog.reset();
		child(list, group, child).performLongClick();
		idle();
		// The context menu is taken as the latest alert dialog; items are matched by their exact
		// text, and a title that matches none clicks nothing.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (title.equals(items.getItem(i).toString()))
				shadowOf(menu).clickOnItem(i);
		idle();
	}

	/** The list as shown: "group: child, child | group: ...". */
	static String rows(ExpandableListView list) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++) {
			// Views come straight from the adapter, not the list, so every group's children appear
			// whether the group is expanded or not.
			sb.append(g > 0 ? " | " : "").append(text(a.getGroupView(g, true, null, list))).append(":");
			for (int c = 0; c < a.getChildrenCount(g); c++)
				sb.append(c > 0 ? "," : "").append(" ").append(text(a.getChildView(g, c, false, null, list)));
		}
		return sb.toString();
	}

	static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		// Only visible children count, so hidden fields add nothing; a view that is neither a
		// TextView nor a ViewGroup gives an empty string.
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
			if (((android.view.ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE)
				sb.append(text(((android.view.ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
