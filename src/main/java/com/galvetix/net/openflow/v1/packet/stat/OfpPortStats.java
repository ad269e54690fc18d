/*
 * Converts one OpenFlow 1.0 port statistics entry between Java fields and its 104-byte big-endian
 * wire form, and renders it as text. parse reads one entry at st. While bytes remain before ed, it
 * parses the next entry into a new object linked through statNext, so a multi-entry reply becomes
 * a chain headed by the first object. compose and getSize cover only the entry they are called on,
 * not the chain. dump prints one entry with one field per line. listPorts walks the whole chain
 * and prints one summary line per port, matching port numbers against an optional port description
 * array.
 */
package com.galvetix.net.openflow.v1.packet.stat;

import com.galvetix.net.openflow.v1.packet.common.OfpPhyPort;
import com.galvetix.str.StrUtil;

import java.math.BigInteger;

/**
 * OpenFlow port stats entry
 * <pre>
     struct ofp_port_stats {
         uint16_t port_no;
         uint8_t pad[6];
         uint64_t rx_packets;
         uint64_t tx_packets;
         uint64_t rx_bytes;
         uint64_t tx_bytes;
         uint64_t rx_dropped;
         uint64_t tx_dropped;
         uint64_t rx_errors;
         uint64_t tx_errors;
         uint64_t rx_frame_err;
         uint64_t rx_over_err;
         uint64_t rx_crc_err;
         uint64_t collisions;
     };
 * </pre>
 * 
 */
public class OfpPortStats extends OfpStat {
	/**
	 * Port number as an unsigned 16-bit value, 0 to 65535; compose writes only its low 16 bits.
	 */
	public int    port_no;
	/**
	 * Each counter below holds the 8 raw big-endian bytes from the wire and is null until parse
	 * runs or a caller sets it. compose writes a null counter as eight zero bytes, and dump prints
	 * it as empty.
	 */
	public byte[] rx_packets  = null;
	public byte[] tx_packets  = null;
	public byte[] rx_bytes    = null;
	public byte[] tx_bytes    = null;
	public byte[] rx_dropped  = null;
	public byte[] tx_dropped  = null;
	public byte[] rx_errors   = null;
	public byte[] tx_errors   = null;
	public byte[] rx_frame_err = null;	// ALign error
	public byte[] rx_over_err  = null;	// Receive overrun
	public byte[] rx_crc_err   = null;	// CRC
	public byte[] collisions  = null;
	
