/*
 * Callback contract for delivering a list of discovered Android NSD services.
 */
package com.brisalio.ipower;

import android.net.nsd.NsdServiceInfo;

import java.util.List;

public interface BonjourInfoCallBack {
	public void msgBonjourCallback(final List<NsdServiceInfo> slist);
}
