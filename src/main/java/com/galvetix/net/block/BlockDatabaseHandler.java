/*
 * Runs a worker thread that writes IP-address and username block entries to a JDBC database, then
 * passes each successful change to notification plugin managers. Callers enqueue add and remove
 * requests; run takes them one at a time, doWrite turns each into an INSERT or DELETE through
 * DbManager, and doNotify forwards it only when a row changed. Lookups and counts run on the
 * caller's thread, synchronized with the writes. init must finish before start, because it creates
 * the queue, the DbManager and the plugin managers that run and toDie use.
 */
package com.galvetix.net.block;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.database.DbManager;
import com.galvetix.net.block.plugins.NotificationPlugin;
import com.galvetix.net.block.plugins.NotificationPluginManager;
import com.galvetix.net.block.plugins.NotificationPluginManagerInterface;
import com.galvetix.net.block.plugins.SystemNotificationPluginManager;
import com.galvetix.thread.ThreadCommon;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;

public class BlockDatabaseHandler extends ThreadCommon implements BlockDatabaseInterface	{

	static final int DEFAULT_SIZE_QUEUE = 128;

	private LinkedBlockingQueue queue = null;
	private DbManager dbmgr = null;
	private NotificationPluginManagerInterface[] arrPluginManager = null;
	private Logging log = null;
	private Envrnmt env = null;
	/**
	 * Errors are logged only when this flag is set; it is forced false without a Logging because
	 * the error paths call log with no null check.
	 */
	private boolean flagLogError = false;
	/**
	 * Set only when the others, alert or openflow flag is on and the manager starts; otherwise it
	 * stays null.
	 */
	public SystemNotificationPluginManager managerSysNotification = null;

	public void init(Envrnmt env, Logging log) throws Throwable {
		this.env = env;
		this.log = log;
		if ( this.log != null ) {
			flagLogError = this.env.getFlag("net.block.database.log.error", flagLogError);
		} else {
			flagLogError = false;
		}
		setPriority(this.env.getInt("net.block.database.thread.priority", Thread.MAX_PRIORITY-2));
		// The queue is bounded, and because offer does not wait, requests offered while it is full
		// are dropped.
		queue = new LinkedBlockingQueue(this.env.getInt("net.block.database.write.queue.size", DEFAULT_SIZE_QUEUE));

		// Missing connection settings get defaults before the DbManager is created from env.pr: an
		// HSQLDB driver, a local server URL, user sa and an empty password.
		if(this.env.getStr("net.block.database.driver")==null)
			this.env.setStr("net.block.database.driver", "org.hsqldb.jdbcDriver");
		if(this.env.getStr("net.block.database.url")==null) {
			String port = this.env.getStr("embedded.port", "").trim();
			if(port.length()>0)
				port = ":"+port;
			this.env.setStr("net.block.database.url", "jdbc:hsqldb:hsql://127.0.0.1"+port+"/block");
		}
		if(this.env.getStr("net.block.database.user")==null)
			this.env.setStr("net.block.database.user", "sa");
		// The empty password is set only when neither a plain nor a crypt password is configured.
		if(this.env.getStr("net.block.database.crypt.password")==null && this.env.getStr("net.block.database.password")==null)
			this.env.setStr("net.block.database.password", "");
		dbmgr = new DbManager("net.block.database", this.env.pr);
		if ( this.log != null ) this.log.filewriteln("blockmgr: database: start");

		doLoadNotificationPlugins();

		if(this.env.getFlag("net.block.database.create.table", false))
			doCreateTable();
	}

