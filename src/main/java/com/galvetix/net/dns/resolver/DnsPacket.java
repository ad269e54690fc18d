/*
 * Builds a one-question DNS query, sends it over UDP and turns the matching reply into a
 * ResolvedRecord. resolve drives the exchange: it encodes the query with compaoseQuery, retries
 * with a doubling wait, and passes the first reply whose id and response bit match to
 * parseResponse. parseResponse walks the header, question, answer, authority and additional
 * sections in wire order with one running offset, and uses parseName to follow compressed names.
 * SRV answers are held in RecordSRV objects keyed by target, so address records from the
 * additional section can be attached before they are added to the result.
 */
package com.galvetix.net.dns.resolver;

import com.galvetix.common.MathUtil;
import com.galvetix.net.dns.AddrPortSrvTtl;
import com.galvetix.net.dns.DnsException;
import com.galvetix.net.dns.ResolvedRecord;
import com.galvetix.net.dns.ResolvedSrvRecord;
import com.galvetix.str.StrUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;

public class DnsPacket {

	public static int PORT_DNS = 53;

	public static int TYPE_A = 1;

	public static int TYPE_AAAA = 28;

	public static int TYPE_SRV = 33;

	/**
	 * When this type is requested, parseResponse accepts A, AAAA and SRV answers and skips every
	 * other answer type.
	 */
	public static int TYPE_ANY = 255;

	/**
	 * Query length is 12 header bytes, plus the hostname with each dot replaced by a length byte
	 * and one leading length byte added, plus a zero terminator and 4 bytes of type and class; for
	 * "ab.c" that is 12 + 5 + 1 + 4 = 22 = 18 + 4.
	 */
	public static byte[] compaoseQuery(int id, int type, String hostname) {

		final byte[] query = new byte[18 + hostname.length()];

		query[0]  = (byte)(id >> 8);
		query[1]  = (byte)id;
		query[2]  = (byte)(1); // 0x80:answer, 0x00:query, 0x70:query type, 0x04:auth, 0x02:tcp, 0x01:recursive
		query[3]  = (byte)(0); // 0x80:ra/irc, 0x70:reserved, 0x0f:error
		query[4]  = (byte)(0);
		// Question count of one; the answer, authority and additional counts stay zero.
		query[5]  = (byte)(1);
		query[6]  = (byte)(0);
		query[7]  = (byte)(0);
		query[8]  = (byte)(0);
		query[9]  = (byte)(0);
		query[10] = (byte)(0);
		query[11] = (byte)(0);

		int pos = 12;

		for (String label : StrUtil.split(hostname, '.')) {
			int len = label.length();
			query[pos++] = (byte)len;
			System.arraycopy(label.getBytes(), 0, query, pos, len);
			pos += len;
		}

		// A zero-length label ends the name.
		query[pos++] = 0;

		query[pos++] = (byte)(type >> 8);
		query[pos++] = (byte)type;
		// Class 1 (IN) follows the two type bytes.
		query[pos++] = (byte)(0);
		query[pos++] = (byte)(1);

		return query;
	}

