/*
 * Runs DeviceCtrlActivity under Robolectric against PowerDeviceStub devices read from
 * stubs/devices.txt and answering on local ports. Each test works a page through its views and
 * checks that toggles, spinners and text fields change the device's fields, and that device state
 * shows back on the page. open saves a device with encrypted credentials and starts the activity.
 * waitFor polls while running the main looper, because replies arrive from background threads. The
 * last tests check that a timeout, a refused connection, a wrong password and a missing address
 * each end in an error dialog with the expected text.
 */
package com.brisalio.ipower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brisalio.ipower.stubs.Device;
import com.brisalio.ipower.stubs.PowerDeviceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Device control over HTTP (ctrlType 0) against the power-device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class HttpControlTest {
	static final String W2 = "0092900000A1", GP = "0076230000B2";
	PowerDeviceStub m_stub;
	ActivityController<DeviceCtrlActivity> m_ctl;

	@Before
	public void startStub() throws Exception {
		m_stub = new PowerDeviceStub("stubs/devices.txt").start();
	}

	@After
	public void stop() {
		if (m_ctl != null)
			m_ctl.pause().stop().destroy();
		m_stub.stop();
	}

	Device device(String mac) {
		for (Device d : m_stub.devices)
			if (d.mac.equals(mac))
				return d;
		// An unknown MAC fails the test at once.
		throw new AssertionError(mac);
	}

	/** Saves the device as the LAN page adds it (address, HTTP port), with this password, and opens its control. */
	DeviceCtrlActivity open(String mac, String ip, int port, String password) {
		MyDevData myDev = ((IPowerApplication) RuntimeEnvironment.getApplication()).getMyDev();
		IPDevice dev = IPDevice.getDeviceType(mac);
		dev.devMac = mac;
		dev.devIp = ip;
		dev.httpPort = port;
		// addData returns the new row id, which the activity receives as the "DevID" extra.
		String id = Long.toString(myDev.addData("Home", dev));
		IPDeviceExt ext = myDev.getDataById(id);
		// Credentials are saved in encryptIt's form, and updatePowerData writes them to the row
		// before the activity loads it.
		ext.username = MyUtility.encryptIt("admin");
		ext.password = MyUtility.encryptIt(password);
		myDev.updatePowerData(ext);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceCtrlActivity.class).putExtra("DevID", id);
		// setup runs the activity through create, start and resume, so the pages exist and their
		// first requests go out.
		m_ctl = Robolectric.buildActivity(DeviceCtrlActivity.class, intent).setup();
		return m_ctl.get();
	}

	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// A 15 s deadline; the assertion inside fails the test with "timed out".
		for (long end = System.currentTimeMillis() + 15000; !cond.getAsBoolean();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeping lets background threads finish, and idling then runs the tasks they posted
			// to the main thread.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void idleFor(long ms) {
		// Advances the main looper's clock, so page timers fire without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static boolean checked(View root, int id) {
		return ((CompoundButton) root.findViewById(id)).isChecked();
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	static void setText(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	/** Touches a spinner and picks an item, as a user does. */
	static void pick(View root, int id, int pos) {
		Spinner s = (Spinner) root.findViewById(id);
		s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		s.setSelection(pos);
		// Idling 100 ms lets the selection's listener run and send its command.
		idleFor(100);
	}

	@Test
	public void basicControlShowsAndSwitchesRelaysUsbAndPowerCycle() throws Exception {
		View v = open(W2, "127.0.0.1", 18081, "12345678").mSectionsPagerAdapter.baseCtrlFragment.getView();
		Device dev = device(W2);
		// Waits until the first refresh has filled the page from the device's state.
		waitFor(() -> checked(v, R.id.toggleButton1) && checked(v, R.id.toggleButton4) && checked(v, R.id.toggleButton9)
				&& text(v, R.id.editText1).equals("26.5") && text(v, R.id.editText4).equals("1.20"));
		assertFalse(checked(v, R.id.toggleButton2) || checked(v, R.id.toggleButton10));
		assertEquals(View.VISIBLE, v.findViewById(R.id.linearLayout7).getVisibility());

		click(v, R.id.toggleButton2);
		// Switching relay 2 on must leave relay 1 as it was.
		waitFor(() -> dev.relay(2) == 1 && checked(v, R.id.toggleButton2) && checked(v, R.id.toggleButton1));
		click(v, R.id.toggleButton10);
		waitFor(() -> dev.usb[1] == 1);

		setText(v, R.id.editText10, "3");
		click(v, R.id.button1);
		// A power cycle of 3 s turns relay 1 off and disables the button while the countdown runs.
		waitFor(() -> dev.relay(1) == 0 && !checked(v, R.id.toggleButton1));
		assertFalse(v.findViewById(R.id.button1).isEnabled());
		idleFor(1500);
		int left = Integer.parseInt(text(v, R.id.textView20));
		idleFor(1000);
		// After one more second of looper time, the countdown text has dropped by exactly one.
		assertEquals(left - 1, Integer.parseInt(text(v, R.id.textView20)));
		// 1500 + 1000 + 2500 ms is past the 3 s cycle, so the button is enabled again and the
		// countdown hidden.
		idleFor(2500);
		assertTrue(v.findViewById(R.id.button1).isEnabled());
		assertEquals(View.INVISIBLE, v.findViewById(R.id.textView20).getVisibility());
	}

	@Test
	public void basicControlShowsPortNamesAndSetsDiActionAndRepeat() throws Exception {
		View v = open(GP, "127.0.0.1", 18082, "12345678").mSectionsPagerAdapter.baseCtrlFragment.getView();
		Device dev = device(GP);
		waitFor(() -> text(v, R.id.textView1).equals("router") && text(v, R.id.di1).equals("door"));
		assertEquals("lamp", text(v, R.id.textView4));
		assertTrue(checked(v, R.id.di1) && checked(v, R.id.di4) && !checked(v, R.id.di2));
		assertEquals(4, ((Spinner) v.findViewById(R.id.di4_repeat)).getSelectedItemPosition());

		pick(v, R.id.di2_action, 5);
		// The pick on DI2's action spinner must reach the device's event table for DI2; the whole
		// row is checked below.
		waitFor(() -> dev.diEvent[1][1] == 2);
		pick(v, R.id.di3_repeat, 4);
		waitFor(() -> dev.diRepeat[2] == 5);
		// Only that one entry changed.
		assertArrayEquals(new int[] { 0, 2, 0, 0 }, dev.diEvent[1]);
	}

	@Test
	public void advancedControlSetsAllRelaysAndCyclesPort3() throws Exception {
		View v = open(GP, "127.0.0.1", 18082, "12345678").mSectionsPagerAdapter.advCtrlFragment.getView();
		Device dev = device(GP);
		waitFor(() -> checked(v, R.id.radio2) && checked(v, R.id.radio1));

		for (int id : new int[] { R.id.radio0, R.id.radio3, R.id.radio4, R.id.radio7 })
			((CompoundButton) v.findViewById(id)).setChecked(true);
		click(v, R.id.button9);
		// After the set-all button, relays 1 to 4 read on, off, on, off.
		waitFor(() -> dev.relay(1) == 1 && dev.relay(2) == 0 && dev.relay(3) == 1 && dev.relay(4) == 0);

		setText(v, R.id.editText3, "3");
		click(v, R.id.button3);
		waitFor(() -> dev.relay(3) == 0 && checked(v, R.id.radio5));
		assertFalse(v.findViewById(R.id.button3).isEnabled());
		// 4500 ms covers the 3 s cycle, so the cycle button is enabled again.
		idleFor(4500);
		assertTrue(v.findViewById(R.id.button3).isEnabled());
	}

	static RoboMenuItem menuItem(int itemId, final int row) {
		// The menu info points at the given row, as a long-press on that list row would give.
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, row, row);
			}
		};
	}

	@Test
	public void schedulesAreListedDeletedAndEditedAndTheClockShows() throws Exception {
		DeviceCtrlActivity a = open(W2, "127.0.0.1", 18081, "12345678");
		ScheduleFragment f = a.mSectionsPagerAdapter.scheduleFragment;
		ListView list = (ListView) f.getView().findViewById(R.id.listView);
		Device dev = device(W2);
		waitFor(() -> list.getAdapter().getCount() == 3);		// two schedules and the free slot
		assertEquals("08:00:00", ((Map<?, ?>) list.getAdapter().getItem(0)).get("act_time"));
		assertEquals("18:30:00", ((Map<?, ?>) list.getAdapter().getItem(1)).get("act_time"));
		// Lets the clock display update; matching only up to the tens of minutes keeps the check
		// stable as seconds pass.
		idleFor(1000);
		assertTrue(text(f.getView(), R.id.dev_time), text(f.getView(), R.id.dev_time).startsWith("2024-05-01 08:0"));

		// Item 1 on row 0 deletes that schedule on the device and on the list.
		f.onContextItemSelected(menuItem(1, 0));
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(1, dev.schedules.size());
		assertEquals("18:30:00", ((Map<?, ?>) list.getAdapter().getItem(0)).get("act_time"));

		f.onContextItemSelected(menuItem(2, 0));
		// Idling commits the edit dialog fragment before it is looked up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		View edit = a.getSupportFragmentManager().findFragmentByTag("Edit Schedule").getView();
		setText(edit, R.id.editText_time, "19:45:00");
		click(edit, R.id.bt_sch_ok);
		waitFor(() -> "19:45:00".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("act_time")));
		// Checks the whole raw entry that the device stored for the edited schedule.
		assertEquals("20240101202412311945000200000023e", dev.schedules.get(0)[0]);

		EditText time = new EditText(a);
		// SetTime attaches itself to the field, so a tap on the field must open a
		// TimePickerDialog.
		new SetTime(time, a);
		time.performClick();		// the time field opens its picker on a tap
		assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
	}

	@Test
	public void doOutputsSwitchPulseCountFrequencyPwmStopAndContinue() throws Exception {
		View v = open(GP, "127.0.0.1", 18082, "12345678").mSectionsPagerAdapter.doFragment.getView();
		View do1 = v.findViewById(R.id.do1_layout), do2 = v.findViewById(R.id.do2_layout);
		Device dev = device(GP);
		waitFor(() -> checked(do2, R.id.tb_do) && text(do1, R.id.text_do).equals("valve"));

		do1.findViewById(R.id.tb_do).setPressed(true);
		click(do1, R.id.tb_do);
		do1.findViewById(R.id.tb_do).setPressed(false);
		waitFor(() -> dev.doMode[0] == 1);

		((Spinner) do1.findViewById(R.id.sp_do_mode)).setSelection(1);
		setText(do1, R.id.et_do_pulse_counter, "5");
		click(do1, R.id.bt_do_set);
		waitFor(() -> dev.doMode[0] == 2 && dev.doPulse[0] == 5 && text(do1, R.id.text_do_pulse_left).equals("Left:5"));
		click(do1, R.id.bt_do_stop);
		waitFor(() -> dev.doMode[0] == 10 && do1.findViewById(R.id.bt_do_continue).getVisibility() == View.VISIBLE);
		click(do1, R.id.bt_do_continue);
		waitFor(() -> dev.doMode[0] == 11);

		((Spinner) do2.findViewById(R.id.sp_do_mode)).setSelection(2);
		setText(do2, R.id.et_do_freq, "50");
		((EditText) do2.findViewById(R.id.et_do_freq)).getText().replace(0, 2, "100");	// typed over
		click(do2, R.id.bt_do_set);
		waitFor(() -> dev.doMode[1] == 3 && dev.doFreq[1] == 100);

		((Spinner) do1.findViewById(R.id.sp_do_mode)).setSelection(3);
		((Spinner) do1.findViewById(R.id.sp_do_pwm_freq)).setSelection(2);
		((Spinner) do1.findViewById(R.id.sp_do_pwm_width)).setSelection(4);
		click(do1, R.id.bt_do_set);
		// The chosen PWM spinner positions must reach the device as these frequency and width
		// values.
		waitFor(() -> dev.doMode[0] == 4 && dev.pwmFreq == 3 && dev.pwmWidth == 50);

		pick(do1, R.id.sp_do_pw, 5);
		waitFor(() -> dev.doPeriod[0] == 5);
	}

	@Test
	public void doPageOpensForADeviceWithoutOutputs() throws Exception {
		DeviceCtrlActivity a = open(W2, "127.0.0.1", 18081, "12345678");
		// Adds a DO page by hand for a device that has no outputs, and checks that it still builds
		// its view.
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DoFragment(), "do").commit();
		a.getSupportFragmentManager().executePendingTransactions();
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("do").getView() != null);
	}

	@Test
	public void specialDiShowsModesMetersCountersAndSetsThem() throws Exception {
		View v = open(GP, "127.0.0.1", 18082, "12345678").mSectionsPagerAdapter.spdiFragment.getView();
		Device dev = device(GP);
		waitFor(() -> text(v, R.id.di5_read_hz).equals("Read:50 Hz") && text(v, R.id.di6_count).equals("Count:42"));
		assertEquals(3, ((Spinner) v.findViewById(R.id.spinner_di5)).getSelectedItemPosition());
		assertEquals(4, ((Spinner) v.findViewById(R.id.spinner_di6)).getSelectedItemPosition());
		assertEquals("100", text(v, R.id.di5_high));
		assertEquals("100", text(v, R.id.di6_target));

		setText(v, R.id.di5_high, "200");
		setText(v, R.id.di5_low, "20");
		click(v, R.id.di5_set);
		waitFor(() -> dev.spHigh[0] == 200 && dev.spLow[0] == 20);
		setText(v, R.id.di6_target, "150");
		((CompoundButton) v.findViewById(R.id.di6_count_repeat)).setChecked(true);
		click(v, R.id.di6_set);
		waitFor(() -> dev.spCount[1] == 150 && dev.spRepeat[1] == 1);

		pick(v, R.id.spinner_di6, 2);
		waitFor(() -> dev.spMode[1] == 2);
		click(v, R.id.cb_di5_filter);
		waitFor(() -> dev.spFilter[0] == 1 && checked(v, R.id.cb_di5_filter));

		// auto refresh goes on after the user leaves the app and comes back
		m_ctl.pause().stop().restart().resume();
		dev.spMeter[0] = 60;
		waitFor(() -> text(v, R.id.di5_read_hz).equals("Read:60 Hz"));
	}

	/** The activity's error dialog once it shows, after every reply pending has come. */
	AlertDialog errorDialog() throws InterruptedException {
		DeviceCtrlActivity a = m_ctl.get();
		waitFor(() -> a.m_errDlg != null && a.m_errDlg.isShowing());
		// The short wait lets the remaining replies arrive; showError keeps the dialog that is
		// already showing, so the one returned stays current.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		return a.m_errDlg;
	}

	@Test
	public void deviceThatDoesNotAnswerOrRefusesTellsTheUser() throws Exception {
		// The socket accepts connections but never answers, so the HTTP read times out after 5 s.
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));	// connects, never answers
		View v = open("0092900000C3", "127.0.0.1", silent.getLocalPort(), "12345678").mSectionsPagerAdapter.baseCtrlFragment.getView();
		AlertDialog timedOut = errorDialog();
		assertEquals("Connection timed out", shadowOf(timedOut).getMessage());

		// With the socket closed, the next connection is refused.
		silent.close();
		timedOut.dismiss();
		// The click sends a new request to the now closed port.
		click(v, R.id.imageButton1);
		assertEquals("Cannot connect: Connection refused", shadowOf(errorDialog()).getMessage());
	}

	@Test
	public void wrongCredentialsAndMissingAddressTellTheUser() throws Exception {
		open(W2, "127.0.0.1", 18081, "wrong");
		// A wrong password makes the device answer 401, which becomes the connect error.
		assertEquals("Cannot connect: 401 Unauthorized", shadowOf(errorDialog()).getMessage());

		// The first activity is destroyed before the second open replaces m_ctl.
		m_ctl.pause().stop().destroy();
		// With no address stored, the request is never sent and the dialog names the missing
		// address.
		open("0092900000D4", null, 80, "12345678");
		AlertDialog noIp = errorDialog();
		assertEquals("Device address", shadowOf(noIp).getTitle());
		assertEquals("eth has no IP address", shadowOf(noIp).getMessage());
	}
}
