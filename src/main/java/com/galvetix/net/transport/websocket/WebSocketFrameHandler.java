/*
 * Reads and writes WebSocket frames over a pair of byte streams, acting as either the client end
 * or the server end. receiveFrameSub is a parser that can stop and resume: header bytes collect in
 * bufReceive, a partly received payload collects in bufRecvPayload, and the index and flag fields
 * carry progress from one call to the next. receiveFrame calls it repeatedly and returns data
 * payloads, while ping, pong and close frames are handled inside through dispatchControlFrame.
 * Every outgoing frame passes through sendFrame, which refuses to write once sendCloseFrame has
 * sent a close frame. Both the receive and send paths answer protocol violations with a close
 * frame before raising WebSocketPacketException.
 */
package com.galvetix.net.transport.websocket;

import com.galvetix.common.Logging;
import com.galvetix.common.MathUtil;
import com.galvetix.str.StrDate;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * WebSocket Frame Handler
 */
public class WebSocketFrameHandler {

    public static final int SIZE_MAX_DATA_RECEIVE = 655356;
    /**
     * Checked twice: against each frame's declared length before its payload buffer is allocated,
     * and against the running length of a fragmented message after reassembly.
     */
    public static final int SIZE_MAX_FRAME_PAYLOAD_RECEIVE = 655356;

    /**
     * Capacity of bufReceive, which holds frame headers and any bytes read past the end of a
     * frame. A header is at most 14 bytes (2 fixed, 8 extended length, 4 mask key), so one read
     * normally covers a whole header.
     */
    public static final int SIZE_RECV_BUFFER = 2000;

    public static final long INTERVAL_PING = 30000;

    /**
     * Passed to every frame composer, and it decides which masking rule incoming frames must
     * follow: true rejects masked frames, false requires them.
     */
    private boolean flagClient = true;

    private InputStream inp = null;
    private OutputStream outp = null;

    private byte[] bufReceive = null;
    private int sizeBufReceive = SIZE_RECV_BUFFER;
    /**
     * Count of leftover bytes kept at the front of bufReceive from the previous call. A value of
     * -1 or 0 means there are none, so the next call reads fresh into offset 0.
     */
    private int idxBufReceive = -1;
    /**
     * Only meaningful when there are leftover bytes. True means they are an incomplete header and
     * more must be read after them. False means they follow a completed frame and are parsed
     * first, without a read.
     */
    private boolean flagFetchBuffer = true;
    /**
     * Set whenever a call reached the stream, including on a read timeout; receiveFrame stops
     * looping once it is set.
     */
    private boolean flagFetched = false;

    /**
     * Non-null only while a payload is partly received; idxBufRecvPayload is then the number of
     * bytes already filled.
     */
    private byte[] bufRecvPayload = null;
    private int idxBufRecvPayload = -1;

    private boolean flagMaskRecv = false;
    private byte[] bufMaskRecv = new byte[4];

    private byte opcodeRecv = 0;
    /**
     * Opcode of the data frame that began the current message, kept across continuation frames so
     * callers can tell text from binary.
     */
    private byte opcodeDataFrameRecv = 0;
    private byte rsvRecv = 0;
    private boolean flagFinalRecv = false;

    /**
     * Read and written under this object's lock. Once it is true, sendFrame refuses every further
     * frame.
     */
    private boolean flagSentCloseFrame = false;

    /**
     * Running payload total of the current message. Each new data frame resets it and each
     * continuation frame adds to it.
     */
    private int sizePayloadRecv = 0;

    private int cntSend = 0;
    private int cntRecv = 0;

    private Logging log = null;
    private String logPrefix = "";
    private boolean flagLogDebug = false;

    public WebSocketFrameHandler(boolean flagClient,
                                 InputStream inp,
                                 OutputStream outp,
                                 Logging log) {
        this.flagClient = flagClient;
        this.inp = inp;
        this.outp = outp;
        this.bufReceive = new byte[sizeBufReceive];
        this.log = log;
    }

    public void setLoggingPrefix(String str) {
        logPrefix = str;
        if (logPrefix == null) {
            logPrefix = "";
        }
    }

    /**
     * Debug branches call log directly, so debug output can be switched on only when a Logging
     * instance exists.
     */
    public void setLoggingDebug(boolean flag) {
        if (log != null) {
            flagLogDebug = flag;
        }
    }

