/*
 * Carries SIP messages over a WebSocket connection. A subclass's read loop calls doHttpHandshake
 * until it succeeds, which creates the frame handler; from then on it calls receivePacket once per
 * frame. receivePacket rebuilds a message that may be split across frames. It feeds each payload
 * into a small line parser that splits CRLF-terminated lines into a start line and a header table,
 * then switches to collecting raw body bytes at the first empty line. Parser state lives in
 * private fields that are reset on every first frame and consumed when the final frame arrives.
 * send writes whole messages as text frames, reusing the fragment size last learned from the peer.
 */
package com.galvetix.net.sip.sv.transport.ws;

import com.galvetix.common.ByteUtil;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.sip.SIPheaderTable;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.transport.SIPtransportException;
import com.galvetix.net.sip.transport.SIPtransportSocketConnection;
import com.galvetix.net.transport.websocket.WebSocketFrame;
import com.galvetix.net.transport.websocket.WebSocketFrameHandler;
import com.galvetix.net.transport.websocket.WebSocketHandshakeStat;
import com.galvetix.net.transport.websocket.WebSocketPacketException;
import com.galvetix.net.transport.websocket.WebSocketServerHandshake;
import com.galvetix.str.StrDate;

import java.io.ByteArrayOutputStream;

/**
 * 
 * Connection class for WebSocket
 *
 */
public abstract class WebSocketConnection extends SIPtransportSocketConnection {

    //Debug
    protected String logPrefix = null;
    protected Logging log = null;
    protected LogLevel loglevel;
    protected boolean bLoggingStatus = false;
	protected boolean bLoggingDetail = false; 
	protected boolean bLoggingDebug = false;

	//WebSocket
    protected WebSocketHandshakeStat handshakeStat = null;
    /**
     * Stays null until the server handshake succeeds; isHttpMode tests for that null, and
     * receivePacket and send throw while it is unset.
     */
    protected WebSocketFrameHandler framehandler = null;
	
	
    @Override
    public String getPluginName(){ return logPrefix+getClass().getName(); };
    @Override
    public String getID(){ return logPrefix; };

	
    protected boolean isHttpMode() { return framehandler==null; }
	/**
	 * Only the server side is implemented here: in client mode doHttpClientHandshake returns
	 * false, which a read loop that treats false as failure will end on.
	 */
	protected boolean doHttpHandshake()throws Exception{ return bServerMode ? doHttpServerHandshake() : doHttpClientHandshake(); }
	protected boolean doHttpServerHandshake()throws Exception{
		if(bLoggingStatus)log.filewriteln(logPrefix+"WebSocket-Handshake: Start");
		
	    // Negotiates the "sip" subprotocol over the raw streams; a null result means the HTTP
	    // upgrade failed and the connection stays in HTTP mode. The log and prefix are passed only
	    // when detail logging is on, otherwise both are null.
	    handshakeStat = WebSocketServerHandshake.doHttpHandshake("sip", inp, outp, bLoggingDetail?log:null,bLoggingDetail?logPrefix:null);
	    
		if(bLoggingStatus)log.filewriteln(logPrefix+"WebSocket-Handshake: "+( handshakeStat!=null ? "Succeeded" : "Failed"));
	    if(handshakeStat==null){ return false; }
	    
        // Creating the handler is what ends HTTP mode, so it happens only after a successful
        // handshake; the first argument is the inverse of bServerMode.
        framehandler  = new WebSocketFrameHandler(!bServerMode, inp,outp,  bLoggingDetail?log:null);
        framehandler.setLoggingDebug(bLoggingDebug);
        { StringBuilder sb=new StringBuilder(); sb.append(logPrefix).append('[').append( apRemote.toString() ).append("] "); framehandler.setLoggingPrefix(sb.toString()); }
		return true;
	}
	public WebSocketHandshakeStat getHandshakeResult(){ return handshakeStat; }
	
	protected boolean doHttpClientHandshake()throws Exception{ return false; }
	
	
	
	
	/**
	 * Parser state for one incoming message, shared by receivePacket and the append helpers. It
	 * holds the bytes of a line not yet ended by CRLF and the start line. It also holds the last
	 * header line, kept back so folded continuation lines can be joined before it is stored. The
	 * rest is the header table and the body buffer, which is non-null only once the empty line
	 * ending the headers has been seen.
	 */
	private StringBuilder bufRecvIncompleteLine = null;
    private String szRecvLastLine = null;
    private String szRecvReqLine = null;
    private SIPheaderTable headerRecv = null;
    private ByteArrayOutputStream baoRecvContent = null;
    /**
     * Payload size used to fragment outgoing messages; it stays -1 until the peer sends a
     * fragmented message, and after that it can only grow, clamped to the send bounds.
     */
    private int sizeFragmented = -1;

