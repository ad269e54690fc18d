/*
 * Renders a WebSocket frame held in a byte array as readable text for debugging. parseFrame
 * decodes the first byte's FIN, RSV and opcode bits, then the mask bit, the 7, 16 or 64-bit
 * payload length and the masking key. It passes the payload, unmasked when needed, to dumpPayload,
 * which formats it by opcode. main turns a command-line string into bytes with
 * StrUtil.String2bytes and prints the result. Parse exceptions are appended to the output instead
 * of thrown.
 */
package com.galvetix.net.transport.websocket;

import com.galvetix.common.MathUtil;
import com.galvetix.str.StrUtil;

public class WebSocketDebugger {

	public static String parseFrame(byte[] bufFrame) {
		return parseFrame(bufFrame, true);
	}

	public static String parseFrame(byte[] bufFrame, boolean flagDump) {
		if (bufFrame == null) {
			return null;
		}

		StringBuilder sbDump = new StringBuilder();
		try {
			int sizeOfFrame = WebSocketFrame.getFrameSize(bufFrame);

			sbDump.append("FRAME: size=");
			sbDump.append(sizeOfFrame);
			sbDump.append(" bytes: ");
			
			if (flagDump) {
				// At most the first 16 bytes of the frame are shown, followed by "...." when the
				// frame is longer.
				sbDump.append(StrUtil.bytes2String(bufFrame, 0, sizeOfFrame > 16 ? 16 : sizeOfFrame, ':'));
				if (sizeOfFrame > 16) {
					sbDump.append("....");
				}
			} else {
				int payloadLen = WebSocketFrame.getPayloadLength(bufFrame);
				// Without the dump, only the header is shown: frame size minus payload length.
				sbDump.append(StrUtil.bytes2String(bufFrame, 0, sizeOfFrame - payloadLen, ':')); //header
			}
			
			sbDump.append("\r\n");

			// byte-0
			sbDump.append("BYTE-0: ");
			if ((bufFrame[0] & 0x80) == 0x80) {
				sbDump.append("FIN=1");
			} else {
				sbDump.append("FIN=0");
			}

			if ((bufFrame[0] & 0x40) == 0x40) {
				sbDump.append(" RSV1=1");
			} else {
				sbDump.append(" RSV1=0");
			}

			if ((bufFrame[0] & 0x20) == 0x20) {
				sbDump.append(" RSV2=1");
			} else {
				sbDump.append(" RSV2=0");
			}

			if ((bufFrame[0] & 0x10) == 0x10) {
				sbDump.append(" RSV3=1");
			} else {
				sbDump.append(" RSV3=0");
			}

			byte bOpcode = (byte) (bufFrame[0] & 0x0F);
			sbDump.append(" Opcode=0x"); sbDump.append(Integer.toHexString(bOpcode));
			if (bOpcode == 0) {
				sbDump.append(" (Continuation Frame)");
			} else if (bOpcode == 1) {
				sbDump.append(" (Data Frame: TEXT)");
			} else if (bOpcode == 2) {
				sbDump.append(" (Data Frame: BINARY)");
			} else if (bOpcode == 8) {
				sbDump.append(" (Control Frame: CLOSE)");
			} else if (bOpcode == 9) {
				sbDump.append(" (Control Frame: PING)");
			} else if (bOpcode == 10) {
				sbDump.append(" (Control Frame: PONG)");
			} else {
				sbDump.append(" (Reserved)");
			}

			sbDump.append("\r\n");

			// byte-1
			sbDump.append("BYTE-1: ");
			boolean flagMask =
				(bufFrame[1] & 0x80) == 0x80;
			if (flagMask) {
				sbDump.append("Mask=1");
			} else {
				sbDump.append("Mask=0");
			}

			int payoadLen = 0;
			int ofsPayload = 0;

			sbDump.append(" PayloadLen=");
			// Examples: a 7-bit value of 5 is the length and the payload starts at 2; 126 means
			// the next two bytes are a big-endian length, so 0x01 0x00 gives 256 with the payload
			// at 4; 127 means an 8-byte length with the payload at 10.
			payoadLen = bufFrame[1] & 0x7F;
			if (payoadLen <= 125) {
				ofsPayload = 2;

				sbDump.append(payoadLen);
			} else if (payoadLen == 126) {
				ofsPayload = 4;

				payoadLen = ((bufFrame[2] & 0xFF) << 8) + (bufFrame[3] & 0xFF);
				sbDump.append(payoadLen);
				sbDump.append(" (Extended:2bytes)");
			} else {
				ofsPayload = 10;

				payoadLen = MathUtil.toUnsignedInteger(bufFrame, 2, 8);

				sbDump.append(payoadLen);
				sbDump.append(" (Extended:8bytes)");
			}

			sbDump.append("\r\n");
			
			int iBufMaskOfs = -1;
			if (flagMask) {
				// The 4-byte key sits at the end of the header and pushes the payload back: for a
				// short masked frame the key is at 2 and the payload at 6.
				iBufMaskOfs = ofsPayload;
				
				// MaskingKey
				sbDump.append("BYTE-"); sbDump.append(ofsPayload); sbDump.append(": ");
				sbDump.append("MaskingKey=");
				sbDump.append(StrUtil.bytes2String(bufFrame, iBufMaskOfs, 4, ':'));
				sbDump.append("\r\n");
				
				ofsPayload += 4;
			}

			if (flagDump && payoadLen > 0) {
				// payload
				sbDump.append("BYTE-"); sbDump.append(ofsPayload); sbDump.append(": ");

				if (flagMask) {
					sbDump.append("MASKED: ");
					sbDump.append(StrUtil.bytes2String(bufFrame, ofsPayload,
							   payoadLen > 16 ? 16 : payoadLen, ':'));
					if (payoadLen > 16) {
						sbDump.append("....\r\n");
					} else {
						sbDump.append("\r\n");
					}

					byte[] bufUnmask = new byte[payoadLen];
					// The key and the payload are read from the same buffer at their two offsets;
					// the unmasked copy is then formatted as plain payload.
					WebSocketFrame.takeMask(bufFrame, iBufMaskOfs, bufFrame, ofsPayload, bufUnmask, 0, payoadLen);

					sbDump.append(dumpPayload(bOpcode, bufUnmask, 0, payoadLen));

				} else {
					sbDump.append("\r\n");
					sbDump.append(dumpPayload(bOpcode, bufFrame, ofsPayload, payoadLen));
				}

				sbDump.append("\r\n----------------------------------------\r\n");
			}
		} catch (Exception e) {
			sbDump.append("\r\n");
			sbDump.append(e.toString());
		}

		return sbDump.toString();
	}