    // no-op
    public void setPingTimer(long interval) {
    }

    public byte getRecvOpcode() {
        return opcodeRecv;
    }

    public byte getRecvDataFrameOpcode() {
        return opcodeDataFrameRecv;
    }

    public int getCntSend() {
        return cntSend;
    }

    public int getCntRecv() {
        return cntRecv;
    }

    /**
     * True for any opcode other than continuation, control opcodes included. After receiveFrame
     * returns a payload, it tells whether that payload starts a message.
     */
    public boolean isFirstFrame() {
        return (opcodeRecv != WebSocketFrame.OPCODE_CONTINUATION) ? true : false;
    }

    public boolean isFinalFrame() {
        return flagFinalRecv;
    }

    public boolean isSingleFrame() {
        // True for an unfragmented message, that is, a frame with the final bit set that is not a
        // continuation.
        return ((flagFinalRecv == true) && (opcodeRecv != WebSocketFrame.OPCODE_CONTINUATION)) ? true : false;
    }


    /**
     * Returns the next data-frame payload, or null when a read attempt ended without completing
     * one (partial data or a timeout), so callers loop on it. It keeps calling receiveFrameSub
     * only while no stream read happened. This lets leftover bytes that hold several frames, such
     * as a ping followed by a text frame, be consumed without blocking between them.
     */
    public byte[] receiveFrame()
            throws Exception {
        byte[] res = null;
        for (;;) {
            res = receiveFrameSub();
            if ((res != null) || (flagFetched != false)) {
                break;
            }
        }
        return res;
    }