	/**
	 * Plugin class names are read from numbered keys starting at 1, system plugins first and then
	 * custom ones. Scanning stops at the first missing number, so a gap hides every later entry. A
	 * class that fails to load, init or start is logged and skipped, and numbering continues. Each
	 * loaded plugin gets its own NotificationPluginManager with a queue of bufsize and its own
	 * started thread.
	 */
	private void doLoadNotificationPlugins() {
		int bufsize = env.getInt("net.block.notification.plugin.queue.size", DEFAULT_SIZE_QUEUE);
		NotificationPlugin plugin;
		NotificationPluginManager mgr;
		ArrayList list = new ArrayList();
		String name;
		int i;
		// system plugins
		i = 1;
		while((name=env.getStrTrim("net.block.notification.plugin.system."+i)) != null) {
			i++;
			try {
				plugin = (NotificationPlugin)(Class.forName(name).newInstance() );
				plugin.init(env.pr);
				mgr = new NotificationPluginManager(plugin, bufsize);
				mgr.start();
				list.add(mgr);
				if(log != null) log.filewriteln("blockmgr: Notification-Plugin: loaded: " + name);
			}
			catch(Throwable ex) {
				if(log != null) log.filewriteln("blockmgr: Notification-Plugin: error: " + name + "  ex=" + ex.toString());
			}
		}
		// custom plugins
		i = 1;
		while((name=env.getStrTrim("net.block.notification.plugin."+i)) != null) {
			i++;
			try {
				plugin = (NotificationPlugin)(Class.forName(name).newInstance() );
				plugin.init(env.pr);
				mgr = new NotificationPluginManager(plugin, bufsize);
				mgr.start();
				list.add(mgr);
				if(log != null) log.filewriteln("blockmgr: Notification-Plugin: loaded: " + name);
			}
			catch(Throwable ex) {
				if(log != null) log.filewriteln("blockmgr: Notification-Plugin: error: " + name + "  ex=" + ex.toString());
			}
		}
		// system notification plugin
		byte options = 0;
		if(env.getFlag("net.block.notification.others.use", false)) {
			options |= SystemNotificationPluginManager.OPTIONS_OTHERS;
		}
		if(env.getFlag("net.block.notification.alert.use", false)) {
			options |= SystemNotificationPluginManager.OPTIONS_ALERT;
		}
		if(env.getFlag("net.block.notification.openflow.use", false)) {
			options |= SystemNotificationPluginManager.OPTIONS_OPENFLOW;
		}
		// The built-in manager is created only when at least one option bit is set.
		if(options != 0) {
			try {
		    	managerSysNotification = new SystemNotificationPluginManager(env, log, options, bufsize);
				managerSysNotification.start();
				list.add(managerSysNotification);
				if(log != null) log.filewriteln("blockmgr: Notification-Plugin: loaded: SystemNotificationPlugin");
			}
			catch(Exception ex) {
				managerSysNotification = null;
				if(log != null) log.filewriteln("blockmgr: Notification-Plugin: error: SystemNotificationPlugin  ex=" + ex.toString());
			}
		}
		// store plugin-managers
		if(list.size()>0) {
			arrPluginManager = new NotificationPluginManagerInterface[ list.size() ];
			list.toArray(arrPluginManager);
		}
	}
	public SystemNotificationPluginManager getSystemNotificationManager() {
		return managerSysNotification;
	}
	private void close() {
		dbmgr.close();
		if ( log != null ) log.filewriteln("blockmgr: database: close");
	}
	/**
	 * Interrupting unblocks queue.take in run so the loop can see the stop and close the database;
	 * the plugin managers are stopped here as well.
	 */
	public void toDie() {
		super.toDie();
		try {
			interrupt();
		}
		catch(Exception ex) { }
		// close all plugin-managers
		if(arrPluginManager!=null) {
			for (NotificationPluginManagerInterface npmi : arrPluginManager)
			{
				npmi.toDie();
			}
		}
	}

	/**
	 * Each statement has its own try, so one object that already exists does not stop the rest.
	 * Table errors are logged when flagLogError is set, and index errors are ignored. The unique
	 * indexes make a second INSERT of the same value fail.
	 */
	synchronized void doCreateTable() {
		try {
			dbmgr.executeSqlUpdate("CREATE TABLE t_blocked_ip ( blocked_ip_addr VARCHAR(39), blocked_reason VARCHAR(512), record_timestamp BIGINT)");
			if ( log != null ) log.filewriteln("blockmgr: database: created: t_blocked_ip");
		}
		catch (Throwable ex) {
			if ( flagLogError ) log.filewriteln("blockmgr: database: error: t_blocked_ip: " + ex.toString());
		}
		try {
			dbmgr.executeSqlUpdate("CREATE UNIQUE INDEX idx_blocked_ip_addr ON t_blocked_ip( blocked_ip_addr )");
		}
		catch (Throwable ex) { }
		try {
			dbmgr.executeSqlUpdate("CREATE TABLE t_blocked_user ( blocked_username VARCHAR(255), record_timestamp BIGINT)");
			if ( log != null ) log.filewriteln("blockmgr: database: created: t_blocked_user");
		}
		catch (Throwable ex) {
			if ( flagLogError ) log.filewriteln("blockmgr: database: error: t_blocked_user: " + ex.toString());
		}
		try {
			dbmgr.executeSqlUpdate("CREATE UNIQUE INDEX idx_blocked_username ON t_blocked_user( blocked_username )");
		}
		catch (Throwable ex) { }
	}

