package com.galvetix.net.sip.ua.control;

import com.galvetix.net.sip.ua.SIPhandler;

import java.util.ArrayList;

/**
 * The transfers in progress, looked up by their handlers.
 */
public class TransferList {

	private final ArrayList list = new ArrayList();

	public synchronized void add(Transfer tran) {
		list.add(tran);
	}

	/** @return the transfer that has sh as one of its parties, or null */
	public synchronized Transfer getByHandler(SIPhandler sh) {
		for (int i = 0; i < list.size(); i++) {
			Transfer t = (Transfer)list.get(i);
			if (t.sh1 == sh || t.sh2 == sh) return t;
		}
		return null;
	}

	/** @return the transfer between sh1 and sh2 (either order), or null */
	public synchronized Transfer getByHandler(SIPhandler sh1, SIPhandler sh2) {
		for (int i = 0; i < list.size(); i++) {
			Transfer t = (Transfer)list.get(i);
			if ((t.sh1 == sh1 && t.sh2 == sh2) || (t.sh1 == sh2 && t.sh2 == sh1)) return t;
		}
		return null;
	}

	/** removes and returns the transfer between sh1 and sh2, or null */
	public synchronized Transfer removeByHandler(SIPhandler sh1, SIPhandler sh2) {
		Transfer t = getByHandler(sh1, sh2);
		if (t != null) list.remove(t);
		return t;
	}
}
