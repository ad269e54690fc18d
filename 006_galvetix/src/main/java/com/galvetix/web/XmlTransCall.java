/*
 * Queues outgoing method calls for each client id and hands them to that client's polling
 * requests. action builds a transobj XML message with the method name (p1), a sequence number (p2)
 * and the parameters, appends it to the id's list in hashAidListCall and wakes a poller.
 * raiseReturnValue is the poll: it takes the last sequence number the client handled and that
 * call's return value, prunes handled calls, passes the value to any caller blocked in
 * actionAndReturn, and returns the next pending message. The global map is locked on itself, and
 * each call list is locked on the list object.
 */
package com.galvetix.web;

import com.galvetix.util.GenericException;
import com.galvetix.xml2.DOMUtil;
import com.galvetix.xml2.sds.ObjectGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlTransCall extends XmlTransServer {
	/**
	 * One queued call: seq orders calls within an id's list, and waitObj is set only when the
	 * caller waits for a reply, which raiseReturnValue marks by setting retSuccess and
	 * returnValue.
	 */
	static class MethodCallInfo {
		public int seq;
		public Object waitObj;
		public boolean retSuccess = false;
		public String returnValue;
		public byte[] xml;
		public long time;
	}

	public static int EXPIRETIME = 60000;

	public static String ID_SESSIONKEY = "ID";

	/**
	 * Maps each client id string to a LinkedList of MethodCallInfo held in ascending seq order.
	 */
	public static HashMap hashAidListCall = new HashMap();

	public static void action(String aid, String method,
			Class[] parameterTypes, Object[] parameters) throws GenericException {
		action(aid, method, parameterTypes, parameters, false);
	}

	public static String actionAndReturn(String aid, String method,
			Class[] parameterTypes, Object[] parameters) throws GenericException {
		return action(aid, method, parameterTypes, parameters, true);
	}

	private static String action(String aid, String method,
			Class[] parameterTypes, Object[] parameters, boolean waitReturnValue) throws GenericException {
		ObjectGenerator gboc = new ObjectGenerator();
		Document doc = DOMUtil.createDocument();
		// parameters must hold at least as many entries as parameterTypes; parameter i becomes
		// element p(i+3), so the first is p3 because p1 and p2 carry the method name and sequence.
		Element[] els = new Element[parameterTypes.length];
		for (int i = 0; i < els.length; i++) {
			els[i] = gboc.toXML(parameterTypes[i], parameters[i], "p"
					+ (i + 3), doc);
		}
		// A null id broadcasts to every registered id without waiting and returns null; the keys
		// are copied under the map lock so ids added meanwhile don't disturb the loop.
		if (aid == null) {
			Object[] keyList = null;
			synchronized (hashAidListCall) {
				keyList = hashAidListCall.keySet().toArray();
			}

			for (int i = 0; i < keyList.length; i++) {
				action((String) keyList[i], method, els, false);
			}
			return null;
		} else {
			return action(aid, method, els, waitReturnValue);
		}
	}

	/**
	 * Replaces any list, and any calls still pending in it, with an empty one.
	 */
	public static void createNewId(String aid) {
		synchronized (hashAidListCall) {
			LinkedList callList = new LinkedList();
			hashAidListCall.put(aid, callList);
		}
	}

	private static Class stringClass = null;

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError()
					.initCause(e);
		}
	}

	private static String action(String aid, String method,
			Element[] parameters, boolean waitReturnValue) throws GenericException {
		Document doc = DOMUtil.createDocument();
		Element root = doc.createElement("transobj");
		doc.appendChild(root);

		ObjectGenerator gboc = new ObjectGenerator();
		// The String class is looked up once and then reused from stringClass.
		root.appendChild(gboc.toXML(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, method, "p1", doc));
		LinkedList callList = null;

		synchronized (hashAidListCall) {
			callList = (LinkedList) hashAidListCall.get(aid);
			// An unknown id gets a new empty list, so calls can be queued before the client first
			// polls.
			if (callList == null) {
				callList = new LinkedList();
				hashAidListCall.put(aid, callList);
			}
		}

		try {
			MethodCallInfo ci = new MethodCallInfo();
			ci.time = System.currentTimeMillis();
			if (waitReturnValue) {
				ci.waitObj = new Object();
			}
			synchronized (callList) {
				if (Dump.out.isDebugEnabled())
					Dump.out.debug("aaaaaa " + callList.size());
				// Numbering continues from the last queued call, so a list ending at seq 4 gives
				// 5; an empty list restarts at 0.
				if (callList.size() > 0) {
					ci.seq = ((MethodCallInfo) callList.getLast()).seq + 1;
				} else {
					ci.seq = 0;
				}
				root.appendChild(gboc
						.toXML(Integer.TYPE, new Integer(ci.seq), "p2", doc));
				for (int i = 0; i < parameters.length; i++) {
					// Each parameter is deep-cloned into this document, so the same elements stay
					// intact for the next id in a broadcast.
					root.appendChild(doc.importNode(parameters[i]
							.cloneNode(true), true));
				}

				ByteArrayOutputStream os = new ByteArrayOutputStream();
				DOMUtil.writeToOutputStream(doc, os, "utf-8", false);
				ci.xml = os.toByteArray();
				callList.addLast(ci);
				if (Dump.out.isDebugEnabled())
					Dump.out.debug("********************"
							+ new String(ci.xml, "UTF8") + "");

				if (Dump.out.isDebugEnabled())
					Dump.out.debug("notify to event start ");
				callList.notify();
			}
			Thread.sleep(10);
			String ret = null;
			{
				if (waitReturnValue) {
					synchronized (ci.waitObj) {
						// Checking retSuccess while holding waitObj's lock means a reply delivered
						// before this point is not missed; the wait gives up after 20 seconds.
						if (!ci.retSuccess) {
							if (Dump.out.isDebugEnabled())
								Dump.out
										.debug("############### wait for return value from flash");
							ci.waitObj.wait(20000);
						}
					}
					// A timeout, or a wake-up for an entry dropped without a value, leaves
					// retSuccess false and the result null.
					if (ci.retSuccess) {
						ret = ci.returnValue;
					}
				}
			}
			return ret;
		} catch (Exception e) {
			if (Dump.out.isDebugEnabled()) {
				Dump.out.debug("", e);
			}
			throw new GenericException(e);
		}
	}

	public void clear() throws IOException {
		String id = (String) getBean().getSessionValue(ID_SESSIONKEY);
		if (id == null) {
			sendError(403);
			return;
		}
		LinkedList callList = null;
		synchronized (hashAidListCall) {
			callList = (LinkedList) hashAidListCall.get(id);
		}
		if (callList == null) {
			return;
		}

		// Calls removed here are never delivered to the client.
		synchronized (callList) {
			callList.clear();
		}
	}

	public byte[] raiseReturnValue(String retValue, int seq)
			throws IOException {
		String id = (String) getBean().getSessionValue(ID_SESSIONKEY);
		if (id == null) {
			sendError(403);
			return null;
		}
		LinkedList callList = null;
		synchronized (hashAidListCall) {
			callList = (LinkedList) hashAidListCall.get(id);
			if (callList == null) {
				callList = new LinkedList();
				hashAidListCall.put(id, callList);
			}
		}
		if (Dump.out.isDebugEnabled())
			Dump.out.debug("seq:" + seq + "; retval:" + retValue);
		// Up to three rounds of waiting for a call newer than the acknowledged sequence
		for (int i = 0; i < 3; i++) {
			ArrayList rem = new ArrayList();
			MethodCallInfo mi = null;
			synchronized (callList) {
				Iterator it = callList.iterator();
				while (it.hasNext()) {
					MethodCallInfo cill = (MethodCallInfo) it.next();
					// The first call newer than the acknowledged seq is the one to send; older or
					// acknowledged entries are removed unless they are the last one, which stays
					// so that action can take the next seq from it.
					if (cill.seq > seq) {
						mi = cill;
						break;
					} else if (cill.seq <= seq && callList.getLast() != cill) {
						rem.add(cill);
						it.remove();
					} else if (cill.seq == seq) {
						rem.add(cill);
					}
				}
				it = rem.iterator();
				while (it.hasNext()) {
					MethodCallInfo cill = (MethodCallInfo) it.next();
					// Only the acknowledged entry gets the value, but every collected entry's
					// waiter is notified; with seqs 2, 3, 4 and seq 3, entries 2 and 3 are
					// dropped, 3 gets the value, and 4's bytes are returned.
					if (cill.seq == seq) {
						cill.returnValue = retValue;
						cill.retSuccess = true;
					}
					Object waitObj = cill.waitObj;
					if (waitObj != null) {
						synchronized (waitObj) {
							if (Dump.out.isDebugEnabled())
								Dump.out
										.debug("############### notify for return value ");
							waitObj.notify();
						}
					}
				}
				if (mi != null) {
					return mi.xml;
				} else {
					try {
						if (Dump.out.isDebugEnabled())
							Dump.out
									.debug("############### wait for event");
						// Waiting releases the list lock so action can append and notify; each
						// wait lasts up to 60 seconds, and any exception, including interruption,
						// is ignored.
						callList.wait(60000);
					} catch (Throwable th) {
					}
				}
			}
		}
		// After three rounds with nothing to send, the poll ends with HTTP 504.
		sendError(504);
		return null;
	}

	public void run() {

	}
}
