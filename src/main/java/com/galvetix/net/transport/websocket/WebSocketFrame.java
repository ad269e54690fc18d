/*
 * Builds, reads and edits WebSocket frames held in byte arrays. composeFrame sizes a new array and
 * hands it to updateFrameInternal, which writes the FIN/opcode byte, a 7-bit, 16-bit or 64-bit
 * length, an optional masking key and the payload; updateDataFrame uses the same writer on a
 * buffer the caller owns. The get and set helpers decode the 7-bit length code in byte 1 to find
 * where the extended length, masking key and payload start. Masking XORs the payload with a 4-byte
 * key from generateMask, so takeMask both masks and unmasks.
 */
package com.galvetix.net.transport.websocket;

import com.galvetix.common.MathUtil;

public class WebSocketFrame
{
	// Frame Opcode
	public static final byte OPCODE_CONTINUATION = 0;
	public static final byte OPCODE_DATA_TEXT = 1;
	public static final byte OPCODE_DATA_BINARY = 2;
	public static final byte OPCODE_CONTROL_CLOSE = 8;
	public static final byte OPCODE_CONTROL_PING = 9;
	public static final byte OPCODE_CONTROL_PONG = 10;

	// Status code
	public static final int STATUSCODE_NORMAL = 1000;
	public static final int STATUSCODE_GOING_AWAY = 1001;
	public static final int STATUSCODE_PROTOCOL_ERROR = 1002;
	public static final int STATUSCODE_BAD_DATA_TYPE = 1003;
	public static final int STATUSCODE_NO_STATUSCODE = 1005;
	public static final int STATUSCODE_CLOSED_ABNORMALLY = 1006;
	public static final int STATUSCODE_BAD_MESSAGE_TYPE = 1007;
	public static final int STATUSCODE_VIOLATES_POLICY = 1008;	
	public static final int STATUSCODE_TOO_BIG = 1009;	
	public static final int STATUSCODE_CLIENT_EXTENSION = 1010;	
	public static final int STATUSCODE_SERVER_UNEXPECTED = 1011;	
	public static final int STATUSCODE_TLS_FAILURE = 1015;	
	
	// Min / max length of payload to send
	public static final int SIZE_MIN_FRAME_PAYLOAD_SEND=500;
	public static final int SIZE_MAX_FRAME_PAYLOAD_SEND=6000;

	
	/**
	 * Frames the whole array; a null payload gives len 0, which the overload below turns into an
	 * empty final frame.
	 */
	public static byte[] composeFrame(boolean isFinalFrmae,boolean mask,byte opcode,byte[] payload){
		byte[] binPayload=null;
		int offptr=0;
		int len=0;
		if (payload!=null){
			binPayload=payload;
			len=payload.length;
		}
		return composeFrame(isFinalFrmae,mask,opcode,binPayload,offptr,len);
	}
	// mask comes only from client, Sevrver frame should be unmask
	public static byte[] composeFrame(boolean isFinalFrmae,boolean mask,byte opcode,byte[] payload,int offptr,int len){
		int framesize;
		byte [] binPayload=null;

		// A null or empty payload, or a negative len, yields a header-only frame that is always
		// final and unmasked.
		if(payload==null || payload.length<=0 || len<0) {
			payload=null;
			len=0;
			offptr=-1;
			isFinalFrmae=true; // force payload-less frame to be final frame
			mask=false;	// without payload data, we don't need mask
		} 
		// Opcodes 8 and up are control frames, so their payload is cut to the 125 bytes a 7-bit
		// length can hold.
		if(opcode>=0x8 && len>125){
			// control frame which has >125 bytes of payload, force it to 125 and set final frame.
			len=125;
			isFinalFrmae=true;
		}

		// Header is 2 bytes, plus 2 extended length bytes for 126..65535 or 8 for larger, plus 4
		// key bytes when masked. For example, len 300 masked gives 300+4+4 = 308.
		framesize=len;
		if(framesize<126) framesize+=2;
		else if(framesize<65536) framesize+=4;
		else framesize+=10;

		if(mask) framesize+=4; // add maskingkey bytes

		binPayload = new byte[framesize];

		return updateFrameInternal(binPayload,isFinalFrmae,mask,opcode,payload,offptr,len);
	}