    //  RFC6455 - 5.2.  Base Framing Protocol
    //                         1                   2                   3
    //   0                   1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
    //  +-+-+-+-+-------+-+-------------+-------------------------------+
    //  |F|R|R|R| opcode|M| Payload len |    Extended payload length    |
    //  |I|S|S|S|  (4)  |A|     (7)     |             (16/64)           |
    //  |N|V|V|V|       |S|             |   (if payload len==126/127)   |
    //  | |1|2|3|       |K|             |                               |
    //  +-+-+-+-+-------+-+-------------+ - - - - - - - - - - - - - - - +
    //  |     Extended payload length continued, if payload len == 127  |
    //  + - - - - - - - - - - - - - - - +-------------------------------+
    //  |                               |Masking-key, if MASK set to 1  |
    //  +-------------------------------+-------------------------------+
    //  | Masking-key (continued)       |          Payload Data         |
    //  +-------------------------------- - - - - - - - - - - - - - - - +
    //  :                     Payload Data continued ...                :
    //  + - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - +
    //  |                     Payload Data continued ...                |
    //  +---------------------------------------------------------------+
    public byte[] receiveFrameSub()
            throws Exception {
        try {
            // Cleared on each call so receiveFrame can tell whether this pass reached the stream.
            flagFetched = false;

            // frame payload
            if (bufRecvPayload == null) {
                int bufsize = -1;
                // There are leftover bytes from an earlier call: either read more after them or
                // parse them as they stand.
                if (idxBufReceive > 0) {
                    if (flagFetchBuffer == true) {
                        // Reads into the free space after the leftover bytes, so the header stays
                        // contiguous from index 0. If this read times out, idxBufReceive and
                        // flagFetchBuffer are left unchanged and the leftover survives for the
                        // next call.
                        int size = inp.read(bufReceive, idxBufReceive, (sizeBufReceive - idxBufReceive));
                        flagFetched = true;

                        if (flagLogDebug == true) {
                            StringBuilder buf = new StringBuilder();
                            buf.append(logPrefix).append("Debug: ReceiveFrame: Read-1: From=")
                                    .append(idxBufReceive).append(" Recv=").append(size);
                            log.filewriteln(buf.toString());
                        }

                        // A read of -1 here means the stream ended inside a header, so it is
                        // raised. On a read of 0 the leftover bytes alone are parsed.
                        if (size < 0) {
                            throw new SocketException("No data (Frame)");
                        }
                        if (size > 0) {
                            bufsize = idxBufReceive + size;
                        } else {
                            bufsize = idxBufReceive;
                        }
                        idxBufReceive = -1;
                        flagFetchBuffer = false;
                    } else {
                        if (flagLogDebug == true) {
                            StringBuilder buf = new StringBuilder();
                            buf.append(logPrefix).append("Debug: ReceiveFrame: Read-2: From=")
                                    .append(idxBufReceive).append(" Recv=n/a");
                            log.filewriteln(buf.toString());
                        }
                        // exec rest process
                        bufsize = idxBufReceive;
                        idxBufReceive = -1;
                    }
                } else {
                    // No leftover bytes, so this is a fresh read into offset 0. It may return less
                    // than a whole frame, or bytes belonging to several frames.
                    bufsize = inp.read(bufReceive);
                    flagFetched = true;

                    if (flagLogDebug == true) {
                        StringBuilder buf = new StringBuilder();
                        buf.append(logPrefix).append("Debug: ReceiveFrame: Read-3: From=0 Recv=").append(bufsize);
                        log.filewriteln(buf.toString());
                    }

                    if (bufsize < 0) {
                        throw new SocketException("No data (Frame)");
                    }
                }

                // Fewer than two bytes cannot hold the fixed header, so they are kept as leftover
                // and more is fetched on the next call. A read of 0 sets idxBufReceive to 0, which
                // the next call treats as empty.
                if (bufsize < 2) {
                    idxBufReceive = bufsize;
                    flagFetchBuffer = true;
                    return null;
                }

                flagMaskRecv = ((bufReceive[1] & 0x80) == 0x80) ? true : false;

                // hdrsize is the full header length including any mask key. bufskip is the offset
                // where the mask key starts, or where the payload starts if the frame is unmasked.
                // Example: a masked frame with length code 126 gives hdrsize 2+4+2 = 8 and bufskip
                // 4, which becomes 8 once the key is read.
                int hdrsize = 2;
                if (flagMaskRecv == true) {
                    hdrsize += 4;
                }

                int bufskip = 0;
                // The 7-bit length field: 0 to 125 is the length itself, while 126 and 127 select
                // a 16-bit or a 64-bit extended length.
                int sizePayload = (bufReceive[1] & 0x7f);
                if (sizePayload <= 125) {
                    if (bufsize < hdrsize) {
                        // data shortage, need to fetch
                        idxBufReceive = bufsize;
                        flagFetchBuffer = true;
                        return null;
                    }
                    // set bufskip
                    bufskip = 2;
                } else if (sizePayload == 126) {
                    // The 16-bit length is read big-endian from offsets 2 and 3; for example,
                    // bytes 0x01 0x00 give a length of 256.
                    hdrsize += 2;
                    if (bufsize < hdrsize) {
                        // data shortage, need to fetch
                        idxBufReceive = bufsize;
                        flagFetchBuffer = true;
                        return null;
                    }
                    // set sizePayload (extended)
                    sizePayload = (((bufReceive[2] & 0xff) << 8) + (bufReceive[3] & 0xff));
                    // set bufskip (extended)
                    bufskip = 4;
                } else {
                    // The 8-byte length at offsets 2 to 9 is turned into an int by
                    // MathUtil.toUnsignedInteger before the size limit below is applied.
                    hdrsize += 8;
                    if (bufsize < hdrsize) {
                        // data shortage, need to fetch
                        idxBufReceive = bufsize;
                        flagFetchBuffer = true;
                        return null;
                    }
                    // set sizePayload (extended)
                    sizePayload = MathUtil.toUnsignedInteger(bufReceive, 2, 8);
                    // set bufskip (extended)
                    bufskip = 10;
                }

                //// debug
                cntRecv++;
                if (log != null) {
                    StringBuilder buf = new StringBuilder();
                    buf.append('\n').append(logPrefix).append("receive-frame #").append(cntRecv)
                            .append(" bufsize=").append(bufsize)
                            .append(" at ").append(StrDate.dateSimple())
                            .append("\n==============================================\n")
                            .append(WebSocketDebugger.parseFrame(bufReceive, false))
                            .append("\n==============================================\n");
                    log.filewriteln(buf.toString());
                }

                //// check bit assign (1002: protocol error)
                if ((flagClient == false) && (sizePayload > 0) && (flagMaskRecv == false)) {
                    sendCloseFrame(1002, "Unmasked frame");
                    throw new WebSocketPacketException("Client sent an unmasked frame");
                }
                if ((flagClient == true) && (sizePayload > 0) && (flagMaskRecv == true)) {
                    sendCloseFrame(1002, "Masked frame");
                    throw new WebSocketPacketException("Server sent a masked frame");
                }

                //// too big payload size (1009: message too big)
                if (sizePayload > SIZE_MAX_FRAME_PAYLOAD_RECEIVE) {
                    sendCloseFrame(1009, "Too big payload size");
                    throw new WebSocketPacketException("Too big payload size (size=" + sizePayload + ")");
                }

                flagFinalRecv = ((bufReceive[0] & 0x80) == 0x80) ? true : false;
                // rsvRecv keeps bits 4 to 6 of the first byte in place: they are masked with 0x70,
                // not shifted.
                rsvRecv = (byte) (bufReceive[0] & 0x70);

                // opcodes 0x8 and above are control frames, 0x0 is a continuation frame
                opcodeRecv = (byte) (bufReceive[0] & 0x0f);
                // A new data frame (opcode 1 to 7) starts a message: its opcode is remembered for
                // later continuations and the running total restarts.
                if ((opcodeRecv < 8) && (opcodeRecv != 0)) {
                    opcodeDataFrameRecv = opcodeRecv;
                    sizePayloadRecv = 0;
                }

                // A zero-length frame carries no payload. Control frames are dispatched here with
                // a null payload, and data frames return an empty payload.
                if (sizePayload == 0) {
                    //// process control frame in buffer
                    if (opcodeRecv >= 8) {
                        dispatchControlFrame(opcodeRecv, null);
                    }
                    //// process rest buffer
                    if (bufsize > hdrsize) {
                        // Any bytes after this empty frame's header, including a following frame,
                        // are moved to the front and marked to be parsed without a read.
                        idxBufReceive = (bufsize - hdrsize);
                        flagFetchBuffer = false;
                        System.arraycopy(bufReceive, hdrsize, bufReceive, 0, idxBufReceive);
                    } else {
                        idxBufReceive = -1;
                    }
                    // Data and continuation frames yield an empty array so the caller still sees
                    // them. Control frames yield null, since they were already handled.
                    return (opcodeRecv < 8) ? new byte[0] : null;
                }

                //// set mask in Buffer
                if (flagMaskRecv == true) {
                    // The 4-byte masking key follows the length fields, and bufskip ends at the
                    // first payload byte.
                    bufMaskRecv[0] = bufReceive[bufskip++];
                    bufMaskRecv[1] = bufReceive[bufskip++];
                    bufMaskRecv[2] = bufReceive[bufskip++];
                    bufMaskRecv[3] = bufReceive[bufskip++];
                }

                // set payload buffer
                bufRecvPayload = new byte[sizePayload];

                // transfer remaining data to bufRecvPayload
                int bufrest = (bufsize - bufskip);
                // Example: bufsize 20 with an unmasked 2-byte header and a 10-byte payload gives
                // bufrest 18. The payload is copied whole, and the other 8 bytes are moved to the
                // front of bufReceive as leftover for the next call.
                if (bufrest > sizePayload) {
                    System.arraycopy(bufReceive, bufskip, bufRecvPayload, 0, sizePayload);

                    idxBufReceive = (bufrest - sizePayload);
                    flagFetchBuffer = false;
                    System.arraycopy(bufReceive, (bufskip + sizePayload), bufReceive, 0, idxBufReceive);

                    if (flagLogDebug == true) {
                        StringBuilder buf = new StringBuilder();
                        buf.append(logPrefix).append("Debug: ReceiveFrame: Remain=").append(idxBufReceive);
                        log.filewriteln(buf.toString());
                    }
                } else {
                    if (bufrest > 0) {
                        System.arraycopy(bufReceive, bufskip, bufRecvPayload, 0, bufrest);
                    }

                    // The payload is incomplete: the bytes held so far stay in bufRecvPayload, and
                    // later calls read straight into it from idxBufRecvPayload. When bufrest
                    // equals the length exactly, control falls through with no leftover.
                    if (sizePayload > bufrest) {
                        // data shortage
                        idxBufRecvPayload = bufrest;
                        idxBufReceive = -1;
                        if (flagLogDebug == true) {
                            StringBuilder buf = new StringBuilder();
                            buf.append(logPrefix).append("Debug: ReceiveFrame: Remain@P=").append(idxBufRecvPayload);
                            log.filewriteln(buf.toString());
                        }
                        return null;
                    }
                }
            } else {
                // off is the count still missing, not an offset. The read never goes past the end
                // of the payload buffer, so bytes of the next frame always land in bufReceive on a
                // later call.
                int off = (bufRecvPayload.length - idxBufRecvPayload);

                int size = inp.read(bufRecvPayload, idxBufRecvPayload, off);
                flagFetched = true;
                //// debug
                if (flagLogDebug == true) {
                    StringBuilder buf = new StringBuilder();
                    buf.append(logPrefix).append("Debug: ReceiveFrame: From@P=")
                            .append(idxBufRecvPayload).append(" Recv@P=").append(size);
                    log.filewriteln(buf.toString());
                }

                // End of stream here means the connection closed in the middle of a payload.
                if (size < 0) {
                    throw new SocketException("No data (Payload)");
                }

                idxBufRecvPayload += size;
                if (idxBufRecvPayload < bufRecvPayload.length) {
                    // data shortage
                    return null;
                }
            }

            // Unmasking happens only once the whole payload is present. It is done in place, using
            // the key saved from the header.
            if (flagMaskRecv == true) {
                WebSocketFrame.takeMask(bufMaskRecv, 0, bufRecvPayload, 0, bufRecvPayload, 0, bufRecvPayload.length);
            }

            //// control frame dispatch
            if (opcodeRecv >= 8) {
                // Control frames are consumed here and bufRecvPayload is cleared, so the next call
                // parses a new header; the caller gets null.
                dispatchControlFrame(opcodeRecv, bufRecvPayload);

                bufRecvPayload = null;
                return null;
            }

            // total payload size
            if (opcodeRecv == 0) {
                // Example: a 100-byte text frame followed by two 50-byte continuations gives a
                // total of 200, which is the figure checked against the reassembly limit below.
                sizePayloadRecv += bufRecvPayload.length;
            } else if (opcodeRecv < 8) {
                sizePayloadRecv = bufRecvPayload.length;
            }

            //// debug
            if (log != null) {
                StringBuilder buf = new StringBuilder();
                buf.append(logPrefix).append("receive-payload #").append(cntRecv)
                        .append("  totalsize=").append(sizePayloadRecv)
                        .append(" at ").append(StrDate.dateSimple())
                        .append("\n==============================================\n")
                        .append(WebSocketDebugger.dumpPayload(opcodeRecv, bufRecvPayload, 0, bufRecvPayload.length))
                        .append("\n==============================================\n");
                log.filewriteln(buf.toString());
            }

            // The payload is handed over and detached before the limit check, so the parser state
            // is already reset if the exception below is raised.
            byte[] res = bufRecvPayload;
            bufRecvPayload = null;

            //// too big reassembled frame size
            if (sizePayloadRecv > SIZE_MAX_FRAME_PAYLOAD_RECEIVE) {
                sendCloseFrame(1009, "Too big payload size after reassembly.");
                throw new WebSocketPacketException("Too big payload size after reassembly (size=" + sizePayloadRecv + ")");
            }

            return res;
        } catch (SocketTimeoutException e) {
            // A read timeout is not an error here: progress so far stays in the fields, and
            // flagFetched ends the receiveFrame loop with null.
            flagFetched = true;
            return null;
        }
    }

