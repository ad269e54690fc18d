/*
 * Tracks which SIP sessions use one transport connection and decides when the connection may
 * close. Session keys map to SIPtransportSessionStat entries holding an expiry time and an
 * optional parameter. A single MessagingTimerTask, kept pointed at the latest expiry, posts
 * MSG_TIMER_UP back to messageHandler, which drops expired or named sessions. When the table
 * empties, the connection either closes at once or gets a '_' timer for the closing grace period.
 * Scheduling needs a listener, whose timer runs the task.
 */
package com.galvetix.net.sip.transport;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.common.SIPsessionImple;
import com.galvetix.net.sip.common.SIPsessionRecord;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.str.StrUtil;
import com.galvetix.thread.MessagingTimerTask;

import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class SIPtransportConnection extends SIPtransportBase {
	
	/**
	 * Message codes handled by messageHandler: close one named session, or a timer has fired.
	 */
	public static final long MSG_CLOSE_SESSION = 7001;
	public static final long MSG_TIMER_UP      = 7002;
	
	/**
	 * Default grace period before an empty connection closes: 1000 * 5 = 5000 ms.
	 */
	public static final long LEN_WAIT_CLOSING = (1000 * 5);
	
	public SIPtransportListener tpListener = null;
	public boolean bServerMode = true;
	
	public abstract void send(SIPpacket m) throws Exception;
	public abstract void send(byte[] ba) throws Exception;
	public abstract AddrPort getRemoteAddrPort();
	public abstract AddrPort getFollowableAddrPort();
	public abstract void setFollowableAddrPort(AddrPort followable);
	public abstract boolean isConnected();
	public abstract String getID();
	public abstract Object getReader();
	
	/**
	 * Maps a session key to its SIPtransportSessionStat. The key's first character decides how
	 * close cleans it up: '*' for registrar entries, '@' or '%' for nothing, anything else for a
	 * numeric session id. The table is guarded by its own monitor, which is separate from the
	 * instance lock that guards timertask.
	 */
	HashMap tblTransportSession = new HashMap();
	
	/**
	 * Only when this is true does timerSet schedule expiry timers.
	 */
	boolean bUseTimer = false;
	/**
	 * At most one timer is pending; its timeFinish holds the absolute time it is due.
	 */
	MessagingTimerTask timertask = null;
	long lenWaitClosing = LEN_WAIT_CLOSING;
	
	public long cntPacket = 0;
	
	/**
	 * Once close sets this, timerSetInternal schedules nothing more.
	 */
	private boolean bClosed = false;

    /**
     * Marks the connection closed and cancels the pending timer before releasing sessions, so
     * later timer requests are ignored.
     */
    public synchronized void close() {
    	bClosed = true;
    	if (timertask != null) {
    		timertask.cancel();
    		timertask = null;
    	}
    	synchronized (tblTransportSession) {
	    	if (tblTransportSession.size() > 0 && listener != null) {
				Iterator ite = tblTransportSession.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry entry = (Map.Entry) ite.next();
					if (entry != null) {
						String sess = (String) entry.getKey();
						char c = sess.charAt(0);
						if (c == '*') {
							SIPtransportSessionStat stat = 
								(SIPtransportSessionStat) entry.getValue();
							String param = (String) stat.param;
							// For a key like "*42/x" this yields "42", the text between '*' and
							// the first '/'. The stored param holds one or more registrar values
							// separated by ';', and each one is removed for that session.
							sess = sess.substring(1, sess.indexOf('/'));
							if (param != null) {
								if (param.indexOf(';') < 0) {
									Registrar.remove(sess, param);
								} else {
									String[] values = StrUtil.split(param, ';');
									for (int j = 0; j < values.length; j++) {
										Registrar.remove(sess, values[j]);
									}
								}
							}
						}
						else if (c == '@' || c == '%') {
							// PASS
						}
						else {
							// Plain keys are parsed as integer session ids; a key that is not
							// numeric or a failing lookup just skips the entry through the catch.
							try {
								SIPsessionImple si = 
									listener.getSession(Integer.parseInt(sess));
								if (si != null && si instanceof SIPsessionRecord) {
									((SIPsessionRecord) si).removeListener(this);
								}
							}
							catch (Exception e) {
								// PASS
							}
						}
					}
				}
	    	}
	    	tblTransportSession.clear();
    	}
    }
    
    public void setUseTimer(boolean b) {
    	bUseTimer = b;
    }
    
    public void setWaitClosing(long lenwait) {
    	lenWaitClosing = lenwait;
    }
	
	/**
	 * Registers this connection in the shared listener table under its remote address key.
	 */
	public void putConnection() {
		SIPtransportListener.putConnection(this);
	}
	
	public void putConnectionFollowable() {
		SIPtransportListener.putConnectionFollowable(this);
	}
	
	public void removeConnection() {
		SIPtransportListener.removeConnection(this);
	}

	public boolean addSession(String sessionID) {
		return addSession(sessionID, null);
	}
	
    /**
     * Returns true only when the key is new. For an existing '*' key, a non-null param is appended
     * after ';' unless it already occurs as a substring of the stored text. For example, "a" plus
     * "b" gives "a;b", and adding "a" again leaves it unchanged. Other existing keys keep their
     * param.
     */
    public boolean addSession(String sessionID, Object param) {
    	synchronized (tblTransportSession) {
	    	SIPtransportSessionStat tstat = 
	    		(SIPtransportSessionStat) tblTransportSession.get(sessionID);
	    	if (tstat != null) {
	    		if (param != null) {
	    			if (sessionID.charAt(0) == '*') {
	    				if (tstat.param != null) {
	    					String oldparam = (String) tstat.param;
	    					String newparam = (String) param;
	    					if (oldparam.indexOf(newparam) < 0) {
	    						StringBuilder sb = 
	    							new StringBuilder(oldparam.length() + newparam.length() + 1);
	    						sb.append(oldparam);
	    						sb.append(';');
	    						sb.append(newparam);
	    						tstat.param = sb.toString();
	    					}
	    				} else {
	    					tstat.param = param; // replace
	    				}
	    			}
	    		}
	    		return false;
	    	}
	    	tstat = new SIPtransportSessionStat();
	    	if (param != null) {
	    		tstat.param = param;
	    	}
	    	tblTransportSession.put(sessionID, tstat);
	    	return true;
    	}
    }

    public boolean addSession(String sessionID, long expire) {
    	return addSession(sessionID, expire, null);
    }
    
    /**
     * The expiry timer is set even when the session already existed, which renews its expiry.
     */
    public boolean addSession(String sessionID, long expire, Object param) {
    	boolean b = addSession(sessionID, param);
    	timerSet(expire, sessionID);
    	return b;
    }

    /**
     * When removal empties the table, the '_' closing timer is scheduled for lenWaitClosing ms, or
     * the connection closes at once if that is zero or negative. If a session is added before the
     * timer fires, the handler finds the table non-empty and keeps the connection.
     */
    public void removeSession(String sessionID) {
    	removeSessionSub(sessionID);
		int c = 0;
    	synchronized (tblTransportSession) {
			c = tblTransportSession.size();
    	}
    	if (c == 0) {
    		if (lenWaitClosing > 0) {
    			timerSetInternal(lenWaitClosing, "_");
    		}
    		else {
    			close();
    		}
    	}
    }
    
    /**
     * If the pending timer is due no later than this session's expiry, it may be this session's
     * timer. It is then cancelled, and clearExpiredSession rebuilds a timer from the remaining
     * entries.
     */
    private void removeSessionSub(String sessionID) {
    	if (sessionID == null) {
    		return;
    	}
    	boolean bClear = false;
    	if (timertask != null) {
    		SIPtransportSessionStat tstat = 
    			(SIPtransportSessionStat) tblTransportSession.get(sessionID);
    		if (tstat != null) {
    			if (tstat.timeExpire > 0 && timertask.timeFinish <= tstat.timeExpire) {
    				synchronized (this) {
    	    			timertask.cancel();
    	    			timertask = null;
    	    			bClear = true;
    				}
    			}
			}
    	}
    	synchronized (tblTransportSession) {
    		tblTransportSession.remove(sessionID);
    	}
		if (bClear) {
			clearExpiredSession();
		}
    }

    /**
     * Drops entries whose expiry has passed and reschedules the timer for the latest remaining
     * expiry, keyed by that session; entries with timeExpire 0 never expire here. Example: at time
     * 1000 with expiries 500, 3000 and 2000, the first is removed and a 2000 ms timer is set for
     * the 3000 entry.
     */
    private void clearExpiredSession() {
    	String keyLastExpire = null;
    	long timeLastExpire = 0;
    	long timeNow;
    	synchronized (tblTransportSession) {
	    	Iterator ite = tblTransportSession.entrySet().iterator();
	    	timeNow = System.currentTimeMillis();
	    	while (ite.hasNext()) {
	    		Map.Entry entry = (Map.Entry) ite.next();
	    		if (entry != null) {
	    			SIPtransportSessionStat tstat =
	    				(SIPtransportSessionStat) entry.getValue();
	    			if (tstat.timeExpire != 0) {
	    				if (tstat.timeExpire < timeNow) {
	    					ite.remove();
	    				}
	    				else {
	    					if (timeLastExpire <= tstat.timeExpire) {
	    						timeLastExpire = tstat.timeExpire;
	    						keyLastExpire = (String) entry.getKey();
	    					}
	    				}
	    			}
	    		}
	    	}
    	}
    	if (timeLastExpire > 0) {
    		timerSetInternal((timeLastExpire - timeNow), keyLastExpire);
    	}
    }
    
    /**
     * MSG_TIMER_UP with a session key removes that session. With null or a '_' key it only clears
     * expired entries. Either way timertask is then reset unless a new timer was scheduled, and an
     * empty table closes the connection.
     */
    public void messageHandler(Object sender, long msg, Object param) {
    	if (msg == MSG_CLOSE_SESSION) {
    		removeSession((String) param);
    	}
    	else if (msg == MSG_TIMER_UP) {
    		// The fired task is captured first because clearExpiredSession may install a new
    		// timertask, and that new task must not be nulled afterwards.
    		MessagingTimerTask fired;
    		synchronized (this) {
    			fired = timertask;
    		}
    		if (param != null && ((String) param).charAt(0) != '_') {
    			removeSessionSub((String) param);
    		}
    		else {
    			clearExpiredSession();
    		}
			synchronized (this) {
				if (timertask == fired) {
					timertask = null;
				}
			}
			{
				int c = 0;
		    	synchronized (tblTransportSession) {
					c = tblTransportSession.size();
		    	}
		    	if (c == 0) {
		    		close();
		    	}
			}
    	}
    }
    
    /**
     * Sets the session's expiry to now + delay, then keeps a single timer: an existing timer due
     * at or after that time stays, and otherwise it is replaced. Example: with a pending timer due
     * at 10000, a new expiry of 8000 keeps it, while 12000 cancels and reschedules it.
     */
    private synchronized void timerSetInternal(long delay, Object param) {
    	if (bClosed) {
    		return;
    	}
    	long tmpExpire = System.currentTimeMillis() + delay;
    	if (param != null) {
	    	SIPtransportSessionStat tstat = 
	    		(SIPtransportSessionStat) tblTransportSession.get((String) param);
	    	if (tstat != null) {
	    		tstat.timeExpire = tmpExpire;
	    	}
    	}
    	if (timertask != null) {
    		if (timertask.timeFinish >= tmpExpire) {
    			return;
        	}
			timertask.cancel();
			timertask = null;
    	}
		if (listener != null) {
			timertask = new MessagingTimerTask(this, MSG_TIMER_UP, param);
			listener.timer.schedule(timertask, delay);
			timertask.timeFinish = tmpExpire;
		}
    }
    
    /**
     * Adds the closing grace to the session expiry: expire 30000 with the default wait gives a
     * 35000 ms delay.
     */
    public void timerSet(long expire, String idSession) {
    	if (bUseTimer) {
    		timerSetInternal(expire + lenWaitClosing, idSession);
    	}
    }

    public Object[] getList() {
    	synchronized (tblTransportSession) {
    		return tblTransportSession.keySet().toArray();
    	}
    }
    
    /**
     * True while the pending timer is the '_' closing timer that was scheduled after the table
     * emptied.
     */
    public synchronized boolean isClosing() {
    	if (timertask != null) {
    		String str = (String) timertask.getParam();
    		if (str != null && str.charAt(0) == '_') {
    			return true;
    		}
    	}
    	return false;
    }
    
    public MessagingTimerTask getTimertask() {
    	return timertask;
    }
    
    public int sizeSessions() {
    	synchronized (tblTransportSession) {
    		return tblTransportSession.size();
    	}
    }
    
    public Socket getSocket() {
    	return null;
    }
    
    /**
     * Closes only if the connection is not already closed; removeConnection calls this.
     */
    public synchronized void clear() {
    	if (!bClosed) {
    		close();
    	}
    }
    
    public SIPtransportSessionStat getStat(String sessionID) {
    	return (SIPtransportSessionStat) tblTransportSession.get(sessionID);
    }
    
    public AddrPort getListenerAddrtPort() {
    	if (tpListener != null) {
    		return tpListener.getLocalAddrPort();
    	}
    	return null;
    }
    
}
