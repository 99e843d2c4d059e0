package com.brisalio.ipower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brisalio.ipower.stubs.Device;
import com.brisalio.ipower.stubs.PowerDeviceStub;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device control over MQTT (ctrlType 1, MT7688/ESP32) through DeviceCtrlActivity and its pages,
 * against the local mosquitto and the power-device stand-in (in-process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class MqttControlTest {
	/**
	 * ESP is used for the relay, USB, advanced and schedule tests, GP for the DI, DO and special
	 * DI pages.
	 */
	static final String ESP = "0032580000C3", GP = "0076230000B2";
	IPowerApplication app;
	MqttClient peer;
	PowerDeviceStub stub;
	/**
	 * Every activity that open() builds, so tearDown can destroy each of them.
	 */
	final List<ActivityController<DeviceCtrlActivity>> opened = new ArrayList<ActivityController<DeviceCtrlActivity>>();

	@Before
	public void setUp() throws Exception {
		// The broker script must exit with status 0 before anything else runs.
		assertEquals(0, new ProcessBuilder("bash", "stubs/mosquitto.sh").inheritIO().start().waitFor());
		app = (IPowerApplication) RuntimeEnvironment.getApplication();
		// Robolectric does not bind services on its own, so an MqttService is created by hand and
		// its binder is returned to any bindService call for that component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
				Robolectric.buildService(MqttService.class).create().get().onBind(new Intent()));
		// A generated client id and in-memory persistence give each run its own peer session with
		// nothing written to disk.
		peer = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
		peer.connect();
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<DeviceCtrlActivity> c : opened)
			c.pause().stop().destroy();
		peer.disconnect();
		peer.close();
		if (stub != null)
			stub.stop();
	}

	/** Starts the stand-in and gives its device. */
	Device device(String mac) throws Exception {
		// Starting the stub here, not in setUp, lets withTheBrokerDownPagesOpenAndNothingIsSent
		// run without it; an unknown MAC fails with an AssertionError naming it.
		stub = new PowerDeviceStub("stubs/devices.txt").start();
		for (Device d : stub.devices)
			if (d.mac.equals(mac))
				return d;
		throw new AssertionError(mac);
	}

	/** Saves the device with ctrlType 1 and opens its control pages. */
	DeviceCtrlActivity open(String mac) {
		IPDevice d = IPDevice.getDeviceType(mac);
		d.devMac = mac;
		d.devIp = "127.0.0.1";
		// The stored record is read back by id, switched to ctrlType 1 and written again before
		// the activity opens, because the activity loads the device by that id.
		String id = Long.toString(app.getMyDev().addData("Home", d));
		IPDeviceExt ext = app.getMyDev().getDataById(id);
		ext.ctrlType = 1;
		ext.username = MyUtility.encryptIt(ext.username);
		ext.password = MyUtility.encryptIt(ext.password);
		app.getMyDev().updatePowerData(ext);
		ActivityController<DeviceCtrlActivity> c = Robolectric.buildActivity(DeviceCtrlActivity.class,
				new Intent(app, DeviceCtrlActivity.class).putExtra("DevID", id)).setup();
		opened.add(c);
		return c.get();
	}

	static void until(Callable<Boolean> cond) throws Exception {
		// At most 100 rounds of 50 ms looper time plus 50 ms real sleep, about 5 s, then one more
		// assertion so that a timeout fails.
		for (int i = 0; i < 100 && !cond.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(cond.call());
	}

	static void settle() throws Exception {
		// until(() -> true) returns after one check without idling; the ten rounds that follow
		// give about 500 ms for pending messages and posted tasks to finish.
		until(() -> true);
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static boolean checked(View v, int id) {
		return ((CompoundButton) v.findViewById(id)).isChecked();
	}

	/** Picks a spinner item as a user does (touch, then select). */
	static void select(View v, int id, int position) {
		Spinner sp = (Spinner) v.findViewById(id);
		// The ACTION_DOWN touch is dispatched before setSelection, so the spinner sees a touch and
		// then a new selection, as it would from a user.
		sp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		sp.setSelection(position);
	}

	/** A context-menu item on a list row. */
	static MenuItem item(int id, final int row) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// Row is used both as the position and as the id; the target view is left null.
				return new AdapterView.AdapterContextMenuInfo(null, row, row);
			}
		};
	}

	static String signed(String text) {
		// Appends an HMAC-SHA256 digest of the text keyed with 12345678; replies signed with
		// another key change nothing, as the first test checks.
		return text + ",digest=" + MyUtility.hmacSha256(text, "12345678");
	}

	View page(DeviceCtrlActivity a, int position) {
		// Finds a pager page by the tag FragmentPagerAdapter gives its fragments,
		// android:switcher:<pager id>:<position>.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	@Test
	public void replyWithAWrongDigestChangesNothing() throws Exception {
		device(ESP);
		View base = page(open(ESP), 0);
		// Waits for the first good getinfo from the stub, then settles so that no later stub reply
		// overwrites the injected ones.
		until(() -> text(base, R.id.editText1).equals("24.5"));
		settle();
		String info = "cmd=getinfo OK,ur_num=0,p61=1,p62=0,p63=0,p64=0,c61=1.5,c62=0,c63=0,c64=0,pn=a;b;c;d,temperature=42.0";
		String ack = "ipower/" + ESP + "/ack";
		// A getinfo signed with the wrong key goes first, then a correctly signed USB reply; once
		// the USB toggle shows the second, the first must have left the temperature and relay 1
		// untouched.
		peer.publish(ack, (info + ",digest=" + MyUtility.hmacSha256(info, "wrong")).getBytes(), 1, false);
		peer.publish(ack, signed("cmd=setpower_usb OK,ur_num=2,ur1=0,ur2=1").getBytes(), 1, false);
		until(() -> checked(base, R.id.toggleButton10));
		assertEquals("24.5", text(base, R.id.editText1));
		assertFalse(checked(base, R.id.toggleButton1));
		// The same info, correctly signed, is applied: temperature 42.0, relay 1 on, and textView2
		// showing b, the second entry of pn's semicolon-separated list.
		peer.publish(ack, signed(info).getBytes(), 1, false);
		until(() -> text(base, R.id.editText1).equals("42.0"));
		assertTrue(checked(base, R.id.toggleButton1));
		assertEquals("b", text(base, R.id.textView2));
		// The device tells it went offline.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		// A signed offline status on the status topic raises the Cannot connect toast; the null
		// check above makes sure the toast is new.
		peer.publish("ipower/" + ESP + "/status", signed("cmd=getonline OK,status=offline").getBytes(), 1, false);
		until(() -> "Cannot connect".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void withTheBrokerDownPagesOpenAndNothingIsSent() throws Exception {
		app.getSharedPreferences("my_setting", 0).edit().putString("mqtt_server", "127.0.0.2").commit();
		List<String> sent = new CopyOnWriteArrayList<String>();
		peer.subscribe("ipower/+/cmd", (t, m) -> sent.add(new String(m.getPayload())));
		DeviceCtrlActivity a = open(GP);
		settle();
		// GP devices get five pages, and each must build its view even without a connection.
		assertEquals(5, a.mSectionsPagerAdapter.getCount());
		for (int p = 0; p < 5; p++)
			assertNotNull(page(a, p));
		assertFalse(a.m_mqttAndroidClient.isConnected());
		// Clicking a control on each page must publish nothing, so the recorded list stays empty.
		page(a, 0).findViewById(R.id.toggleButton2).performClick();
		page(a, 0).findViewById(R.id.imageButton1).performClick();
		page(a, 1).findViewById(R.id.button9).performClick();
		page(a, 2).findViewById(R.id.imageButton).performClick();
		page(a, 3).findViewById(R.id.bt_do_refresh).performClick();
		settle();
		assertEquals("[]", sent.toString());
	}

	@Test
	public void basicControlShowsInfoAndSwitchesRelayUsbAndCycle() throws Exception {
		Device dev = device(ESP);
		View v = page(open(ESP), 0);
		until(() -> text(v, R.id.editText1).equals("24.5"));
		assertEquals("server", text(v, R.id.textView4));
		assertEquals("0.45", text(v, R.id.editText5));
		assertTrue(checked(v, R.id.toggleButton2) && !checked(v, R.id.toggleButton1));
		assertTrue(checked(v, R.id.toggleButton9) && !checked(v, R.id.toggleButton10));
		// Toggles relay 3 and USB 2 and starts a cycle of 30 on relay 1 with button1; the stub's
		// relay 3, usb[1] and relay 1 must all become 1.
		v.findViewById(R.id.toggleButton3).performClick();
		v.findViewById(R.id.toggleButton10).performClick();
		((EditText) v.findViewById(R.id.editText10)).setText("30");
		v.findViewById(R.id.button1).performClick();
		until(() -> dev.relay(3) == 1 && dev.usb[1] == 1 && dev.relay(1) == 1);
		// The stub turns relay 2 off without the page's help; refresh with imageButton1 must then
		// show relay 1 on, relay 2 off and relay 3 on, with USB 2 still on.
		dev.setPower(Device.params("p62=0"));
		v.findViewById(R.id.imageButton1).performClick();
		until(() -> checked(v, R.id.toggleButton1) && !checked(v, R.id.toggleButton2) && checked(v, R.id.toggleButton3));
		assertTrue(checked(v, R.id.toggleButton10));
	}

	@Test
	public void basicControlShowsDiAndSetsDiActionAndRepeat() throws Exception {
		Device dev = device(GP);
		View v = page(open(GP), 0);
		// di1 shows its name, door; DI 1 and DI 4 read on and DI 2 off.
		until(() -> text(v, R.id.di1).equals("door"));
		assertTrue(checked(v, R.id.di1) && !checked(v, R.id.di2) && checked(v, R.id.di4));
		// The stub arrays are indexed by port from zero, so DI 2's action lands in diEvent[1] and
		// DI 3's repeat in diRepeat[2].
		select(v, R.id.di2_action, 5);
		select(v, R.id.di3_repeat, 4);
		until(() -> dev.diEvent[1][1] == 2 && dev.diRepeat[2] == 5);
	}

	@Test
	public void advancedCyclesAPortAndSetsAll() throws Exception {
		Device dev = device(ESP);
		DeviceCtrlActivity a = open(ESP);
		View v = page(a, 1);
		until(() -> text(v, R.id.textView1).equals("router"));
		((EditText) v.findViewById(R.id.editText2)).setText("30");
		// A cycle of 30 on port 2 drives the stub's relay 2 to 0; settling before the next step
		// keeps late replies from the cycle out of it.
		v.findViewById(R.id.button2).performClick();
		until(() -> dev.relay(2) == 0);
		settle();
		// The four radio buttons choose per-port states that button9 sends together; the stub must
		// end with relays 1, 0, 1, 0.
		for (int id : new int[] { R.id.radio0, R.id.radio3, R.id.radio4, R.id.radio7 })
			((CompoundButton) v.findViewById(id)).setChecked(true);
		v.findViewById(R.id.button9).performClick();
		until(() -> Arrays.equals(new int[] { 1, 0, 1, 0 }, dev.relays));
	}

	@Test
	public void schedulesAreListedDeletedAndSetWithTheDeviceClock() throws Exception {
		Device dev = device(ESP);
		DeviceCtrlActivity a = open(ESP);
		ScheduleFragment s = a.mSectionsPagerAdapter.scheduleFragment;
		until(() -> s.m_schListView.getAdapter().getCount() == 3);
		until(() -> text(page(a, 2), R.id.dev_time).startsWith("2024-03-10 12:0"));
		// The list always has one row more than the stub holds: menu item 1 on row 0 deletes a
		// schedule, leaving 1 in the stub and 2 rows.
		s.onContextItemSelected(item(1, 0));
		until(() -> dev.schedules.size() == 1 && s.m_schListView.getAdapter().getCount() == 2);
		// Menu item 2 on row 1 opens the Edit Schedule dialog; pressing its OK button adds a
		// schedule, giving 2 in the stub and 3 rows.
		s.onContextItemSelected(item(2, 1));
		settle();
		((SchEditDialogFragment) a.getSupportFragmentManager().findFragmentByTag("Edit Schedule")).getView()
				.findViewById(R.id.bt_sch_ok).performClick();
		until(() -> dev.schedules.size() == 2 && s.m_schListView.getAdapter().getCount() == 3);
	}

	@Test
	public void doAndSpecialDiShowStateAndTakeCommands() throws Exception {
		Device dev = device(GP);
		DeviceCtrlActivity a = open(GP);
		View do1 = page(a, 3).findViewById(R.id.do1_layout), do2 = page(a, 3).findViewById(R.id.do2_layout), sp = page(a, 4);
		until(() -> text(do1, R.id.text_do).equals("valve") && text(sp, R.id.di5).equals("meter"));
		assertTrue(!checked(do1, R.id.tb_do) && checked(do2, R.id.tb_do));
		assertTrue(text(sp, R.id.di5_read_hz).contains("50"));
		ToggleButton on = (ToggleButton) do1.findViewById(R.id.tb_do);
		// setPressed brackets the click, so the toggle is in the pressed state while its click
		// runs.
		on.setPressed(true);
		on.performClick();
		on.setPressed(false);
		((Spinner) do2.findViewById(R.id.sp_do_mode)).setSelection(1);
		((EditText) do2.findViewById(R.id.et_do_pulse_counter)).setText("5");
		// DO 2 gets mode item 1 and pulse counter 5, set with bt_do_set; the stub must then hold
		// doMode[1] 2 and doPulse[1] 5.
		do2.findViewById(R.id.bt_do_set).performClick();
		sp.findViewById(R.id.cb_di5_filter).performClick();
		select(sp, R.id.spinner_di6, 1);
		// One wait checks all five stub fields together, covering the DO 1 toggle, the DO 2
		// settings, DI 5's filter and DI 6's mode.
		until(() -> dev.doMode[0] == 1 && dev.doMode[1] == 2 && dev.doPulse[1] == 5 && dev.spFilter[0] == 1 && dev.spMode[1] == 1);
	}
}
