package com.galvetix.net.sip.common;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPpacket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * 同期的 SIPpacket 送受信を行う。<br>
 * <br>
 * datagram ソケットを 一時占有で、UDP のsend and receive を同期的に処理する。<br>
 * よって、送信most boundary、receive everysocket timeoutを待つmost boundを  クライント・サーバ毎の<br>
 * ＵＤＰソケットに対して、プログラムの中で明白化が必要である。<br>
 */
public  class  SIPpacketInvoke 
{

	/**
	 * デフォルトのタイムアウト
	 */
	public static final int DEFAULT_TIMEOUT = 3000;


	/**
	 * RequestSIPpacket を送信して、期待通りの response を待つ（DEFAULT_TIMEOUT を使う）
	 * @param socket createされているUDPソケット
	 * @param ap 受信先
	 * @param ppRequest 要求パケット 
	 * @return    responseSIPpacket  (receive しだい即時; callId を検崔のみ)
	 */
	public static SIPpacket invoke(DatagramSocket socket,AddrPort ap,SIPpacket ppRequest)
	throws Exception
	{
		return invoke(socket,ap,ppRequest,DEFAULT_TIMEOUT,SIPpacketEx.RESEND_MAX_COUNTER);
	}

	/**
	 * RequestSIPpacket を送信して、期待通りの response を待つ。
	 * @param socket createされているUDPソケット
	 * @param ap 受信先
	 * @param ppRequest 要求パケット
	 * @param timeoutMax 受信everyタイムアウト500-5000 in SIP(millisecond)
	 * @param resendMax 受信タイムアウトを許す最大回数
	 * @return    responseSIPpacket  (receive しだい即時; callId を検崔のみ)
	 */
	public static SIPpacket invoke(DatagramSocket socket,AddrPort ap,SIPpacket ppRequest,int timeoutMax,int resendMax)
	throws Exception
	{	
		SIPpacket  ppReceive;
		DatagramPacket packetSend,packetRecv;
		int         resendCount;
		boolean     flagTimeout;
		byte []     bt ;
		bt = ppRequest.getData();
		packetSend = new DatagramPacket(bt,bt.length,ap.getInetAddr(),ap.port);
		// 1500-byte receive buffer; longer datagrams are truncated by DatagramPacket.
		bt = new byte[1500];
		packetRecv = new DatagramPacket(bt,bt.length);
	     // The timeout applies to each receive call, not the whole exchange, and is left set on
	     // the caller's socket. The defaults allow about 3000 × 6 = 18 s.
	     socket.setSoTimeout(timeoutMax);
		flagTimeout = false;
		ppReceive = null;
		// 不要なパケットを一度受信した後は、タイムアウトしても再送しない
		for( resendCount=resendMax,flagTimeout = false ;
		     ppReceive == null ;)
		{
		  // After an unwanted or unparseable packet the request is not sent again, but timeouts
		  // still count down.
		  if( flagTimeout == false  ) 
		     socket.send(packetSend);
		  try
		  {
		     socket.receive(packetRecv);
		  }catch(SocketTimeoutException  _e )
		  { 
			 // With resendMax 6 the sixth timeout throws, so at most 6 sends; a value of 1 or less
			 // throws on the first timeout.
			 if( (-- resendCount ) <= 0 )throw(_e);
			continue;
		  }
		  try
		  {
			 ppReceive = new SIPpacket(packetRecv);
		  }catch(Exception _e ){ flagTimeout = true;continue;}
		  // Only Call-ID is checked. 100 Trying is skipped, while other provisional responses such
		  // as 180 are returned.
		  if( ppRequest.callid.equals(ppReceive.callid) == false ){ flagTimeout = true;ppReceive = null;}
		  else
		    if( ppReceive.sign == 1 && ppReceive.responsecode == 100 ){ flagTimeout = true;ppReceive = null;}
		}
		return ppReceive;
	}

	/**
	* RequestSIPpacket を送信のみ
	* @param socket createされているUDPソケット
	* @param ap 受信先
	* @param ppRequest 要求パケット
	*/
	public static void  send(DatagramSocket socket,AddrPort ap,SIPpacket ppRequest)
	throws Exception
	{	
		DatagramPacket packetSend;
		byte []     bt ;
		bt = ppRequest.getData();
		packetSend = new DatagramPacket(bt,bt.length,ap.getInetAddr(),ap.port);
		socket.send(packetSend);
	}
}