    /**
     * Handles opcodes 8 (close), 9 (ping) and 10 (pong); buf is null when the frame had no
     * payload. A ping is answered with a pong carrying the same payload, and a pong is only
     * logged. Any other control opcode is answered with close status 1002 and raised.
     */
    public void dispatchControlFrame(byte opcode, byte[] buf)
            throws Exception {
        if (opcode == 8) {
            //// close frame
            int statuscode = -1;
            if (buf != null) {
                // The status code is the first two payload bytes, read big-endian. With no payload
                // it stays -1 and is passed on unchanged to sendCloseFrame.
                statuscode = (buf[0] << 8) + (buf[1] & 0xff);
            }
            //// debug
            if (log != null) {
                StringBuilder buf2 = new StringBuilder();
                buf2.append('\n').append(logPrefix).append("Receive: Close Frame");
                if (buf != null) {
                    buf2.append(": statuscode=").append(statuscode);
                    if (buf.length > 2) {
                        buf2.append("  reason=\"").append(new String(buf, 2, (buf.length - 2), "UTF-8")).append("\"");
                    }
                }
                log.filewriteln(buf2.toString());
            }
            // If this end had not yet sent a close frame, the close is echoed and an exception
            // ends receiving. If it had, because it started the close, sendCloseFrame returns
            // false, nothing is raised and the receive call returns null.
            if (sendCloseFrame(statuscode, null) == true) {
                throw new WebSocketPacketException("Received Close Frame");
            }
        } else if (opcode == 9) {
            //// ping frame
            //// debug
            if (log != null) {
                StringBuilder buf2 = new StringBuilder();
                buf2.append('\n').append(logPrefix).append("Receive: Ping Frame");
                if (buf != null) {
                    buf2.append(": message=\"").append(new String(buf, "UTF-8")).append("\"");
                }
                log.filewriteln(buf2.toString());
            }
            //// send PONG Frame
            sendFrame(WebSocketFrame.composePongFrame(buf, flagClient));
        } else if (opcode == 10) {
            //// pong frame
            //// debug
            if (log != null) {
                StringBuilder buf2 = new StringBuilder();
                buf2.append('\n').append(logPrefix).append("Receive: Pong Frame");
                if (buf != null) {
                    buf2.append(": message=\"").append(new String(buf, "UTF-8")).append("\"");
                }
                log.filewriteln(buf2.toString());
            }
        } else {
            sendCloseFrame(1002, "Unsupported WebSocket Control Frame");
            throw new WebSocketPacketException("Unsupported WebSocket Control Frame" +
                    " (opcode=0x" + Integer.toHexString(opcode) + ")");
        }
    }

