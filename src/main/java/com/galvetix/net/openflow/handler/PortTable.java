/*
 * Allocates port numbers from a fixed range, handing them out round-robin after the last one given
 * and skipping reserved single ports and reserved ranges. All state lives in one map keyed by
 * port. A PortTableReserved value marks a reservation, and its portEnd gives the last port of that
 * reservation. A plugin value, or the shared placeholder, marks an assigned port. In paired mode
 * only even numbers are handed out. Map access is guarded by the instance lock, and getPortList
 * and getFlowsList print the table and the matching flow statistics as CSV text.
 */
package com.galvetix.net.openflow.handler;

import com.galvetix.net.openflow.packet.stat.OpenFlowFlowStats;
import com.galvetix.net.openflow.protocols.RawIpAddr;
import com.galvetix.net.openflow.v1.packet.action.OfpAction;
import com.galvetix.net.openflow.v1.packet.action.OfpActionNwDst;
import com.galvetix.net.openflow.v1.packet.action.OfpActionOutput;
import com.galvetix.net.openflow.v1.packet.action.OfpActionTpDst;
import com.galvetix.net.openflow.v1.packet.stat.OfpFlowStats;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class PortTable {
	public static final int DEFAULT_PORT_MIN = 10000;
	public static final int DEFAULT_PORT_MAX = 59999;
	
	private HashMap<Integer,PortTableObject> tblPort = new HashMap<Integer,PortTableObject>();
	/**
	 * When true, only even ports are assigned. The constructor enforces this by narrowing the
	 * bounds, and setReservePorts by widening the reserved ranges.
	 */
	private boolean flagDouble = false;
	private int portMin;
	private int portMax;
	/**
	 * Holds the last port handed out. The constructor sets it one step below portMin so that the
	 * first search starts at portMin.
	 */
	private int portCurrent;
	/**
	 * Placeholder stored for assignments made with a null owner; one instance is shared by all
	 * such ports.
	 */
	private PortTableObject poAssigned = new PortTableObject(){};
	
	/**
	 * Swaps the bounds if they are given in reverse. In paired mode an odd portMin rounds up and
	 * an odd portMax rounds down, so 10001-59999 becomes 10002-59998.
	 */
	public PortTable(int portMin, int portMax, boolean flagDouble) {
		if (portMin < portMax) {
			this.portMin = portMin;
			this.portMax = portMax;
		} else {
			this.portMin = portMax;
			this.portMax = portMin;
		}
		this.flagDouble = flagDouble;
		
		if (flagDouble) {
			// port番号は偶数のみ
			if ((this.portMin & 1) == 1) {
				this.portMin++;
			}
			if ((this.portMax & 1) == 1) {
				this.portMax--;
			}
			this.portCurrent = this.portMin - 2;
		} else {
			this.portCurrent = this.portMin - 1;
		}
	}
	
	/**
	 * Ports outside portMin..portMax are ignored. A reservation replaces any existing entry at
	 * that port, including an assignment.
	 */
	public synchronized void setReservePort(int port_number) {
		if (port_number >= this.portMin && port_number <= this.portMax) {
			// 予約ポート登録
			this.tblPort.put(port_number, new PortTableReserved(port_number));
		}
	}

	/**
	 * Accepts a comma-separated list such as "10000-10009,10020". Each range is stored once under
	 * its start key, with portEnd holding its last port, rather than as one entry per port.
	 * Unparsable parts are skipped by the catch. In paired mode a range widens to even ends, so
	 * 10001-10009 becomes 10000-10010, and is then clipped to portMin..portMax. A range lying
	 * wholly outside the bounds is dropped.
	 */
	public synchronized void setReservePorts(String port_range_list) {
		String[] frags = port_range_list.split(",");
		for (String range : frags) {
			try {
				int port_no;
				int i = range.indexOf('-');
				if (i > 0) {
					int port_no1 = Integer.parseInt(range.substring(0, i));
					int port_no2 = Integer.parseInt(range.substring(i+1));
					
					if (this.flagDouble) {
						// port 番号範囲は偶数始点から偶数終点にする
						if ((port_no1 & 1) == 1) {
							port_no1--;
						}
						if ((port_no2 & 1) == 1) {
							port_no2++;
						}
					}
					
					if (port_no1 <= port_no2 && port_no2 >= this.portMin && port_no1 <= this.portMax) {
						// 予約ポート範囲登録
						if (port_no1 < this.portMin) {
							port_no1 = this.portMin;
						}
						if (port_no2 > this.portMax) {
							port_no2 = this.portMax;
						}
						this.tblPort.put(port_no1, new PortTableReserved(port_no2));
					}
				} else {
					// 単数予約ポート
					port_no = Integer.parseInt(range.trim());
					if (port_no >= this.portMin && port_no <= this.portMax) {
						this.tblPort.put(port_no, new PortTableReserved(port_no));
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Returns true for reserved start ports and for assigned ports. A port inside a reserved range
	 * that is not its start key reports false.
	 */
	public synchronized boolean isUsed(int port_no) {
		return (this.tblPort.get(port_no) != null);
	}

	/**
	 * A range reserved after assignments may hold the given port; returns the port one step past
	 * the end of such a range, or the given port.
	 */
	private int pastReservedRange(int port_top, int step) {
		// For example, with 10000-10009 reserved, a port_top of 10005 and a step of 1, the result
		// is 10010.
		for (Map.Entry<Integer,PortTableObject> e : this.tblPort.entrySet()) {
			PortTableObject r = e.getValue();
			if (r instanceof PortTableReserved && e.getKey() < port_top && ((PortTableReserved)r).portEnd >= port_top) {
				port_top = ((PortTableReserved)r).portEnd + step;
			}
		}
		return port_top;
	}

	/**
	 * Searches from one step after portCurrent, wrapping to portMin once past portMax, and stores
	 * o (or the placeholder when o is null) at the first free key. Returns that port, or -1 when
	 * the search comes back to its starting port. Example with step 1, range 10000-59999, nothing
	 * assigned and 10000-10009 reserved: the search starts at 10000, finds a range there and jumps
	 * to 10009, then steps to 10010, which is free and is returned.
	 */
	public synchronized int assignPort(PortTableObject o) {
		// pick up port number
		if (this.flagDouble) {
			// port番号は偶数のみ
			int port_top = pastReservedRange(this.portCurrent + 2, 2);
			if (port_top > this.portMax) {
				port_top = this.portMin;
			}
			int port = port_top;
			PortTableObject o1;
			while ((o1 = this.tblPort.get(port)) != null) {
				if (o1 instanceof PortTableReserved) {
					// 割り振られたport番号が予約範囲ならば、予約範囲終点を新開始点とする
					if (((PortTableReserved)o1).portEnd != port) {
						port = ((PortTableReserved)o1).portEnd;
					}
				}
				port += 2;
				if (port > this.portMax) {
					port = this.portMin;
				}
				if (port_top == port) {
					// full port
					return -1;
				}
			}
			// 空いていたポートを使用中にして返す
			if (o == null) {
				o = this.poAssigned;
			}
			this.tblPort.put(port, o);
			// Recording the port makes the next call resume after it, instead of refilling freed
			// lower ports first.
			this.portCurrent = port;
			return this.portCurrent;
		} else {
			int port_top = pastReservedRange(this.portCurrent + 1, 1);
			if (port_top > this.portMax) {
				port_top = this.portMin;
			}
			int port = port_top;
			PortTableObject o1;
			while ((o1 = this.tblPort.get(port)) != null) {
				if (o1 instanceof PortTableReserved) {
					// 割り振られたport番号が予約範囲ならば、予約範囲終点を新開始点とする
					if (((PortTableReserved)o1).portEnd != port) {
						port = ((PortTableReserved)o1).portEnd;
					}
				}
				port++;
				if (port > this.portMax) {
					port = this.portMin;
				}
				if (port_top == port) {
					// full port
					return -1;
				}
			}
			// 空いていたポートを使用中にして返す
			if (o == null) {
				o = this.poAssigned;
			}
			this.tblPort.put(port, o);
			this.portCurrent = port;
			return this.portCurrent;
		}
	}

	/**
	 * Returns false only for a reservation's start key. Any other port, whether assigned or
	 * absent, is removed and yields true.
	 */
	public synchronized boolean releasePort(int port_no) {
		// if not reserved, release port
		PortTableObject o = this.tblPort.get(port_no);
		if (o instanceof PortTableReserved) {
			// reserved port
			return false;
		} else {
			// assigned port
			this.tblPort.remove(port_no);
		}
		return true;
	}
	
	class PortTableReserved implements PortTableObject {
		// reserved port
		public int portEnd;
		public PortTableReserved(int portEnd) {
			this.portEnd = portEnd;
		}
	}
	
	/**
	 * The count includes reservation entries, one per range, as well as assignments.
	 */
	synchronized int getSize() {
		return this.tblPort.size();
	}
	
	/**
	 * Writes one CSV line per map entry in HashMap order, so the lines are not sorted by port.
	 * Plugin entries print their own statistics through getStat, and ranges print as "reserved
	 * (start-end)". A trailer line reports the range, the last port handed out and the entry
	 * count.
	 */
	public synchronized void getPortList(PrintWriter pw) {
		for (Map.Entry<Integer,PortTableObject> e : this.tblPort.entrySet()) {
			int port = e.getKey();
			pw.print(port);
			pw.print(',');
			PortTableObject o = e.getValue();
			if (o instanceof PortTablePlugin) {
				((PortTablePlugin)o).getStat(port, pw);
				pw.print("\r\n");
			} else {
				if (o instanceof PortTableReserved) {
					pw.print("reserved (");
					pw.print(port);
					if (port < ((PortTableReserved)o).portEnd) {
						pw.print('-');
						pw.print(((PortTableReserved)o).portEnd);
					}
					pw.print(")\r\n");
				} else {
					pw.print("assigned\r\n");
				}
			}
		}
		pw.print("# portrange=");
		pw.print(this.portMin);
		pw.print('-');
		pw.print(this.portMax);
		pw.print(" current=");
		pw.print(this.portCurrent);
		pw.print(" total=");
		pw.print(this.tblPort.size());
		pw.print("\r\n");
	}

	/**
	 * Walks the linked list of flow stats starting at head_stat, each of which must be an
	 * OfpFlowStats. Prints one CSV line per flow whose match has the given dl_type and nw_proto, a
	 * positive tp_dst, an nw_dst and actions, and whose tp_dst maps to a plugin entry with an
	 * interface address of the same length as nw_dst. The lock is held for the whole walk, so a
	 * synchronized releasePort cannot change the map mid-listing.
	 */
	public void getFlowsList(PrintWriter pw, OpenFlowFlowStats head_stat, int dltype, byte nwproto) throws Exception {
		OfpFlowStats stat = (OfpFlowStats)head_stat;
		pw.print("# ID, Listening, Destination, Table_ID, Priority, Duration[sec], Packet_Count, Data, Packet/Sec, Byte_Count, Output-to-Controller\r\n");
		synchronized (this) {
			while (stat != null) {
				if (stat.match != null) {
					if (stat.match.dl_type == dltype) {
						if (stat.match.nw_proto == nwproto) {
							if (stat.match.tp_dst > 0) {
								if (stat.match.nw_dst != null) {
									if (stat.action != null) {
			
										PortTableObject o = this.tblPort.get(stat.match.tp_dst);
										if (o instanceof PortTablePlugin) {
											PortTablePlugin plugin = (PortTablePlugin)o;
											byte[] added_ipaddr = plugin.getInterfaceIPaddr();
											if (added_ipaddr != null) {
												if (added_ipaddr.length == stat.match.nw_dst.length) {
													for (int i = 0, t = added_ipaddr.length; i < t; i++) {
														if (stat.match.nw_dst[i] != added_ipaddr[i]) {
														}
													}
													byte[] nw_addr = null;
													int tp_port = 0;
													boolean f_outc = false;
													// A later action of the same type overwrites an
													// earlier one. The Destination column is printed
													// only when an NwDst action was found.
													for (OfpAction ar = stat.action; ar != null; ar = ar.actionNext) {
														if (ar instanceof OfpActionNwDst) {
															nw_addr = ((OfpActionNwDst)ar).nw_addr;
														} else if (ar instanceof OfpActionTpDst) {
															tp_port = ((OfpActionTpDst)ar).tp_port;
														} else if (ar instanceof OfpActionOutput) {
															// OFPP_CONTROLLER
															if (((OfpActionOutput)ar).port == 65533) {
																f_outc = true;
															}
														}
													}
													
													pw.print(plugin.getName());
													pw.print(',');
													pw.print(RawIpAddr.getStringIPaddr(added_ipaddr));
													pw.print(':');
													pw.print(stat.match.tp_dst);
													pw.print(',');
													if (nw_addr != null) {
														pw.print(RawIpAddr.getStringIPaddr(nw_addr));
														pw.print(':');
														pw.print(tp_port);
														pw.print(',');
													}
													pw.print(stat.table_id);
													pw.print(',');
													pw.print(stat.priority);
													pw.print(',');
													pw.print(stat.duration_sec);
													pw.print(',');
													pw.print(plugin.getDataName(stat.match.tp_dst));
													pw.print(',');
													pw.print(stat.getPacketCount());
													pw.print(',');
													pw.print(stat.getPacketPerSec());
													pw.print(',');
													pw.print(stat.getByteCount());
													pw.print(',');
													if (f_outc) {
														pw.print("1\r\n");
													} else {
														pw.print("0\r\n");
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				stat = (OfpFlowStats)stat.statNext;
			}
		}
	}
}