	/**
	 * Every record's bytes must be consumed exactly, because the next record is found only through
	 * the running offset pos. Matching A and AAAA answers are added to recv as ResolvedInetAddress
	 * and SRV answers as AddrPortSrvTtl, and the method throws if no answer had an accepted type.
	 */
	public static void parseResponse(ResolvedRecord recv, int type_expected, byte[] data) throws Exception {

		// The low four bits of byte 3 hold the response code; zero is success and every other
		// value throws.
		final byte rcode = (byte)(data[3] & 0x0F);

		if (rcode == 1) {
			throw new DnsException("Format error: code=1" + "  hostname=" + recv.hostname);
		} else if (rcode == 2) {
			throw new DnsException("Server failure: code=2" + "  hostname=" + recv.hostname);
		} else if (rcode == 3) {
			throw new DnsException("No such name: code=3" + "  hostname=" + recv.hostname, true);
		} else if (rcode == 4) {
			throw new DnsException("Not Implemented: code=4" + "  hostname=" + recv.hostname, true);
		} else if (rcode == 5) {
			throw new DnsException("Refused: code=5" + "  hostname=" + recv.hostname);
		} else if (rcode != 0) {
			throw new DnsException("Unknown Error: code=" + rcode + "  hostname=" + recv.hostname);
		}

		final int ancount = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
		// An empty answer section throws before any record is parsed.
		if (ancount == 0) throw new DnsException("No Answers in response: hostname=" + recv.hostname, true);

		final int nscount = ((data[8] & 0xFF) << 8) | (data[9] & 0xFF);
		final int arcount = ((data[10] & 0xFF) << 8) | (data[11] & 0xFF);

		// skip the question section
		int pos = 12, qdcount = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
		for (int i = 0; i < qdcount; i++) {
			// A name is either a run of length-prefixed labels ending in a zero byte or in a
			// two-byte pointer, or a bare pointer whose top two bits are set; here only its length
			// matters, and 4 bytes of type and class follow it.
			if ((data[pos] & 0xC0) == 0) {
				while (data[pos] != 0) {
					pos += data[pos] + 1;
					if ((data[pos] & 0xC0) != 0) {
						pos++;
						break;
					}
				}
				pos++;
			} else {
				pos += 2;
			}
			pos += 4;
		}

		int type, len;
		long ttl;

		boolean resolved = false;

		HashMap<String, RecordSRV> tsrvlist = null;
		RecordSRV tsrv = null;

		for (int i = 0; i < ancount; i++) {
			StringBuilder sb = null;

			// An inline name is decoded at once; a name that is only a pointer is decoded after
			// its type shows it is wanted, reaching back to the pointer bytes at pos - 4 and pos -
			// 3.
			if ((data[pos] & 0xC0) == 0) {
				sb = new StringBuilder();
				while (data[pos] != 0) {
					sb.append(new String(data, pos + 1, data[pos]));
					sb.append('.');
					pos += data[pos] + 1;
					if ((data[pos] & 0xC0) != 0) {
						// The pointer's low 14 bits are an offset from the start of the message;
						// pos is left on the pointer's second byte, so the pos++ below steps past
						// it.
						parseName(sb, (data[pos++] & 0x3F) << 8 | data[pos] & 0xFF, data);
						break;
					}
				}
				pos++;
				type = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
			} else {
				pos += 2;
				type = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
				if (type == type_expected || (type_expected == TYPE_ANY && (type == TYPE_A || type == TYPE_AAAA || type == TYPE_SRV))) {
					sb = new StringBuilder();
					parseName(sb, (data[pos - 4] & 0x3F) << 8 | data[pos - 3] & 0xFF, data);
				}
			}

			if (type != type_expected && (type_expected != TYPE_ANY || (type != TYPE_A && type != TYPE_AAAA && type != TYPE_SRV))) {

				// Unwanted record: skip class and TTL (6 bytes), read the data length, then jump
				// over the data.
				pos += 6;
				len = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
				pos += len;

			} else {

				pos += 2;
				// The first byte is widened to long before the 24-bit shift, so a TTL whose top
				// byte is 0x80 or more stays positive; 0x80000000 becomes 2147483648 rather than a
				// negative int.
				ttl = ((long)(data[pos++] & 0xFF) << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
				len = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);

				// Drops the dot appended after the last label.
				sb.delete(sb.length() - 1, sb.length());

				if (type == TYPE_A) {

					if (len != 4){
						throw new DnsException("Mismatched address length: hostname=" + recv.hostname + "  idx=" + pos + "  type=" + type + "  len=" + len);
					}

					resolved = true;
					byte[] ip = new byte[] {
							data[pos++],
							data[pos++],
							data[pos++],
							data[pos++]
					};

					recv.add(new ResolvedInetAddress(Inet4Address.getByAddress(ip), sb.toString(), ttl));

				} else if (type == TYPE_AAAA) {

					if (len != 16){
						throw new DnsException("Mismatched address length: hostname=" + recv.hostname + "  idx=" + pos + "  type=" + type + "  len=" + len);
					}

					resolved = true;
					byte[] ip = new byte[] {
							data[pos++],
							data[pos++],
							data[pos++],
							data[pos++],
							data[pos++],
							data[pos++],
							data[pos++],
							data[pos++],
							data[pos++],
							data[pos++],
							data[pos++],
							data[pos++],
							data[pos++],
							data[pos++],
							data[pos++],
							data[pos++]
					};

					recv.add(new ResolvedInetAddress(Inet6Address.getByAddress(ip), sb.toString(), ttl));

				} else if (type == TYPE_SRV) {

					resolved = true;

					// SRV data starts with three 16-bit fields, followed by the target name; p, w
					// and o are passed to the priority, weight and port parameters.
					int p = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
					int w = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
					int o = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);

					sb = new StringBuilder();

					if ((data[pos] & 0xC0) == 0) {
						while (data[pos] != 0) {
							sb.append(new String(data, pos + 1, data[pos]));
							sb.append('.');
							pos += data[pos] + 1;
							if ((data[pos] & 0xC0) != 0) {
								parseName(sb, (data[pos++] & 0x3F) << 8 | data[pos] & 0xFF, data);
								break;
							}
						}
						pos++;
					} else {
						parseName(sb, (data[pos++] & 0x3F) << 8 | data[pos++] & 0xFF, data);
					}

					sb.delete(sb.length() - 1, sb.length());

					// With no additional records no address can be attached, so the SRV entry is
					// added as is; otherwise it waits in tsrvlist, where a later SRV with the same
					// target replaces an earlier one.
					if (arcount == 0) {

						recv.add(new AddrPortSrvTtl(p, w, sb.toString(), o, ttl));

					} else {

						if (tsrvlist == null) tsrvlist = new HashMap<>();
						tsrv = new RecordSRV(p, w, sb.toString(), o, ttl);
						tsrvlist.put(tsrv.target, tsrv);
					}
				}
			}
		}

