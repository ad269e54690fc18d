/*
 * Hands out shared scratch objects from three fixed pools of three: StrBufs, 2048-byte arrays and
 * ByteAryOutStreams. Each getter rotates through its pool under the class lock, so the same object
 * comes back on every third call. getAryLstLCache does no caching and builds a new AryLst each
 * time.
 */
package com.galvetix.lite;

public class LibCache {
	
	private static final StrBuf strBufCache[]= new StrBuf[] {
		new StrBuf(256),
		new StrBuf(256),
		new StrBuf(256)
	};
	private static int nCountStrBuf = 0;
	
	private static final int BYTE_COUNT = 2048;
	private static final byte bByteAryCache[][] = new byte[][] {
		new byte[BYTE_COUNT],
		new byte[BYTE_COUNT],
		new byte[BYTE_COUNT]
	};
	private static int nCountByteAry = 0;
	
	private static final ByteAryOutStream boStreamCache[] = new ByteAryOutStream[] {
		new ByteAryOutStream(BYTE_COUNT),
		new ByteAryOutStream(BYTE_COUNT),
		new ByteAryOutStream(BYTE_COUNT)
	};
	private static int nCountBoStream = 0;
	
	public static synchronized byte[] getSharedByteAry() {
		// The index advances before the read, so the first call returns slot 1, and slots 2, 0 and
		// 1 follow.
		nCountByteAry++;
		if(nCountByteAry >= bByteAryCache.length) nCountByteAry = 0;
		return bByteAryCache[nCountByteAry];
	}
	public static synchronized ByteAryOutStream getSharedBOStream() {
		nCountBoStream++;
		if(nCountBoStream >= boStreamCache.length) nCountBoStream = 0;
		return boStreamCache[nCountBoStream];
	}

	public static synchronized StrBuf getSharedStrBuf() {
		nCountStrBuf++;
		if(nCountStrBuf >= strBufCache.length) nCountStrBuf = 0;
		return strBufCache[nCountStrBuf];
	}

	public static AryLst getAryLstLCache(int capacity) {
		return new AryLst(capacity);
	}	
}
