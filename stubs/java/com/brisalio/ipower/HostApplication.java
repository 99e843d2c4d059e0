/*
 * Writes local server addresses into the my_setting preferences before IPowerApplication starts.
 */
package com.brisalio.ipower;

import android.content.SharedPreferences;

/**
 * Stand-in host part (not the product's code): before the app starts, points every server the
 * app reads from its "my_setting" preferences at this machine, so that nothing leaves it.
 * Robolectric runs the app with it through @Config(application = HostApplication.class).
 */
public class HostApplication extends IPowerApplication {
	public static final String LOCAL = "127.0.0.1";

	@Override
	public void onCreate() {
		SharedPreferences.Editor e = getSharedPreferences("my_setting", MODE_PRIVATE).edit();
		e.putString("ip_server", LOCAL);
		e.putString("lan_broadcast", "127.255.255.255");
		e.putString("mqtt_server", LOCAL);
		e.putString("p2p_server", LOCAL);
		e.commit();
		super.onCreate();
	}
}
