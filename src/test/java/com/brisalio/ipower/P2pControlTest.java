package com.brisalio.ipower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.brisalio.ipower.stubs.Device;
import com.brisalio.ipower.stubs.P2pSide;
import com.brisalio.ipower.stubs.RelayServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Device control over the P2P relay (ctrlType 1 on RALINK and TIFA devices). */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class P2pControlTest {
	static final String W2 = "0092900000A1", TIFA = "0092580000D4";
	RelayServerStub relay;
	P2pSide p2p;
	List<Device> devices;
	ActivityController<DeviceCtrlActivity> controller;

	@Before
	public void startStandIns() throws Exception {
		relay = new RelayServerStub().start();
		devices = Device.load("stubs/devices.txt");
		p2p = new P2pSide(devices).start();
	}

	@After
	public void stopAll() {
		if (controller != null)
			controller.destroy();
		p2p.stop();
		relay.stop();
	}

	Device device(String mac) {
		for (Device d : devices)
			if (d.mac.equals(mac))
				return d;
		return null;
	}

	static boolean checked(View root, int id) {
		return ((Checkable) root.findViewById(id)).isChecked();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Clicks a view and waits for the answers to what the click sent. */
	static void click(DeviceCtrlActivity a, View root, int id) {
		root.findViewById(id).performClick();
		waitAnswers(a);
	}

	/** Saves the device with ctrlType 1 and the given password, opens its control pages. */
	DeviceCtrlActivity open(String mac, String version, String password) {
		IPowerApplication app = (IPowerApplication) RuntimeEnvironment.getApplication();
		IPDevice dev = IPDevice.getDeviceType(mac);
		dev.devMac = mac;
		dev.devIp = "127.0.0.1";
		dev.version = version;
		String id = Long.toString(app.getMyDev().addData("Home", dev));
		IPDeviceExt ext = app.getMyDev().getDataById(id);
		ext.ctrlType = 1;
		ext.username = MyUtility.encryptIt("admin");
		ext.password = MyUtility.encryptIt(password);
		app.getMyDev().updatePowerData(ext);
		controller = Robolectric.buildActivity(DeviceCtrlActivity.class,
				new Intent(app, DeviceCtrlActivity.class).putExtra("DevID", id)).setup();
		return waitAnswers(controller.get());
	}

	/** Runs the main looper until every control sent has its answer. */
	static DeviceCtrlActivity waitAnswers(DeviceCtrlActivity a) {
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (a.m_cntPending > 0 && System.currentTimeMillis() < end && sleep());
		assertEquals(0, a.m_cntPending);
		assertEquals(null, a.m_progressDlg);
		return a;
	}

	/** The messages of the error dialogs shown so far. */
	static List<String> errors() {
		List<String> list = new ArrayList<String>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog))
				list.add(shadowOf((AlertDialog) d).getMessage().toString());
		return list;
	}

	static boolean sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
		return true;
	}

	@Test
	public void basicControlOverTheRelay() {
		// RALINK 9258W2: relays 1;0;0;1, temperature 26.5, currents 0.52;0.00;1.20;0.00
		DeviceCtrlActivity a = open(W2, "V1.05", "12345678");
		View base = a.mSectionsPagerAdapter.baseCtrlFragment.m_rootView;
		assertTrue(checked(base, R.id.toggleButton1) && !checked(base, R.id.toggleButton2) && checked(base, R.id.toggleButton4));
		assertEquals("26.5", text(base, R.id.editText1));
		assertEquals("0.52 0.00 1.20 0.00", text(base, R.id.editText2) + " " + text(base, R.id.editText3) + " "
				+ text(base, R.id.editText4) + " " + text(base, R.id.editText5));
		click(a, base, R.id.toggleButton2);
		assertEquals(1, device(W2).relay(2));
		assertTrue(checked(base, R.id.toggleButton2));
		// power cycle of port 1 for 5 s: the port reads off meanwhile
		((EditText) base.findViewById(R.id.editText10)).setText("5");
		click(a, base, R.id.button1);
		assertEquals(0, device(W2).relay(1));
		assertFalse(checked(base, R.id.toggleButton1));
		// Back during the countdown: its end refreshes, and nothing is sent
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));

		// TIFA 9258: relays 0;1;0;0; switching port 3 sends every port as "S06"
		a = open(TIFA, "V4.05", "12345678");
		base = a.mSectionsPagerAdapter.baseCtrlFragment.m_rootView;
		assertTrue(!checked(base, R.id.toggleButton1) && checked(base, R.id.toggleButton2) && !checked(base, R.id.toggleButton3));
		click(a, base, R.id.toggleButton3);
		assertEquals(1, device(TIFA).relay(3));
		assertTrue(checked(base, R.id.toggleButton2) && checked(base, R.id.toggleButton3));
	}

	@Test
	public void advancedControlOverTheRelay() {
		DeviceCtrlActivity a = open(W2, "V1.05", "12345678");
		View adv = a.mSectionsPagerAdapter.advCtrlFragment.m_rootView;
		assertTrue(checked(adv, R.id.radio0) && checked(adv, R.id.radio3) && checked(adv, R.id.radio6));
		// set all: 2 on, 4 off
		((Checkable) adv.findViewById(R.id.radio2)).setChecked(true);
		((Checkable) adv.findViewById(R.id.radio7)).setChecked(true);
		click(a, adv, R.id.button9);
		assertEquals("1100", "" + device(W2).relay(1) + device(W2).relay(2) + device(W2).relay(3) + device(W2).relay(4));
		// power cycle of port 3 for 5 s: the port reads on meanwhile
		((EditText) adv.findViewById(R.id.editText3)).setText("5");
		click(a, adv, R.id.button3);
		assertEquals(1, device(W2).relay(3));
		assertTrue(checked(adv, R.id.radio4));
		controller.destroy();

		// TIFA: set all 1 on, 2 off, 3 on goes out as "S05"
		a = open(TIFA, "V4.05", "12345678");
		adv = a.mSectionsPagerAdapter.advCtrlFragment.m_rootView;
		assertTrue(checked(adv, R.id.radio1) && checked(adv, R.id.radio2));
		((Checkable) adv.findViewById(R.id.radio0)).setChecked(true);
		((Checkable) adv.findViewById(R.id.radio3)).setChecked(true);
		((Checkable) adv.findViewById(R.id.radio4)).setChecked(true);
		click(a, adv, R.id.button9);
		assertEquals("1010", "" + device(TIFA).relay(1) + device(TIFA).relay(2) + device(TIFA).relay(3) + device(TIFA).relay(4));
		assertTrue(checked(adv, R.id.radio0) && checked(adv, R.id.radio3) && checked(adv, R.id.radio4));
	}

	@Test
	public void messagesPackAndUnpackInNetworkOrder() {
		stLoginMessage login = new stLoginMessage();
		login.iMessageType = CNT.LOGIN;
		CntClient.putText(login.mac, "0A0B0C0D0E0F");
		login.localPort = CNT.P2P_LOCAL_PORT;
		ByteBuffer b = ByteBuffer.wrap(login.getByteArray());
		assertEquals(CNT.LOGIN, b.getInt(0));
		assertEquals("0A0B0C0D0E0F", new String(login.getByteArray(), 68, 12));
		assertEquals(CNT.P2P_LOCAL_PORT, b.getInt(104));

		stSearch search = new stSearch();
		search.iMessageType = CNT.SEARCH;
		search.searchType = 1;
		CntClient.putText(search.devName, "Office W2");
		b = ByteBuffer.wrap(search.getByteArray());
		assertEquals(CNT.SEARCH, b.getInt(0));
		assertEquals(1, b.getInt(4));
		assertEquals("Office W2", CntClient.getText(java.util.Arrays.copyOfRange(b.array(), 24, 56)));

		// a control reaches the device unchanged: the relay's P2PCONTROL is its own layout
		stP2PControl ctrl = new stP2PControl();
		ctrl.iMessageType = CNT.P2PCONTROL;
		CntClient.putText(ctrl.senderMac, "0A0B0C0D0E0F");
		CntClient.putText(ctrl.peerMac, "0092900000A1");
		CntClient.putText(ctrl.peerUserName, "admin");
		CntClient.putText(ctrl.peerPassword, "secret");
		CntClient.putText(ctrl.strControl, "cmd=setpower&p61=1");
		stServerToClient s2c = CntClient.unpack(ctrl.getByteArray());
		assertEquals(CNT.P2PCONTROL, s2c.iMessageType);
		assertEquals("0092900000A1", CntClient.getText(s2c.message.controlMsg.peerMac));
		assertEquals("secret", CntClient.getText(s2c.message.controlMsg.peerPassword));
		assertEquals("cmd=setpower&p61=1", CntClient.getText(s2c.message.controlMsg.strControl));

		ByteBuffer ack = ByteBuffer.allocate(504).putInt(CNT.P2PACK);
		RelayServerStub.put(ack, "0092900000A1", 16);
		RelayServerStub.put(ack, "0A0B0C0D0E0F", 16);
		RelayServerStub.put(ack, "p61=1,p62=0,p63=0,p64=0", 256);
		s2c = CntClient.unpack(ack.array());
		assertEquals(CNT.P2PACK, s2c.iMessageType);
		assertEquals("p61=1,p62=0,p63=0,p64=0", CntClient.getText(s2c.message.controlAckMsg.strAck));
		s2c = CntClient.unpack(RelayServerStub.simpleMsg(CNT.MSG_NOT_FOUND));
		assertEquals(CNT.MSG_NOT_FOUND, CntClient.getText(s2c.message.simpleMsg));
	}

	@Test
	public void signedInfoReplyIsCheckedOnTheTextAsSent() {
		IPDevice dev = IPDevice.getDeviceType(W2);
		String info = "info:Name=Office W2,MAC=0092900000A1";
		assertEquals(5, dev.cntCheckWhatCmd(info + ",digest=" + MyUtility.hmacSha256(info, "12345678"), true, "12345678"));
		assertEquals(-1, dev.cntCheckWhatCmd(info + ",digest=" + MyUtility.hmacSha256(info, "wrong"), true, "12345678"));
	}

	@Test
	public void relayErrorsReachTheUser() throws Exception {
		// a wrong stored password, then a device that is not logged in to the relay
		open(W2, "V1.05", "wrong");
		controller.destroy();
		open("0092900000FF", "V1.05", "12345678");
		controller.destroy();
		controller = null;
		// a relay that does not answer: one message, the dialog closes
		relay.stop();
		DatagramSocket mute = new DatagramSocket(new InetSocketAddress("127.0.0.1", CNT.P2P_SERVER_PORT));
		try {
			long start = System.currentTimeMillis();
			open(W2, "V1.05", "12345678");
			assertTrue(System.currentTimeMillis() - start < 8000);
		} finally {
			mute.close();
		}
		assertEquals(Arrays.asList(CNT.MSG_WRONG_AUTH, CNT.MSG_NOT_FOUND, "Connection timed out"), errors());
	}
}