	// action: 0 = add, 1 = remove; type: 0 = address, 1 = username
	public void addIPaddr(String ipaddr, String reason) {
		// Only enqueues the request; the row is written later on the worker thread, and the
		// request is lost if the queue is full.
		queue.offer(new BlockDatabaseQueueRecord(0, 0, ipaddr, reason));
	}
	public void addUser(String uname) {
		queue.offer(new BlockDatabaseQueueRecord(0, 1, uname, null));
	}
	public void removeIPaddr(String ipaddr) {
		queue.offer(new BlockDatabaseQueueRecord(1, 0, ipaddr, null));
	}
	public void removeUser(String uname) {
		queue.offer(new BlockDatabaseQueueRecord(1, 1, uname, null));
	}

	/**
	 * Exceptions, including the interrupt sent by toDie, are swallowed, and the loop checks
	 * isRunning again. The database is closed only after the loop ends.
	 */
	public void run() {
		while (isRunning()) {
			try {
				BlockDatabaseQueueRecord r = (BlockDatabaseQueueRecord)queue.take();
				if(doWrite(r))
					doNotify(r);
			}
			catch (Exception ex) { }
		}
		close();
	}

	/**
	 * A record whose action or type is neither 0 nor 1 is not written and returns false.
	 */
	boolean doWrite(BlockDatabaseQueueRecord r) {
		if(r.type==0) {
			if(r.action==0)
				return doWriteAddIPAddr(r);
			else if(r.action==1)
				return doWriteRemoveIPAddr(r);
		}
		else if(r.type==1) {
			if(r.action==0)
				return doWriteAddUser(r);
			else if(r.action==1)
				return doWriteRemoveUser(r);
		}
		return false;
	}
	private synchronized boolean doWriteAddIPAddr(BlockDatabaseQueueRecord r) {
		try {
			StringBuilder bld = new StringBuilder();
			bld.append("INSERT INTO t_blocked_ip(blocked_ip_addr,blocked_reason,record_timestamp) VALUES('");
			// Each single quote in the values is replaced with a double-quote character before the
			// values go inside the quoted SQL literals.
			bld.append(r.data.replace('\'', '"'));
			bld.append("','");
			bld.append(r.reason.replace('\'', '"'));
			bld.append("',");
			// The stored epoch-millisecond timestamp is what getCountDayAgo filters on.
			bld.append(System.currentTimeMillis());
			bld.append(")");
			// True when a row was inserted; a failure, such as a duplicate rejected by the unique
			// index, returns false and so is not notified.
			return (dbmgr.executeSqlUpdate(bld.toString())>0);
		}
		catch (Throwable ex) {
			if ( flagLogError ) log.filewriteln("blockmgr: database: error: t_blocked_ip: " + ex.toString());
		}
		return false;
	}
	private synchronized boolean doWriteAddUser(BlockDatabaseQueueRecord r) {
		try {
			StringBuilder bld = new StringBuilder();
			bld.append("INSERT INTO t_blocked_user(blocked_username,record_timestamp) VALUES('");
			bld.append(r.data.replace('\'', '"'));
			bld.append("',");
			bld.append(System.currentTimeMillis());
			bld.append(")");
			return (dbmgr.executeSqlUpdate(bld.toString())>0);
		}
		catch (Throwable ex) {
			if ( flagLogError ) log.filewriteln("blockmgr: database: error: t_blocked_user: " + ex.toString());
		}
		return false;
	}
	private synchronized boolean doWriteRemoveIPAddr(BlockDatabaseQueueRecord r) {
		try {
			StringBuilder bld = new StringBuilder();
			bld.append("DELETE FROM t_blocked_ip  WHERE blocked_ip_addr='");
			bld.append(r.data.replace('\'', '"'));
			bld.append("'");
			// False when no row matched, so removing an absent value sends no notification.
			return (dbmgr.executeSqlUpdate(bld.toString())>0);
		}
		catch (Throwable ex) {
			if ( flagLogError ) log.filewriteln("blockmgr: database: error: t_blocked_ip: " + ex.toString());
		}
		return false;
	}
	private synchronized boolean doWriteRemoveUser(BlockDatabaseQueueRecord r) {
		try {
			StringBuilder bld = new StringBuilder();
			bld.append("DELETE FROM t_blocked_user  WHERE blocked_username='");
			bld.append(r.data.replace('\'', '"'));
			bld.append("'");
			return (dbmgr.executeSqlUpdate(bld.toString())>0);
		}
		catch (Throwable ex) {
			if ( flagLogError ) log.filewriteln("blockmgr: database: error: t_blocked_user: " + ex.toString());
		}
		return false;
	}

