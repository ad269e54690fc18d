/*
 * Converts one OpenFlow 1.0 queue statistics entry between fields and its 32-byte big-endian wire
 * form, following the same pattern as the port statistics entry. parse reads one entry and links
 * any further entries before ed through statNext. getSize, compose and dump handle only the entry
 * they are called on.
 */
package com.galvetix.net.openflow.v1.packet.stat;

import com.galvetix.str.StrUtil;

import java.math.BigInteger;

/**
 * OpenFlow queue stats entry
 * <pre>
    struct ofp_queue_stats {
        uint16_t port_no;
        uint8_t pad[2];         
        uint32_t queue_id;
        uint64_t tx_bytes;
        uint64_t tx_packets;
        uint64_t tx_errors;
    };    
 * </pre>
 * 
 */
public class OfpQueueStats extends OfpStat 
{
	public int    port_no = 0; 
	/**
	 * The queue id and the counters stay as raw big-endian bytes, 4 for queue_id and 8 for each
	 * counter; a null field is composed as zeros.
	 */
	public byte[] queue_id = null;
	public byte[] tx_bytes = null;
	public byte[] tx_packets = null;
	public byte[] tx_errors = null;
	
	
	public void parse( byte[] data, int st, int ed ) throws Exception 
	{
		int cur = st;
		
		// Masking each byte with 0xff keeps the 16-bit port number unsigned, 0 to 65535.
		port_no = ( ( data[cur++] & 0xff) << 8 ) | ( data[cur++] & 0xff);
		
		// Two pad bytes put queue_id at offset 4 and the first counter at offset 8.
		cur += 2;
		
		queue_id = new byte[4];
		queue_id[0] = data[cur++];
		queue_id[1] = data[cur++];
		queue_id[2] = data[cur++];
		queue_id[3] = data[cur++];
		
		tx_bytes = new byte[8];
		tx_bytes[0] = data[cur++];
		tx_bytes[1] = data[cur++];
		tx_bytes[2] = data[cur++];
		tx_bytes[3] = data[cur++];
		tx_bytes[4] = data[cur++];
		tx_bytes[5] = data[cur++];
		tx_bytes[6] = data[cur++];
		tx_bytes[7] = data[cur++];		
		
		tx_packets = new byte[8];
		tx_packets[0] = data[cur++];
		tx_packets[1] = data[cur++];
		tx_packets[2] = data[cur++];
		tx_packets[3] = data[cur++];
		tx_packets[4] = data[cur++];
		tx_packets[5] = data[cur++];
		tx_packets[6] = data[cur++];
		tx_packets[7] = data[cur++];
		
		tx_errors = new byte[8];
		tx_errors[0] = data[cur++];
		tx_errors[1] = data[cur++];
		tx_errors[2] = data[cur++];
		tx_errors[3] = data[cur++];
		tx_errors[4] = data[cur++];
		tx_errors[5] = data[cur++];
		tx_errors[6] = data[cur++];
		tx_errors[7] = data[cur++];		
	
		// Leftover bytes before ed form the next entry: st=0 and ed=64 give a second OfpQueueStats
		// parsed from 32 to 64.
		if ( ed > cur ) 
		{
			statNext = new OfpQueueStats();
			statNext.parse( data, cur, ed );
		}	
	}
	
	public int getSize() throws Exception 
	{
		// 2 bytes of port number, 2 pad bytes, 4 bytes of queue id and three 8-byte counters give
		// 32 bytes.
		return 32; 
	}

	/**
	 * data must have room for 32 bytes from st, and a field array shorter than its wire width
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void compose(byte[] data, int st) throws Exception 
	{
	     int cur = st;
	        
	     data[cur++] = (byte)( port_no >> 8 );
	     data[cur++] = (byte)port_no;
	        
	     // The pad bytes are skipped, not written, so they keep whatever data held there.
	     cur += 2;
	        
	     if ( null != queue_id ) 
	     {
	         data[ cur++ ] = queue_id[0];
	         data[ cur++ ] = queue_id[1];
	         data[ cur++ ] = queue_id[2];
	         data[ cur++ ] = queue_id[3];
	     }
	     else 
	     {
	        // A null queue_id is written as four zero bytes so the counters keep their offsets.
	        data[cur++] = (byte) 0;
	        data[cur++] = (byte) 0;
	        data[cur++] = (byte) 0;
	        data[cur++] = (byte) 0;
	     }
	      
	     if ( null != tx_bytes ) 
	     {
	        data[ cur++ ] = tx_bytes[0];
	        data[ cur++ ] = tx_bytes[1];
	        data[ cur++ ] = tx_bytes[2];
	        data[ cur++ ] = tx_bytes[3];
	        data[ cur++ ] = tx_bytes[4];
	        data[ cur++ ] = tx_bytes[5];
	        data[ cur++ ] = tx_bytes[6];
	        data[ cur++ ] = tx_bytes[7];	        	        
	     }
	     else 
	     {
	        for ( int i=0; i<8; i++ ) 
	        { data[cur++] = (byte)0; }
	     }	        
	     
	     if ( null != tx_packets ) 
	     {
	        data[ cur++ ] = tx_packets[0];
	        data[ cur++ ] = tx_packets[1];
	        data[ cur++ ] = tx_packets[2];
	        data[ cur++ ] = tx_packets[3];
	        data[ cur++ ] = tx_packets[4];
	        data[ cur++ ] = tx_packets[5];
	        data[ cur++ ] = tx_packets[6];
	        data[ cur++ ] = tx_packets[7];	        	        
	     }
	     else 
	     {
	        for ( int i=0; i<8; i++ ) 
	        { data[cur++] = (byte)0; }
	     }
	      
	     if ( null != tx_errors ) 
	     {
	        data[ cur++ ] = tx_errors[0];
	        data[ cur++ ] = tx_errors[1];
	        data[ cur++ ] = tx_errors[2];
	        data[ cur++ ] = tx_errors[3];
	        data[ cur++ ] = tx_errors[4];
	        data[ cur++ ] = tx_errors[5];
	        data[ cur++ ] = tx_errors[6];
	        data[ cur++ ] = tx_errors[7];	        
	     }
	     else 
	     {
	        for ( int i=0; i<8; i++ ) 
	        { data[cur++] = (byte)0; }
	     }		     
	}

	/**
	 * Prints only this entry. Unlike port stats, an all-ones counter prints as 2^64-1 through
	 * unsigned BigInteger, not as "-".
	 */
	public void dump(StringBuilder out) throws Exception 
	{
		out.append("port_no: ").append(port_no);
		// queue_id is printed as its bytes joined by ':' through StrUtil.bytes2String, not as a
		// number; a null field is left out entirely, label included.
		if ( null != queue_id ) { out.append("\r\nqueue_id: ").append( StrUtil.bytes2String( queue_id, ':') ); }
		if ( null != tx_bytes ) { out.append("\r\ntx_bytes: ").append( (new BigInteger(1, tx_bytes)).toString() ); }  
		if ( null != tx_packets ) { out.append("\r\ntx_packets: ").append( (new BigInteger(1, tx_packets)).toString() ); }  
		if ( null != tx_errors ) { out.append("\r\ntx_errors: ").append( (new BigInteger(1, tx_errors)).toString() ); }
		out.append("\r\n");
	}
}