	/**
	 * Rewrites a data frame in the caller's buffer, which must already be large enough, and
	 * returns its total size. Control opcodes return 0 and write nothing.
	 */
	public static int updateDataFrame(byte[] payload,boolean isFinalFrmae,byte opcode, byte[] framepayload,int offptr,int len) throws Exception {
		boolean mask;
		int framesize;
		// control frames are not handled here
		if (opcode>=0x8) {
			return 0;
		}

		// The mask choice comes from the frame already in the buffer, so byte 1 must hold a valid
		// header before the call.
		mask=((payload[1]&0x80)==0x80);

		if(framepayload==null || framepayload.length<=0 || len<0) {
			framepayload=null;
			len=0;
			offptr=-1;
			isFinalFrmae=true; // force framepayload-less frame to be final frame 
			mask=false;
		} 

		framesize=len;
		if(framesize<126) framesize+=2;
		else if(framesize<65536) framesize+=4;
		else framesize+=10;
		if(mask) framesize+=4; // add maskingkey bytes

		// payload is expected to have enough area

		updateFrameInternal(payload,isFinalFrmae,mask,opcode,framepayload,offptr,len);
		return framesize;
	}


	/**
	 * Writes the header from index 0, then the key and the payload. Returns the same buffer it was
	 * given.
	 */
	private static byte[] updateFrameInternal(byte [] bufferPayload,boolean isFinalFrmae,boolean mask,byte opcode, byte[] framepayload,int offptr,int len) {
		int ptr;

		// make up frame header
		ptr=0;
		if(isFinalFrmae) bufferPayload[ptr]=(byte)(0x80|opcode); // set FIN bit
		else bufferPayload[ptr]=opcode;
		ptr++;

		if(len<126){
			bufferPayload[ptr]=(byte)len;
			ptr++;
		}
		else if(len<65536){
			// 16-bit lengths are big-endian. For example, 300 becomes 0x01 0x2C after the 126
			// marker.
			bufferPayload[ptr]=(byte)126;
			ptr++;
			bufferPayload[ptr+1]=(byte)(len&0xFF);
			bufferPayload[ptr]=(byte)(len>>8&0xFF);
			ptr+=2;
		}
		else if(len<0x7FFFFFFF){
			// 64-bit form: the int length fills the low four bytes, and the high four are zeroed.
			bufferPayload[ptr]=(byte)127;
			ptr++;

			bufferPayload[ptr+7]=(byte)(len&0xFF);	//0
			bufferPayload[ptr+6]=(byte)((len>>8)&0xFF);	//1
			bufferPayload[ptr+5]=(byte)((len>>16)&0xFF);	//2
			bufferPayload[ptr+4]=(byte)((len>>24)&0xFF);	//3
			bufferPayload[ptr+3]=(byte)0;
			bufferPayload[ptr+2]=(byte)0;
			bufferPayload[ptr+1]=(byte)0;
			bufferPayload[ptr]=(byte)0;

			ptr+=8;
		} else { // extended length bytes are left untouched
			bufferPayload[ptr]=(byte)127;
			ptr++;

			ptr+=8;
		}

		// replace mask bit on bufferPayload[1]. Assuming extended flagbits is off, and third byte is dont care.
		if(mask) bufferPayload[1] |= 0x80;

		if(framepayload!=null){
			//payload might contain maskingkey bytes
			if(mask){
				generateMask(bufferPayload,ptr);
				ptr+=4;

				// copy and mask data to offloading buffer
				System.arraycopy(framepayload, offptr, bufferPayload, ptr, len);
				// The payload is copied first and then XORed in place with the key just written
				// before it.
				takeMask(bufferPayload,ptr-4,bufferPayload, ptr ,bufferPayload, ptr , len );
			} else {
				// copy data to offloading buffer
				System.arraycopy(framepayload, offptr, bufferPayload, ptr, len);
			}
		}
		
		return bufferPayload;
	}


	/**
	 * Gives the 2-byte frame 0x89 0x00, because a null payload forces an empty final frame.
	 */
	public static byte[] composePingFrame() throws Exception {
		return composeFrame(true,false,OPCODE_CONTROL_PING,null,0,0);
	}
	public static byte[] composePingFrame(byte[] appData,boolean mask) {
		return composeFrame(true,mask,OPCODE_CONTROL_PING,appData); 
	}
	