	/** receive SIP packet
     * @return  SIP packet
     * @throw  Exception, WebSocketPacketException, InvalidSIPException*/
	public SIPpacket receivePacket() throws Exception {
        if(framehandler == null) { throw new WebSocketPacketException("Handshake is not finished yet"); }

        byte[] frame = framehandler.receiveFrame();
        // No data frame was produced by this read; the caller simply reads again.
        if(frame == null) { return null; }

        if (bLoggingDebug) {
        	StringBuilder sb = new StringBuilder();
        	sb.append(logPrefix).append("Debug: ReceivePacket: opcode=").append(framehandler.getRecvDataFrameOpcode());
        	sb.append(" first=").append(framehandler.isFirstFrame());
        	sb.append(" fin=").append(framehandler.isFinalFrame());
        	sb.append(" size=").append(frame.length);
        	log.filewriteln(sb.toString());
        }

        if (framehandler.isSingleFrame()) {
        }
        if (framehandler.isFirstFrame()) {
            byte dataopcode = framehandler.getRecvDataFrameOpcode();
            // 1: text frame, 2: binary frame
            if (dataopcode!=WebSocketFrame.OPCODE_DATA_TEXT && dataopcode!=WebSocketFrame.OPCODE_DATA_BINARY) {
                framehandler.sendCloseFrame(WebSocketFrame.STATUSCODE_PROTOCOL_ERROR, "Invalid Data Frame Type");
                throw new WebSocketPacketException("Invalid Data Frame Type");
            } else {
                // A first frame starts a new message, so any state left from the previous one is
                // discarded here.
                bufRecvIncompleteLine = null;
                szRecvLastLine = null;
                szRecvReqLine = null;
                headerRecv = new SIPheaderTable();
                baoRecvContent = null;
                
                if (!framehandler.isFinalFrame()) {
                	// fragment size for sending, bounded to 500..6000
                	int sz = frame.length;
                	// Example: with sizeFragmented at -1, a first fragment of 3000 bytes within
                	// the bounds sets it to 3000. A later first fragment of 1000 leaves it at
                	// 3000, because this check only lets it grow. A tiny fragment while it is -1
                	// sets it to the minimum.
                	if( sizeFragmented < sz ){
                		if( sz < WebSocketFrame.SIZE_MIN_FRAME_PAYLOAD_SEND ){
                			sizeFragmented = WebSocketFrame.SIZE_MIN_FRAME_PAYLOAD_SEND;
                		}else if( sz > WebSocketFrame.SIZE_MAX_FRAME_PAYLOAD_SEND ){
                			sizeFragmented = WebSocketFrame.SIZE_MAX_FRAME_PAYLOAD_SEND;
                		}else{
                			sizeFragmented = sz;
                		}
                	}
                }
            }
        }
        // Every frame, including the first, goes through the line parser, which decides whether
        // its bytes belong to the headers or the body.
        appendRecvPacketBuffer(frame);
        if (framehandler.isFinalFrame()) {
            // The held-back header line is stored only now that no more lines can follow. A
            // message with nothing after its start line leaves it null, and the helper rejects
            // that with a protocol-error close.
            appendRecvPacketBufferLineToHeader(szRecvLastLine);

            // The body is null when the headers were never ended by an empty line, and an empty
            // array when the empty line had nothing after it.
            SIPpacket packet = new SIPpacket(this,
                    szRecvReqLine, headerRecv,
                    baoRecvContent != null ? baoRecvContent.toByteArray() : null,
                    ((SIPsvListener)listener).tagListener,
                    ((SIPsvListener)listener).bParseContent);
            return packet;
        }
        return null;
    }
    /**
     * Parses one frame payload step by step. Once the body has started, every byte is body.
     * Otherwise it first completes any line left over from the previous frame, then splits the
     * rest at each CRLF, keeping a trailing partial line for the next frame. Each chunk is decoded
     * as UTF-8 on its own.
     */
    private void appendRecvPacketBuffer(byte[] data) throws Exception {
        if (baoRecvContent != null) {
            baoRecvContent.write(data, 0, data.length);
            return;
        }
        if (data.length == 0) {
            return;
        }
        int istart=0;
        if (bufRecvIncompleteLine != null) {
            // Handles a CRLF split across frames: the previous frame ended with CR and this one
            // starts with LF. If the pending text is only that CR, the line is empty, so the
            // headers end and everything after the LF is body.
            if (bufRecvIncompleteLine.charAt(bufRecvIncompleteLine.length()-1) == '\r' && data[0] == '\n') {
                if (bufRecvIncompleteLine.length() <= 1) {
                    baoRecvContent = new ByteArrayOutputStream();
                    //empty line: the rest is the content
                    int size = data.length - 1;
                    if (size > 0) {
                        baoRecvContent.write(data, 1, size);
                    }
                    return;
                }
                // Drops the trailing CR so the stored line carries no terminator; parsing resumes
                // after the LF at index 1.
                bufRecvIncompleteLine.deleteCharAt(bufRecvIncompleteLine.length()-1);
                appendRecvPacketBufferLine(bufRecvIncompleteLine.toString());
                bufRecvIncompleteLine = null;
                istart = 1;
            } else {
                // With no split CRLF, the pending line is completed by the bytes up to the first
                // CRLF in this frame. If there is none, the whole frame is added to it and parsing
                // waits for the next frame.
                int inext = ByteUtil.indexOfBySimple(data, ByteUtil.CRLF, 0);
                if (inext < 0) {
                    bufRecvIncompleteLine.append(new String(data, "UTF-8"));
                    return;
                }
                bufRecvIncompleteLine.append(new String(data, 0, inext, "UTF-8"));
                appendRecvPacketBufferLine(bufRecvIncompleteLine.toString());
                bufRecvIncompleteLine = null;
                istart = inext + 2;
            }
        }
        // Example: bytes "Via: a\r\n\r\nbody" with no pending line give a CRLF at 6, so "Via: a"
        // is emitted. From 8 the next CRLF is at 8 itself, an empty line, so the body starts at 10
        // and holds "body".
        while(true) {
            int inext = ByteUtil.indexOfBySimple(data, ByteUtil.CRLF, istart);
            if (inext < 0) {
                //incomplete line
                int size = data.length - istart;
                if (size > 0) {
                    if (bufRecvIncompleteLine == null) {
                        bufRecvIncompleteLine = new StringBuilder();
                    } else {
                        bufRecvIncompleteLine.setLength(0);
                    }
                    bufRecvIncompleteLine.append(new String(data, istart, size, "UTF-8"));
                }
                break;
            } else if (inext == istart) {
                //empty line: the rest is the content
                baoRecvContent = new ByteArrayOutputStream();
                istart += 2;
                {
                    int size = data.length - istart;
                    if (size > 0) {
                        baoRecvContent.write(data, istart, size);
                    }
                }
                break;
            } else {
                appendRecvPacketBufferLine(new String(data, istart, inext-istart, "UTF-8"));
            }
            istart = inext + 2;
        }
    }
    /**
     * Routes completed lines: the first becomes the start line and the next is held as the last
     * header line. Each later line either extends the held line or pushes it into the header table
     * and takes its place. Lines arriving here are never empty, because an empty line switches
     * parsing to the body first.
     */
    private void appendRecvPacketBufferLine(String text) throws Exception {
        if (szRecvReqLine == null) {
            szRecvReqLine = text;
        } else if (szRecvLastLine == null) {
            szRecvLastLine = text;
        } else {
            //a line starting with whitespace continues the previous header
            char ch = text.charAt(0);
            // Example: a held "Subject: a" followed by the line "  b" becomes "Subject: a b".
            if (ch == ' ' || ch == '\t') {
                String trimedText = text.trim();
                StringBuilder sb = new StringBuilder(szRecvLastLine.length() + trimedText.length() + 1);
                sb.append(szRecvLastLine).append(' ').append(trimedText);
                szRecvLastLine = sb.toString();
            } else {
                appendRecvPacketBufferLineToHeader(szRecvLastLine);
                szRecvLastLine = text;
            }
        }
    }
    private void appendRecvPacketBufferLineToHeader(String text) throws Exception {
        // Rejects both a missing line and one the header table refuses: the peer gets a
        // protocol-error close frame, and the exception ends the caller's read loop.
        if (text == null || !headerRecv.add(text)) {
            framehandler.sendCloseFrame(WebSocketFrame.STATUSCODE_PROTOCOL_ERROR, "Invalid SIP packet");
            throw new WebSocketPacketException("Invalid SIP packe");
        }
    }