    public void sendFrame(byte[] buf)
            throws Exception {
        if (buf == null) {
            return;
        }

        sendFrame(buf, buf.length);
    }

    /**
     * Writes len bytes of an already composed frame. The close flag is checked once before logging
     * and again under the same lock as the write, so no frame can follow the close frame. Locking
     * outp as well keeps this write from interleaving with other writers that lock the same
     * stream, such as WebSocketHandshake.sendHttpPacket. A null outp skips the write but still
     * counts and logs the frame.
     */
    public void sendFrame(byte[] buf, int len)
            throws Exception {
        if (buf == null) {
            return;
        }

        // check already closed frame
        synchronized (this) {
            if (flagSentCloseFrame == true) {
                //// debug
                if (log != null) {
                    StringBuilder buf2 = new StringBuilder();
                    buf2.append(logPrefix).append("send: already closed");
                    log.filewriteln(buf2.toString());
                }
                throw new SocketException("Close Frame has been sent.");
            }
        }

        cntSend++;

        //// debug
        if (log != null) {
            StringBuilder buf2 = new StringBuilder();
            buf2.append('\n').append(logPrefix).append("send-frame #").append(cntSend)
                    .append(" at ").append(StrDate.dateSimple())
                    .append("\n==============================================\n")
                    .append(WebSocketDebugger.parseFrame(buf))
                    .append("\n==============================================\n");
            log.filewriteln(buf2.toString());
        }

        if (outp != null) {
            synchronized (this) {
                if (flagSentCloseFrame == true) {
                    throw new SocketException("Close Frame has been sent.");
                }
                synchronized (outp) {
                    outp.write(buf, 0, len);
                    outp.flush();
                }
            }
        }
    }