	public static byte[] composePongFrame() {
		return composeFrame(true,false,OPCODE_CONTROL_PONG,null,0,0);
	}
	public static byte[] composePongFrame(byte[] appData,boolean mask) {
		return composeFrame(true,mask,OPCODE_CONTROL_PONG,appData);
	}
	public static byte[] composePongFrame(String message,boolean mask) throws Exception {
		return composeFrame(true,mask,OPCODE_CONTROL_PONG,message.getBytes("UTF-8"));
	}

	public static byte[] composeCloseFrame() {
		return composeFrame(true,false,OPCODE_CONTROL_CLOSE,null,0,0);
	}
	public static byte[] composeCloseFrame(byte[] appData,boolean mask) {
		return composeFrame(true,mask,OPCODE_CONTROL_CLOSE,appData);
	}
	/**
	 * A negative code gives an empty close frame. Otherwise the payload is the 2-byte code
	 * followed by the UTF-8 reason, and the control-frame limit cuts any reason beyond 123 bytes.
	 */
	public static byte[] composeCloseFrame(int code,String reason,boolean mask) throws Exception {
		byte[] payload;
		byte[] tmpbytes=null;

		// make payload
		if (code<0){
			payload = null;
			return composeFrame(true,false,OPCODE_CONTROL_CLOSE,payload,0,0);
		}

		if (reason!=null){
			tmpbytes = reason.getBytes("UTF-8");
			// MAX 123 bytes
			payload = new byte[tmpbytes.length+2];
			System.arraycopy(tmpbytes,0,payload,2,tmpbytes.length);
		} else {
			payload = new byte[2];
		}
		// Big-endian status code. For example, 1000 gives bytes 0x03 0xE8.
		payload[1]=(byte)(code & 0xFF);
		payload[0]=(byte)((code >>8) & 0xFF);

		return composeFrame(true,mask,OPCODE_CONTROL_CLOSE,payload,0,payload.length);
	}

	public static byte[] composeTextFrame(String message,boolean mask) throws Exception {
		return composeFrame(true,mask,OPCODE_DATA_TEXT,message.getBytes("UTF-8"));
	}

	/**
	 * XORs each byte with key byte i%4. src and dst may be the same range to work in place.
	 */
	public static void takeMask(byte[] mask,int ptrmask,byte[] src,int ptrsrc,byte[]dst,int ptrdst,int len){
		for(int i=0;i<len;i++){
			dst[ptrdst+i]=(byte)((int)src[ptrsrc+i] ^ (int)mask[ptrmask+(i%4)]);
		}
	}

	/**
	 * The key sits after the extended length, at index 2, 4 or 10 depending on the 7-bit length
	 * code.
	 */
	public static void generateMask(byte[] buffer) {
		byte payloadlen7;
		payloadlen7=(byte)(buffer[1] & 127);
		if(payloadlen7<=125) generateMask(buffer,2);
		else if(payloadlen7==126) generateMask(buffer,4);
		else generateMask(buffer,10);
	}	
	
	/**
	 * Writes a random int from MathUtil big-endian into the four bytes starting at offset.
	 */
	public static void generateMask(byte[] buffer,int offset) {
		int mask;
		mask=MathUtil.getRandomObject().nextInt();
		buffer[offset++]=(byte)(mask>>24);
		buffer[offset++]=(byte)(mask>>16);
		buffer[offset++]=(byte)(mask>>8);
		buffer[offset++]=(byte)(mask);
	}

	public static boolean getFinBit(byte[] buffer){
		return ((buffer[0]&0x80)==0x80);
	}
	public static void setFinBit(byte[] buffer,boolean isfin){
		if(isfin) buffer[0]|=0x80;
		else buffer[0] &= ~0x80;
	}

	public static byte getOpcode(byte[] buffer){
		return (byte)(buffer[0]&0xF);
	}
	

	public static void setOpcode(byte[] buffer,byte opcode){
		// Keeps the upper four bits (FIN and reserved bits) and ORs in the new opcode.
		buffer[0] = (byte)((byte)(buffer[0] & 0xF0) | opcode);
	}

