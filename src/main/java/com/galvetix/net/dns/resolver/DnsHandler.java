/*
 * Resolves DNS names over one UDP socket: caller threads build and send queries, then block on a
 * per-request monitor while this thread, running run(), receives replies, matches them by 16-bit
 * query id against a shared wait table, parses them into the caller's ResolvedRecord and wakes the
 * caller. Each request is tried against every configured server in order, waiting timeoutQuery ms
 * per server in the first round and double that in each later round, for maxRetryQuery + 1 rounds.
 * The wait table and the record's usagetype bits are the state both sides share; a request must be
 * in the table before its packet is sent, or a fast reply would be dropped.
 */
package com.galvetix.net.dns.resolver;

import com.galvetix.common.HashCache;
import com.galvetix.common.Logging;
import com.galvetix.common.MathUtil;
import com.galvetix.net.AddrPort;
import com.galvetix.net.dns.DnsException;
import com.galvetix.net.dns.DnsResolver;
import com.galvetix.net.dns.ResolvedRecord;
import com.galvetix.net.dns.ResolvedSrvRecord;
import com.galvetix.thread.ThreadCommon;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class DnsHandler extends ThreadCommon {

    /**
     * One socket carries both the queries sent by caller threads and the replies read by run();
     * closing it is also how shutdown unblocks receive().
     */
    private DatagramSocket socket = null;
    private AddrPort[] apDnsServers = null;

    public static int SIZE_WAIT_LIST = 50;
    /**
     * Maps a query id to its pending request; callers add and remove entries and run() removes
     * them on reply, always while holding this table's own lock.
     */
    private HashCache<Integer, HandlerQueryRecord> tblWaitList = null;

    public static int SIZE_PACKET_RECV = 1000;
    /**
     * Read only when run() starts, so a longer reply is cut to this many bytes.
     */
    private int sizePacketRecv = SIZE_PACKET_RECV;
    /**
     * Milliseconds to wait on each server in the first round; doubled after every full pass over
     * the servers.
     */
    private int timeoutQuery = 800;
    /**
     * Extra rounds after the first, so 3 means four passes over the server list.
     */
    private int maxRetryQuery = 3;

    /**
     * Set by both shutdown paths so that waiting callers return an "Interrupted" exception instead
     * of going on.
     */
    private boolean bInterrupted = false;

    private Logging log = null;
    private boolean bLoggingDebug = false;

    public DnsHandler(AddrPort[] apDnsServers, Logging log) throws Exception {
        this(apDnsServers, log, 0, SIZE_WAIT_LIST);
    }

    public DnsHandler(AddrPort[] apDnsServers, Logging log, int portLocal, int sizeWaitList) throws Exception {
        // Port 0 lets the system choose a free local port, which is why the log line reads it back
        // from the socket.
        socket = new DatagramSocket(portLocal);
        tblWaitList = new HashCache<Integer, HandlerQueryRecord>(sizeWaitList);
        this.apDnsServers = apDnsServers;

        if (log != null) {
            this.log = log;
            StringBuilder sb = new StringBuilder();
            sb.append("dns-handler.");
            sb.append(tid);
            sb.append(": open: portLocal=");
            sb.append(socket.getLocalPort());
            sb.append("\r\n");
            log.filewrite(sb.toString());
        }
    }

    protected void close() {
        // Pending entries are dropped, so any reply that still arrives finds no waiter.
        synchronized (tblWaitList) {
            tblWaitList.clear();
        }
        try { if (!socket.isClosed()) socket.close(); } catch (Exception e) {}

        if (log != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("dns-handler.");
            sb.append(tid);
            sb.append(": close\r\n");
            log.filewrite(sb.toString());
        }
    }

    @Override
    public void toOnDeathbed() {
        // Interrupting and closing the socket makes a blocked receive() throw, which ends the loop
        // in run(); callers notice the flag on their next wake-up.
        super.toOnDeathbed();
        bInterrupted = true;
        try { this.interrupt(); } catch (Throwable e) {}
        try { socket.close(); } catch (Exception e) {}
    }

    @Override
    public void toDie() {
        super.toDie();
        bInterrupted = true;
        try { this.interrupt(); } catch (Throwable e) {}
        try { socket.close(); } catch (Exception e) {}
    }

    public void setQueryTimeout(int timeout) { timeoutQuery = timeout; }
    public void setMaxRetry(int max) { maxRetryQuery = max; }
    /**
     * Has effect only if called before the thread starts, since run() allocates its buffer once.
     */
    public void setPacketReceiveBufferSize(int size) { sizePacketRecv = size; }
    public void setSocketReceiveBufferSize(int size) throws Exception { socket.setReceiveBufferSize(size); }
    public void setSocketSendBufferSize(int size) throws Exception { socket.setSendBufferSize(size); }
    public void setSocketTimeout(int millis) throws Exception { socket.setSoTimeout(millis); }
    public void setTOS(int tos) throws Exception { socket.setTrafficClass(tos); }

    public void setLogDebug(boolean b) throws Exception {
        bLoggingDebug = b;
    }

    @Override
    public void run() {
        // One buffer and packet are reused for every reply, so each reply must be fully parsed
        // before the next receive.
        byte[] bufRecv = new byte[sizePacketRecv];
        DatagramPacket packetRecv = new DatagramPacket(bufRecv, bufRecv.length);

        HandlerQueryRecord waited = null;
        int id = 0;

        while (this.isRunning() && !socket.isClosed()) {
            try {
                socket.receive(packetRecv);

                // 12 bytes is the DNS header; anything shorter cannot hold an id and flags.
                if (packetRecv.getLength() < 12) continue;
                if ((bufRecv[2] & 0x80) == 0) continue;         // not response
                if (!isFromDnsServer(packetRecv)) continue;     // not from a configured server

                waited = null;
                synchronized (tblWaitList) {
                    if (tblWaitList.size() > 0) {
                        // The id is the first two bytes, big-endian: bytes 0x12 0x34 give 0x1234.
                        id = ((bufRecv[0] & 0xff) << 8) | (bufRecv[1] & 0xff);
                        // Removing rather than reading means a second reply with the same id finds
                        // nothing and is ignored.
                        waited = tblWaitList.remove(id);
                    }
                }

                if (waited != null) {
                    synchronized (waited.syncobject) {
                        try {
                            // The bit is set before parsing, so the caller sees that a reply came
                            // even when parseResponse throws.
                            if (waited.type == DnsPacket.TYPE_A) waited.result.usagetype |= DnsResolver.USAGE_TYPE_A;
                            else if (waited.type == DnsPacket.TYPE_AAAA) waited.result.usagetype |= DnsResolver.USAGE_TYPE_AAAA;
                            else if (waited.type == DnsPacket.TYPE_SRV) waited.result.usagetype |= DnsResolver.USAGE_TYPE_SRV;
                            else if (waited.type == DnsPacket.TYPE_ANY) waited.result.usagetype |= DnsResolver.USAGE_TYPE_ANY;

                            DnsPacket.parseResponse(waited.result, waited.type, bufRecv);

                            if (bLoggingDebug && log != null) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("dns-handler.");
                                sb.append(tid);
                                sb.append(": result: host=");
                                sb.append(waited.result.hostname);
                                sb.append("  type=");
                                sb.append(waited.type);
                                sb.append("  resolved=");
                                sb.append(waited.result.getListString());
                                sb.append("\r\n");
                                log.filewrite(sb.toString());
                            }
                        } catch (Exception e) {
                            // The caller finds the parse error here once it wakes.
                            waited.result.exception = e;

                            if (bLoggingDebug && log != null) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("dns-handler.");
                                sb.append(tid);
                                sb.append(": result: host=");
                                sb.append(waited.result.hostname);
                                sb.append("  type=");
                                sb.append(waited.type);
                                sb.append("  exception=");
                                sb.append(e.toString());
                                sb.append("\r\n");
                                log.filewrite(sb.toString());
                            }
                        }
                        // Called while holding the monitor the caller waits on; for A+AAAA both
                        // requests share one monitor.
                        try { waited.syncobject.notify(); } catch (Exception e) {}
                    }
                }
            } catch (Exception e) {
                if (bLoggingDebug && log != null) {
                    // Timeouts from setSocketTimeout and errors caused by shutdown are normal and
                    // go unlogged.
                    if (!bInterrupted && !(e instanceof SocketTimeoutException))
                        log.filewrite(Logging.getExceptionMessage(e));
                }
            }
        }

        // Runs once the loop ends, whether through stopping or through a closed socket.
        close();
    }

    private boolean isFromDnsServer(DatagramPacket packet) throws Exception {
        InetAddress addr = packet.getAddress();
        int port = packet.getPort();
        if (addr == null || apDnsServers == null) return false;
        for (AddrPort ap : apDnsServers) {
            // Both address and port must match a configured server; a reply from the right host
            // but another port is dropped.
            if (ap != null && ap.port == port && addr.equals(ap.getInetAddr())) return true;
        }
        return false;
    }

    public ResolvedRecord doResolve(int type, String hostname) throws Exception {
        ResolvedRecord rrec = new ResolvedRecord(hostname.toLowerCase());
        // Code 4 is SRV and needs the SRV-specific record type; every other code uses a plain
        // record.
        if (type == 4) {
            rrec = new ResolvedSrvRecord(hostname);
            resolve(type, rrec);
        } else {
            rrec = new ResolvedRecord(hostname);
            resolve(type, rrec);
        }

        // Records found win over any stored error; with neither, null is returned.
        if (rrec != null) {
            if (rrec.size() > 0) return rrec;
            if (rrec.exception != null) throw rrec.exception;
        }
        return null;
    }

    public void resolve(int type, ResolvedRecord rrec) throws Exception {
        // request codes: 1=A, 2=AAAA, 3=A+AAAA, 4=SRV, 8=ANY
        if (type == DnsResolver.USAGE_TYPE_A_N_AAAA) {
            resolveAandAAAA(rrec);
            return;
        }

        // Maps the caller's request code to the wire query type; anything else is rejected before
        // the table is touched.
        int typeReq = 0;
        if (type == DnsResolver.USAGE_TYPE_A) typeReq = DnsPacket.TYPE_A;
        else if (type == DnsResolver.USAGE_TYPE_AAAA) typeReq = DnsPacket.TYPE_AAAA;
        else if (type == DnsResolver.USAGE_TYPE_SRV) typeReq = DnsPacket.TYPE_SRV;
        else if (type == DnsResolver.USAGE_TYPE_ANY) typeReq = DnsPacket.TYPE_ANY;
        else throw new DnsException("Unsupported Record Type: code=" + type);

        HandlerQueryRecord waitreq = new HandlerQueryRecord(typeReq, rrec);
        int timeout = 0;
        // A single query is its own monitor, matching what run() notifies.
        waitreq.syncobject = waitreq;

        int id;

        synchronized (tblWaitList) {
            do {
                // Picks a random 16-bit id, retrying until it is not already pending, all under
                // the table lock so no other caller can take it meanwhile.
                id = MathUtil.randInt() & 0xFFFF;
            } while (tblWaitList.containsKey(id));
            tblWaitList.put(id, waitreq);
        }

        byte[] bufReq = DnsPacket.compaoseQuery(id, waitreq.type, rrec.hostname);
        DatagramPacket packetQuery = new DatagramPacket(bufReq, bufReq.length);
        int cnt = 0, numhosts = apDnsServers.length;

        timeout = this.timeoutQuery;

        long now, end;
        try {
            do {
                // Sends to each server in turn and waits for it; after the last server one round
                // is counted and the timeout doubles, e.g. 800 then 1600, 3200, 6400 ms.
                for (int i = 0; ; ) {
                    packetQuery.setAddress(apDnsServers[i].getInetAddr());
                    packetQuery.setPort(apDnsServers[i].port);

                    synchronized (waitreq) {

                        socket.send(packetQuery);

                        // The deadline is fixed once per server so early wake-ups only shorten the
                        // next wait.
                        end = System.currentTimeMillis() + timeout;
                        now = timeout;

                        do {
                            // Sending and waiting under the same lock means run() cannot notify
                            // between the send and the wait.
                            try { waitreq.wait(now); } catch (Exception e) {}

                            if (bInterrupted) {
                                rrec.exception = new DnsException("Interrupted");
                                return;
                            }
                            // Any bit set by run() means a reply arrived, parsed or not.
                            if (rrec.usagetype != 0) break;

                        } while ((now = end - System.currentTimeMillis()) > 0);
                        if (rrec.usagetype != 0) break;
                    }
                    if (++i < numhosts) continue;
                    ++cnt;
                    timeout <<= 1;

                    break;
                }

                if (rrec.usagetype != 0) break;
                // With maxRetryQuery 3 and two servers, the worst case waits 2 ×
                // (800+1600+3200+6400) = 24000 ms.
                if (cnt < maxRetryQuery + 1) continue;
                else {
                    rrec.exception = new DnsException("Receive timed out (after " + maxRetryQuery + " retries)");
                    break;
                }
            } while (true);

        } finally {
            synchronized (tblWaitList) {
                // The entry goes in every outcome, so a late reply for this id is ignored.
                tblWaitList.remove(id, waitreq);
            }
        }

        // A reply with no records becomes a "No result" error; a parse error already stored is
        // kept.
        if (rrec.usagetype != 0) {
            if (rrec.size() > 0) return;
            if (rrec.exception == null) rrec.exception = new DnsException("No result: hostname=" + rrec.hostname, true);
        }
    }

    public void resolveAandAAAA(ResolvedRecord rrecTarget) throws Exception {
        HandlerQueryRecord waitreqA = new HandlerQueryRecord(DnsPacket.TYPE_A, rrecTarget);
        HandlerQueryRecord waitreqAAAA = new HandlerQueryRecord(DnsPacket.TYPE_AAAA, rrecTarget);
        int timeout = 0;
        waitreqA.syncobject = waitreqA;
        // The AAAA request shares the A request's monitor, so a reply of either type wakes the one
        // waiting loop.
        waitreqAAAA.syncobject = waitreqA;

        int id = MathUtil.randInt() & 0xFFFF;
        int idA = id;
        // XOR with 0xFFFF always differs from the A id: 0x1234 gives 0xEDCB.
        int idAAAA = id ^ 0xFFFF;

        synchronized (tblWaitList) {
            tblWaitList.put(idA, waitreqA);
            tblWaitList.put(idAAAA, waitreqAAAA);
        }

        byte[] bufReq = DnsPacket.compaoseQuery(idA, waitreqA.type, rrecTarget.hostname);
        DatagramPacket packetQuery = new DatagramPacket(bufReq, bufReq.length);
        // With a 12-byte header and a name of n characters taking n+2 bytes in label form, this is
        // the low byte of the question type; for "a.io" it is 19, so one buffer serves both
        // queries.
        int offType = 13 + 2 + rrecTarget.hostname.length();
        int cnt = 0, numhosts = apDnsServers.length;

        timeout = this.timeoutQuery;

        long now, end;
        try {
            do {
                for (int i = 0; ; ) {
                    packetQuery.setAddress(apDnsServers[i].getInetAddr());
                    packetQuery.setPort(apDnsServers[i].port);

                    synchronized (waitreqA) {
                        // Only a type not yet answered is resent, with its id and type patched
                        // into the shared buffer.
                        if ((waitreqA.result.usagetype & DnsResolver.USAGE_TYPE_A) == 0) {
                            bufReq[0] = (byte) (idA >> 8);
                            bufReq[1] = (byte) idA;
                            bufReq[offType] = (byte) DnsPacket.TYPE_A;
                            socket.send(packetQuery);
                        }

                        if ((waitreqA.result.usagetype & DnsResolver.USAGE_TYPE_AAAA) == 0) {
                            // High and low bytes XORed with 0xFF write the AAAA id, the same value
                            // as idAAAA.
                            bufReq[0] = (byte) ((idA >> 8) ^ 0xFF);
                            bufReq[1] = (byte) (idA ^ 0xFF);
                            bufReq[offType] = (byte) DnsPacket.TYPE_AAAA;
                            socket.send(packetQuery);
                        }

                        end = System.currentTimeMillis() + timeout;
                        now = timeout;

                        do {
                            try { waitreqA.wait(now); } catch (Exception e) {}

                            if (bInterrupted) {
                                rrecTarget.exception = new DnsException("Interrupted");
                                return;
                            }
                            // Done only when both the A bit and the AAAA bit are set, which
                            // together equal code 3.
                            if (rrecTarget.usagetype == DnsResolver.USAGE_TYPE_A_N_AAAA) break;

                        } while ((now = end - System.currentTimeMillis()) > 0);
                        if (rrecTarget.usagetype == DnsResolver.USAGE_TYPE_A_N_AAAA) break;
                    }
                    if (++i < numhosts) continue;
                    ++cnt;
                    timeout <<= 1;

                    break;
                }

                if (rrecTarget.usagetype == DnsResolver.USAGE_TYPE_A_N_AAAA) break;
                if (cnt < maxRetryQuery + 1) continue;
                else {
                    rrecTarget.exception = new DnsException("Receive timed out (after " + maxRetryQuery + " retries)");
                    break;
                }
            } while (true);

        } finally {
            synchronized (tblWaitList) {
                // Both ids go from the table whatever the outcome.
                tblWaitList.remove(idA);
                tblWaitList.remove(idAAAA);
            }
        }

        if (rrecTarget.usagetype == DnsResolver.USAGE_TYPE_A_N_AAAA) {
            if (rrecTarget.size() > 0) return;
            if (rrecTarget.exception == null) rrecTarget.exception = new DnsException("No result: hostname=" + rrecTarget.hostname, true);
        }
    }

    /**
     * One pending query: the wire type asked for, the record run() fills in, and the monitor run()
     * notifies.
     */
    class HandlerQueryRecord {
        int type = 0;
        ResolvedRecord result = null;
        /**
         * Usually the record itself; the AAAA half of an A+AAAA pair points to its A partner.
         */
        HandlerQueryRecord syncobject = null;

        HandlerQueryRecord(int type, ResolvedRecord result) {
            this.type = type;
            this.result = result;
        }
    }

}
