/*
 * Typed wrappers over SubscribeTable that cast each stored record to ReferRecord, so a stored
 * non-ReferRecord entry raises ClassCastException; remove(record) looks up by record.srid.
 */
package com.galvetix.net.sip.subscribe.refer;

import com.galvetix.net.sip.subscribe.SubscribeTable;

public class ReferRecordTable {
	public static ReferRecord get(int hashid) {
		return (ReferRecord)SubscribeTable.get(hashid);
	}

	public static ReferRecord put(ReferRecord record) {
		return (ReferRecord)SubscribeTable.put(record);
	}

	public static ReferRecord remove(int hashid) {
		return (ReferRecord)SubscribeTable.remove(hashid);
	}

	public static ReferRecord remove(ReferRecord record) {
		return (ReferRecord)SubscribeTable.remove(record.srid);
	}
}
