/*
 * Runs the control screen for one saved device. onCreate loads the device by id and builds a pager
 * whose pages depend on the device's DO and special-DI counts. The pages reach the device over one
 * of three transports: doCommPower sends HTTP on a new thread and routes the reply through
 * updatePages; MQTT answers come in through mqttMessageArrived; relay-server controls go through
 * cntSendCtrlCmd, a single-thread executor and cntOnReply. Every path finishes on the main thread,
 * closes the progress dialog and reports failures through showError. onDestroy takes all three
 * transports down.
 */
package com.brisalio.ipower;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Controls one saved device, the row whose _id comes in the extra "DevID": basic control,
 * advanced control and schedules, plus DO and special-DI pages for devices that have them.
 */
public class DeviceCtrlActivity extends FragmentActivity {

	String m_devId;
	MyDevData m_myDevData;
	/**
	 * The record that every transport and page acts on, looked up once from m_devId.
	 */
	IPDeviceExt m_devExt;
	// OPENWRT firmware newer than this reports its clock over the cloud.
	String m_openwrt_targetVersion = "1.0.0";
	MqttAndroidClient m_mqttAndroidClient;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	ProgressDialog m_progressDlg;
	AlertDialog m_errDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_devId = getIntent().getStringExtra("DevID");
		m_myDevData = ((IPowerApplication) getApplication()).getMyDev();
		m_devExt = m_myDevData.getDataById(m_devId);
		setTitle(m_devExt.dev_alias);
		setContentView(R.layout.activity_device_ctrl);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// An offscreen limit of count-1 keeps every page alive, so the pager creates every
		// fragment up front and the adapter's fields are filled before replies come in.
		mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount() - 1);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// Called after the adapter is set, because a successful subscribe calls into the pages.
		mqttConnect();
	}

	@Override
	protected void onDestroy() {
		mqttDisconnect();
		dismissProgressDlg();
		cntClose();
		super.onDestroy();
	}

	/** Shows the wait dialog until a reply arrives; the pages call it from their timers too. */
	public void showProgressDlg() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any earlier dialog is closed first, so repeated calls from page timers never
				// stack dialogs.
				dismissProgressDlg();
				if (!isFinishing())
					m_progressDlg = ProgressDialog.show(DeviceCtrlActivity.this, getString(R.string.searching),
							getString(R.string.waiting), true, true);
			}
		});
	}

	void dismissProgressDlg() {
		if (m_progressDlg != null && m_progressDlg.isShowing())
			m_progressDlg.dismiss();
		// Cleared even when the dialog was not showing, so the next check starts from null.
		m_progressDlg = null;
	}

	// Transports: HTTP, MQTT and the P2P relay.
	/**
	 * ctrlType 0: sends command cmd to the device over HTTP, off the main thread, with the stored
	 * user and password as basic auth, and hands the parsed reply to the pages on the main thread.
	 * A command the device's chip has no URL for sends nothing.
	 */
	public void doCommPower(final IPDeviceExt dev, final int cmd, final String args) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// ip[0] is the address to use, or null when there is none; ip[1] goes into the
				// error text in that case.
				String[] ip = dev.getAccessDeviceIP();
				String reply = null, err = null;
				if (ip[0] == null)
					err = ip[1] + " " + getString(R.string.no_ip);
				else try {
					// LAN addresses are stored without the HTTP port; WAN ones already end in ":port".
					String url = dev.getHttpCmdString(cmd, ip[0].indexOf(':') < 0 ? ip[0] + ":" + dev.httpPort : ip[0], args);
					if (url == null)
						return;
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// After 5 s without a connection or data, SocketTimeoutException is thrown and
					// the user sees the timeout message.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					// NO_WRAP keeps the Base64 on one line, as a header value needs.
					conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((dev.username + ":" + dev.password).getBytes(), Base64.NO_WRAP));
					// getResponseCode performs the request; a status such as 401 becomes an
					// IOException, so the user sees the connect error followed by "401
					// Unauthorized".
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
						throw new IOException(conn.getResponseCode() + " " + conn.getResponseMessage());
					// The "\\A" delimiter makes next() return the whole body; an empty body gives
					// "".
					Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
					reply = in.hasNext() ? in.next() : "";
					in.close();
				} catch (SocketTimeoutException e) {
					err = getString(R.string.err_msg_timeout);
				} catch (IOException e) {
					err = getString(R.string.err_msg_connect) + ": " + e.getMessage();
				}
				// The title is the device-info label when there is no address and the device alias
				// otherwise.
				final String text = reply, error = err, title = ip[0] == null ? getString(R.string.get_device_info) : dev.dev_alias;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgressDlg();
						// The dialog is still closed, but pages and errors are skipped once the
						// activity is finishing.
						if (isFinishing())
							return;
						// reply is non-null exactly when the request succeeded, even with an empty
						// body.
						if (text != null)
							updatePages(dev, cmd, text);
						else
							showError(title, error);
					}
				});
			}
		}).start();
	}

	/** Tells the user of a failed request, in one error dialog at a time. */
	void showError(String title, String error) {
		// A failure that happens while an error dialog is showing is dropped, not queued.
		if (m_errDlg == null || !m_errDlg.isShowing())
			m_errDlg = new AlertDialog.Builder(this).setTitle(title).setMessage(error)
					.setPositiveButton(R.string.close, null).setIcon(R.drawable.error).show();
	}

	/** Shows a reply on the pages that exist; a set command's reply holds the state it changed. */
	void updatePages(IPDeviceExt dev, int cmd, String reply) {
		// Each fragment field stays null until the pager creates that page, which is why every
		// update checks for null.
		SectionsPagerAdapter pages = mSectionsPagerAdapter;
		switch (cmd) {
		case IPDevice.HTTP_CMD_GET_POWER:
		case IPDevice.HTTP_CMD_SET_POWER:
		case IPDevice.HTTP_CMD_SET_POWER_CYCLE:
		case IPDevice.HTTP_CMD_SET_ALL_POWER:
			// Set commands use the same parser as the get, because their reply holds the resulting
			// state.
			int[] state = dev.checkPowerStatus(reply);
			if (pages.baseCtrlFragment != null)
				pages.baseCtrlFragment.updatePowerState(state);
			if (pages.advCtrlFragment != null)
				pages.advCtrlFragment.updatePowerState(state);
			break;
		case IPDevice.HTTP_CMD_GET_POWER_NAME:
			String[] names = dev.checkPowerName(reply);
			if (pages.baseCtrlFragment != null)
				pages.baseCtrlFragment.updatePowerName(names);
			if (pages.advCtrlFragment != null)
				pages.advCtrlFragment.updatePowerName(names);
			break;
		case IPDevice.HTTP_CMD_GET_TEMPRETURE:
			if (pages.baseCtrlFragment != null)
				pages.baseCtrlFragment.updateTempreture(dev.checkPowerTempreture(reply));
			break;
		case IPDevice.HTTP_CMD_GET_CURRENT:
			if (pages.baseCtrlFragment != null)
				pages.baseCtrlFragment.updateCurrent(dev.checkPowerCurrent(reply));
			break;
		case IPDevice.HTTP_CMD_GET_POWER_USB:
		case IPDevice.HTTP_CMD_SET_POWER_USB:
			IPDevice.UsbPowerStatus usb = dev.checkUsbPowerStatus(reply);
			if (pages.baseCtrlFragment != null)
				pages.baseCtrlFragment.updateUsbPowerState(usb.urNum, usb.urValues);
			break;
		case IPDevice.HTTP_CMD_GET_SCHEDULE:
		case IPDevice.HTTP_CMD_DEL_SCHEDULE:
		case IPDevice.HTTP_CMD_SET_SCHEDULE:
			if (pages.scheduleFragment != null)
				pages.scheduleFragment.updateSchedule(dev.checkSchedule(reply));
			break;
		case IPDevice.HTTP_CMD_GET_TIME:
			if (pages.scheduleFragment != null)
				pages.scheduleFragment.updateTime(dev.getTime(reply));
			break;
		case IPDevice.HTTP_CMD_GET_DI:
		case IPDevice.HTTP_CMD_SET_DI_ACT1:
		case IPDevice.HTTP_CMD_SET_DI_ACT2:
		case IPDevice.HTTP_CMD_SET_DI_ACT3:
		case IPDevice.HTTP_CMD_SET_DI_ACT4:
		case IPDevice.HTTP_CMD_SET_DI_REPEAT:
			if (pages.baseCtrlFragment != null)
				pages.baseCtrlFragment.updateDi(dev.checkDi(reply));
			break;
		case IPDevice.HTTP_CMD_GET_SPDI:
		case IPDevice.HTTP_CMD_SET_DI_FILTER:
		case IPDevice.HTTP_CMD_SET_SPDI:
			if (pages.spdiFragment != null)
				pages.spdiFragment.updateSPDi(dev.checkSPDi(reply));
			break;
		case IPDevice.HTTP_CMD_GET_DO:
		case IPDevice.HTTP_CMD_SET_DO_PULSE_WIDTH:
		case IPDevice.HTTP_CMD_SET_DO:
			if (pages.doFragment != null)
				pages.doFragment.updateDo(dev.checkDo(reply));
			break;
		}
	}

	// MQTT (ctrlType 1 on MT7688/ESP32). Topics per device MAC: ipower/<MAC>/cmd carries the
	// pages' commands to the device; the device answers on ipower/<MAC>/ack and tells its online
	// state on ipower/<MAC>/status. Each answer is "cmd=<command> OK,<key=value>,...,digest=<hex>",
	// the digest being the HMAC-SHA256 of all before ",digest=", keyed with the device's password.
	static final String TAG = "DeviceCtrlActivity";

	String mqttTopic(String kind) {
		return "ipower/" + m_devExt.devMac + "/" + kind;
	}

	/** Connects to the broker for a device controlled over MQTT, then refreshes the pages. */
	void mqttConnect() {
		// Only ctrlType 1 devices whose chip supports MQTT create a client; for all others
		// m_mqttAndroidClient stays null.
		if (m_devExt.ctrlType != 1 || !m_devExt.bSupportMqtt())
			return;
		// The broker comes from the "mqtt_server" setting, with CNT.P2P_SERVER1_IP as the default,
		// over plain TCP on port 1883.
		String host = getSharedPreferences("my_setting", MODE_PRIVATE).getString("mqtt_server", CNT.P2P_SERVER1_IP);
		m_mqttAndroidClient = new MqttAndroidClient(getApplicationContext(), "tcp://" + host + ":1883",
				MqttClient.generateClientId());
		m_mqttAndroidClient.setCallback(new MqttCallback() {
			@Override
			public void connectionLost(Throwable cause) {
			}

			@Override
			public void messageArrived(String topic, MqttMessage message) {
				// The payload is decoded with the platform's default charset.
				mqttMessageArrived(new String(message.getPayload()));
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		try {
			m_mqttAndroidClient.connect(null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					try {
						// Subscribes to both the ack and status topics at QoS 1 in one call.
						m_mqttAndroidClient.subscribe(new String[] { mqttTopic("ack"), mqttTopic("status") },
								new int[] { CNT.QOS1, CNT.QOS1 }, null, new IMqttActionListener() {
							@Override
							public void onSuccess(IMqttToken asyncActionToken) {
								// The pages' first requests found the client not yet connected; ask again.
								mSectionsPagerAdapter.baseCtrlFragment.refreshCtrlDlg(m_devExt);
								mSectionsPagerAdapter.scheduleFragment.getSchedule(m_devExt);
								// The DO page exists only for devices that have outputs, so it is
								// the one page checked here.
								if (mSectionsPagerAdapter.doFragment != null)
									mSectionsPagerAdapter.doFragment.Refresh(m_devExt);
							}

							@Override
							public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
								Log.e(TAG, "subscribe: " + exception);
							}
						});
					} catch (MqttException e) {
						Log.e(TAG, e.toString());
					}
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					Log.e(TAG, "connect: " + exception);
				}
			});
		} catch (MqttException e) {
			Log.e(TAG, e.toString());
		}
	}

	void mqttDisconnect() {
		if (m_mqttAndroidClient == null)
			return;
		try {
			// disconnect also closes the client in the service
			if (m_mqttAndroidClient.isConnected())
				m_mqttAndroidClient.disconnect();
			else
				m_mqttAndroidClient.close();
		} catch (MqttException e) {
			Log.e(TAG, e.toString());
		}
	}

	/** Sends a page's command to the device; nothing is sent while the client is not connected. */
	public void publishMessage(int qos, String payload) {
		if (!m_mqttAndroidClient.isConnected())
			return;
		try {
			// The retained flag is false, so the broker keeps no copy and a device that connects
			// later never receives an old command.
			m_mqttAndroidClient.publish(mqttTopic("cmd"), payload.getBytes(), qos, false);
		} catch (MqttException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Recognises a device's answer and shows what it holds on the pages that exist. An answer the
	 * code does not know, or whose digest does not match, changes nothing.
	 */
	void mqttMessageArrived(String msg) {
		int cmd = m_devExt.mqttCheckWhatCmd(msg, true, m_devExt.password);
		if (cmd == -1)
			return;
		BaseCtrlFragment base = mSectionsPagerAdapter.baseCtrlFragment;
		AdvCtrlFragment adv = mSectionsPagerAdapter.advCtrlFragment;
		switch (cmd) {
		case CNT.P2PCTRL_GETINFO:
			String[] names = m_devExt.cntCheckPowerName(msg);
			base.updatePowerName(names);
			adv.updatePowerName(names);
			// Temperature and current are read only on devices that can measure them.
			if (m_devExt.canGetTempreture())
				base.updateTempreture(m_devExt.cntCheckPowerTempreture(msg));
			if (m_devExt.canGetCurrent())
				base.updateCurrent(m_devExt.cntCheckPowerCurrent(msg));
			IPDevice.UsbPowerStatus usb = m_devExt.cntCheckUsbPowerStatus(msg);
			base.updateUsbPowerState(usb.urNum, usb.urValues);
			// getinfo holds the relay states too
		case CNT.P2PCTRL_GETPOWER:
		case CNT.P2PCTRL_SETPOWER:
		case CNT.P2PCTRL_SETPOWER_SIMUL:
		case CNT.P2PCTRL_SETPOWER_CYCLE:
			int[] state = m_devExt.cntCheckPowerStatus(msg);
			base.updatePowerState(state);
			adv.updatePowerState(state);
			break;
		case CNT.P2PCTRL_SETPOWER_USB:
			usb = m_devExt.cntCheckUsbPowerStatus(msg);
			base.updateUsbPowerState(usb.urNum, usb.urValues);
			break;
		case CNT.P2PCTRL_GETDI:
		case CNT.P2PCTRL_SETDI_ACTION:
		case CNT.P2PCTRL_SETDI_REPEAT:
		case CNT.P2PCTRL_SETDI_MODE:
		case CNT.P2PCTRL_SETDI_FILTER:
		case CNT.P2PCTRL_SETDI_COUNT:
		case CNT.P2PCTRL_SETDI_METER1:
		case CNT.P2PCTRL_SETDI_METER2:
		case CNT.P2PCTRL_SET_SPDI:
			// DI state goes to the basic page only for devices with DIs, and special-DI state only
			// to an existing special-DI page.
			if (m_devExt.getDiNum() > 0)
				base.updateDi(m_devExt.checkDi(msg));
			if (mSectionsPagerAdapter.spdiFragment != null)
				mSectionsPagerAdapter.spdiFragment.updateSPDi(m_devExt.checkSPDi(msg));
			break;
		case CNT.P2PCTRL_GETSCHEDULE:
		case CNT.P2PCTRL_SETSCHEDULE:
		case CNT.P2PCTRL_DEL_SCHEDULE:
			ScheduleFragment sch = mSectionsPagerAdapter.scheduleFragment;
			// The answer also carries the device clock, so the list and the time are refreshed
			// together.
			sch.updateSchedule(m_devExt.cntCheckSchedule(sch.getScheduleList(), msg));
			sch.updateTime(m_devExt.cntGetTime(msg));
			break;
		case CNT.P2PCTRL_GETDO:
		case CNT.P2PCTRL_SETDO:
		case CNT.P2PCTRL_SETDO_PERIOD:
			if (mSectionsPagerAdapter.doFragment != null)
				mSectionsPagerAdapter.doFragment.updateDo(m_devExt.checkDo(msg));
			break;
		case CNT.P2PCTRL_GET_ONLINE:
			// A device reported as offline gets a short toast.
			if (!m_devExt.mqttCheckOnline(msg))
				Toast.makeText(this, R.string.err_msg_connect, Toast.LENGTH_SHORT).show();
			break;
		}
		// Any recognised answer closes the wait dialog; an unrecognised one returned earlier and
		// leaves it open.
		dismissProgressDlg();
	}

	// P2P relay server (ctrlType 1 on RALINK and TIFA): requests run one at a time on
	// m_cntExecutor through CntClient; every answer comes back to cntOnReply on the main thread.
	CntClient m_cntClient;
	/**
	 * A single thread, so relay requests run one at a time and in order, as CntClient needs.
	 */
	ExecutorService m_cntExecutor;
	// Controls sent and not yet answered; the last answer closes the progress dialog.
	int m_cntPending = 0;
	// After an error, the controls queued until then are dropped: one message per error.
	volatile int m_cntQueued = 0;
	/**
	 * Written and read only on the executor thread; it holds the value m_cntQueued had when the
	 * last error happened.
	 */
	int m_cntDropUntil = 0;

	public void cntSendCtrlCmd(final IPDeviceExt dev, final int type, final String text) {
		// after onDestroy closed the client, a page's late timer sends nothing
		if (m_cntExecutor != null && m_cntExecutor.isShutdown())
			return;
		if (m_cntClient == null) {
			// The relay host comes from the "p2p_server" setting, with CNT.P2P_SERVER1_IP as the
			// default.
			String server = getSharedPreferences("my_setting", MODE_PRIVATE).getString("p2p_server", CNT.P2P_SERVER1_IP);
			// The client's own MAC is a random 48-bit value written as 12 upper-case hex digits,
			// made once per screen.
			m_cntClient = new CntClient(server, String.format("%012X", new Random().nextLong() & 0xFFFFFFFFFFFFL));
			m_cntExecutor = Executors.newSingleThreadExecutor();
		}
		// Counted here and decremented in cntOnReply, both on the main thread, so no locking is
		// needed.
		m_cntPending++;
		// For example: controls 1, 2 and 3 are queued and 1 fails. m_cntDropUntil becomes 3, so 2
		// and 3 skip the network and reply with no answer and no error, still lowering
		// m_cntPending. Control 4, queued later, runs.
		final int seq = ++m_cntQueued;
		m_cntExecutor.execute(new Runnable() {
			@Override
			public void run() {
				stServerToClient reply = null;
				String error = null;
				if (seq > m_cntDropUntil) {
					try {
						reply = m_cntClient.control(dev, type, text);
						// simpleMsg is read whatever the type, but it is only used when the type
						// is SIMPLEMSG.
						String msg = CntClient.getText(reply.message.simpleMsg);
						// Only these two texts count as errors; any other SIMPLEMSG, such as a
						// failed login, ends with no message.
						if (reply.iMessageType == CNT.SIMPLEMSG && (msg.equals(CNT.MSG_WRONG_AUTH) || msg.equals(CNT.MSG_NOT_FOUND)))
							error = msg;
					} catch (SocketTimeoutException e) {
						error = getString(R.string.err_msg_timeout);
					} catch (IOException e) {
						error = getString(R.string.err_msg_connect);
					}
					if (error != null)
						m_cntDropUntil = m_cntQueued;
				}
				final stServerToClient s2c = reply;
				final String msg = error;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cntOnReply(dev, s2c, msg);
					}
				});
			}
		});
	}

	void cntOnReply(IPDeviceExt dev, stServerToClient reply, String error) {
		// Clamped at zero so extra replies can never push the count below zero.
		if (--m_cntPending <= 0) {
			m_cntPending = 0;
			dismissProgressDlg();
		}
		// An error is not shown once the activity is finishing; an answer is shown only when there
		// was no error.
		if (error != null && !isFinishing())
			showError(dev.dev_alias, error);
		else if (error == null && reply != null && reply.iMessageType == CNT.P2PACK)
			cntShowAck(dev, CntClient.getText(reply.message.controlAckMsg.strAck));
	}

	/** Parses a device's answer with the cnt* parsers and shows it on the pages that exist. */
	void cntShowAck(IPDeviceExt dev, String ack) {
		BaseCtrlFragment base = mSectionsPagerAdapter.baseCtrlFragment;
		AdvCtrlFragment adv = mSectionsPagerAdapter.advCtrlFragment;
		// A page whose view has not been created yet (m_rootView null) is treated as if it did not
		// exist.
		if (base != null && base.m_rootView == null)
			base = null;
		if (adv != null && adv.m_rootView == null)
			adv = null;
		// Relay answers are classified with the flag false and no password, whereas MQTT answers
		// pass true and the device password.
		switch (dev.cntCheckWhatCmd(ack, false, null)) {
		case CNT.P2PCTRL_GETINFO:
			if (base != null && dev.canGetTempreture())
				base.updateTempreture(dev.cntCheckPowerTempreture(ack));
			if (base != null && dev.canGetCurrent())
				base.updateCurrent(dev.cntCheckPowerCurrent(ack));
			if (base != null)
				base.updatePowerName(dev.cntCheckPowerName(ack));
			if (adv != null)
				adv.updatePowerName(dev.cntCheckPowerName(ack));
			// the power states follow as for GETPOWER
		case CNT.P2PCTRL_GETPOWER:
			int[] state = dev.cntCheckPowerStatus(ack);
			if (base != null)
				base.updatePowerState(state);
			if (adv != null)
				adv.updatePowerState(state);
			break;
		case CNT.P2PCTRL_GETTEMP:
			if (base != null)
				base.updateTempreture(dev.cntCheckPowerTempreture(ack));
			break;
		case CNT.P2PCTRL_GETCURRENT:
			if (base != null)
				base.updateCurrent(dev.cntCheckPowerCurrent(ack));
			break;
		}
	}

	void cntClose() {
		if (m_cntExecutor != null)
			m_cntExecutor.shutdownNow();
		if (m_cntClient != null)
			m_cntClient.close();
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		BaseCtrlFragment baseCtrlFragment;
		AdvCtrlFragment advCtrlFragment;
		ScheduleFragment scheduleFragment;
		DoFragment doFragment;
		SpdiFragment spdiFragment;
		/**
		 * The pages' title string ids in pager order; they also act as the keys that getItem
		 * switches on.
		 */
		final List<Integer> pages = new ArrayList<Integer>();

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			pages.add(R.string.title_basic);
			pages.add(R.string.title_advanced);
			pages.add(R.string.title_schedule);
			// The DO and special-DI pages are appended only when the device has them, so their
			// positions vary from device to device.
			if (m_devExt.getDoNum() > 0)
				pages.add(R.string.title_do);
			if (m_devExt.getSpDiNum() > 0)
				pages.add(R.string.title_spdi);
		}

		@Override
		public Fragment getItem(int position) {
			switch (pages.get(position)) {
			case R.string.title_basic:
				// The created fragment is kept so replies can reach it; FragmentPagerAdapter calls
				// getItem only for a position that has no fragment yet.
				return baseCtrlFragment = new BaseCtrlFragment();
			case R.string.title_advanced:
				return advCtrlFragment = new AdvCtrlFragment();
			case R.string.title_schedule:
				return scheduleFragment = new ScheduleFragment();
			case R.string.title_do:
				return doFragment = new DoFragment();
			default:
				// title_spdi is the only id left for this branch.
				return spdiFragment = new SpdiFragment();
			}
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(pages.get(position));
		}
	}
}
