package com.galvetix.net;

import java.util.Hashtable;

/** The domains served by this host, keyed by name. */
public class DomainTable extends Hashtable<String, DomainStat> {
	private static final long serialVersionUID = 1L;

	/** adds (or replaces) a domain under its name */
	public DomainStat put(DomainStat domain) {
		return put(domain.name, domain);
	}
}
