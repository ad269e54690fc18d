package com.galvetix.notification;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.database.DbManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Device records of the push notification manager in the database "pn.database" (HSQLDB server
 * by default, table t_pn_device, schema in sql/pn.sql; created when pn.database.create.table is
 * on). A device is keyed by its service and device ID.
 */
public class PushNotificationDatabaseHandler {

	private static final String COLUMNS = "username,service_id,app_id,device_id,counter,sound,plugin_app,useragent,ip_addr,size_max_payload,ext,time_update";

	private DbManager dbmgr = null;
	private Logging log = null;
	private boolean flagLogError = false;

	public PushNotificationDatabaseHandler(Envrnmt env, Logging log) throws Throwable {
		this.log = log;
		if (this.log != null) {
			flagLogError = env.getFlag("pn.database.log.error", flagLogError);
		}
		if (env.getStr("pn.database.driver") == null)
			env.setStr("pn.database.driver", "org.hsqldb.jdbcDriver");
		if (env.getStr("pn.database.url") == null) {
			String port = env.getStr("embedded.port", "").trim();
			if (port.length() > 0)
				port = ":" + port;
			env.setStr("pn.database.url", "jdbc:hsqldb:hsql://127.0.0.1" + port + "/pn");
		}
		if (env.getStr("pn.database.user") == null)
			env.setStr("pn.database.user", "sa");
		if (env.getStr("pn.database.crypt.password") == null && env.getStr("pn.database.password") == null)
			env.setStr("pn.database.password", "");
		dbmgr = new DbManager("pn.database", env.pr);
		if (this.log != null) this.log.filewriteln("pn: database: start");

		if (env.getFlag("pn.database.create.table", false))
			doCreateTable();
	}

	synchronized void doCreateTable() {
		try {
			dbmgr.executeSqlUpdate("CREATE CACHED TABLE t_pn_device ( username VARCHAR(255), service_id INT, app_id VARCHAR(255), device_id VARCHAR(512),"
				+ " counter INT, sound VARCHAR(255), plugin_app VARCHAR(255), useragent VARCHAR(255), ip_addr VARCHAR(64), size_max_payload INT,"
				+ " ext VARCHAR(1024), time_update BIGINT )");
			dbmgr.executeSqlUpdate("CREATE UNIQUE INDEX idx_pn_device ON t_pn_device( service_id, device_id )");
			dbmgr.executeSqlUpdate("CREATE INDEX idx_pn_username ON t_pn_device( username )");
			if (log != null) log.filewriteln("pn: database: created: t_pn_device");
		} catch (Throwable ex) {
			logError("t_pn_device", ex);
		}
	}

	private void logError(String what, Throwable ex) {
		if (flagLogError) log.filewriteln("pn: database: error: " + what + ": " + ex.toString());
	}

	/**
	 * Adds the device, or updates it when its service and device ID are already stored.
	 *
	 * @return 1 added, 2 updated, 0 failed
	 */
	public synchronized byte addDeviceRecord(String username, byte idService, String idApp, String idDevice, short counter, String sound,
			String pluginApplication, String useragent, String ipAddr, short sizeMaxPayload, String ext) {
		try {
			Connection con = dbmgr.getConnection();
			boolean exists = getDeviceRecord(idService, idDevice) != null;
			String sql = exists
				? "UPDATE t_pn_device SET username=?,service_id=?,app_id=?,device_id=?,counter=?,sound=?,plugin_app=?,useragent=?,ip_addr=?,size_max_payload=?,ext=?,time_update=? WHERE service_id=? AND device_id=?"
				: "INSERT INTO t_pn_device(" + COLUMNS + ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
			try (PreparedStatement st = con.prepareStatement(sql)) {
				st.setString(1, username);
				st.setInt(2, idService);
				st.setString(3, idApp);
				st.setString(4, idDevice);
				st.setInt(5, counter);
				st.setString(6, sound);
				st.setString(7, pluginApplication);
				st.setString(8, useragent);
				st.setString(9, ipAddr);
				st.setInt(10, sizeMaxPayload);
				st.setString(11, ext);
				st.setLong(12, System.currentTimeMillis());
				if (exists) {
					st.setInt(13, idService);
					st.setString(14, idDevice);
				}
				if (st.executeUpdate() > 0)
					return (byte) (exists ? 2 : 1);
			}
		} catch (Throwable ex) {
			logError("add", ex);
		}
		return 0;
	}

	private ArrayList<PushNotificationDeviceRecord> query(String where, Object... params) {
		ArrayList<PushNotificationDeviceRecord> list = new ArrayList<>();
		try (PreparedStatement st = dbmgr.getConnection().prepareStatement("SELECT " + COLUMNS + " FROM t_pn_device" + where)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					PushNotificationDeviceRecord r = new PushNotificationDeviceRecord();
					r.username = rs.getString(1);
					r.idService = (byte) rs.getInt(2);
					r.idApp = rs.getString(3);
					r.idDevice = rs.getString(4);
					r.counter = (short) rs.getInt(5);
					r.sound = rs.getString(6);
					r.pluginApplication = rs.getString(7);
					r.useragent = rs.getString(8);
					r.ipAddr = rs.getString(9);
					r.sizeMaxPayload = (short) rs.getInt(10);
					r.ext = rs.getString(11);
					r.timeUpdate = rs.getLong(12);
					list.add(r);
				}
			}
		} catch (Throwable ex) {
			logError("select", ex);
		}
		return list;
	}

	public synchronized PushNotificationDeviceRecord getDeviceRecord(String idDevice) {
		ArrayList<PushNotificationDeviceRecord> list = query(" WHERE device_id=?", idDevice);
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized PushNotificationDeviceRecord getDeviceRecord(byte idService, String idDevice) {
		ArrayList<PushNotificationDeviceRecord> list = query(" WHERE service_id=? AND device_id=?", (int) idService, idDevice);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the user's devices, or null when the user has none
	 */
	public synchronized ArrayList getDeviceRecords(String username) {
		ArrayList<PushNotificationDeviceRecord> list = query(" WHERE username=?", username);
		return list.isEmpty() ? null : list;
	}

	public synchronized ArrayList getAllDeviceRecords() {
		return query(" ORDER BY username");
	}

	public synchronized boolean isExistingUser(String username) {
		return !query(" WHERE username=?", username).isEmpty();
	}

	private boolean update(String sql, Object... params) {
		try (PreparedStatement st = dbmgr.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			return st.executeUpdate() > 0;
		} catch (Throwable ex) {
			logError("update", ex);
		}
		return false;
	}

	public synchronized boolean removeDeviceRecord(String idDevice) {
		return update("DELETE FROM t_pn_device WHERE device_id=?", idDevice);
	}

	public synchronized boolean removeDeviceRecord(byte idService, String idDevice) {
		return update("DELETE FROM t_pn_device WHERE service_id=? AND device_id=?", (int) idService, idDevice);
	}

	public synchronized boolean updateDeviceID(byte idService, String oldDeviceId, String newDeviceId) {
		return update("UPDATE t_pn_device SET device_id=?, time_update=? WHERE service_id=? AND device_id=?",
			newDeviceId, System.currentTimeMillis(), (int) idService, oldDeviceId);
	}

	public synchronized void close() {
		dbmgr.close();
		if (log != null) log.filewriteln("pn: database: close");
	}
}
