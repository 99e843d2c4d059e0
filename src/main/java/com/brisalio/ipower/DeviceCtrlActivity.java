package com.brisalio.ipower;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import org.eclipse.paho.android.service.MqttAndroidClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls one saved device, the row whose _id comes in the extra "DevID": basic control,
 * advanced control and schedules, plus DO and special-DI pages for devices that have them.
 */
public class DeviceCtrlActivity extends FragmentActivity {

	String m_devId;
	MyDevData m_myDevData;
	IPDeviceExt m_devExt;
	// OPENWRT firmware newer than this reports its clock over the cloud.
	String m_openwrt_targetVersion = "1.0.0";
	MqttAndroidClient m_mqttAndroidClient;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	ProgressDialog m_progressDlg;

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
		mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount() - 1);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	@Override
	protected void onDestroy() {
		dismissProgressDlg();
		super.onDestroy();
	}

	/** Shows the wait dialog until a reply arrives; the pages call it from their timers too. */
	public void showProgressDlg() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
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
		m_progressDlg = null;
	}

	// Transports: written with the control issues (HTTP, MQTT, P2P relay).
	public void doCommPower(IPDeviceExt dev, int cmd, String args) {
	}

	public void publishMessage(int qos, String payload) {
	}

	public void cntSendCtrlCmd(IPDeviceExt dev, int type, String text) {
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		BaseCtrlFragment baseCtrlFragment;
		AdvCtrlFragment advCtrlFragment;
		ScheduleFragment scheduleFragment;
		DoFragment doFragment;
		SpdiFragment spdiFragment;
		final List<Integer> pages = new ArrayList<Integer>();

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			pages.add(R.string.title_basic);
			pages.add(R.string.title_advanced);
			pages.add(R.string.title_schedule);
			if (m_devExt.getDoNum() > 0)
				pages.add(R.string.title_do);
			if (m_devExt.getSpDiNum() > 0)
				pages.add(R.string.title_spdi);
		}

		@Override
		public Fragment getItem(int position) {
			switch (pages.get(position)) {
			case R.string.title_basic:
				return baseCtrlFragment = new BaseCtrlFragment();
			case R.string.title_advanced:
				return advCtrlFragment = new AdvCtrlFragment();
			case R.string.title_schedule:
				return scheduleFragment = new ScheduleFragment();
			case R.string.title_do:
				return doFragment = new DoFragment();
			default:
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