	/**
	 * data must hold at least 104 bytes from st, otherwise an ArrayIndexOutOfBoundsException is
	 * thrown; ed is used only to decide whether another entry follows this one.
	 */
	public void parse( byte[] data, int st, int ed ) throws Exception {
		int cur = st;
		// Big-endian unsigned 16-bit read: masking with 0xff stops sign extension, so bytes 0xff
		// 0xfe give 65534 rather than a negative number.
		port_no = ( ( data[cur++] & 0xff) << 8 ) | ( data[cur++] & 0xff);
		
		// Skips the six pad bytes so the first counter starts 8 bytes after st.
		cur += 6; // pad
		
		// Counters are copied byte for byte in wire order, twelve of them at 8 bytes each, so this
		// entry ends 104 bytes after st.
		rx_packets = new byte[8];
		rx_packets[0] = data[cur++];
		rx_packets[1] = data[cur++];
		rx_packets[2] = data[cur++];
		rx_packets[3] = data[cur++];
		rx_packets[4] = data[cur++];
		rx_packets[5] = data[cur++];
		rx_packets[6] = data[cur++];
		rx_packets[7] = data[cur++];

		tx_packets = new byte[8];
		tx_packets[0] = data[cur++];
		tx_packets[1] = data[cur++];
		tx_packets[2] = data[cur++];
		tx_packets[3] = data[cur++];
		tx_packets[4] = data[cur++];
		tx_packets[5] = data[cur++];
		tx_packets[6] = data[cur++];
		tx_packets[7] = data[cur++];

		rx_bytes = new byte[8];
		rx_bytes[0] = data[cur++];
		rx_bytes[1] = data[cur++];
		rx_bytes[2] = data[cur++];
		rx_bytes[3] = data[cur++];
		rx_bytes[4] = data[cur++];
		rx_bytes[5] = data[cur++];
		rx_bytes[6] = data[cur++];
		rx_bytes[7] = data[cur++];

		tx_bytes = new byte[8];
		tx_bytes[0] = data[cur++];
		tx_bytes[1] = data[cur++];
		tx_bytes[2] = data[cur++];
		tx_bytes[3] = data[cur++];
		tx_bytes[4] = data[cur++];
		tx_bytes[5] = data[cur++];
		tx_bytes[6] = data[cur++];
		tx_bytes[7] = data[cur++];
		
		rx_dropped = new byte[8];
		rx_dropped[0] = data[cur++];
		rx_dropped[1] = data[cur++];
		rx_dropped[2] = data[cur++];
		rx_dropped[3] = data[cur++];
		rx_dropped[4] = data[cur++];
		rx_dropped[5] = data[cur++];
		rx_dropped[6] = data[cur++];
		rx_dropped[7] = data[cur++];
		
		tx_dropped = new byte[8];
		tx_dropped[0] = data[cur++];
		tx_dropped[1] = data[cur++];
		tx_dropped[2] = data[cur++];
		tx_dropped[3] = data[cur++];
		tx_dropped[4] = data[cur++];
		tx_dropped[5] = data[cur++];
		tx_dropped[6] = data[cur++];
		tx_dropped[7] = data[cur++];
		
		rx_errors = new byte[8];
		rx_errors[0] = data[cur++];
		rx_errors[1] = data[cur++];
		rx_errors[2] = data[cur++];
		rx_errors[3] = data[cur++];
		rx_errors[4] = data[cur++];
		rx_errors[5] = data[cur++];
		rx_errors[6] = data[cur++];
		rx_errors[7] = data[cur++];
		
		tx_errors = new byte[8];
		tx_errors[0] = data[cur++];
		tx_errors[1] = data[cur++];
		tx_errors[2] = data[cur++];
		tx_errors[3] = data[cur++];
		tx_errors[4] = data[cur++];
		tx_errors[5] = data[cur++];
		tx_errors[6] = data[cur++];
		tx_errors[7] = data[cur++];
		
		rx_frame_err = new byte[8];
		rx_frame_err[0] = data[cur++];
		rx_frame_err[1] = data[cur++];
		rx_frame_err[2] = data[cur++];
		rx_frame_err[3] = data[cur++];
		rx_frame_err[4] = data[cur++];
		rx_frame_err[5] = data[cur++];
		rx_frame_err[6] = data[cur++];
		rx_frame_err[7] = data[cur++];
		
		rx_over_err = new byte[8];
		rx_over_err[0] = data[cur++];
		rx_over_err[1] = data[cur++];
		rx_over_err[2] = data[cur++];
		rx_over_err[3] = data[cur++];
		rx_over_err[4] = data[cur++];
		rx_over_err[5] = data[cur++];
		rx_over_err[6] = data[cur++];
		rx_over_err[7] = data[cur++];
		
		rx_crc_err = new byte[8];
		rx_crc_err[0] = data[cur++];
		rx_crc_err[1] = data[cur++];
		rx_crc_err[2] = data[cur++];
		rx_crc_err[3] = data[cur++];
		rx_crc_err[4] = data[cur++];
		rx_crc_err[5] = data[cur++];
		rx_crc_err[6] = data[cur++];
		rx_crc_err[7] = data[cur++];
		
		collisions = new byte[8];
		collisions[0] = data[cur++];
		collisions[1] = data[cur++];
		collisions[2] = data[cur++];
		collisions[3] = data[cur++];
		collisions[4] = data[cur++];
		collisions[5] = data[cur++];
		collisions[6] = data[cur++];
		collisions[7] = data[cur++];		
		
		// Any bytes left before ed are taken as the next entry: with st=0 and ed=208, this entry
		// ends at cur=104 and a second OfpPortStats is parsed from 104 to 208.
		if ( ed > cur ) {
			// The new object becomes this entry's statNext, and its own parse links any entry
			// after it, so the chain order follows the byte order and each further entry adds one
			// level of recursion.
			statNext = new OfpPortStats();
			statNext.parse( data, cur, ed );
		}
	}
	
