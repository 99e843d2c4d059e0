package com.brisalio.ipower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The My devices page, with devices saved by MyDevData.addData. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class MyDevicesTest {
	static final String SENSOR = "009212000001", FOUR = "009290000002", EIGHT = "009259000003";
	MainActivity activity;
	MyDevData data;
	ExpandableListView list;

	static IPDevice dev(String mac, String name, String ip, int netType) {
		IPDevice d = IPDevice.getDeviceType(mac);
		d.devMac = mac;
		d.devName = name;
		d.devIp = ip;
		d.netType = netType;
		return d;
	}

	@Before
	public void setUp() {
		SystemClock.setCurrentTimeMillis(1700049600000L);	// 2023-11-15 12:00 UTC, saved with the wan address
		data = ((IPowerApplication) RuntimeEnvironment.getApplication()).getMyDev();
		data.addData("Home", dev(SENSOR, "Sensor", "127.0.0.2", 0));	// 1 relay, no control
		data.addData("Home", dev(FOUR, "Four", "127.0.0.3", 0));		// 4 relays, eth ...
		data.addData("Home", dev(FOUR, "Four", "127.0.0.4:8080", 1));	// ... and wan
		data.addData("Office", dev(EIGHT, "Eight", "127.0.0.5", 0));	// 8 relays, TIFA
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		list = (ExpandableListView) activity.mSectionsPagerAdapter.myDevFragment.getView().findViewById(R.id.expandableListView1);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page as text: "Group[Name(MAC) ...]" per group, from the list's adapter. */
	String page() {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++) {
			sb.append(g > 0 ? " " : "").append(((TextView) a.getGroupView(g, true, null, list)).getText()).append("[");
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				View v = a.getChildView(g, c, false, null, list);
				sb.append(c > 0 ? " " : "").append(text(v, R.id.dev_name)).append(text(v, R.id.dev_mac));
			}
			sb.append("]");
		}
		return sb.toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The shown row of a group or device with this name. */
	View row(String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			TextView t = (TextView) (v instanceof TextView ? v : v.findViewById(R.id.dev_name));
			if (t.getText().toString().equals(name))
				return v;
		}
		throw new AssertionError("no row " + name + " in " + page());
	}

	String idOf(String name) {
		return text(row(name), R.id.dev_id);
	}

	/** The newest dialog of this page (timers of control pages left by other tests may show theirs). */
	AlertDialog latest() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context c = shown.get(i).getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity))
				c = ((ContextWrapper) c).getBaseContext();
			if (shown.get(i) instanceof AlertDialog && (!(c instanceof Activity) || c == activity))
				return (AlertDialog) shown.get(i);
		}
		return null;
	}

	/** Long-presses a row; returns the context menu's item titles. */
	String menu(String name) {
		list.showContextMenuForChild(row(name));
		idle();
		ListAdapter a = latest().getListView().getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++)
			sb.append(i > 0 ? "," : "").append(a.getItem(i));
		return sb.toString();
	}

	/** Picks an item of the context menu of a row; returns the dialog it opens, if any. */
	AlertDialog choose(String name, String item) {
		String[] items = menu(name).split(",");
		AlertDialog menu = latest();
		for (int i = 0; i < items.length; i++)
			if (items[i].equals(item))
				shadowOf(menu).clickOnItem(i);
		idle();
		AlertDialog d = latest();
		return d == menu ? null : d;
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void listsDevicesUnderTheirGroups() {
		assertEquals("Home[Sensor(009212000001) Four(009290000002)] Office[Eight(009259000003)]", page());
		assertNotNull(row("Eight"));	// groups are shown expanded
	}

	@Test
	public void renameGroupMovesAllItsDevices() {
		AlertDialog d = choose("Home", "Rename group");
		assertEquals("Home", shadowOf(d).getTitle().toString());
		((EditText) shadowOf(d).getView()).setText("Lab");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Lab[Sensor(009212000001) Four(009290000002)] Office[Eight(009259000003)]", page());
	}

	@Test
	public void anEmptyNewNameWarnsAndChangesNothing() {
		for (String[] job : new String[][] { { "Office", "Rename group" }, { "Four", "Change group" } }) {
			AlertDialog d = choose(job[0], job[1]);
			((EditText) shadowOf(d).getView()).setText("  ");
			press(d, DialogInterface.BUTTON_POSITIVE);
			assertEquals("The name cannot be empty", message(latest()));
		}
		assertEquals("Home[Sensor(009212000001) Four(009290000002)] Office[Eight(009259000003)]", page());
	}

	@Test
	public void deleteGroupRemovesItsDevices() {
		AlertDialog d = choose("Office", "Delete group");
		assertEquals("Delete group Office?", message(d));
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Home[Sensor(009212000001) Four(009290000002)]", page());
		assertEquals("[Home]", data.getGroupList().toString());
	}

	@Test
	public void changeGroupMovesOneDeviceAndOffersTheGroups() {
		AlertDialog d = choose("Four", "Change group");
		AutoCompleteTextView box = (AutoCompleteTextView) shadowOf(d).getView();
		assertEquals(2, box.getAdapter().getCount());
		assertEquals("Home Office", box.getAdapter().getItem(0) + " " + box.getAdapter().getItem(1));
		box.setText("Office");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Home[Sensor(009212000001)] Office[Four(009290000002) Eight(009259000003)]", page());
	}

	@Test
	public void aDeviceWithoutMacEqualsNoOther() {
		IPDeviceExt known = new IPDeviceExt(), unset = new IPDeviceExt();
		known.devMac = FOUR;
		unset.devMac = null;
		assertFalse(known.equals(unset));
		assertFalse(unset.equals(known));
	}

	@Test
	public void deleteDeviceRemovesIt() {
		AlertDialog d = choose("Sensor", "Delete device");
		assertEquals("Delete device:Sensor?", message(d));
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Home[Four(009290000002)] Office[Eight(009259000003)]", page());
		assertNull(stored(SENSOR, "name"));
	}

	static String edited(AlertDialog d) {
		StringBuilder sb = new StringBuilder();
		sb.append(((EditText) d.findViewById(R.id.editText1)).getText()).append("/")
				.append(((EditText) d.findViewById(R.id.editText2)).getText());
		for (int id : new int[] { R.id.radio0, R.id.radio1, R.id.radio2, R.id.radio3, R.id.radio4, R.id.radio5 }) {
			RadioButton b = (RadioButton) d.findViewById(id);
			sb.append(" ").append(b.getText()).append(b.isChecked() ? "*" : "").append(b.isEnabled() ? "" : "-");
		}
		sb.append(" |");
		int[] names = { R.id.editText3, R.id.editText4, R.id.editText5, R.id.editText6, R.id.editText7,
				R.id.editText8, R.id.editText9, R.id.editText10 };
		for (int id : names) {
			EditText e = (EditText) d.findViewById(id);
			if (e.getVisibility() == View.VISIBLE)
				sb.append(" ").append(e.getText());
		}
		return sb.toString();
	}

	/** Raw stored columns, as the table holds them. */
	String stored(String mac, String col) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("mydev.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select " + col + " from mydev where mac=?", new String[] { mac });
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return v;
	}

	@Test
	public void editDeviceShowsAndStoresItsSettings() {
		AlertDialog d = choose("Four", "Edit device");
		assertEquals("Edit device:Four", shadowOf(d).getTitle().toString());
		assertEquals("admin/12345678 Auto* Ethernet Wi-Fi WAN By on/off* By count | power1 power2 power3 power4", edited(d));
		((EditText) d.findViewById(R.id.editText1)).setText("bob");
		((EditText) d.findViewById(R.id.editText2)).setText("s3cret");
		((RadioButton) d.findViewById(R.id.radio3)).setChecked(true);
		((RadioButton) d.findViewById(R.id.radio5)).setChecked(true);
		((EditText) d.findViewById(R.id.editText4)).setText("Lamp");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		assertEquals(MyUtility.encryptIt("bob"), stored(FOUR, "username"));
		assertEquals(MyUtility.encryptIt("s3cret"), stored(FOUR, "password"));
		assertEquals("3 1 Lamp", stored(FOUR, "net_access") + " " + stored(FOUR, "ctrl_type") + " " + stored(FOUR, "port2_alias"));
		d = choose("Four", "Edit device");
		assertEquals("bob/s3cret Auto Ethernet Wi-Fi WAN* By on/off By count* | power1 Lamp power3 power4", edited(d));
	}

	@Test
	public void editDeviceFollowsTheKindAndNeedsAUserName() {
		// TIFA 9258DS: 8 port names, no control by count
		AlertDialog d = choose("Eight", "Edit device");
		assertEquals("admin/12345678 Auto* Ethernet Wi-Fi WAN By on/off*- By count- | power1 power2 power3 power4 power5 power6 power7 power8", edited(d));
		((EditText) d.findViewById(R.id.editText1)).setText("");
		((EditText) d.findViewById(R.id.editText3)).setText("Fan");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("User name:cannot be empty", message(latest()));
		assertTrue(d.isShowing());
		assertNull(stored(EIGHT, "port1_alias"));
		press(d, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(d.isShowing());
		// one relay: one port name
		assertTrue(edited(choose("Sensor", "Edit device")).endsWith("| power1"));
	}

	@Test
	public void accessWithOneAddressOpensItsPage() {
		assertNull(choose("Eight", "Access"));
		Intent i = started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://admin:12345678@127.0.0.5", i.getDataString());
	}

	@Test
	public void accessWithSeveralAddressesFollowsTheAccessType() {
		// auto: a choice of both addresses
		AlertDialog d = choose("Four", "Access");
		ListAdapter a = d.getListView().getAdapter();
		assertEquals(2, a.getCount());
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i).equals("127.0.0.4:8080"))
				shadowOf(d).clickOnItem(i);
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://admin:12345678@127.0.0.4:8080", started().getDataString());
		// eth, wan: that address; wifi, which it lacks: the choice again
		String[] expected = { null, "http://admin:12345678@127.0.0.3", null, "http://admin:12345678@127.0.0.4:8080" };
		for (int type = 1; type <= 3; type++) {
			IPDeviceExt ext = data.getDataById(idOf("Four"));
			ext.netAccessType = type;
			data.updatePowerData(ext);
			d = choose("Four", "Access");
			Intent i = started();
			assertEquals(expected[type], i == null ? null : i.getDataString());
			assertEquals(type == 2, d != null);
		}
	}

	@Test
	public void deviceInfoShowsTheStoredFields() {
		String m = message(choose("Four", "Device info"));
		assertTrue(m, m.startsWith("Name:Four\nType:IP POWER 9258W2\nVersion:\nMAC:009290000002\nEthernet IP:127.0.0.3\n"));
		assertTrue(m, m.contains("\nWAN IP:127.0.0.4:8080\nUpdated at:2023-11-15 "));
	}

	@Test
	public void tapOrControlOpensDeviceControl() {
		String id = idOf("Four");
		list.performItemClick(row("Four"), list.getPositionForView(row("Four")), 0);
		idle();
		Intent i = started();
		assertEquals(DeviceCtrlActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getStringExtra("DevID"));
		assertNull(choose("Four", "Control"));
		assertEquals(id, started().getStringExtra("DevID"));
	}

	@Test
	public void aDeviceThatCannotBeControlledShowsItsInfo() {
		assertFalse(menu("Sensor").contains("Control"));
		list.performItemClick(row("Sensor"), list.getPositionForView(row("Sensor")), 0);
		idle();
		assertNull(started());
		assertTrue(message(latest()).startsWith("Name:Sensor\nType:IP SENSOR 9212\n"));
	}
}
