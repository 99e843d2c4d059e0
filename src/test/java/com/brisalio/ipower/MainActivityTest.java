/*
 * Checks under Robolectric that MainActivity builds a three-page pager whose LAN, WAN and My
 * devices fragments all have views, and that DeviceCtrlActivity shows the set of pages a saved
 * device supports. The second test saves each device in the application's device store, passes the
 * returned id as the DevID extra, and reads the page titles from the control activity's pager
 * adapter.
 */
package com.brisalio.ipower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class MainActivityTest {

	@Test
	public void opensLanWanAndMyDevicesPages() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs posted main-looper tasks so the pager has attached its fragments' views before they
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("LAN", pager.getAdapter().getPageTitle(0));
		assertEquals("WAN", pager.getAdapter().getPageTitle(1));
		assertEquals("My devices", pager.getAdapter().getPageTitle(2));
		assertNotNull(activity.mSectionsPagerAdapter.lanFragment.getView().findViewById(R.id.expandableListView1));
		assertNotNull(activity.mSectionsPagerAdapter.wanFragment.getView().findViewById(R.id.searchView1));
		assertNotNull(activity.mSectionsPagerAdapter.myDevFragment.getView().findViewById(R.id.expandableListView1));
	}

	@Test
	public void deviceControlShowsThePagesTheDeviceHas() {
		IPowerApplication app = (IPowerApplication) org.robolectric.RuntimeEnvironment.getApplication();
		// getDeviceType picks the device class from the MAC string; the MAC and address are then
		// set on the returned object before it is saved.
		IPDevice w2 = IPDevice.getDeviceType("0092900000A1");
		w2.devMac = "0092900000A1";
		w2.devIp = "127.0.0.1";
		IPDevice gp = IPDevice.getDeviceType("0076230000B2");
		gp.devMac = "0076230000B2";
		gp.devIp = "127.0.0.1";
		// The 9258W2-type device gets three pages, and the M9823GP-type device also gets DO and
		// Special DI.
		String[] expected = { "Basic Advanced Schedule", "Basic Advanced Schedule DO Special DI" };
		IPDevice[] devs = { w2, gp };
		for (int i = 0; i < devs.length; i++) {
			long id = app.getMyDev().addData("Home", devs[i]);
			// addData returns a numeric id, while the activity takes DevID as a string extra.
			Intent intent = new Intent(app, DeviceCtrlActivity.class).putExtra("DevID", Long.toString(id));
			ActivityController<DeviceCtrlActivity> ctl = Robolectric.buildActivity(DeviceCtrlActivity.class, intent).setup();
			DeviceCtrlActivity ctrl = ctl.get();
			shadowOf(Looper.getMainLooper()).idle();
			StringBuilder titles = new StringBuilder();
			for (int p = 0; p < ctrl.mSectionsPagerAdapter.getCount(); p++)
				titles.append(p > 0 ? " " : "").append(ctrl.mSectionsPagerAdapter.getPageTitle(p));
			assertEquals(expected[i], titles.toString());
			// The base control and schedule pages exist for both devices.
			assertNotNull(ctrl.mSectionsPagerAdapter.baseCtrlFragment.getView());
			assertNotNull(ctrl.mSectionsPagerAdapter.scheduleFragment.getView());
			ctl.pause().stop().destroy();	// stops the pages' polling timers
		}
	}
}