		if (tsrvlist != null) {

			if (arcount > 0) {

				if (nscount > 0) {
					// Authority records are only stepped over to reach the additional section: the
					// name, then type, class and TTL (8 bytes), then length-prefixed data.
					for (int i = 0; i < nscount; i++) {

						if ((data[pos] & 0xC0) == 0) {
							while (data[pos] != 0) {
								pos += data[pos] + 1;
								if ((data[pos] & 0xC0) != 0) {
									pos++;
									break;
								}
							}
							pos++;
						} else {
							pos += 2;
						}

						pos += 8;
						len = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
						pos += len;
					}
				}

				for (int i = 0; i < arcount; i++) {
					StringBuilder sb = null;

					if ((data[pos] & 0xC0) == 0) {
						sb = new StringBuilder();
						while (data[pos] != 0) {
							sb.append(new String(data, pos + 1, data[pos]));
							sb.append('.');
							pos += data[pos] + 1;
							if ((data[pos] & 0xC0) != 0) {
								parseName(sb, (data[pos++] & 0x3F) << 8 | data[pos] & 0xFF, data);
								break;
							}
						}
						pos++;
						type = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
					} else {
						pos += 2;
						type = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
						if (type == TYPE_A || type == TYPE_AAAA) {
							sb = new StringBuilder();
							parseName(sb, (data[pos - 4] & 0x3F) << 8 | data[pos - 3] & 0xFF, data);
						}
					}

					// Only A and AAAA additional records can supply an address for a held SRV
					// target.
					if (type != TYPE_A && type != TYPE_AAAA) {

						pos += 6;
						len = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
						pos += len;

					} else {

						sb.delete(sb.length() - 1, sb.length());

						// Removing the match gives each SRV target only the first address record
						// with its name; later records for that name go to the skip branch.
						tsrv = tsrvlist.get(sb.toString());
						if (tsrv != null) {
							tsrvlist.remove(tsrv.target);

							pos += 6;
							len = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);

							if (type == TYPE_A) {

								if (len != 4){
									throw new DnsException("Mismatched address length: hostname=" + recv.hostname + "  idx=" + pos + "  type=" + type + "  len=" + len);
								}

								byte[] ip = new byte[] {
										data[pos++],
										data[pos++],
										data[pos++],
										data[pos++]
								};
								// The dotted IPv4 text is built from the unsigned byte values, so
								// bytes C0 00 02 01 give 192.0.2.1.
								recv.add(new AddrPortSrvTtl(tsrv.priority, tsrv.weight, tsrv.target, tsrv.port, tsrv.ttl,
								                            new StringBuilder(16).append(ip[0] & 0xFF).append('.').append(ip[1] & 0xFF).append('.').append(ip[2] & 0xFF).append('.').append(ip[3] & 0xFF).toString(),
								                            Inet4Address.getByAddress(ip)));

							} else if (type == TYPE_AAAA) {

								if (len != 16){
									throw new DnsException("Mismatched address length: hostname=" + recv.hostname + "  idx=" + pos + "  type=" + type + "  len=" + len);
								}

								byte[] ip = new byte[] {
										data[pos++],
										data[pos++],
										data[pos++],
										data[pos++],
										data[pos++],
										data[pos++],
										data[pos++],
										data[pos++],
										data[pos++],
										data[pos++],
										data[pos++],
										data[pos++],
										data[pos++],
										data[pos++],
										data[pos++],
										data[pos++]
								};
								recv.add(new AddrPortSrvTtl(tsrv.priority, tsrv.weight, tsrv.target, tsrv.port, tsrv.ttl, Inet6Address.getByAddress(ip)));
							}

						} else {
							pos += 6;
							len = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
							pos += len;
						}
					}
				}
			}