    /**
     * Send Close Frame
     * @param statuscode int
     * @param reason String
     * @return boolean
     */
    public boolean sendCloseFrame(int statuscode, String reason) {
        try {
            //// send CLOSE Frame
            synchronized (this) {
                // sendFrame re-enters this same lock and still sees the flag as false, so the
                // close frame itself is written. The flag is set only after a successful write, so
                // a failed write leaves later sends allowed. The method returns true only for the
                // call that actually sent the close frame; errors are logged and give false.
                if (flagSentCloseFrame == false) {
                    sendFrame(WebSocketFrame.composeCloseFrame(statuscode, reason, flagClient));
                    flagSentCloseFrame = true;
                    return true;
                }
            }
        } catch (Exception e) {
            if (log != null) {
                StringBuilder buf = new StringBuilder();
                buf.append(logPrefix).append("Exception: ").append(e.toString());
                log.filewriteln(buf.toString());
            }
        }
        return false;
    }

    /**
     * Send Ping Frame(without message)
     * @throws Exception
     */
    public void sendPingFrame()
            throws Exception {
        sendFrame(WebSocketFrame.composePingFrame());
    }

    /**
     * Send Ping Frame(with message)
     * @param msg byte[]
     * @throws Exception
     */
    public void sendPingFrame(byte[] msg)
            throws Exception {
        sendFrame(WebSocketFrame.composePingFrame(msg, flagClient));
    }

