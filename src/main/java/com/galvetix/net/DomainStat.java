package com.galvetix.net;

/** One domain served by this host (net.net&lt;N&gt;.domain). */
public class DomainStat {
	/** domain name */
	public String name = null;

	public DomainStat(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
