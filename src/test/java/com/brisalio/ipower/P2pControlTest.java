package com.brisalio.ipower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/** Device control over the P2P relay (ctrlType 1 on RALINK and TIFA devices). */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class P2pControlTest {
	RelayServerStub relay;
	ActivityController<DeviceCtrlActivity> controller;

	@Before
	public void startStandIns() throws Exception {
		relay = new RelayServerStub().start();
	}

	@After
	public void stopAll() {
		if (controller != null)
			controller.destroy();
		relay.stop();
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
		} while ((a.m_cntPending > 0 || a.m_cntExecutor == null) && System.currentTimeMillis() < end && sleep());
		assertEquals(0, a.m_cntPending);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	static boolean sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
		return true;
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
	public void relayErrorsReachTheUser() throws Exception {
		// a device that is not logged in to the relay
		open("0092900000FF", "V1.05", "12345678");
		assertEquals(CNT.MSG_NOT_FOUND, ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		controller.destroy();
		controller = null;
		ShadowToast.reset();

		// a relay that does not answer: one message, the dialog closes
		relay.stop();
		DatagramSocket mute = new DatagramSocket(new InetSocketAddress("127.0.0.1", CNT.P2P_SERVER_PORT));
		try {
			long start = System.currentTimeMillis();
			open("0092900000A1", "V1.05", "12345678");
			assertEquals("Connection timed out", ShadowToast.getTextOfLatestToast());
			assertEquals(1, ShadowToast.shownToastCount());
			assertTrue(System.currentTimeMillis() - start < 8000);
		} finally {
			mute.close();
		}
	}
}
