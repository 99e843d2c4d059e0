package com.brisalio.ipower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Device control over MQTT (ctrlType 1, MT7688/ESP32) against the local mosquitto. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class MqttControlTest {
	static final String ESP = "0032580000C3", GP = "0076230000B2";
	IPowerApplication app;
	MqttClient peer;
	final List<ActivityController<DeviceCtrlActivity>> opened = new ArrayList<ActivityController<DeviceCtrlActivity>>();

	@Before
	public void setUp() throws Exception {
		assertEquals(0, new ProcessBuilder("bash", "stubs/mosquitto.sh").inheritIO().start().waitFor());
		app = (IPowerApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
				Robolectric.buildService(MqttService.class).create().get().onBind(new Intent()));
		peer = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
		peer.connect();
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<DeviceCtrlActivity> c : opened)
			c.pause().stop().destroy();
		peer.disconnect();
		peer.close();
	}

	/** Saves the device with ctrlType 1 and opens its control pages. */
	DeviceCtrlActivity open(String mac) {
		IPDevice d = IPDevice.getDeviceType(mac);
		d.devMac = mac;
		d.devIp = "127.0.0.1";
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
		for (int i = 0; i < 100 && !cond.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(cond.call());
	}

	static void settle() throws Exception {
		until(() -> true);
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	static String signed(String text) {
		return text + ",digest=" + MyUtility.hmacSha256(text, "12345678");
	}

	View page(DeviceCtrlActivity a, int position) {
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	@Test
	public void replyWithAWrongDigestChangesNothing() throws Exception {
		DeviceCtrlActivity a = open(ESP);
		until(() -> a.m_mqttAndroidClient.isConnected());
		View base = page(a, 0);
		TextView temp = (TextView) base.findViewById(R.id.editText1);
		ToggleButton relay1 = (ToggleButton) base.findViewById(R.id.toggleButton1);
		ToggleButton usb1 = (ToggleButton) base.findViewById(R.id.toggleButton9);
		String info = "cmd=getinfo OK,ur_num=0,p61=1,p62=0,p63=0,p64=0,c61=1.5,c62=0,c63=0,c64=0,pn=a;b;c;d,temperature=42.0";
		String ack = "ipower/" + ESP + "/ack";
		peer.publish(ack, (info + ",digest=" + MyUtility.hmacSha256(info, "wrong")).getBytes(), 1, false);
		peer.publish(ack, signed("cmd=setpower_usb OK,ur_num=1,ur1=1").getBytes(), 1, false);
		until(() -> usb1.isChecked());
		assertEquals("", temp.getText().toString());
		assertFalse(relay1.isChecked());
		peer.publish(ack, signed(info).getBytes(), 1, false);
		until(() -> temp.getText().toString().equals("42.0"));
		assertTrue(relay1.isChecked());
		assertEquals("b", ((TextView) base.findViewById(R.id.textView2)).getText().toString());
		// The device tells it went offline.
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
		assertEquals(5, a.mSectionsPagerAdapter.getCount());
		for (int p = 0; p < 5; p++)
			assertNotNull(page(a, p));
		assertFalse(a.m_mqttAndroidClient.isConnected());
		page(a, 0).findViewById(R.id.toggleButton2).performClick();
		page(a, 0).findViewById(R.id.imageButton1).performClick();
		page(a, 1).findViewById(R.id.button9).performClick();
		page(a, 2).findViewById(R.id.imageButton).performClick();
		page(a, 3).findViewById(R.id.bt_do_refresh).performClick();
		settle();
		assertEquals("[]", sent.toString());
	}
}