			// SRV entries that found no address record are still added, without an address.
			if (tsrvlist.size() > 0) {
				for (RecordSRV srv : tsrvlist.values()) {
					recv.add(new AddrPortSrvTtl(srv.priority, srv.weight, srv.target, srv.port, srv.ttl));
				}
			}
		}

		// resolved is set only for accepted A, AAAA or SRV answers, so a reply holding only other
		// types throws here.
		if (!resolved) throw new DnsException("No Expected Answers in response: hostname=" + recv.hostname, true);
	}

	/**
	 * Holds one SRV answer's fields until parseResponse either finds an address record for its
	 * target or adds it without one.
	 */
	static class RecordSRV {

		int priority = 0;

		int weight = 0;

		String target = null;

		int port = 0;

		long ttl = 0;

		RecordSRV(int priority, int weight, String target, int port, long ttl) {
			this.priority = priority;
			this.weight = weight;
			this.target = target;
			this.port = port;
			this.ttl = ttl;
		}
	}

	/**
	 * Appends the labels starting at pos to sb, each followed by a dot, and follows any pointer
	 * recursively. Each pointer must lead strictly before where the current call started, so every
	 * jump goes backward and a pointer loop ends in IllegalArgumentException rather than endless
	 * recursion.
	 */
	private static void parseName(StringBuilder sb, int pos, byte[] data) {
		final int start = pos;
		while (data[pos] != 0) {
			sb.append(new String(data, pos + 1, data[pos]));
			sb.append('.');
			pos += data[pos] + 1;
			if ((data[pos] & 0xC0) != 0) {
				final int ptr = (data[pos++] & 0x3F) << 8 | data[pos] & 0xFF;
				if (ptr >= start) {
					throw new IllegalArgumentException("Invalid name pointer: idx=" + ptr);
				}
				parseName(sb, ptr, data);
				break;
			}
		}
	}

	/**
	 * Sends up to numRetry + 1 copies of the query from a socket bound to portLocal and doubles
	 * the wait after each unanswered attempt; with timeout 1000 and numRetry 2 the waits are 1000,
	 * 2000 and 4000 ms. Parse errors and other failures that are not timeouts propagate at once
	 * instead of starting a retry.
	 */
	public static ResolvedRecord resolve(InetSocketAddress dnssvr, int portLocal, int timeout, int numRetry, String hostname, int types) throws Exception {

		// The random id lets replies be matched to this query; only its low 16 bits are sent.
		final byte[] query = compaoseQuery(MathUtil.randInt(), types, hostname);

		DatagramPacket dgramSend = new DatagramPacket(query, query.length, dnssvr);

		byte[] buffer = new byte[1000];
		DatagramPacket dgramRecv = new DatagramPacket(buffer, buffer.length);

		long tLimit = 0;
		int retry = 0;

		DatagramSocket sock = new DatagramSocket(portLocal);

		try {

			while (retry <= numRetry) {

				sock.send(dgramSend);
				tLimit = System.currentTimeMillis() + timeout;

				long restTime = 0;

				// Waits until this attempt's deadline; restTime is always positive when passed to
				// setSoTimeout, so the value zero, which would block forever, is never used.
				while ((restTime = tLimit - System.currentTimeMillis()) > 0) {

					sock.setSoTimeout((int)restTime);

					try {

						sock.receive(dgramRecv);

						// Replies shorter than a header, replies with another id, and packets
						// without the response bit (0x80 in byte 2) are ignored, and the wait goes
						// on.
						if (dgramRecv.getLength() < 12) continue;
						if (buffer[0] != query[0] || buffer[1] != query[1]) continue;
						if ((buffer[2] & 0x80) == 0) continue;

						ResolvedRecord record;
						if (types == TYPE_SRV) {
							record = new ResolvedSrvRecord(hostname);

						} else {
							record = new ResolvedRecord(hostname);
						}

						parseResponse(record, types, buffer);
						return record;

					} catch (Exception e) {
						// A socket timeout is swallowed; the deadline check then ends the inner
						// loop and the next attempt starts.
						if(!(e instanceof SocketTimeoutException)){
							throw e;
						}
					}
				}

				retry++;
				timeout <<= 1;
			}

			throw new DnsException("Receive timed out with " + dnssvr.getAddress().getHostAddress() + " (after " + numRetry + " retries)");

		} finally {
			// The socket is closed on success, timeout and error alike.
			sock.close();
		}
	}
}
