/*
 * Drives the LAN page of MainActivity under Robolectric against a PowerDeviceStub that answers UDP
 * searches and settings commands. It covers listing, service discovery, device info, access,
 * editing, reset and reboot. Each test opens the activity through open(), which blocks until the
 * page lists as many devices as the stub holds. Helpers then find a device row, open its context
 * menu, fill and submit a dialog, and read the message of the reply dialog. The page works on
 * background threads, so every wait alternates idling the main looper with short real sleeps.
 * setUp closes receive sockets left by earlier tests before starting the stub, and tearDown stops
 * the stub even when destroying the activity throws.
 */
package com.brisalio.ipower;

import static org.junit.Assert.assertEquals;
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
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.brisalio.ipower.stubs.Device;
import com.brisalio.ipower.stubs.PowerDeviceStub;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The LAN page against the power-device stand-in's UDP side. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class LanSectionTest {
	/**
	 * Started fresh in setUp; its devices list is the count the page must reach and holds the
	 * properties that edits are checked against.
	 */
	PowerDeviceStub stub;
	/**
	 * Null until a test opens the activity; tearDown only destroys it when set, so a test that
	 * destroys it itself must null it.
	 */
	ActivityController<MainActivity> ctl;
	LanSectionFragment lan;

	@Before
	public void setUp() throws Exception {
		// LAN pages that other tests left open still hold the UDP reply ports: free them
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().equals(LanSectionFragment.class.getName() + "$RecvThread"))
				((DatagramSocket) t.getClass().getField("socket").get(t)).close();
		// The stub starts only after the old sockets are closed, so the new page's receive thread
		// can bind the reply port.
		stub = new PowerDeviceStub("stubs/devices.txt").start();
	}

	@After
	public void tearDown() {
		// The stub is stopped in finally so a failing lifecycle teardown does not leave its
		// sockets bound for the next test.
		try {
			if (ctl != null)
				ctl.pause().stop().destroy();
		} finally {
			stub.stop();
		}
	}

	/**
	 * Builds and resumes MainActivity, takes the LAN fragment from the pager adapter and waits
	 * until the first search has listed every stub device.
	 */
	void open() {
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		lan = ctl.get().mSectionsPagerAdapter.lanFragment;
		listed(null);
	}

	/** Waits until all the stand-in's devices are listed again, one of them named name. */
	void listed(String name) {
		// Sums the sizes of the per-type child lists, so each device counts once whatever group it
		// falls in; with five stub devices spread over four groups, the wait ends at a total of 5.
		// Checking the name as well keeps the wait going while a renamed device is still listed
		// under its old name.
		waitFor(() -> lan.child.stream().mapToInt(List::size).sum() == stub.devices.size()
				&& (name == null || dev(name) != null));
		// A final idle lets adapter updates queued on the main looper run before the test reads
		// any views.
		idle();
	}

	/**
	 * Runs main-looper tasks due within the next 50 ms of virtual time, then sleeps 20 ms of real
	 * time so the page's network threads can post their results.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(BooleanSupplier cond) {
		// At most 200 rounds, so at least 4 s of real sleep; the condition is checked once more
		// afterwards, so a timeout fails with an assertion instead of passing silently.
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++)
			idle();
		assertTrue(cond.getAsBoolean());
	}

	/**
	 * Linear search by display name over all groups; a null result is how listed and the tests
	 * detect that a device is absent.
	 */
	IPDevice dev(String name) {
		for (List<IPDevice> devs : lan.child)
			for (IPDevice d : devs)
				if (d.devName.equals(name))
					return d;
		return null;
	}

	/** Long-presses the device's row and picks the context menu item titled title. */
	void menu(String name, int title) {
		ExpandableListView list = lan.expandList;
		// dev(name) must not be null here, or contains never matches and get runs past the last
		// group and throws.
		int g = 0;
		while (!lan.child.get(g).contains(dev(name)))
			g++;
		// The group must be expanded so that its child rows exist as views.
		list.expandGroup(g);
		idle();
		// Packs group and child index into an expandable-list position and converts it to a flat
		// row index; subtracting the first visible position turns that into an index among the
		// list's current child views.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, lan.child.get(g).indexOf(dev(name))));
		list.showContextMenuForChild(list.getChildAt(flat - list.getFirstVisiblePosition()));
		idle();
		// The context menu is shown as an AlertDialog whose adapter items are MenuItems, so titles
		// are matched against the string resource.
		AlertDialog menu = latest();
		Adapter items = shadowOf(menu).getAdapter();
		// Every item with a matching title is clicked; the loop does not stop at the first match.
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getTitle().equals(lan.getString(title)))
				shadowOf(menu).clickOnItem(i);
		idle();
	}

	/** The last dialog this test's activity showed (activities other tests left open show theirs). */
	AlertDialog latest() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from newest to oldest. Each dialog's context is unwrapped through ContextWrapper
		// layers until an Activity is reached. Dialogs of other activities are skipped, while
		// dialogs whose context is not an Activity at all are accepted.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context c = shown.get(i).getContext();
			while (!(c instanceof Activity) && c instanceof ContextWrapper)
				c = ((ContextWrapper) c).getBaseContext();
			if ((c == ctl.get() || !(c instanceof Activity)) && shown.get(i) instanceof AlertDialog)
				return (AlertDialog) shown.get(i);
		}
		return null;
	}

	/** Types text key by key into the field of the dialog (through its input filters). */
	static void type(AlertDialog dlg, int id, String text) {
		// Clearing first and then appending one character at a time makes every input filter see
		// each keystroke; editChecksItsFields relies on this when 300 ends up as 30.
		EditText e = (EditText) dlg.findViewById(id);
		e.setText("");
		for (char c : text.toCharArray())
			e.getText().append(c);
	}

	/** Fills the fields (id, text pairs), presses OK and returns the message of the dialog that follows. */
	String submit(AlertDialog dlg, Object... fields) {
		// fields alternates view id and text, so an odd length fails on the missing text.
		for (int i = 0; i < fields.length; i += 2)
			type(dlg, (Integer) fields[i], (String) fields[i + 1]);
		// Remembered so the wait below ends only once a newer dialog, the reply, is shown; if
		// nothing new appears, the wait times out.
		AlertDialog before = latest();
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> latest() != before);
		return shadowOf(latest()).getMessage().toString();
	}

	AlertDialog dialog(String name, int item) {
		menu(name, item);
		return latest();
	}

	/**
	 * Every edit types the password into editText7 first, then the given fields.
	 */
	String edit(String name, Object... fields) {
		AlertDialog dlg = dialog(name, R.string.menu_edit);
		type(dlg, R.id.editText7, "12345678");
		return submit(dlg, fields);
	}

	/**
	 * Feeds NsdManager discovery results by hand through the shadow's listeners, then checks the
	 * merged listing and the discovery start and stop handling.
	 */
	@Test
	public void refreshListsDevicesByTypeWithServiceDiscovery() throws Exception {
		open();
		NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
		NsdServiceInfo found = new NsdServiceInfo(), other = new NsdServiceInfo();
		found.setServiceName("Shelf");
		found.setServiceType("_ippower._tcp");
		other.setServiceName("Desk");
		other.setServiceType("_ippower._tcp");
		// Each discovery listener gets found twice and other once, which checks both that
		// duplicates are dropped and that a second service waits while the first one resolves.
		for (NsdManager.DiscoveryListener l : shadowOf(nsd).getDiscoveryListeners("_ippower._tcp")) {
			l.onServiceFound(found);
			l.onServiceFound(other);
			l.onServiceFound(found);
		}
		// one resolve at a time, each service once
		assertEquals(1, shadowOf(nsd).getResolveListeners(found).size());
		assertNull(shadowOf(nsd).getResolveListeners(other));
		// The resolved service has no DHCP field; the listed entry keeps devIp as the bare host,
		// takes 18083 as httpPort and shows an empty dhcpState, as the expected text shows.
		NsdServiceInfo resolved = new NsdServiceInfo();
		resolved.setServiceName("Shelf");
		resolved.setServiceType("._ippower._tcp");
		resolved.setHost(InetAddress.getByName("127.0.0.1"));
		resolved.setPort(18083);
		resolved.setAttribute("mac", "00:92:90:00:00:C3");
		for (NsdManager.ResolveListener l : shadowOf(nsd).getResolveListeners(found))
			l.onServiceResolved(resolved);
		waitFor(() -> dev("Shelf") != null);
		// Only after the first resolve has finished is the second service handed to a resolve
		// listener.
		assertEquals(1, shadowOf(nsd).getResolveListeners(other).size());
		List<String> shown = new ArrayList<String>();
		for (int g = 0; g < lan.group.size(); g++)
			for (IPDevice d : lan.child.get(g))
				shown.add(lan.group.get(g) + ": " + AppRunner.text(lan.adapter.getChildView(g, lan.child.get(g).indexOf(d), false, null, null)).trim()
						+ " " + d.devIp + " " + d.dhcpState);
		// Sorted because the order of the rows depends on when replies arrive; each entry is group
		// name, row text, address and DHCP state.
		Collections.sort(shown);
		assertEquals("[IP POWER 9258: Hall 9258(0092580000D4) 127.0.0.1:18083 OFF, "
				+ "IP POWER 9258W2: Office W2(0092900000A1) 127.0.0.1:18081 OFF, "
				+ "IP POWER 9258W2: Shelf(0092900000C3) 127.0.0.1 , IP POWER 9658: Rack 9658(0032580000C3) 127.0.0.1:18084 , "
				+ "IP POWER M9823GP: Lab GP(0076230000B2) 127.0.0.1:18082 ]",
				shown.toString());
		assertEquals(18083, dev("Shelf").httpPort);

		// The refresh button empties the list at once, so Shelf, known only from discovery, is
		// gone; listed then waits for the UDP search to bring back the stub devices.
		lan.getView().findViewById(R.id.imageButton1).performClick();
		assertNull(dev("Shelf"));
		listed(null);

		// a second start, or a stop of a discovery that is not running, leaves it as it is
		lan.findBonjourTool_v4.start();
		lan.findBonjourTool_v4.stop();
		lan.findBonjourTool_v4.stop();
		// After one start and two stops, no discovery listener remains; refresh starts discovery
		// again with exactly one listener.
		assertNull(shadowOf(nsd).getDiscoveryListeners("_ippower._tcp"));
		lan.refresh();
		assertEquals(1, shadowOf(nsd).getDiscoveryListeners("_ippower._tcp").size());
	}

	@Test
	public void leavingWhileTheReplyPortIsTakenClosesCleanly() throws Exception {
		// Joins any receive thread left by earlier tests so that port 9999 is free for this test's
		// own socket.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().equals(LanSectionFragment.class.getName() + "$RecvThread"))
				t.join();
		// Holds the port while the page opens; the page's receive thread must then end by itself,
		// or the join below never returns, and the activity must still tear down.
		DatagramSocket taken = new DatagramSocket(9999);
		try {
			ctl = Robolectric.buildActivity(MainActivity.class).setup();
			lan = ctl.get().mSectionsPagerAdapter.lanFragment;
			((Thread) lan.recvThread).join();
			ctl.pause().stop().destroy();
			// Nulled so that tearDown does not destroy the activity a second time.
			ctl = null;
		} finally {
			taken.close();
		}
	}

	/**
	 * Turns Wi-Fi off through the shadowed WifiManager before the activity starts, so the page
	 * shows the warning and lists no groups.
	 */
	@Test
	public void wifiOffShowsTheWarningInsteadOfSearching() {
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		lan = ctl.get().mSectionsPagerAdapter.lanFragment;
		idle();
		assertEquals("Wi-Fi is not enabled", shadowOf(latest()).getMessage());
		assertEquals(0, lan.group.size());
	}

	@Test
	public void tappingADeviceShowsItsInfo() {
		open();
		// Clicks the first child of the 9258W2 group and checks the info dialog's full text, whose
		// fields come from the stub's reply.
		int g = lan.group.indexOf("IP POWER 9258W2");
		lan.expandList.expandGroup(g);
		idle();
		int flat = lan.expandList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0));
		lan.expandList.performItemClick(lan.expandList.getChildAt(flat - lan.expandList.getFirstVisiblePosition()), flat, 0);
		idle();
		assertEquals("Name:Office W2\nType:IP POWER 9258W2\nMAC:0092900000A1\n\nIP address:127.0.0.1:18081\n"
				+ "Netmask:255.0.0.0\nGateway:127.0.0.1\nDHCP:OFF\nVersion:V1.05\n",
				shadowOf(latest()).getMessage());
	}

	@Test
	public void accessOpensTheDevicePage() {
		open();
		menu("Lab GP", R.string.menu_access);
		// Access starts an ACTION_VIEW intent on the device's http address, including its port.
		Intent intent = shadowOf(ctl.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1:18082", intent.getDataString());
	}

	@Test
	public void addToMyDevicesShowsItOnMyDevicesPage() {
		open();
		menu("Office W2", R.string.menu_add_my_dev);
		// Reads the My devices page's adapter directly: group 0 is the device type and its first
		// child includes the name.
		MyDeviceFragment.MyExpandableListAdapter mine = ctl.get().mSectionsPagerAdapter.myDevFragment.m_adapter;
		assertEquals("IP POWER 9258W2", AppRunner.text(mine.getGroupView(0, true, null, null)).trim());
		assertTrue(AppRunner.text(mine.getChildView(0, 0, false, null, null)).contains("Office W2"));
	}

	@Test
	public void editChangesNameThenPortThenAddress() {
		open();
		// Index 0 of the stub's devices is the one listed as Office W2; each edit is checked both
		// by its reply message and by the stub's stored properties.
		Device w2 = stub.devices.get(0);
		assertEquals("Rack 1 device name updated successfully", edit("Office W2", R.id.editText1, "Rack 1"));
		assertEquals("Rack 1", w2.get("name"));
		// Each later edit waits for the renamed row first, because menu looks rows up by their
		// current name.
		listed("Rack 1");
		assertEquals("Rack 1 port updated successfully", edit("Rack 1", R.id.editText5, "18091"));
		// The new port shows up only after the page lists the device again, so the wait checks
		// httpPort as well.
		waitFor(() -> dev("Rack 1") != null && dev("Rack 1").httpPort == 18091);
		listed("Rack 1");
		assertEquals("Rack 1 IP/Netmask/Gateway updated successfully",
				edit("Rack 1", R.id.editText2, "127.0.0.1", R.id.editText3, "255.255.0.0", R.id.editText4, "127.0.0.254"));
		assertEquals("127.0.0.1 255.255.0.0 127.0.0.254 18091",
				w2.get("ip") + " " + w2.get("netmask") + " " + w2.get("gateway") + " " + w2.get("http_port"));
	}

	@Test
	public void editSendsDhcpAloneAndSeveralSettingsAtOnce() {
		open();
		Device gp = stub.devices.get(1);
		// Name and port changed together give the shared network-settings message, not the
		// per-field ones of editChangesNameThenPortThenAddress.
		assertEquals("Lab 2 network settings updated successfully",
				edit("Lab GP", R.id.editText1, "Lab 2", R.id.editText5, "18092"));
		assertEquals("Lab 2 18092 on", gp.get("name") + " " + gp.get("http_port") + " " + gp.get("dhcp"));
		listed("Lab 2");
		AlertDialog dlg = dialog("Lab 2", R.string.menu_edit);
		// Flipping toggleButton1 with only the password typed sends the DHCP change alone; the
		// stub then stores dhcp off and the page relists it as OFF.
		dlg.findViewById(R.id.toggleButton1).performClick();
		type(dlg, R.id.editText7, "12345678");
		assertEquals("Lab 2 network settings updated successfully", submit(dlg));
		assertEquals("off", gp.get("dhcp"));
		waitFor(() -> dev("Lab 2") != null && dev("Lab 2").dhcpState.equals("OFF"));
	}

	@Test
	public void editChecksItsFields() {
		open();
		AlertDialog dlg = dialog("Office W2", R.string.menu_edit);
		// All checks reuse one dialog: an empty name, port 79 and port 65536 are rejected, and the
		// unchanged port 18081 reports nothing changed, leaving the stub's name as it was.
		assertEquals("cannot be empty", submit(dlg, R.id.editText1, ""));
		assertEquals("http port:input error", submit(dlg, R.id.editText1, "Office W2", R.id.editText5, "79"));
		assertEquals("http port:input error", submit(dlg, R.id.editText5, "65536"));
		assertEquals("Nothing was changed", submit(dlg, R.id.editText5, "18081"));
		assertEquals("Office W2", stub.devices.get(0).get("name"));
		// The address field accepts a full dotted address, while the netmask field's filter drops
		// the third digit of 300, leaving 30.
		type(dlg, R.id.editText2, "192.168.1.20");
		assertEquals("192.168.1.20", ((EditText) dlg.findViewById(R.id.editText2)).getText().toString());
		type(dlg, R.id.editText3, "300");
		assertEquals("30", ((EditText) dlg.findViewById(R.id.editText3)).getText().toString());
	}

	@Test
	public void resetAndRebootNeedTheRightPassword() {
		Device w2 = stub.devices.get(0);
		// Renaming the stub device before the page opens makes it list as Renamed; reset with the
		// right password restores the name Office W2.
		w2.props.put("name", "Renamed");
		open();
		assertEquals("Office W2 network settings updated successfully",
				submit(dialog("Renamed", R.string.menu_reset_default), R.id.editText2, "12345678"));
		assertEquals("Office W2", w2.get("name"));
		listed("Office W2");
		// A wrong password gives the failure message and no reboot is counted; the right one
		// counts exactly one.
		assertEquals("Office W2 network settings  Failed", submit(dialog("Office W2", R.string.menu_reboot), R.id.editText2, "wrong"));
		assertNull(stub.udp.m_reboots.get(w2));
		assertEquals("Office W2 network settings updated successfully",
				submit(dialog("Office W2", R.string.menu_reboot), R.id.editText2, "12345678"));
		assertEquals(Integer.valueOf(1), stub.udp.m_reboots.get(w2));
	}

	@Test
	public void tifaRecordReplyIsListed() throws Exception {
		open();
		// Sends raw UDP replies from a fresh socket: the record form to port 4000 and the IPv6
		// form to port 9999.
		DatagramSocket s = new DatagramSocket();
		// a record too short to hold a name and port, and an IPv6 reply without fields, are dropped
		s.send(new DatagramPacket("IPEdit-short".getBytes(), 12, InetAddress.getByName("127.0.0.1"), 4000));
		s.send(new DatagramPacket("IPREPLY_IPV6".getBytes(), 12, InetAddress.getByName("127.0.0.1"), 9999));
		// A 64-byte record with the IPEdit tag at offset 0, fields copied at 10, an address at 27,
		// the name at 32 and the port, version and DHCP text at 50; the assertion below reads back
		// each parsed field.
		byte[] rec = new byte[64];
		System.arraycopy("IPEdit".getBytes(), 0, rec, 0, 6);
		byte[] fields = { 127, 0, 0, 1, 0x00, (byte) 0x92, 0x58, 0x0A, (byte) 0xBC, (byte) 0xDE, (byte) 255, 0, 0, 0 };
		System.arraycopy(fields, 0, rec, 10, fields.length);
		System.arraycopy(new byte[] { 127, 0, 0, 1 }, 0, rec, 27, 4);
		System.arraycopy("Old PDU".getBytes(), 0, rec, 32, 7);
		System.arraycopy("8080 V1.00 OFF".getBytes(), 0, rec, 50, 14);
		s.send(new DatagramPacket(rec, rec.length, InetAddress.getByName("127.0.0.1"), 4000));
		s.close();
		// The valid record is sent after the two malformed packets, so seeing it listed shows that
		// they did not stop the receiver.
		waitFor(() -> dev("Old PDU") != null);
		IPDevice d = dev("Old PDU");
		assertEquals("IP POWER 9258 009258 0ABCDE 127.0.0.1:8080 255.0.0.0 127.0.0.1 V1.00 OFF",
				d.devType + " " + d.devMac.substring(0, 6) + " " + d.devMac.substring(6) + " " + d.devIp + " "
						+ d.devNetMask + " " + d.devGateWay + " " + d.version + " " + d.dhcpState);
	}
}