	public int getSize() throws Exception 
	{
		// 2 bytes of port number, 6 pad bytes and twelve 8-byte counters give 8 + 96 = 104; this
		// is the size of one entry, not of the whole chain.
		return 8 + ( 8 * 12 );
	}

	/**
	 * Writes one entry into data starting at st, and data must have room for getSize() bytes from
	 * st; entries linked through statNext are not written here.
	 */
	public void compose(byte[] data, int st) throws Exception 
	{
	     int cur = st;
	        
	     // High byte first, so port_no 258 becomes 0x01 0x02.
	     data[cur++] = (byte)( port_no >> 8 );
	     data[cur++] = (byte)port_no;
	        
	     // The pad bytes are skipped rather than written, so they keep whatever data already holds
	     // there; a newly allocated Java array holds zeros.
	     cur += 6;
	        
	     // Only the first 8 bytes of each counter array are written, and an array shorter than 8
	     // throws ArrayIndexOutOfBoundsException.
	     if ( null != rx_packets ) 
	     {
	        data[ cur++ ] = rx_packets[0];
	        data[ cur++ ] = rx_packets[1];
	        data[ cur++ ] = rx_packets[2];
	        data[ cur++ ] = rx_packets[3];
	        data[ cur++ ] = rx_packets[4];
	        data[ cur++ ] = rx_packets[5];
	        data[ cur++ ] = rx_packets[6];
	        data[ cur++ ] = rx_packets[7];	        	        
	     }
	     else 
	     {
	        // A null counter is written as zeros so every later field stays at its fixed offset.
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
	     
	     if ( null != rx_bytes ) 
	     {
	        data[ cur++ ] = rx_bytes[0];
	        data[ cur++ ] = rx_bytes[1];
	        data[ cur++ ] = rx_bytes[2];
	        data[ cur++ ] = rx_bytes[3];
	        data[ cur++ ] = rx_bytes[4];
	        data[ cur++ ] = rx_bytes[5];
	        data[ cur++ ] = rx_bytes[6];
	        data[ cur++ ] = rx_bytes[7];	        	        
	     }
	     else 
	     {
	        for ( int i=0; i<8; i++ ) 
	        { data[cur++] = (byte)0; }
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
	      	      
	     if ( null != rx_dropped ) 
	     {
	        data[ cur++ ] = rx_dropped[0];
	        data[ cur++ ] = rx_dropped[1];
	        data[ cur++ ] = rx_dropped[2];
	        data[ cur++ ] = rx_dropped[3];
	        data[ cur++ ] = rx_dropped[4];
	        data[ cur++ ] = rx_dropped[5];
	        data[ cur++ ] = rx_dropped[6];
	        data[ cur++ ] = rx_dropped[7];	        	        
	     }
	     else 
	     {
	        for ( int i=0; i<8; i++ ) 
	        { data[cur++] = (byte)0; }
	     }
	       
	     if ( null != tx_dropped ) 
	     {
	        data[ cur++ ] = tx_dropped[0];
	        data[ cur++ ] = tx_dropped[1];
	        data[ cur++ ] = tx_dropped[2];
	        data[ cur++ ] = tx_dropped[3];
	        data[ cur++ ] = tx_dropped[4];
	        data[ cur++ ] = tx_dropped[5];
	        data[ cur++ ] = tx_dropped[6];
	        data[ cur++ ] = tx_dropped[7];	        	        
	     }
	     else 
	     {
	        for ( int i=0; i<8; i++ ) 
	        { data[cur++] = (byte)0; }
	     }	      
	     
	     if ( null != rx_errors ) 
	     {
	        data[ cur++ ] = rx_errors[0];
	        data[ cur++ ] = rx_errors[1];
	        data[ cur++ ] = rx_errors[2];
	        data[ cur++ ] = rx_errors[3];
	        data[ cur++ ] = rx_errors[4];
	        data[ cur++ ] = rx_errors[5];
	        data[ cur++ ] = rx_errors[6];
	        data[ cur++ ] = rx_errors[7];	        	        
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
	     
	     if ( null != rx_frame_err ) 
	     {
	        data[ cur++ ] = rx_frame_err[0];
	        data[ cur++ ] = rx_frame_err[1];
	        data[ cur++ ] = rx_frame_err[2];
	        data[ cur++ ] = rx_frame_err[3];
	        data[ cur++ ] = rx_frame_err[4];
	        data[ cur++ ] = rx_frame_err[5];
	        data[ cur++ ] = rx_frame_err[6];
	        data[ cur++ ] = rx_frame_err[7];	        	        
	     }
	     else 
	     {
	        for ( int i=0; i<8; i++ ) 
	        { data[cur++] = (byte)0; }
	     }	      
	     
	     if ( null != rx_over_err ) 
	     {
	        data[ cur++ ] = rx_over_err[0];
	        data[ cur++ ] = rx_over_err[1];
	        data[ cur++ ] = rx_over_err[2];
	        data[ cur++ ] = rx_over_err[3];
	        data[ cur++ ] = rx_over_err[4];
	        data[ cur++ ] = rx_over_err[5];
	        data[ cur++ ] = rx_over_err[6];
	        data[ cur++ ] = rx_over_err[7];	        	        
	     }
	     else 
	     {
	        for ( int i=0; i<8; i++ ) 
	        { data[cur++] = (byte)0; }
	     }	      	      
	     
	     if ( null != rx_crc_err ) 
	     {
	        data[ cur++ ] = rx_crc_err[0];
	        data[ cur++ ] = rx_crc_err[1];
	        data[ cur++ ] = rx_crc_err[2];
	        data[ cur++ ] = rx_crc_err[3];
	        data[ cur++ ] = rx_crc_err[4];
	        data[ cur++ ] = rx_crc_err[5];
	        data[ cur++ ] = rx_crc_err[6];
	        data[ cur++ ] = rx_crc_err[7];	        	        
	     }
	     else 
	     {
	        for ( int i=0; i<8; i++ ) 
	        { data[cur++] = (byte)0; }
	     }		     	      
	     
	     if ( null != collisions ) 
	     {
	        data[ cur++ ] = collisions[0];
	        data[ cur++ ] = collisions[1];
	        data[ cur++ ] = collisions[2];
	        data[ cur++ ] = collisions[3];
	        data[ cur++ ] = collisions[4];
	        data[ cur++ ] = collisions[5];
	        data[ cur++ ] = collisions[6];
	        data[ cur++ ] = collisions[7];	        	        
	     }
	     else 
	     {
	        for ( int i=0; i<8; i++ ) 
	        { data[cur++] = (byte)0; }
	     }		      	      
	}

	/**
	 * Prints only this entry, one labelled line per field ending in CRLF; linked entries are not
	 * printed, and a null counter leaves its label with nothing after it.
	 */
	public void dump(StringBuilder out) throws Exception 
	{
		out.append("port_no: ").append(port_no).append("\r\n");
		out.append("rx_packets: "); dumpUint64_t( out, rx_packets); out.append("\r\n");
		out.append("tx_packets: "); dumpUint64_t( out, tx_packets); out.append("\r\n");
		out.append("rx_bytes: "  );   dumpUint64_t( out, rx_bytes);   out.append("\r\n");
		out.append("tx_bytes: "  );   dumpUint64_t( out, tx_bytes);   out.append("\r\n");
		out.append("rx_dropped: ");   dumpUint64_t( out, rx_dropped); out.append("\r\n");
		out.append("tx_dropped: ");   dumpUint64_t( out, tx_dropped); out.append("\r\n");
		out.append("rx_errors: ");    dumpUint64_t( out, rx_errors);  out.append("\r\n");
		out.append("tx_errors: ");    dumpUint64_t( out, tx_errors);  out.append("\r\n");
		out.append("rx_frame_err: "); dumpUint64_t( out, rx_frame_err);  out.append("\r\n");
		out.append("rx_over_err: ");  dumpUint64_t( out, rx_over_err);   out.append("\r\n");
		out.append("rx_crc_err: ");   dumpUint64_t( out, rx_crc_err);    out.append("\r\n");
		out.append("collisions: "); dumpUint64_t( out, collisions); out.append("\r\n");
	}
	
	/**
	 * Prints an 8-byte counter in decimal. All-ones is printed as "-", the value OpenFlow 1.0 uses
	 * for a counter the switch does not support. BigInteger reads the bytes as unsigned,
	 * so 0x80 followed by seven zeros prints 9223372036854775808. A null counter
	 * prints nothing.
	 */
	private void dumpUint64_t( StringBuilder out,byte[] v ) 
	{
		if ( null != v ) 
		{
			if ( v[0] == (byte)0xff && v[1] == (byte)0xff && v[2] == (byte)0xff && v[3] == (byte)0xff &&
				 v[4] == (byte)0xff && v[5] == (byte)0xff && v[6] == (byte)0xff && v[7] == (byte)0xff ) 
			{ out.append("-"); }
			else 
			{ out.append( (new BigInteger(1, v)).toString() ); }
		}			
	}

	/**
	 * Format-dump in plain text in List format
	 * 
	 * @param out   Output
	 * @param ports Port list to which this statistics will be applied
	 * 
	 * @throws Exception
	 */
	public void listPorts( StringBuilder out, OfpPhyPort[] ports ) throws Exception 
	{
		// Walks from this entry through statNext; the cast requires every linked entry to be an
		// OfpPortStats, which holds for chains built by parse.
		for ( OfpPortStats st=this; null != st; st = (OfpPortStats)st.statNext ) 
		{	
			// port no
		 out.append( "port=" ).append( st.port_no );
		
			// port name
		 OfpPhyPort p = null;
	     // If ports is null or has no entry with the same port_no, the line carries no name. Every
	     // array element must be non-null, and break keeps the first match if a number appears
	     // twice.
	     if ( null != ports ) 
	     {
	    	 for ( int i=0; i<ports.length; i++ ) 
	    	 {
	    		 if ( ports[i].port_no == st.port_no ) 
	    		 {
	    			 p = ports[i]; 
	    			 break; 
	    		 }	    		  
	    	 }
	     }
	     if ( null != p ) 
	     { 
	    	 // The name bytes are turned into text by StrUtil.parseStringTillNull and shown in
	    	 // parentheses right after the number.
	    	 out.append('(')
	    	    .append(  StrUtil.parseStringTillNull( p.name ) )
	    	    .append(')');
	     }
		
	     // Rx
	     out.append("  RECV: ")
	        .append("pkt="); dumpUint64_t( out, st.rx_packets); 
	     // Only packet, byte and drop counters are shown, through dumpUint64_t, so an all-ones
	     // counter appears as "-". A line looks like port=1(name)  RECV: pkt=5  byte=300  drop=0
	     // SENT: pkt=4  byte=240  drop=0.
	     out.append("  ").append("byte="); dumpUint64_t( out, st.rx_bytes);
	     out.append("  ").append("drop="); dumpUint64_t( out, st.rx_dropped); 
	     
	     // Tx
	     out.append("   SENT: ")
	        .append("pkt="); dumpUint64_t( out, st.tx_packets); 
	     out.append("  ").append("byte="); dumpUint64_t( out, st.tx_bytes);
	     out.append("  ").append("drop="); dumpUint64_t( out, st.tx_dropped);   	
	     
	     // line feed
	     out.append("\r\n");
		}
	}
}