	/**
	 * Shows up to 16 payload bytes in hex. For text, continuation, close and control opcodes it
	 * also prints the full payload decoded as UTF-8; binary gets only the hex, and opcodes 3 to 7
	 * give an empty string. Any exception yields null, e.g. a close payload shorter than 2 bytes.
	 */
	public static String dumpPayload(byte bOpcode, byte[] buf, int ofsBuf, int lenPayload) {
		StringBuilder sb = new StringBuilder();
		try {
			if (bOpcode == 1) {
				sb.append("TEXT: ");
				sb.append(StrUtil.bytes2String(buf, ofsBuf,
						   lenPayload > 16 ? 16 : lenPayload, ':'));

				sb.append("\r\n----------------------------------------\r\n");
				sb.append(new String(buf, ofsBuf, lenPayload, "UTF-8"));
			} else if (bOpcode == 2) {
				sb.append("BINARY: ");
				sb.append(StrUtil.bytes2String(buf, ofsBuf,
						   lenPayload > 16 ? 16 : lenPayload, ':'));
			} else if (bOpcode == 0) {
				sb.append("CONTINUATION: ");
				sb.append(StrUtil.bytes2String(buf, ofsBuf,
						   lenPayload > 16 ? 16 : lenPayload, ':'));

				sb.append("\r\n----------------------------------------\r\n");
				sb.append(new String(buf, ofsBuf, lenPayload, "UTF-8"));
			} else if (bOpcode == 8) {
				// The status code is the first two payload bytes, big-endian: 0x03 0xE8 gives
				// 1000, and the reason text starts after them.
				int code = (buf[ofsBuf] << 8) + (buf[ofsBuf+1] & 0xFF);

				sb.append("CLOSE: StatusCode="); sb.append(code);
				sb.append("  ");
				sb.append(StrUtil.bytes2String(buf, ofsBuf,
						   lenPayload > 16 ? 16 : lenPayload, ':'));

				sb.append("\r\n----------------------------------------\r\n");
				sb.append(new String(buf, ofsBuf+2, lenPayload-2, "UTF-8"));

			} else if (bOpcode > 8) {
				if (bOpcode == 9) {
					sb.append("PING: ");
				} else if (bOpcode == 10) {
					sb.append("PONG: ");
				} else {
					sb.append("CONTROL-0x"); sb.append(Integer.toHexString(bOpcode));
					sb.append(": ");
				}

				sb.append(StrUtil.bytes2String(buf, ofsBuf,
						   lenPayload > 16 ? 16 : lenPayload, ':'));

				sb.append("\r\n----------------------------------------\r\n");
				sb.append(new String(buf, ofsBuf, lenPayload, "UTF-8"));
			}
		} catch (Exception e) {
			return null;
		}

		return sb.toString();
	}

	public static void main(String[] args) {
		// Empty or missing input returns without output.
		if (args == null || args.length == 0 || args[0] == null || args[0].length() == 0) {
			return;
		}

		try {
			byte[] bufNew = StrUtil.String2bytes(args[0]);
			System.out.println("================================================================================");
			System.out.println("BufferSize=" + bufNew.length); 
			System.out.println(parseFrame(bufNew));
			System.out.println("================================================================================");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