	@Override
	public void send(SIPpacket packet) throws Exception {
		send(packet.getData());
	}

	@Override
	public void send(byte[] data) throws Exception {
        if (framehandler == null) {
            throw new WebSocketPacketException("Handshake is not finished yet");
        }
        if(isClosed()){
        	if(bLoggingDebug){ StringBuilder sb=new StringBuilder(); sb.append(logPrefix).append("debug: send: but already closed: to=").append( apRemote.toString() ).append('\n'); log.filewrite(sb.toString()); }
        	throw new SIPtransportException("Socket closed");
        }
        if(bLoggingDebug){ StringBuilder sb=new StringBuilder(); sb.append(logPrefix).append("debug: send: to=").append( apRemote.toString() )
        				.append(" at ").append(StrDate.dateSimple()).append("\n==============================================\n").append(new String(data))
        				.append("\n==============================================\n");
        				 log.filewriteln(sb.toString()); }

        // Outgoing messages are always text frames. Once a fragmented message has been received,
        // later sends are split into frames of the learned size; otherwise each message goes out
        // as one frame.
        if (sizeFragmented > 0) {
        	framehandler.sendTextFrame(data, sizeFragmented);
        } else {
        	framehandler.sendTextFrame(data);
        }
        // The receive loop in SIPwssConnection also increments cntPacket, so it counts messages in
        // both directions.
        cntPacket++;
	}



    public void startPingTimer(long delayMsec) {
    }

}
