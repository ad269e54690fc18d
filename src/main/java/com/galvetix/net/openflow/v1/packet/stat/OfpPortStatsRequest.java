/*
 * Reads and writes the 8-byte body of a port statistics request: a big-endian 16-bit port number
 * followed by six pad bytes that parse skips and compose leaves unwritten.
 */
package com.galvetix.net.openflow.v1.packet.stat;

import com.galvetix.net.openflow.v1.packet.common.OfpPort;

/**
 *   Port Stats request body
 * <pre>
     struct ofp_port_stats_request {
         uint16_t port_no;
         uint8_t  pad[6];      
     };
 * </pre>   
 * 
 */
public class OfpPortStatsRequest extends OfpStat 
{
	public int port_no = 0;
	
	public void parse( byte[] data, int st, int ed ) throws Exception 
	{
		int cur = st;
		
		port_no = ( ( data[cur++] & 0xff) << 8 ) | ( data[cur++] & 0xff);
	}
	
	public int getSize() throws Exception 
	{
		return 8;
	}

	public void compose(byte[] data, int st) throws Exception 
	{
		int cur = st;
		
		data[cur++] = (byte)( port_no >> 8 );
		data[cur++] = (byte)port_no;		
	}


	public void dump(StringBuilder out) throws Exception 
	{
		out.append("port_no: ").append(port_no);
		// A port_no equal to OfpPort.OFPP_NONE is labelled as a request covering all ports.
		if ( port_no == OfpPort.OFPP_NONE ) { out.append(" (All Ports)"); }
		out.append("\r\n");
	}

}
