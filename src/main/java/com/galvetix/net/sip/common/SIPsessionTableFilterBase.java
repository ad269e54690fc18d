/*
 * Predicate that session-table walks use to accept or skip a record.
 */
package com.galvetix.net.sip.common;

public interface SIPsessionTableFilterBase {
	public boolean checkFilter(SIPsessionRecord sr);
}
