package com.brisalio.ipower.stubs;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in (not the product's code): the MQTT side of the IP power devices PowerDeviceStub plays.
 * Each device marked mqtt=on connects to the broker on 127.0.0.1:1883 (a Paho mqttv3 client),
 * takes the app's commands on ipower/MAC/cmd, carries them out on its Device and answers on
 * ipower/MAC/ack with "cmd=COMMAND OK,STATE,digest=HEX": STATE is the state the command reads or
 * changed, in the text the app's cnt and check parsers read; HEX is the HMAC-SHA256 of all before
 * ",digest=", keyed with the device's password. It tells "status=online" on ipower/MAC/status
 * (retained; "offline" as its will and when stopped).
 */
public class MqttSide {
	final Map<MqttClient, Device> clients = new LinkedHashMap<MqttClient, Device>();

	public MqttSide(List<Device> devices) throws MqttException {
		for (Device dev : devices)
			if ("on".equals(dev.get("mqtt")))
				clients.put(new MqttClient("tcp://127.0.0.1:1883", "ipower-" + dev.mac + "-" + System.nanoTime(), new MemoryPersistence()), dev);
	}

	/** Connects every device; one the broker does not take is left out with a message. */
	public MqttSide start() {
		for (final Map.Entry<MqttClient, Device> e : clients.entrySet()) {
			final MqttClient client = e.getKey();
			final Device dev = e.getValue();
			MqttConnectOptions options = new MqttConnectOptions();
			options.setWill(topic(dev, "status"), signed(dev, "cmd=getonline OK,status=offline"), 1, true);
			try {
				client.connect(options);
				client.subscribe(topic(dev, "cmd"), 1, new IMqttMessageListener() {
					@Override
					public void messageArrived(String topic, MqttMessage message) throws Exception {
						String text = answer(dev, new String(message.getPayload(), StandardCharsets.UTF_8));
						// MqttTopic.publish does not wait for the broker, as a client's callback must not.
						if (text != null)
							client.getTopic(topic(dev, "ack")).publish(signed(dev, text), 0, false);
					}
				});
				client.publish(topic(dev, "status"), signed(dev, "cmd=getonline OK,status=online"), 1, true);
			} catch (MqttException ex) {
				System.err.println("MQTT side of " + dev.mac + ": " + ex);
			}
		}
		return this;
	}

	public void stop() {
		for (Map.Entry<MqttClient, Device> e : clients.entrySet()) {
			try {
				if (e.getKey().isConnected()) {
					e.getKey().publish(topic(e.getValue(), "status"), signed(e.getValue(), "cmd=getonline OK,status=offline"), 1, true);
					e.getKey().disconnect();
				}
				e.getKey().close();
			} catch (MqttException ex) {
				System.err.println("MQTT side of " + e.getValue().mac + ": " + ex);
			}
		}
	}

	static String topic(Device dev, String kind) {
		return "ipower/" + dev.mac + "/" + kind;
	}

	static byte[] signed(Device dev, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(dev.get("password").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder sb = new StringBuilder(text).append(",digest=");
			for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Carries out one command ("cmd=setpower&p61=1", "cmd=setdo+mode1=1", ...) and gives the answer, or null. */
	static String answer(Device dev, String command) throws Exception {
		Map<String, String> p = Device.params(command);
		String cmd = p.get("cmd");
		String state;
		synchronized (dev) {
			switch (String.valueOf(cmd)) {
			case "getinfo":
				state = usb(dev) + "," + HttpSide.power(dev);
				if (dev.currents.length > 0)
					state += "," + HttpSide.list("c6", "", dev.currents);
				state += ",pn=" + Device.join(dev.portNames);
				if (dev.temperature != null)
					state += ",temperature=" + dev.temperature;
				break;
			case "setpower":
			case "setpower_simul":
				dev.setPower(p);
				state = HttpSide.power(dev);
				break;
			case "setpowercycle":
				dev.powerCycle(p);
				state = HttpSide.power(dev);
				break;
			case "setpower_usb":
				dev.setUsb(p);
				state = usb(dev);
				break;
			case "setdi_action":
				dev.setDiAction(Integer.parseInt(p.get("di")), p);
				state = HttpSide.di(dev);
				break;
			case "setdi_repeat":
				dev.setDiRepeat(p);
				state = HttpSide.di(dev);
				break;
			case "setspdi":
				dev.setSpdi(p);
				state = HttpSide.di(dev);
				break;
			case "setdi_filter":
				dev.setFilter(p);
				state = HttpSide.di(dev);
				break;
			case "getdi":
				state = HttpSide.di(dev);
				break;
			case "setdo":
				dev.setDo(p);
				state = HttpSide.dos(dev);
				break;
			case "setdo_period":
				dev.setDoPeriod(p);
				state = HttpSide.dos(dev);
				break;
			case "getdo":
				state = HttpSide.dos(dev);
				break;
			case "setschedule":
				dev.setSchedule(p);
				state = schedules(dev);
				break;
			case "del_schedule":
				dev.deleteSchedule(Integer.parseInt(p.get("schedule")));
				state = schedules(dev);
				break;
			case "getschedule":
				state = schedules(dev);
				break;
			default:
				return null;
			}
		}
		return "cmd=" + cmd + " OK," + state;
	}

	/** USB ports, "ur_num=2,ur1=1,ur2=0", as cntCheckUsbPowerStatus reads them. */
	static String usb(Device dev) {
		return "ur_num=" + dev.usb.length + (dev.usb.length > 0 ? "," + HttpSide.list("ur", "", Device.join(dev.usb).split(";")) : "");
	}

	/**
	 * Schedules as cntCheckSchedule reads them: "schI=" + 2-digit index + 33 characters and
	 * "schIt=" + cycle times for I = 0..; a free slot (35 zeros) while fewer than 30; then the
	 * clock as "timestamp=" + seconds, the device's wall clock read as UTC (cntGetTime shows it so).
	 */
	static String schedules(Device dev) throws Exception {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (; i < dev.schedules.size(); i++)
			sb.append(String.format("sch%d=%02d%s,sch%dt=%s,", i, i + 1, dev.schedules.get(i)[0], i, dev.schedules.get(i)[1]));
		if (i < 30)
			sb.append(String.format("sch%d=%035d,", i, 0));
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sb + "timestamp=" + utc.parse(dev.clock()).getTime() / 1000;
	}
}
