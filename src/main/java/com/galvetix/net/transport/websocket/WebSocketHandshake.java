/*
 * Holds the byte patterns and helpers used to parse and send the HTTP part of a WebSocket opening
 * handshake. Each header pattern begins with CRLF, so getHeaderValue matches a name only at the
 * start of a header line and never inside another header's value. dumpHttpPacket and
 * sendHttpPacket log raw packets, and sendHttpPacket also writes them. Instance fields hold
 * per-handshake results, and toString reports the stat object.
 */
package com.galvetix.net.transport.websocket;

import com.galvetix.common.ByteUtil;
import com.galvetix.common.Logging;
import com.galvetix.str.StrDate;

import java.io.OutputStream;

/**
 * WebSocket Opening Handshake
 */
public class WebSocketHandshake {

    /**
     * Encoded with the platform default charset. The header names are ASCII, and the search that
     * uses them ignores case.
     */
    static final byte[] BYTE_ARRY_HEADER_SEC_WEBSOCKET_VERSION = "\r\nSec-WebSocket-Version:".getBytes();
    static final byte[] BYTE_ARRY_HEADER_SEC_WEBSOCKET_KEY = "\r\nSec-WebSocket-Key:".getBytes();
    static final byte[] BYTE_ARRY_HEADER_SEC_WEBSOCKET_PROTOCOL = "\r\nSec-WebSocket-Protocol:".getBytes();
    static final byte[] BYTE_ARRY_HEADER_SEC_WEBSOCKET_EXTENSIONS = "\r\nSec-WebSocket-Extensions:".getBytes();

    static final byte[] BYTE_ARRY_HEADER_UPGRADE = "\r\nUpgrade:".getBytes();
    static final byte[] BYTE_ARRY_HEADER_CONNECTION = "\r\nConnection:".getBytes();

    static final byte[] BYTE_ARRY_HEADER_HOST = "\r\nHost:".getBytes();
    static final byte[] BYTE_ARRY_HEADER_ORIGIN = "\r\nOrigin:".getBytes();
    static final byte[] BYTE_ARRY_HEADER_USER_AGENT = "\r\nUser-Agent:".getBytes();
    static final byte[] BYTE_ARRY_HEADER_COOKIE = "\r\nCookie:".getBytes();

    public static final int SIZE_RECV_BUFFER = 700;
    public static final int SIZE_MAX_HTTP_HEADERS = 2000;
    public static final int SIZE_MAX_HTTP_HEADER_LINE = 256;
    public static final int SIZE_MAX_FRAME_PAYLOAD = 655356;

    WebSocketHandshakeStat stat = new WebSocketHandshakeStat();

    public String szExtendedHeader = null;

    public int codeResponse = 0;

    /**
     * Get Header Value
     * @param buf byte[]
     * @param header byte[]
     * @param idx_from int
     * @param idx_to int
     * @param allowDuplicate boolean = false:unique(first) true:duplicate(concat)
     * @return trimmed header value, or null if the header is not found
     * @throws Exception
     */
    static String getHeaderValue(byte[] buf, byte[] header,
                                 int idx_from, int idx_to, boolean allowDuplicate)
            throws Exception {
        int idx = -1;
        int idx2 = -1;
        int len = header.length;
        // Duplicate mode gathers every occurrence, joined by commas. Example:
        // "\r\nSec-WebSocket-Protocol: a\r\nSec-WebSocket-Protocol: b\r\n" gives "a,b". The search
        // resumes at the CRLF that ends each value, which is also where the next line's pattern
        // begins, so adjacent header lines are found.
        if (allowDuplicate == true) {
            StringBuilder buf2 = new StringBuilder();
            for (;;) {
                idx = ByteUtil.indexOfBySimpleIgnoreCase(buf, header, idx_from, idx_to);
                if (idx >= 0) {
                    // A name that ends within one byte of idx_to means the header line is cut off
                    // at the buffer end, and WebSocketEndOfBufferException carries the match
                    // index. If some values were already gathered, those are returned instead.
                    if ((idx + len + 1) >= idx_to) {
                        if (buf2.length() > 0) {
                            break;
                        }
                        throw new WebSocketEndOfBufferException(idx);
                    }
                    //// get header value
                    idx_from = (idx + len);
                    // The CRLF search is given only a start position, with no upper bound.
                    idx2 = ByteUtil.indexOfBySimple(buf, ByteUtil.CRLF, idx_from);
                    if (idx2 < 0) {
                        if (buf2.length() > 0) {
                            break;
                        }
                        throw new WebSocketEndOfBufferException(idx);
                    }
                    //// value is terminated by CRLF
                    if (buf2.length() > 0) {
                        buf2.append(',');
                    }
                    buf2.append((new String(buf, idx_from, (idx2 - idx_from))).trim());
                    //// goto next
                    idx_from = idx2;
                    continue;
                }
                break;
            }
            if (buf2.length() > 0) {
                return buf2.toString();
            }
        } else {
            idx = ByteUtil.indexOfBySimpleIgnoreCase(buf, header, idx_from, idx_to);
            if (idx >= 0) {
                // Unique mode returns the value of the first match, trimmed, or raises the same
                // exception when that line is cut off.
                if ((idx + len + 1) >= idx_to) {
                    throw new WebSocketEndOfBufferException(idx);
                }
                //// get header value
                idx_from = (idx + len);
                idx2 = ByteUtil.indexOfBySimple(buf, ByteUtil.CRLF, idx_from);
                if (idx2 < 0) {
                    throw new WebSocketEndOfBufferException(idx);
                }
                //// value is terminated by CRLF
                return (new String(buf, idx_from, (idx2 - idx_from))).trim();
            }
        }
        // Also reached in duplicate mode when no occurrence is found.
        return null;
    }

    /**
     * Logs size bytes starting at idxBegin as text; log must be non-null.
     */
    protected static void dumpHttpPacket(byte[] buf, int idxBegin, int size, Logging log, String logPrefix) {
        StringBuilder buf2 = new StringBuilder();
        buf2.append('\n').append(logPrefix).append("receive: at ").append(StrDate.dateSimple())
                .append(" size=").append(size)
                .append("\n==============================================\n")
                .append((new String(buf, idxBegin, size)))
                .append("\r\n==============================================\n");
        log.filewrite(buf2.toString());
    }

    /**
     * Logs the whole packet if a log is present, then writes and flushes it while holding the
     * stream's lock. WebSocketFrameHandler.sendFrame takes the same lock, so handshake bytes and
     * frames do not interleave on a shared stream. A null stream means the packet is only logged.
     */
    protected static void sendHttpPacket(byte[] buf, OutputStream outp, Logging log, String logPrefix)
            throws Exception {
        if (log != null) {
            StringBuilder buf2 = new StringBuilder();
            buf2.append('\n').append(logPrefix).append("send: at ").append(StrDate.dateSimple())
                    .append("\n==============================================\n")
                    .append((new String(buf)))
                    .append("==============================================\n");
            log.filewriteln(buf2.toString());
        }

        if (outp != null) {
            synchronized (outp) {
                outp.write(buf);
                outp.flush();
            }
        }
    }

    @Override
    public String toString() {
        return stat.toString();
    }

}