	/**
	 * Returns true only when a row exists; a null result set or an error also gives false.
	 * closeStAndRs releases the result set on each path after the query.
	 */
	public synchronized boolean isBlockedIPaddr(String ipaddr) {
		ResultSet rs = null;
		try {
			StringBuilder bld = new StringBuilder();
			bld.append("SELECT 1 FROM t_blocked_ip WHERE blocked_ip_addr='");
			bld.append(ipaddr.replace('\'', '"'));
			bld.append("'");
			rs = dbmgr.executeSqlQuery(bld.toString());
			if(rs==null)
				return false;
			if(rs.next()) {
				dbmgr.closeStAndRs(rs);
				return true;
			}
			dbmgr.closeStAndRs(rs);
		}
		catch (Throwable ex) {
			try {
				if ( rs != null ) dbmgr.closeStAndRs(rs);
			}
			catch (Throwable ex2) { }
			if ( flagLogError ) log.filewriteln("blockmgr: database: error: t_blocked_ip: " + ex.toString());
		}
		return false;
	}
	public synchronized boolean isBlockedUser(String uname) {
		ResultSet rs = null;
		try {
			StringBuilder bld = new StringBuilder();
			bld.append("SELECT 1 FROM t_blocked_user WHERE blocked_username='");
			bld.append(uname.replace('\'', '"'));
			bld.append("'");
			rs = dbmgr.executeSqlQuery(bld.toString());
			if(rs==null)
				return false;
			if(rs.next()) {
				dbmgr.closeStAndRs(rs);
				return true;
			}
			dbmgr.closeStAndRs(rs);
		}
		catch (Throwable ex) {
			if ( rs != null ) dbmgr.closeStAndRs(rs);
			if ( flagLogError ) log.filewriteln("blockmgr: database: error: t_blocked_user: " + ex.toString());
		}
		return false;
	}

	/**
	 * Each plugin manager receives the same record object, in load order.
	 */
	void doNotify(BlockDatabaseQueueRecord r) {
		// call plugin-manager(s)
		if(arrPluginManager!=null) {
			for (NotificationPluginManagerInterface npmi : arrPluginManager)
			{
				npmi.doNotify(r);
			}
		}
	}

	/**
	 * Returns -1 when the result set is null, has no row, or an error occurs.
	 */
	public synchronized int getCount() {
		ResultSet rs = null;
		try {
			rs = dbmgr.executeSqlQuery("SELECT COUNT(*) FROM t_blocked_ip");
			if(rs==null)
				return -1;
			if (rs.next()) {
				int count = rs.getInt(1);
				dbmgr.closeStAndRs(rs);
				return count;
			}
			dbmgr.closeStAndRs(rs);
		}
		catch (Throwable ex) {
			if ( rs != null ) dbmgr.closeStAndRs(rs);
			if ( flagLogError ) log.filewriteln("blockmgr: database: error: t_blocked_ip: " + ex.toString());
		}
		return -1;
	}
	/**
	 * A negative day returns -1.
	 */
	public synchronized int getCountDayAgo(int day) {
		if(day<0)
			return -1;
		ResultSet rs = null;
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Here end holds the lower bound, local midnight day days before today, and start holds
		// the upper bound one day later, both inclusive; day 0 counts today's entries and day 1
		// counts yesterday's.
		long end = calendar.getTimeInMillis() - 86400000L * day;
		long start = end + 86400000L;
		try {
			StringBuilder bld = new StringBuilder();
			bld.append("SELECT COUNT(*) FROM t_blocked_ip WHERE record_timestamp >=");
			bld.append(end);
			bld.append(" AND record_timestamp <= ");
			bld.append(start);
			rs = dbmgr.executeSqlQuery(bld.toString());
			if(rs==null)
				return -1;
			if (rs.next()) {
				int count = rs.getInt(1);
				dbmgr.closeStAndRs(rs);
				return count;
			}
			dbmgr.closeStAndRs(rs);
		}
		catch (Throwable ex) {
			if ( rs != null ) dbmgr.closeStAndRs(rs);
			if ( flagLogError ) log.filewriteln("blockmgr: database: error: t_blocked_ip: " + ex.toString());
		}
		return -1;
	}
}
