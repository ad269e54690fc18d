/*
 * Picks a concrete OfpStat class from the statistics type code and the request/reply flag, creates
 * it reflectively and lets it parse the body; dumpStats then renders a parsed chain by following
 * the statNext links.
 */
package com.galvetix.net.openflow.v1.packet.stat;

public class OfpStatParser {

	@SuppressWarnings("rawtypes")
	static Class[] tblStatRequestClass = { null, //ofp_desc_stats
										   OfpFlowStatsRequest.class,      //ofp_flow_stats
										   OfpAggregateStatsRequest.class, //ofp_aggregate_stats
										   null, //ofp_table_stats
										   OfpPortStatsRequest.class,      //ofp_port_stats
										   OfpQueueStatsRequest.class,     //ofp_queue_stats
									   };

	@SuppressWarnings("rawtypes")
	static Class[] tblStatReplyClass = { OfpDescStats.class, //ofp_desc_stats
										 OfpFlowStats.class,  //ofp_flow_stats
										 OfpAggregateStatsReply.class, //ofp_aggregate_stats
										 OfpTableStats.class, //ofp_table_stats
										 OfpPortStats.class,  //ofp_port_stats
										 OfpQueueStats.class, //ofp_queue_stats
									 };

	/*
	 * parse an OfpStat Chain
	 */
	public static OfpStat parse (byte[] buf, int offset, int end, int type, boolean request) throws Exception {
		OfpStat stat = null;

		// Codes 0 to 5 use the tables, 0xffff selects the vendor stat, and any other code becomes
		// OfpStatUnknown. For example, type 3 as a request hits a null slot and is kept as raw
		// bytes, while type 3 as a reply becomes OfpTableStats.
		if (type < tblStatRequestClass.length) {
			if (request) {
				if (tblStatRequestClass[type] != null) {
					stat = (OfpStat) tblStatRequestClass[type].newInstance();
				}
			} else {
				stat = (OfpStat) tblStatReplyClass[type].newInstance();
			}
		} else if (type == 0xffff) { // vendor stats
			stat = new OfpVendorStat();
		}

		if (stat == null) {
			stat = new OfpStatUnknown();
		}
		stat.parse(buf, offset, end);

		return stat;
	}

	/*
	 * dump stats
	 */
	public static void dumpStats (StringBuilder sb, OfpStat stat) throws Exception {
		if (stat != null) {
			OfpStat curstat = stat;
			// Blocks are numbered from 1, in chain order.
			int i = 1;
			do {
				sb.append("<stat-");
				sb.append(i);
				sb.append(">--------------------\r\n[class-stat]: ");
				sb.append(curstat.getClass().getName());
				sb.append("\r\n");
				curstat.dump(sb);
				sb.append("</stat-");
				sb.append(i);
				sb.append(">-------------------\r\n");
				curstat = curstat.statNext;
				i++;
			} while (curstat != null);
		}
	}

}