	public static int getPayloadLength(byte[] buffer){
		byte payloadlen7;
		int len;
		payloadlen7 = (byte)(buffer[1]&127);

		// Codes 0..125 are the length itself; 126 reads a 16-bit length from bytes 2..3; 127 reads
		// 8 bytes from index 2 through MathUtil.
		if(payloadlen7<=125) len=payloadlen7-0; // minus zero
		else if(payloadlen7==126) len = ((buffer[2]&0xFF)<<8)+(buffer[3]&0xFF);
		else len = MathUtil.toUnsignedInteger(buffer,2,8);
		return len;
	}

	/**
	 * Patches only the length form already present in the header and never switches between forms,
	 * so len must fit that form.
	 */
	public static void setPayloadLength(byte[] buffer,int len){
		byte payloadlen7;
		payloadlen7 = (byte)(buffer[1]&127);
		if(payloadlen7<=125){
			buffer[1]=(byte)((buffer[1]&0x80)|len);
		}
		else if(payloadlen7==126){
			buffer[3] = (byte)(len&0xFF);
			buffer[2] = (byte)(len>>8&0xFF);
		} else {
			// Writes the extended bytes from index 9 downward, lowest byte first, shifting len 8
			// bits each time.
			buffer[9] = (byte)(len&0xFF);
			len >>= 8;
			buffer[8] = (byte)(len&0xFF);
			len >>= 8;
			buffer[7] = (byte)(len&0xFF);
			len >>= 8;
			buffer[6] = (byte)(len&0xFF);
			len >>= 8;
			buffer[5] = (byte)(len&0xFF);
			len >>= 8;
			buffer[4] = (byte)(len&0xFF);
			len >>= 8;
			buffer[3] = (byte)(len&0xFF);
			buffer[2] = (byte)(len>>8&0xFF);
		}
	}

	/**
	 * Total bytes on the wire. For example, byte 1 = 0xFE (mask set, code 126) with bytes 2..3 =
	 * 0x01 0x2C gives 300+2+2+4 = 308.
	 */
	public static int getFrameSize(byte[] buffer){
		int l;
		l=buffer[1]&0x7F;
		if(l==126){
			l=((buffer[2]&0xFF)<<8)+(buffer[3]&0xFF);
			l+=2; // extend 2byte
		} else if(l==127) {
			l=MathUtil.toUnsignedInteger(buffer,2,8);
			l+=8; // extend 8byte
		}
		
		l+=2; // header 2 bytes
		if((buffer[1]&0x80)==0x80) l+=4; // masking key 4byte


		return l;
	}
	
	public static byte[] getPayload(byte [] buffer){
		int resflen=0;
		byte res[];
		int poff;
		int plen;

		plen=buffer[1] & 0x7F;
		if (plen<=125) poff=2;
		else if (plen==126) {
			poff=4;
			plen=((buffer[2]&0xFF)<<8)+(buffer[3]&0xFF);
		}
		else {
			poff=10;
			plen=MathUtil.toUnsignedInteger(buffer,2,8);
		}

		resflen = plen;
		// A zero-length payload returns null, not an empty array.
		if(resflen!=0){
			res = new byte[resflen];
		} else {
			return null;
		}
		
		// contains masking key
		if((buffer[1]&0x80)==0x80) {
			poff+=4;
			takeMask(buffer,poff-4, buffer,poff, res, 0, plen);
		} else {
			System.arraycopy(buffer, poff, res, 0, plen);
		}
		
		return res;
	}


	/**
	 * Writes plen bytes of newpayload over the payload area without touching the length field, so
	 * plen should match the length the header declares. Masked frames get a new key before the
	 * copy.
	 */
	static void updatePayload(byte []buffer,byte[] newpayload,int poff,int plen){
		byte payloadlen7;
		int ptr=0;
		payloadlen7 = (byte)(buffer[1]&0x7F);
		if(payloadlen7<=125) ptr+=2;
		else if(payloadlen7==126) ptr+=4;
		else ptr+=10;

		// contains masking key
		if((buffer[1]&0x80)==0x80) {
			generateMask(buffer,ptr);
			ptr+=4;
			System.arraycopy(newpayload, poff, buffer, ptr, plen);
			takeMask(buffer,ptr-4,buffer,ptr, buffer, ptr, plen);
		} else {
			System.arraycopy(newpayload, poff, buffer, ptr, plen);
		}
	}
}