    /**
     * Send Pong Frame(without message)
     * @throws Exception
     */
    public void sendPongFrame()
            throws Exception {
        sendFrame(WebSocketFrame.composePongFrame());
    }

    /**
     * Send Pong Frame(with message)
     * @param msg byte[]
     * @throws Exception
     */
    public void sendPongFrame(byte[] msg)
            throws Exception {
        sendFrame(WebSocketFrame.composePongFrame(msg, flagClient));
    }

    /**
     * Send Binary Frame
     * @param msg byte[]
     * @throws Exception
     */
    public void sendBinaryFrame(byte[] msg) throws Exception {
        sendFrame(WebSocketFrame.composeFrame(true, flagClient, (byte) 2, msg));
    }

    /**
     * Send Binary Frame with fragmentation
     *
     * @param msg byte[]
     * @param size int: fragment size
     * @throws Exception
     */
    public void sendBinaryFrame(byte[] msg, int size)
            throws Exception {
        sendFrameWithFragmentation(msg, (byte) 2, size);
    }

    /**
     * Send Text Frame
     * @param msg String
     * @throws Exception
     */
    public void sendTextFrame(String msg)
            throws Exception {
        sendFrame(WebSocketFrame.composeTextFrame(msg, flagClient));
    }

    /**
     * Send Text Frame(as byte[])
     * @param msg byte[]
     * @throws Exception
     */
    public void sendTextFrame(byte[] msg)
            throws Exception {
        sendFrame(WebSocketFrame.composeFrame(true, flagClient, (byte) 1, msg));
    }

    /**
     * Send Text Frame with fragmentation
     *
     * @param msg String
     * @param size int: fragment size
     * @throws Exception
     */
    public void sendTextFrame(String msg, int size)
            throws Exception {
        sendFrameWithFragmentation(msg.getBytes("UTF-8"), (byte) 1, size);
    }

    /**
     * Send Text Frame with fragmentation(as byte[])
     *
     * @param msg byte[]
     * @param size int: fragment size
     * @throws Exception
     */
    public void sendTextFrame(byte[] msg, int size)
            throws Exception {
        sendFrameWithFragmentation(msg, (byte) 1, size);
    }

    /**
     * Send Data Frame with fragmentation
     *
     * @param msg byte[]
     * @param size int: fragment size
     * @throws Exception
     */
    public void sendFrameWithFragmentation(byte[] msg, byte opcode, int size)
            throws Exception {
        // size must be positive whenever msg is longer than size, because it divides the length.
        // Example: 10 bytes with size 4 give nFragments 2. Bytes 0 to 3 go in a non-final frame
        // with the real opcode, bytes 4 to 7 in a continuation, and bytes 8 and 9 in the final
        // continuation. With 8 bytes and size 4, the last frame is a final continuation with an
        // empty payload.
        int sizeMsg = msg.length;
        if (sizeMsg <= size) {
            sendFrame(WebSocketFrame.composeFrame(true, flagClient, opcode, msg));
            return;
        }

        int idxFragment = 0;
        int nFragments = (sizeMsg / size);

        byte[] frame = WebSocketFrame.composeFrame(false, flagClient, opcode, msg, (size * (idxFragment++)), size);
        sendFrame(frame);

        // following fragments are continuation frames (opcode 0x0)
        WebSocketFrame.setOpcode(frame, (byte) 0);
        // One frame array is reused: each pass rewrites its payload with the next slice of size
        // bytes and sends it.
        for (; idxFragment < nFragments; idxFragment++) {
            WebSocketFrame.updatePayload(frame, msg, (size * idxFragment), size);
            sendFrame(frame);
        }

        // The last frame gets the final bit and the remaining bytes. Its length can be shorter
        // than the reused array, so it is sent with getFrameSize rather than the array length.
        WebSocketFrame.updateDataFrame(frame, true, (byte) 0,
                msg, (size * idxFragment), (sizeMsg - (size * nFragments)));
        sendFrame(frame, WebSocketFrame.getFrameSize(frame));
    }

}
