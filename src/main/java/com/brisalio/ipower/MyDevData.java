/*
 * Stores discovered power devices in a local SQLite table keyed by a unique MAC address, with each
 * device filed under a named group. The inner helper creates the single table and recreates it on
 * a schema version change. Every public method then opens a database from that shared helper, runs
 * one query, insert, update or delete, and closes it again. The two exceptions are getAllDatas and
 * queryByGroup, which return open cursors. Devices go in through addData, get network fields
 * refreshed through updateData and control settings through updatePowerData, and come back out as
 * an IPDeviceExt via getDataById.
 */
package com.brisalio.ipower;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MyDevData {

	public static final String COL_ID = "_id";
	public static final String COL_GROUP = "group_name";
	public static final String COL_MAC = "mac";
	public static final String COL_NAME = "name";
	public static final String COL_PASSWORD = "password";
	public static final String COL_USERNAME = "username";
	public static final String COL_WAN_IP = "wan_ip";
	public static final String COL_ETH_IP = "eth_ip";
	public static final String COL_WIFI_IP = "wifi_ip";
	public static final String COL_ETH_NETMASK = "eth_netmask";
	public static final String COL_ETH_GATEWAY = "eth_gateway";
	public static final String COL_WIFI_NETMASK = "wifi_netmask";
	public static final String COL_WIFI_GATEWAY = "wifi_gateway";
	public static final String COL_ETH_DHCP_STATE = "eth_dhcp";
	public static final String COL_WIFI_DHCP_STATE = "wifi_dhcp";
	public static final String COL_HTTP_PORT = "http_port";
	public static final String COL_REMARK1 = "remark1";
	public static final String COL_REMARK2 = "remark2";
	public static final String COL_REMARK3 = "remark3";
	public static final String COL_REMARK4 = "remark4";
	public static final String COL_REMARK5 = "remark5";
	public static final String COL_UPDATE_WANIP_TIME = "update_wanip_time";
	
	
	public static final String COL_DEV_ALIAS = "dev_alias";
	public static final String COL_PORT1_ALIAS = "port1_alias";
	public static final String COL_PORT2_ALIAS = "port2_alias";
	public static final String COL_PORT3_ALIAS = "port3_alias";
	public static final String COL_PORT4_ALIAS = "port4_alias";
	public static final String COL_PORT5_ALIAS = "port5_alias";
	public static final String COL_PORT6_ALIAS = "port6_alias";
	public static final String COL_PORT7_ALIAS = "port7_alias";
	public static final String COL_PORT8_ALIAS = "port8_alias";
	public static final String COL_POWER1_CTIME = "power1_ctime";
	public static final String COL_POWER2_CTIME = "power2_ctime";
	public static final String COL_POWER3_CTIME = "power3_ctime";
	public static final String COL_POWER4_CTIME = "power4_ctime";
	public static final String COL_POWER5_CTIME = "power5_ctime";
	public static final String COL_POWER6_CTIME = "power6_ctime";
	public static final String COL_POWER7_CTIME = "power7_ctime";
	public static final String COL_POWER8_CTIME = "power8_ctime";
	public static final String COL_BACKUP_INT1 = "backup_int1";
	public static final String COL_BACKUP_INT2 = "backup_int2";
	public static final String COL_BACKUP_STR1 = "backup_str1";  // for iPower version
	public static final String COL_BACKUP_STR2 = "backup_str2";
	public static final String COL_NET_ACCESS="net_access";
	public static final String COL_CTRL_TYPE="ctrl_type";
	public static final String COL_DEV_TYPE = "dev_type";
	private static final String TAG = "MyDevData";
	
	static final String DATABASE = "mydev.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops the
	 * table and with it every saved device.
	 */
	static final int VERSION = 6;
	static final String TABLE = "mydev";
	
	/**
	 * One helper serves the whole object; each method asks it for a readable or writable database
	 * rather than holding one open between calls.
	 */
	private final DbHelper dbHelper;
	
	/**
	 * Owns the schema: the column order written in onCreate is the order test() reads by position,
	 * so the two must change together.
	 */
	class DbHelper extends SQLiteOpenHelper
	{
		public DbHelper(Context context) {
			super(context, DATABASE, null, VERSION);
		}

		/**
		 * A failure here is only logged, so a broken CREATE statement leaves the database with no
		 * table and later queries fail instead.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "Creating database:"+DATABASE);
			try
			{	
				// _id is AUTOINCREMENT and mac is UNIQUE; the UNIQUE constraint is what makes
				// CONFLICT_REPLACE in insertOrReplace and addData replace an existing row for the
				// same MAC.
				String sql = "create table "+TABLE+" ("
						+ COL_ID+" integer primary key AUTOINCREMENT, "
						+ COL_MAC+" text UNIQUE, "
						+ COL_GROUP+" text, "
						+ COL_NAME+" text, "
						+ COL_DEV_TYPE+" text, "
						+ COL_NET_ACCESS+" integer, "
						+ COL_CTRL_TYPE+" integer, "
						+ COL_ETH_IP+" text, "
						+ COL_WIFI_IP+" text, "
						+ COL_WAN_IP+" text, "
						+ COL_ETH_NETMASK+" text, "
						+ COL_ETH_GATEWAY+" text, "
						+ COL_ETH_DHCP_STATE+" text, "
						+ COL_WIFI_NETMASK+" text, "
						+ COL_WIFI_GATEWAY+" text, "
						+ COL_WIFI_DHCP_STATE+" text, "
						+ COL_HTTP_PORT+" integer, "
						+ COL_REMARK1+" text, "
						+ COL_REMARK2+" text, "
						+ COL_REMARK3+" text, "
						+ COL_REMARK4+" text, "
						+ COL_REMARK5+" text, "
						+ COL_UPDATE_WANIP_TIME+" integer, "
						+ COL_DEV_ALIAS+" text, "
						+ COL_USERNAME+" text, "
						+ COL_PASSWORD+" text, "
						+ COL_PORT1_ALIAS+" text, "
						+ COL_PORT2_ALIAS+" text, "
						+ COL_PORT3_ALIAS+" text, "
						+ COL_PORT4_ALIAS+" text, "
						+ COL_PORT5_ALIAS+" text, "
						+ COL_PORT6_ALIAS+" text, "
						+ COL_PORT7_ALIAS+" text, "
						+ COL_PORT8_ALIAS+" text, "
						+ COL_POWER1_CTIME+" integer, "
						+ COL_POWER2_CTIME+" integer, "
						+ COL_POWER3_CTIME+" integer, "
						+ COL_POWER4_CTIME+" integer, "
						+ COL_POWER5_CTIME+" integer, "
						+ COL_POWER6_CTIME+" integer, "
						+ COL_POWER7_CTIME+" integer, "
						+ COL_POWER8_CTIME+" integer, "
						+ COL_BACKUP_INT1+" integer, "
						+ COL_BACKUP_INT2+" integer, "
						+ COL_BACKUP_STR1+" text, "
						+ COL_BACKUP_STR2+" text)";
				
				db.execSQL(sql);
			}
			catch (SQLException e)
			{
				Log.e(TAG, e.toString());
			}
		}

		/**
		 * Upgrades keep no data: the old table is dropped whatever oldVersion was and rebuilt
		 * empty through onCreate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table "+TABLE);
			onCreate(db);
		}
		
	}
	public MyDevData(Context context)
	{
		dbHelper = new DbHelper(context);
	}
	
	public void close()
	{
		dbHelper.close();
	}
	
	/**
	 * Grouping by group name returns one row per group rather than one per device, and the
	 * database stays open because the caller owns and must close the returned cursor.
	 */
	public Cursor getAllDatas() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.query(TABLE, null, null, null, COL_GROUP, null, null);
	}
	/**
	 * Reads the distinct group names by grouping on the group column, one entry per group in the
	 * same grouped order as getAllDatas; it returns null if reading fails and an empty list when
	 * the table is empty.
	 */
	public List<String> getGroupList()
	{
		String[] projection = new String[]{COL_GROUP};
		List<String> list = new ArrayList<String>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			Cursor c = db.query(TABLE, projection, null, null, COL_GROUP,null, null);
			try
			{
				// On an empty result moveToFirst fails but isAfterLast is already true, so the
				// loop body never runs.
				c.moveToFirst();
				while(!c.isAfterLast())
				{
					list.add(c.getString(c.getColumnIndex(COL_GROUP)));
					c.moveToNext();
				}
			}
			catch (SQLException e) {
				Log.e(TAG, e.toString());
				return null;
			}
			finally {
				if(c!=null)
					c.close();
			}
		}
		finally
		{
			db.close();
		}
		
		return list;
	}
	
	/**
	 * Maps a list position to a group name by replaying the same grouped query as getAllDatas and
	 * moving to that position, e.g. groupId 2 gives the third group; out-of-range positions leave
	 * the result null.
	 */
	public String getGroupNameByGroupViewId(int groupId) {
		String groupName=null;
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c=null;
		
		
		try {
			c = db.query(TABLE, null, null, null, COL_GROUP,null, null);
			try
			{
				if(c.moveToPosition(groupId))
				{
					groupName = c.getString(c.getColumnIndex(COL_GROUP));
				}
			}
			catch (SQLException e) {
				groupName=null;
				Log.e(TAG, e.toString());
			}
			finally {
				if(c!=null)
					c.close();
			}
		} 
		finally
		{
			db.close();
		}
		
		return groupName;
	}
	/**
	 * Returns only id, name and MAC for devices in one group. The cursor stays open for the
	 * caller, and null means the query threw.
	 */
	public Cursor queryByGroup(String groupName) {
		String whereClause = COL_GROUP+"=?";
		String[] whereArgs={groupName};
		String[] columns={COL_ID,COL_NAME,COL_MAC};
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor=null;
		try
		{
			cursor = db.query(TABLE, columns, whereClause, whereArgs, null, null, null);
		}
		catch (SQLException e)
		{
			Log.e(TAG, e.toString());
			cursor = null;
		}
		return cursor;
	}
	
	/**
	 * Always returns an object, never null: if no row has this id the IPDeviceExt keeps whatever
	 * defaults its constructor gave it.
	 */
	public IPDeviceExt getDataById(String id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c=null;
		IPDeviceExt idi = new IPDeviceExt();
		
		String selection=COL_ID+"=?";
		String[] whereArgs = {id};
		
		try
		{
			c = db.query(TABLE, null, selection, whereArgs, null, null, null);
			if(c.moveToFirst())
			{
				idi.devMac = c.getString(c.getColumnIndex(COL_MAC));
				String tmp = c.getString(c.getColumnIndex(COL_MAC));
				// Chip, CPU and OS types are not stored; they are derived again from the MAC on
				// every read.
				IPDevice id_ret = IPDevice.getDeviceType(idi.devMac);
				idi.chipType = id_ret.chipType; 
				idi.cpuType = id_ret.cpuType; 
				idi.osType = id_ret.osType;
				idi.devName = c.getString(c.getColumnIndex(COL_NAME));
				idi.devType = c.getString(c.getColumnIndex(COL_DEV_TYPE));
				// These columns are written only by updatePowerData, so for a device that was only
				// added they hold NULL.
				idi.netAccessType = c.getInt(c.getColumnIndex(MyDevData.COL_NET_ACCESS));
				idi.ctrlType = c.getInt(c.getColumnIndex(MyDevData.COL_CTRL_TYPE));
				idi.eth_ip = c.getString(c.getColumnIndex(COL_ETH_IP));
				idi.wifi_ip = c.getString(c.getColumnIndex(COL_WIFI_IP));
				idi.wan_ip = c.getString(c.getColumnIndex(COL_WAN_IP));
				idi.eth_netmask = c.getString(c.getColumnIndex(COL_ETH_NETMASK));
				idi.eth_gateway = c.getString(c.getColumnIndex(COL_ETH_GATEWAY));
				idi.eth_dhcp = c.getString(c.getColumnIndex(COL_ETH_DHCP_STATE));
				
				idi.wifi_netmask = c.getString(c.getColumnIndex(COL_WIFI_NETMASK));
				idi.wifi_gateway = c.getString(c.getColumnIndex(COL_WIFI_GATEWAY));
				idi.wifi_dhcp = c.getString(c.getColumnIndex(COL_WIFI_DHCP_STATE));
				idi.httpPort = c.getInt(c.getColumnIndex(COL_HTTP_PORT));
				idi.remark1 = c.getString(c.getColumnIndex(COL_REMARK1));
				idi.remark2 = c.getString(c.getColumnIndex(COL_REMARK2));
				idi.remark3 = c.getString(c.getColumnIndex(COL_REMARK3));
				idi.remark4 = c.getString(c.getColumnIndex(COL_REMARK4));
				idi.remark5 = c.getString(c.getColumnIndex(COL_REMARK5));
				idi.update_wan_ip_time = c.getLong(c.getColumnIndex(COL_UPDATE_WANIP_TIME));
				
				idi.dev_alias = c.getString(c.getColumnIndex(COL_DEV_ALIAS));
				// Credentials are stored encoded and decoded here; addData encodes them with
				// MyUtility.encryptIt, while updatePowerData stores whatever strings it is given.
				idi.username = MyUtility.decryptIt(c.getString(c.getColumnIndex(COL_USERNAME)));
				idi.password = MyUtility.decryptIt(c.getString(c.getColumnIndex(COL_PASSWORD)));
				//Make sure string isn't null or empty
				tmp = c.getString(c.getColumnIndex(COL_PORT1_ALIAS));
				if( tmp!=null && !tmp.isEmpty() )idi.port_alias[0] = tmp;
				tmp = c.getString(c.getColumnIndex(COL_PORT2_ALIAS));
				if( tmp!=null && !tmp.isEmpty() )idi.port_alias[1] = tmp;
				tmp = c.getString(c.getColumnIndex(COL_PORT3_ALIAS));
				if( tmp!=null && !tmp.isEmpty() )idi.port_alias[2] = tmp;
				tmp = c.getString(c.getColumnIndex(COL_PORT4_ALIAS));
				if( tmp!=null && !tmp.isEmpty() )idi.port_alias[3] = tmp;
				tmp = c.getString(c.getColumnIndex(COL_PORT5_ALIAS));
				if( tmp!=null && !tmp.isEmpty() )idi.port_alias[4] = tmp;
				tmp = c.getString(c.getColumnIndex(COL_PORT6_ALIAS));
				if( tmp!=null && !tmp.isEmpty() )idi.port_alias[5] = tmp;
				tmp = c.getString(c.getColumnIndex(COL_PORT7_ALIAS));
				if( tmp!=null && !tmp.isEmpty() )idi.port_alias[6] = tmp;
				tmp = c.getString(c.getColumnIndex(COL_PORT8_ALIAS));
				if( tmp!=null && !tmp.isEmpty() )idi.port_alias[7] = tmp;
				
				// Cycle times are indexed from zero here but the column names count from one, so
				// slot 0 is power1_ctime.
				idi.power_cycle_time[0] = c.getInt(c.getColumnIndex(COL_POWER1_CTIME));
				idi.power_cycle_time[1] = c.getInt(c.getColumnIndex(COL_POWER2_CTIME));
				idi.power_cycle_time[2] = c.getInt(c.getColumnIndex(COL_POWER3_CTIME));
				idi.power_cycle_time[3] = c.getInt(c.getColumnIndex(COL_POWER4_CTIME));
				idi.power_cycle_time[4] = c.getInt(c.getColumnIndex(COL_POWER5_CTIME));
				idi.power_cycle_time[5] = c.getInt(c.getColumnIndex(COL_POWER6_CTIME));
				idi.power_cycle_time[6] = c.getInt(c.getColumnIndex(COL_POWER7_CTIME));
				idi.power_cycle_time[7] = c.getInt(c.getColumnIndex(COL_POWER8_CTIME));
				
				idi.version = c.getString(c.getColumnIndex(COL_BACKUP_STR1));
			}	
		}
		finally
		{
			if(c!=null)
				c.close();
			db.close();
		}
		
		return idi;
	}
	
	/**
	 * Writes a caller-built row; if its MAC already exists, SQLite deletes that row and inserts
	 * this one, so the device can get a new _id. Returns the row id, or -1 when the insert fails.
	 */
	public long insertOrReplace(ContentValues value)
	{
		long id=-1;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			id = db.insertWithOnConflict(TABLE, null, value, SQLiteDatabase.CONFLICT_REPLACE);
		}
		finally
		{
			db.close();
		}  	
		return id;
	}
	/**
	 * Moves every device in old_group to new_group and returns how many rows changed, 0 if none
	 * matched, or -1 on an SQL error.
	 */
	public int renameGroup(String old_group,String new_group) {
		int ret=-1;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(COL_GROUP, new_group);
		
		String whereClause = COL_GROUP+"=?";
		String[] whereArgs={old_group};
		
		
		try {
			ret= db.update(TABLE, value, whereClause, whereArgs);
		} catch (SQLException e) {
			Log.e(TAG, e.toString());
		}
		finally
		{
			db.close();
		}
		
		return ret;
	}
	
	/**
	 * control_port_index counts from one, matching the column names: index 3 builds
	 * "power3_ctime". An index outside 1 to 8 names a column that does not exist, the update
	 * throws, and -1 is returned.
	 */
	public int updateCycleTime(String devId, int control_port_index,int cycle_time) {
		int ret=-1;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues value = new ContentValues();
		// column name of the given port, e.g. power1_ctime
		String col=String.format("power%d_ctime", control_port_index);
		value.put(col, cycle_time);
		String whereClause = COL_ID+"=?";
		String[] whereArgs={devId};
		
		try {
			ret= db.update(TABLE, value, whereClause, whereArgs);
		} catch (SQLException e) {
			Log.e(TAG, e.toString());
		}
		finally
		{
			db.close();
		}
		return ret;
	}
	
	/**
	 * Changes the group of a single device picked by _id; the return is the number of rows
	 * updated, or -1 on error.
	 */
	public int renameDevGroup(String devId,String new_group) {
		int ret=-1;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(COL_GROUP, new_group);
		
		String whereClause = COL_ID+"=?";
		String[] whereArgs={devId};
		
		try {
			ret= db.update(TABLE, value, whereClause, whereArgs);
		} catch (SQLException e) {
			Log.e(TAG, e.toString());
		}
		finally
		{
			db.close();
		}
		return ret;
	}	
	/**
	 * Removes every device whose group matches, not just the group label; returns the number of
	 * deleted rows, or -1 on error.
	 */
	public int deleteGroup(String group) {
		int ret=-1;
		String whereClause = COL_GROUP+"=?";
		String[] whereArgs={group};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try
		{
			ret = db.delete(TABLE, whereClause, whereArgs);
		}
		catch (SQLException e) {
			Log.e(TAG, e.toString());
		}
		finally
		{
			db.close();
		}
		
		return ret;
	}
	/**
	 * Deletes one device by _id; returns 1 when found, 0 when not, -1 on an SQL error.
	 */
	public int deleteDevById(String id) {
		int ret=-1;
		String whereClause = COL_ID+"=?";
		String[] whereArgs={id};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try
		{
			ret = db.delete(TABLE, whereClause, whereArgs);
		}
		catch (SQLException e) {
			Log.e(TAG, e.toString());
		}
		finally
		{
			db.close();
		}
		
		return ret;
	}	
	/**
	 * Walks every row reading columns by position, so the indices here follow the column order in
	 * onCreate: 0 is _id, 1 is mac, 2 is group_name and so on.
	 */
	public void test() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try 
		{
			cursor = db.query(TABLE, null, null, null, null, null, null);
			cursor.getCount();
			for(cursor.moveToFirst();cursor.isAfterLast()==false;cursor.moveToNext())
			{
				int id = cursor.getInt(0);
				String mac = cursor.getString(1);
				String group = cursor.getString(2);
				String name = cursor.getString(3);
				
				String dev_type = cursor.getString(4);
				String net_access = cursor.getString(5);
				String ctrl_type = cursor.getString(6);
				String eth_ip = cursor.getString(7);
				String wifi_ip = cursor.getString(8);
				String wan_ip = cursor.getString(9);
				String eth_netmask = cursor.getString(10);
				String eth_gateway= cursor.getString(11);
				String eth_dhcp= cursor.getString(12);
				String wifi_netmask= cursor.getString(13);
				int wifi_gateway= cursor.getInt(14);
				String wifi_dhcp=cursor.getString(15);
				String http_port = cursor.getString(16);
				String remark1 = cursor.getString(17);	
			}
		}
		finally
		{
			if(cursor!=null)
				cursor.close();
			db.close();
		}
		
	}
	
	/**
	 * Adds a device under groupName, or overwrites the existing row with the same MAC. The return
	 * means different things by path: the new row id after an insert, but the count of updated
	 * rows after an update, and -1 on error.
	 */
	public long addData(final String groupName,IPDevice idi) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(COL_MAC, idi.devMac);
		value.put(COL_GROUP, groupName);
		value.put(COL_NAME, idi.devName);
		value.put(COL_DEV_TYPE, idi.devType);
		value.put(COL_HTTP_PORT, idi.httpPort);
		
		
		// These defaults go into the update path as well, so re-adding a known MAC resets its
		// control type, credentials and all eight cycle times to these values.
		value.put(COL_CTRL_TYPE, 0);
		// Default credentials are stored in encoded form so that getDataById can decode them on
		// read.
		value.put(COL_USERNAME, MyUtility.encryptIt("admin"));
		value.put(COL_PASSWORD, MyUtility.encryptIt("12345678"));
		// Every one of the eight ports starts with the same cycle time of 3.
		Integer defaultCycleTime = 3;
		value.put(COL_POWER1_CTIME, defaultCycleTime);
		value.put(COL_POWER2_CTIME, defaultCycleTime);
		value.put(COL_POWER3_CTIME, defaultCycleTime);
		value.put(COL_POWER4_CTIME, defaultCycleTime);
		value.put(COL_POWER5_CTIME, defaultCycleTime);
		value.put(COL_POWER6_CTIME, defaultCycleTime);
		value.put(COL_POWER7_CTIME, defaultCycleTime);
		value.put(COL_POWER8_CTIME, defaultCycleTime);
		value.put(COL_BACKUP_STR1, idi.version);
		// netType 0 fills the LAN columns, either the Wi-Fi set or the Ethernet set according to
		// bWifi. Any other netType records the address as the WAN IP together with the remarks and
		// a timestamp.
		if(idi.netType==0) {
			if(idi.bWifi==true)
			{
				value.put(COL_WIFI_IP, idi.devIp);
				value.put(COL_WIFI_NETMASK, idi.devNetMask);
				value.put(COL_WIFI_GATEWAY, idi.devGateWay);
				value.put(COL_WIFI_DHCP_STATE, idi.dhcpState);
			}
			else
			{
				value.put(COL_ETH_IP, idi.devIp);
				value.put(COL_ETH_NETMASK, idi.devNetMask);
				value.put(COL_ETH_GATEWAY, idi.devGateWay);
				value.put(COL_ETH_DHCP_STATE, idi.dhcpState);
				}
		}
		else {
			// Stores the current time in epoch milliseconds; passing true to toMillis tells it to
			// ignore daylight saving.
			Time tStart = new Time("UTC");
			tStart.setToNow();
			long t = tStart.toMillis(true);  
			value.put(COL_WAN_IP, idi.devIp);
			value.put(COL_REMARK1, idi.remark1);
			value.put(COL_REMARK2, idi.remark2);
			value.put(COL_REMARK3, idi.remark3);
			value.put(COL_REMARK4, idi.remark4);
			value.put(COL_REMARK5, idi.remark5);
			value.put(COL_UPDATE_WANIP_TIME, t);
		}
		long id=-1;
		try {
			// Checks for the MAC first so that a known device is updated in place, keeping its _id
			// and any columns not in the value set, rather than being replaced.
			Cursor cursor = db.query(TABLE, new String[]{COL_MAC}, COL_MAC+"=?", new String[]{idi.devMac}, null, null, null);
			try
			{
				// insert an unknown MAC, otherwise update the existing row
				if(cursor!=null && cursor.getCount()==0)
				{
					// The cursor is closed before returning so the finally block only has to close
					// the database.
					cursor.close();
					id = db.insertWithOnConflict(TABLE, null, value, SQLiteDatabase.CONFLICT_REPLACE);
					return id;
				}
				if(cursor!=null)
					cursor.close();
				id = db.update(TABLE, value, COL_MAC+"=?", new String[]{idi.devMac});
			}
			catch (SQLException e)
			{
				if(cursor!=null)
					cursor.close();
				Log.e(TAG, e.toString());
				id =-1;
			}
		}
		finally
		{
			db.close();
		}  	
		return id;
	}
	
	/**
	 * Refreshes name, port, version and network fields of a device that already exists. It never
	 * inserts, so an unknown MAC returns -1, while a known one returns the updated row count.
	 */
	public int updateData(IPDevice idi)
	{
		int ret=-1;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(COL_MAC, idi.devMac);
		value.put(COL_NAME, idi.devName);
		// The device type is overwritten only for netType 0; for other types the stored value is
		// kept.
		if(idi.netType==0)
			value.put(COL_DEV_TYPE, idi.devType);
		value.put(COL_HTTP_PORT, idi.httpPort);
		value.put(COL_BACKUP_STR1, idi.version);
		if(idi.netType==0) {
			if(idi.bWifi==true)
			{
				value.put(COL_WIFI_IP, idi.devIp);
				value.put(COL_WIFI_NETMASK, idi.devNetMask);
				value.put(COL_WIFI_GATEWAY, idi.devGateWay);
				value.put(COL_WIFI_DHCP_STATE, idi.dhcpState);
			}
			else
			{
				value.put(COL_ETH_IP, idi.devIp);
				value.put(COL_ETH_NETMASK, idi.devNetMask);
				value.put(COL_ETH_GATEWAY, idi.devGateWay);
				value.put(COL_ETH_DHCP_STATE, idi.dhcpState);
				}
		}
		else
		{
			// For non-LAN entries the WAN address is stamped with the current time, the same way
			// addData does it.
			Time tStart = new Time("UTC");
			tStart.setToNow();
			long t = tStart.toMillis(true);  
			value.put(COL_WAN_IP, idi.devIp);
			value.put(COL_REMARK1, idi.remark1);
			value.put(COL_REMARK2, idi.remark2);
			value.put(COL_REMARK3, idi.remark3);
			value.put(COL_REMARK4, idi.remark4);
			value.put(COL_REMARK5, idi.remark5);
			value.put(COL_UPDATE_WANIP_TIME, t);
		}
		
		try {
			int count=0;
			// Only the count is needed, so the cursor is closed before updating; when count is
			// zero ret stays at -1.
			Cursor cursor = db.query(TABLE, new String[]{COL_MAC}, COL_MAC+"=?", new String[]{idi.devMac}, null, null, null);
			try
			{
				if(cursor!=null) {
					count = cursor.getCount();
					cursor.close();
					if(count>0)
					{
						ret = db.update(TABLE, value, COL_MAC+"=?", new String[]{idi.devMac});
					}
				}
			}
			catch (SQLException e)
			{
				if(cursor!=null)
					cursor.close();
				Log.e(TAG, e.toString());
				ret =-1;
			}
		}
		finally
		{
			db.close();
		}  	
		return ret;
	}
	/**
	 * Saves the user-editable settings matched by MAC: alias, credentials, access and control
	 * types, port aliases and cycle times. Group, name and addresses are left alone, and an
	 * unknown MAC returns -1.
	 */
	public int updatePowerData(IPDeviceExt idi_ext)
	{
		int ret=-1;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(COL_DEV_ALIAS, idi_ext.dev_alias);
		value.put(COL_USERNAME, idi_ext.username);
		// Credentials are written unchanged. Because getDataById decodes them with
		// MyUtility.decryptIt, the stored strings must already be in the form that decryptIt
		// expects.
		value.put(COL_PASSWORD, idi_ext.password);
		value.put(COL_NET_ACCESS, idi_ext.netAccessType);
		value.put(COL_CTRL_TYPE, idi_ext.ctrlType);
		// A null alias here stores NULL, which getDataById then skips, so that port keeps its
		// default alias when read back.
		value.put(COL_PORT1_ALIAS,idi_ext.port_alias[0]);
		value.put(COL_PORT2_ALIAS,idi_ext.port_alias[1]);
		value.put(COL_PORT3_ALIAS,idi_ext.port_alias[2]);
		value.put(COL_PORT4_ALIAS,idi_ext.port_alias[3]);
		value.put(COL_PORT5_ALIAS,idi_ext.port_alias[4]);
		value.put(COL_PORT6_ALIAS,idi_ext.port_alias[5]);
		value.put(COL_PORT7_ALIAS,idi_ext.port_alias[6]);
		value.put(COL_PORT8_ALIAS,idi_ext.port_alias[7]);
		value.put(COL_POWER1_CTIME, idi_ext.power_cycle_time[0]);
		value.put(COL_POWER2_CTIME, idi_ext.power_cycle_time[1]);
		value.put(COL_POWER3_CTIME, idi_ext.power_cycle_time[2]);
		value.put(COL_POWER4_CTIME, idi_ext.power_cycle_time[3]);
		value.put(COL_POWER5_CTIME, idi_ext.power_cycle_time[4]);
		value.put(COL_POWER6_CTIME, idi_ext.power_cycle_time[5]);
		value.put(COL_POWER7_CTIME, idi_ext.power_cycle_time[6]);
		value.put(COL_POWER8_CTIME, idi_ext.power_cycle_time[7]);
		value.put(COL_BACKUP_STR1, idi_ext.version);
		
		try {
			int count=0;
			// Same check-then-update pattern as updateData: the update runs only when a row with
			// this MAC exists, and the return is its row count.
			Cursor cursor = db.query(TABLE, new String[]{COL_MAC}, COL_MAC+"=?", new String[]{idi_ext.devMac}, null, null, null);
			try
			{
				if(cursor!=null) {
					count = cursor.getCount();
					cursor.close();
					if(count>0)
					{
						ret = db.update(TABLE, value, COL_MAC+"=?", new String[]{idi_ext.devMac});
					}
				}
			}
			catch (SQLException e)
			{
				if(cursor!=null)
					cursor.close();
				Log.e(TAG, e.toString());
				ret =-1;
			}
		}
		finally
		{
			db.close();
		}  	
		return ret;
	}
	
 }
