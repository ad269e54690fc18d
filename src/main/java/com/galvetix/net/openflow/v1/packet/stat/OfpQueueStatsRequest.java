package com.galvetix.net.openflow.v1.packet.stat;

import com.galvetix.str.StrUtil;

/**
 *   Queue Stats request body
 * <pre>
    struct ofp_queue_stats_request {
        uint16_t port_no;
        uint8_t  pad[2];        
        uint32_t queue_id;
    };
 * </pre>   
 * 
 */
public class OfpQueueStatsRequest extends OfpStat 
{
	/** Value to refer all queues */
	public static final int OFPQ_ALL = 0xffffffff;
	
	/** Port No. For each queue can be specified */
	public int port_no = 0;
	
	/** queue id. in 4 bytes Each queue can be specified */
	public byte[] queue_id = null;
	
	/**
	 * Reads 8 bytes: the port, 2 skipped pad bytes, then the 4-byte queue id. ed is ignored.
	 */
	public void parse( byte[] data, int st, int ed ) throws Exception 
	{
		int cur = st;
		
		port_no = ( ( data[cur++] & 0xff) << 8 ) | ( data[cur++] & 0xff);
		
		cur += 2;
		
		queue_id = new byte[4];
		queue_id[0] = data[cur++];
		queue_id[1] = data[cur++];
		queue_id[2] = data[cur++];
		queue_id[3] = data[cur++];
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
       
    	// The pad bytes are left as the buffer holds them.
    	cur += 2;
       
    	// A null queue_id is sent as queue 0, not as OFPQ_ALL.
    	if ( null != queue_id ) 
    	{
    		data[ cur++ ] = queue_id[0];
    		data[ cur++ ] = queue_id[1];
    		data[ cur++ ] = queue_id[2];
    		data[ cur++ ] = queue_id[3];
    	}
    	else 
    	{
    		data[cur++] = (byte) 0;
    		data[cur++] = (byte) 0;
    		data[cur++] = (byte) 0;
    		data[cur++] = (byte) 0;
    	}
	}

	public void dump(StringBuilder out) throws Exception 
	{
		out.append("port_no: ").append(port_no);
		if ( null != queue_id ) 
		{ 
			out.append("\r\nqueue_id: ").append( StrUtil.bytes2String( queue_id, ':') );  
			// An all-ones id equals OFPQ_ALL, so it is marked as every queue.
			if ( queue_id[0] == (byte)0xff && queue_id[1] == (byte)0xff &&
				 queue_id[2] == (byte)0xff && queue_id[3] == (byte)0xff ) 
			{ 
				out.append(" (All)"); 
			}
		}
		out.append("\r\n");
	}

}
