package com.galvetix.net.sip.common;

import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.PacketEx;
import com.galvetix.net.PacketTooBigException;
import com.galvetix.net.content.Content;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.transport.SIPtransportListener;

import java.net.ConnectException;
import java.net.DatagramPacket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * 提供例外的 SIPpacket 
 * 
 */
public class SIPpacketEx extends PacketEx {

	
    /**
     * 送信パケットがシヤットタイムアウトなどしたことを通知する messageId
     * 
     */
    public final static long MSG_TIMEOUT_SENDPACKET = 1000;
	
	
	/**
	 * 再送制御を行う最大数
	 * Recommended value for RESEND_MAX_COUNTER is 6
	 */
	 public final static int RESEND_MAX_COUNTER = 6;

	/**
	 * 初期の再送タイマー
	 */
	 public final static long RESEND_INIT_TIMER = 500;

	/**
	 * DTMF 送信時の遅延
	 */
	 public final static int DELAY_SEND_DTMF = 20;

	/**
	 * TOS value for SIP packet
	 */
	  public final static int TOS_SIP = 0x04;
	
	
	/**
	 * ログ情報
	 */
	 public  Logging   log = null;

	 /**
	  * ログレベル
	  */
	 public  LogLevel  loglevel = null;
	
	/**
	 * 再送制御タイマー T1
	 */
	 protected long timerT1  = RESEND_INIT_TIMER;

	 /**
	  * SIPパケットの再送諸ステータス
	  */
	 private HashMap tblResendStat = new HashMap();
	 
    /**
     * フラグ 一回の送信のみで、resend　statを残さない。であるならば<br>
     * sendUdpPacket() にて、sign=0(Request)の場合、<br>
     *   とりあえず resendStat をclear　させる。(ack待ちの resend stat をclearするため)
     */
    private boolean  bClearResendBeforeSend = false;

    
    /**
     * response code on reject
     */
	 public int codeReject = 603; // 403 or 603
	
	 /**
	  * Static map from listen port to SIPlistener, shared by every instance; it stays null until
	  * the first putListenerToListener call, and sendListenerToListener tests for that null.
	  */
	 public static HashMap tblInternalListener = null;
	
	/**
	 * タイマーT1を設定
	 * 
	 * @param timerT1
	 */
	public void setT1(long timerT1)
	{
		// No lower bound is checked. T1 sets the first interval when resendTimerInit is 0, and the
		// backoff base in resend() when period is 0; entries already queued keep their absolute
		// timeNext until they are next rescheduled.
		this.timerT1 = timerT1;
	}
	

	/**
	 * 応答パケットを送る。<br>
	 * sendSipPacket()参照。<br>
	 * @param ppacket リクエストパケット（from に対する response が作成される)
	 * @param code レスポンス番号
	 * @param reason レスポンスコードの説明文かわり (REASON句)
	 * @param sdpRemoteRecv ＳＤＰが見つからないときは、null(顧客が自由に規定するOK)
	 * @return　なし (isvalid()?が失敗したときは、その例外；response を返す on UAS の場合)
	 * 
	 */
	 public void sendResponse(SIPpacket ppacket,int code,String reason,Content sdpRemoteRecv )
	 throws Exception
	 {
	     SIPpacket response;
	     response = composeResponsePacket(ppacket,code,reason,sdpRemoteRecv);
	     // composeResponsePacket returns null for a null request, so nothing is sent; whether the
	     // reply is retransmitted comes from isResendable, and the target is the request's
	     // apResponsable.
	     if( response != null)
	       sendSipPacket(response,response.apResponsable,isResendable(response) ? 1 : 0,0,0);
	 }
	 
	/**
	 * 応答パケットを送る。<br>
	 * sendSipPacket()参照。<br>
	 * @param ppacket リクエストパケット（from に対する response が作成される)
	 * @param code レスポンス番号
	 * @param reason レスポンスコードの説明文かわり (REASON句)
	 * @param sdpRemoteRecv ＳＤＰが見つからないときは、null(顧客が自由に規定するOK)
	 * @param resendable_ 再送するかどうか
	 * @return　なし (isvalid()?が失敗したときは、その例外；response を返す on UAS の場合)
	 * 
	 */
	 public void sendResponse(SIPpacket ppacket,int code,String reason,Content sdpRemoteRecv ,boolean resendable_ )
	 throws Exception
	 {
	     SIPpacket response;
	     response = composeResponsePacket(ppacket,code,reason,sdpRemoteRecv);
	     // Same as the overload above, except that the caller's flag replaces the isResendable
	     // decision.
	     if( response != null)
	       sendSipPacket(response,response.apResponsable,resendable_ ? 1 : 0,0,0);
	 }
	 
	/**
	 * 応答パケットを作成
	 * 内部では、SIPpacket.composeResponse()を呼び出すだけ。
	 * application側で、response内容をtuningするために。
	 * とりわけ、new Reason, new SessionInfo, new Content １．．．など
	 * 
	 * @param ppacket リクエストパケット（from に対する response が作成される)
	 * @param code レスポンス番号
	 * @param reason レスポンスコードの説明文かわり (REASON句)
	 * @param sdpRemoteRecv ＳＤＰが見つからないときは、null(顧客が自由に規定するOK)
	 * @return 作成した応答パケット (ppacket が null のときは null)
	 * 
	 */
	 public SIPpacket  composeResponsePacket(SIPpacket ppacket,int code,String reason,Content sdpRemoteRecv )
	 throws Exception
	 {
	     SIPpacket response;
	     response=null;
	     if( ppacket != null)
	     {
	       // Exceptions thrown by composeResponse propagate to the caller unchanged.
	       response = ppacket.composeResponse(code,reason,sdpRemoteRecv);
	     }
	     return response;
	 }
	 
	/**
	 * 応答パケットを作成
	 * 内部では、SIPpacket.composeResponse()を呼び出すだけ。
	 * application側で、response内容をtuningするために。
	 * とりわけ、new Reason, new SessionInfo, new Content １．．．など
	 * 
	 * @param ppacket リクエストパケット（from に対する response が作成される)
	 * @param code レスポンス番号
	 * @param reason レスポンスコードの説明文かわり (REASON句)
	 * @param sdpRemoteRecv ＳＤＰが見つからないときは、null(顧客が自由に規定するOK)
	 * @param tblNewheader : 返信ヘッダにおいて、更新したい、ことなるヘッダ（別充電ヘッダなど）。
	 * @return 作成した応答パケット (ppacket が null のときは null)
	 * 
	 */
	 public SIPpacket  composeResponsePacket(SIPpacket ppacket,int code,String reason,Content sdpRemoteRecv  ,Hashtable tblNewheader )
	 throws Exception
	 {
	     SIPpacket response;
	     response=null;
	     if( ppacket != null)
	     {
	       // The header table lets the caller replace or add headers in the reply that
	       // composeResponse builds.
	       response = ppacket.composeResponse(code,reason,sdpRemoteRecv,tblNewheader);
	     }
	     return response;
	 }
	 
	 /**
	  * 拒否代用のコード
	  * @param code ( 603 , 403 など)
	  */
	 public void setRejectCode(int code)
	 {
	     codeReject = code;
	 }
	 

	 /**
	  * 
	  * @return codeReject
	  **/
	 public int getRejectCode()
	 {
	     return codeReject;
	 }
	
	/**
	 * SIPのパケットを送る
	 * 
	 * 再送するかどうかは isResendable() により決まる。<br>
	 * 
	 * @param ppacket 送信パケット
	 * @param apSent   パケットの送信先 
	 * 
	 */
    public void sendSipPacket(SIPpacket ppacket,AddrPort apSent )
    throws Exception
    {
        // Passing 0 for the timer and for the maximum makes sendUdpPacket use timerT1 and its
        // per-method default count.
        sendSipPacket( ppacket, apSent, isResendable(ppacket) ? 1 : 0, 0 ,0 );
    }
	
    public void sendSipPacket(SIPpacket ppacket,AddrPort apSent, boolean resendable )
    throws Exception
    {
        // The boolean is mapped to resend mode 1 or 0; mode 2 (doubling) is reachable only through
        // the five-argument form.
        sendSipPacket( ppacket, apSent, resendable ? 1 : 0, 0 ,0 );
    }
    
	/**
	 * sendSipPacket() 内で例外発生の場合、特にサービス継続させたい場合は <br>
	 * {@link #sendSipPacketX(SIPpacket, AddrPort, int, int, int)}をオーバーライドすること。
	 *
	 * @param resendMode : 0 再送なし, 1 再送あり, 2 再送間隔を倍々にする
	 */
    public void sendSipPacket(SIPpacket ppacket,AddrPort apSent,
                             int resendMode,int resendTimerInit, int resendMax)
    throws Exception
    {
        String  str;
        
        // A mirroring packet is never sent; only its apSent is recorded, and it still reaches the
        // log dump below.
        if( ppacket.bMirroring == true )
        {
           ppacket.apSent = apSent;
        }
        else
        {
         try{
            sendSipPacketX( ppacket, apSent, resendMode, resendTimerInit , resendMax );
         }catch(Exception _e )
         {
            if( apSent != null )
              str = _e.getMessage() + " [" + apSent.toString() + '/' + ppacket.transport;
            else
              str = _e.getMessage() + " [null" + '/' + ppacket.transport;
          str +=  "  " + Logging.trace(_e);
          // Rethrows an exception of the same class carrying the augmented message, created by
          // reflection, which relies on that class declaring a constructor that takes one String.
          _e = (Exception)_e.getClass().getDeclaredConstructor(
                  new Class [] {String.class}).newInstance(
                  new Object [] {str});
          throw _e;
         }
        }
        // Reached only after a successful send or for a mirroring packet, because a failure has
        // already been rethrown above.
        if( log != null )log.packetDump( 0, ppacket, apSent);
    }
    
    /**
     * sendSipPacket()内からも呼び出される<br>
     * {@link #sendSipPacket(SIPpacket, AddrPort, int, int, int)}参照。
     * 
     * @param ppacket
     * @param apSent
     * @param resendMode
     * @param resendTimerInit
     * @param resendMax
     * @throws Exception
     */
    public void sendSipPacketX(SIPpacket ppacket,AddrPort apSent,
            int resendMode,int resendTimerInit, int resendMax)
    throws Exception
    {
        // An open connection already attached to the packet is reused, whatever its transport
        // string says.
        if( ppacket.trancon!=null && !ppacket.trancon.isClosed() )
        {
            ppacket.trancon.send(ppacket);
        }else if( ppacket.transport.equals("UDP") == false  )
        {
    		// For non-UDP transports, a request (sign 0) may open a new connection to apSent,
    		// while a response must find an existing one or fail with ConnectException.
    		if(ppacket.sign == 0){
    			// Request
				ppacket.trancon = SIPtransportListener.obtainConnection(
						ppacket.transport, apSent);
    		}else{
    			// Response
    			ppacket.trancon = SIPtransportListener.getConnection(
						ppacket.transport, apSent);
    			if(ppacket.trancon==null){
    				throw new ConnectException("No available connection for SIP response");
    			}
    		}
            ppacket.trancon.send(ppacket);
        }
        else  
        {
    		// -1 turns off the size check, since sendUdpPacket tests only maxPacketSize > 0.
    		sendUdpPacket(ppacket, apSent, resendMode,
					resendTimerInit, resendMax, -1);
        }
        // apSent is recorded only after the send returned without throwing.
        ppacket.apSent = apSent;
    }

	/**
	 * UDPでパケットを送る。<br>
	 * 再送間隔の初期値 resendTimerInit が 0 のときは timerT1 を使う<br>
	 * 再送最大数 resendMax が 0 のときは、Request の INVITE なら RESEND_MAX_COUNTER、それ以外は 10
	 * 
	 * @param ppacket
	 * @param apTarget 送信先
	 * @param resendMode 再送間隔のパターン
	 * @param resendTimerInit 再送間隔
	 * @param resendMax 再送する最大数
	 * @param maxPacketSize 送信パケットサイズの最大値
	 * @throws Exception 送信失敗や例外発生の場合
	 */
    public void sendUdpPacket(SIPpacket ppacket ,AddrPort apTarget,
			int resendMode, int resendTimerInit, int resendMax, int maxPacketSize) throws Exception {
		DatagramPacket packet;
        ResendStat     ustat;
        byte []        abtPack;

        // With the flag set, every outgoing request first empties the whole table, including
        // pending resends of other sessions, so only the newest request is retransmitted.
        if ( bClearResendBeforeSend == true)
           if ( ppacket.sign == 0 )
             clearAllResendStat();

        ustat = null;
		if (resendMode != 0) {
			// The entry is registered before the datagram is built; if building fails, the catch
			// below removes it again, so no entry without a packet stays behind from that path.
			ustat = new ResendStat(ppacket);
			ustat.apTarget = apTarget;
			if (resendMode == 2)
				ustat.flagDoubles = true;
			if (resendMax == 0)
			{
				// Default maximum: 6 retransmissions for an INVITE request, 10 for anything else,
				// including responses.
				if (ustat.sippacket.sign == 0 && ustat.sippacket.hashrequest == SIPheader.REQ_INVITE) {
					ustat.maxCounter = RESEND_MAX_COUNTER;
				} else
					ustat.maxCounter = 10;
			} else {
				ustat.maxCounter = resendMax;
			}
			// Without an explicit interval, period is not set here, so resend() uses T1-based
			// backoff when period is 0; the first deadline is ustat.timeLast plus T1.
			if (resendTimerInit == 0)
				ustat.timeNext = ustat.timeLast + timerT1;
			else {
				// A fixed period makes every later retransmission use the same spacing, because
				// resend() takes the period branch when period is non-zero.
				ustat.period = resendTimerInit;
				ustat.timeNext = ustat.timeLast + ustat.period;
			}
			synchronized (tblResendStat) {
				tblResendStat.put(ustat.id, ustat);
			}
		}

		// When a local listener took the packet, no datagram is built and ustat.packet stays null;
		// resend() tries the local listener again first.
		if (sendListenerToListener(ppacket, apTarget) == false) {
			try {
			abtPack = ppacket.getData();
			// Example: with maxPacketSize 1300 and 1400 bytes of data, PacketTooBigException is
			// thrown and the resend entry just registered is removed.
			if (maxPacketSize > 0 && abtPack.length > maxPacketSize) {
				throw new PacketTooBigException("packetsize=" + abtPack.length);
			}
			packet = new DatagramPacket(abtPack, abtPack.length,
					apTarget.getInetAddr(), apTarget.port);
			} catch (Exception _e) {
				if (ustat != null)
					clearResendStat(ustat.id);
				throw _e;
			}
			if (ustat != null)
				ustat.packet = packet;

			// ... actual send
			synchronized (SIPpacketEx.class) {
				// The class-wide lock serialises socket sends across all instances, including the
				// sends made in resend().
				socket.send(packet);
			}
		}
	}
	
	/**
	 * resend時のrunnableから呼び出される
	 * @param ustat
	 * @throws Exception
	 */
    public void resend(ResendStat ustat)
    throws Exception
    {
      long cur;
      int  r;
      if( ustat ==null ) return;
      cur = System.currentTimeMillis();
      // A call before timeNext does nothing, so polling early is harmless.
      if( cur >= ustat.timeNext )
      {
        // counter counts retransmissions only, not the first send; with maxCounter 6 there are six
        // retransmissions, and the call at the following deadline reports the timeout.
        if( ustat.counter < ustat.maxCounter )
        {
          ustat.counter++;
          if( sendListenerToListener(ustat.sippacket,ustat.apTarget) == false )
          {

           synchronized(SIPpacketEx.class)
           {
            socket.send(ustat.packet);
           }
          }
          ustat.timeLast = cur;
          // This flag reports the timeout right after the last retransmission instead of waiting
          // one more interval for the else branch at the bottom.
          if( ustat.flagTimeoutAfterLastResend == true &&
              ustat.counter >= ustat.maxCounter )
          {
            // 最後の再送の直後にタイムアウトを通知する
            clearResendStat(ustat.id);
            messageHandler(this,MSG_TIMEOUT_SENDPACKET,ustat.sippacket);
          }
          else
          {
            if( ustat.period == 0 )
            {
              // && binds tighter than ||, so doubling applies to INVITE requests or to any entry
              // with flagDoubles. With T1 = 500 the intervals after counters 1, 2, 3 and 4 are
              // 1000, 2000, 4000 and 8000 ms; other packets cap the shift at 3, giving 1000, 2000,
              // 4000, 4000 ms.
              if( ustat.sippacket.sign == 0 &&
                  ustat.sippacket.hashrequest == SIPheader.REQ_INVITE
                  || ustat.flagDoubles == true )
                ustat.timeNext = ustat.timeLast + (timerT1 << ustat.counter );
              else
              {
                r = ustat.counter < 3 ? ustat.counter:3;
                ustat.timeNext = ustat.timeLast + (timerT1 << r);
              }
            }
            else ustat.timeNext = ustat.timeLast + ustat.period;
          }
        }
        else
        {
          // The deadline was reached with no retransmissions left: the entry is dropped first,
          // then the timeout message carries the original SIPpacket.
          clearResendStat(ustat.id);
           messageHandler(this,MSG_TIMEOUT_SENDPACKET,ustat.sippacket);
        }
      }
    }
	

	
	/**
	 * 再送用データをクリアする.
	 * @param id
	 */
	public void clearResendStat( String id )
	{
		synchronized( tblResendStat )
		{
			// An absent id is ignored.
			if( tblResendStat.size()>0)
			  tblResendStat.remove(id);
		}
	}
	
	/**
	 * 変数についてくるパターンの何種類かの resendStat を消す<br>
	 * 	if( ppacket.sign == 1 ||
				ppacket.hashrequest == SIPheader.REQ_ACK ||
				ppacket.hashrequest == SIPheader.REQ_CANCEL || ppacket.hashrequest == SIPheader.REQ_MACK)
	 * resendStatのキーである id を、ppacketから求めて、そのid系のものはresendStatを消す<br>
	 * application (特に proxy)が、ACKを relayするときなどのとき使う<br>
	 * @param ppacket
	 */
	public void clearResendStat( SIPpacket ppacket )
	{
		synchronized( tblResendStat )
		{
			// Only responses, ACK, CANCEL and MACK trigger removal; the key comes from
			// ResendStat.getID(ppacket, false), and other requests leave the table unchanged.
			if( tblResendStat.size() > 0 )
			   if( ppacket.sign == 1 ||
				ppacket.hashrequest == SIPheader.REQ_ACK ||
				ppacket.hashrequest == SIPheader.REQ_CANCEL || ppacket.hashrequest == SIPheader.REQ_MACK)
			 tblResendStat.remove(ResendStat.getID(ppacket,false));
		}
	}
	
	
	/**
	 * 指定したセッションの再送用データをクリアする<br>
	 * アプリケーションにより 不必要の再送自体を停止する時に使う<br>
	 *
	 *
	 * @param ssi
	 */
	public void clearAllResendStat( SIPsessionImple ssi  )
	{
		Iterator itr;
		synchronized( tblResendStat )
		{
			if( tblResendStat.size()>0)
			{
			  // Sessions are compared by reference, so only entries whose packet carries this
			  // exact session object are removed.
			  for ( itr = tblResendStat.entrySet().iterator(); itr.hasNext();)
		       if( ((ResendStat )((Map.Entry)itr.next()).getValue() ).sippacket.ssi == ssi )
		          itr.remove();
		    }
		}
	}
	
	

	/**
	 * 再送用データをすべてクリアする<br>
	 *
	 */
	public void clearAllResendStat()
	{
		
		synchronized( tblResendStat )
		{
			tblResendStat.clear();

		}
	}
	
	
	/**
	 * 次の再送時刻がもっとも早い再送情報を取り出す
	 * 
	 * @return 再送情報 (なければ null)
	 */
	public ResendStat getResendStat()
	{
		ResendStat resendStat,resend2;
		Iterator itr;
		resendStat =  null;
		synchronized(tblResendStat)
		{
          if(tblResendStat.size()>0 )
          {
            // A linear scan for the smallest timeNext; on a tie the entry met first in HashMap
            // order is kept, and null is returned when the table is empty.
            for (itr = tblResendStat.entrySet().iterator(); itr.hasNext();)
            {
            	if( resendStat == null)
            		resendStat = (ResendStat)((Map.Entry)itr.next()).getValue();
            	else
            	{ 
            		resend2	= (ResendStat)((Map.Entry)itr.next()).getValue();
            		if( resend2.timeNext < resendStat.timeNext )
            			resendStat = resend2;
            	}
            }
          }
        }
     return resendStat;
	 	
	}
	
	public ResendStat getResendStat(String id)
	{
		ResendStat ustat;
		synchronized(tblResendStat)
		{
          // Returns null when no entry has this id; the entry itself is shared, not copied.
          ustat =  (ResendStat)tblResendStat.get(id);
     }
     return ustat;
	 	
	}
	
	
	/**
	 * 再送統計情報すべて取り出す
	 * 
	 * @return
	 */
	public String listResendStat()
	{
		ResendStat ustat;
		Iterator itr;
		StringBuilder stb;
		synchronized(tblResendStat)
		{
          // Each entry becomes one line: counter, then request or code-method, then seqnum, id
          // and, when there is a session, its SID in brackets.
          for (itr = tblResendStat.entrySet().iterator(),stb=new StringBuilder(); itr.hasNext();)
          {
            ustat = (ResendStat)((Map.Entry)itr.next()).getValue();
            stb.append( ustat.counter );
            stb.append( ',' );
            if( ustat.sippacket.sign == 0 )
              stb.append(ustat.sippacket.request );
            else
            {
              stb.append(ustat.sippacket.responsecode );
              stb.append('-' );
              stb.append(ustat.sippacket.requestmethod );
            }
            stb.append( ", " );
            stb.append( ustat.sippacket.seqnum );
            stb.append( ", " );
            stb.append( ustat.id );
            if( ustat.sippacket.ssi != null )
            {
                stb.append( " [" );
                stb.append(ustat.sippacket.ssi.getSID());
                stb.append( ']' );
            }
            stb.append( '\n' );
          }
          return stb.toString();
     }
	 	
	}
	
	
	/**
	 * 特定の session(sid)　にかかわる有効な再送をすべて列挙する
	 * @param sid
	 * @return
	 */
	public String listResendStat(long sid)
	{
		ResendStat ustat;
		Iterator   itr;
		StringBuilder stb;
		synchronized(tblResendStat)
		{
          for (itr = tblResendStat.entrySet().iterator(),stb=new StringBuilder(); itr.hasNext();)
          {
            ustat = (ResendStat)((Map.Entry)itr.next()).getValue();
            
            // Only entries whose packet has a session with this SID are listed, each as method or
            // code-method followed by (seqnum) and a trailing ", "; the result is empty when
            // nothing matches.
            if( ustat.sippacket.ssi != null && ustat.sippacket.ssi.getSID() == sid )
            {
              if( ustat.sippacket.sign == 0 )
                stb.append(ustat.sippacket.requestmethod );
              else
              {
                stb.append(ustat.sippacket.responsecode );
                stb.append('-' );
                stb.append(ustat.sippacket.requestmethod );
              }
              stb.append('(' );
              stb.append(ustat.sippacket.seqnum );
              stb.append( "), ");
            }
          }
          return stb.toString();
          
        }
	}
	
	/**
	 * resendStat の sippacket と送信データを ppacket に差し替える
	 * 
	 * @param id
	 * @param ppacket
	 */
	public void updateResendingPacket(String id,SIPpacket ppacket)
	{
		ResendStat ustat;
		synchronized(tblResendStat)
		{
			ustat = (ResendStat)tblResendStat.get(id);
			if( ustat != null)
			{
              ustat.sippacket = ppacket;
              // A packet that was delivered locally has no datagram, so only the SIPpacket is
              // replaced; counter and timing stay as they were.
              if( ustat.packet != null )
                ustat.packet.setData(ppacket.getData());
            }
        }
	 	
	}
	
	/**
	 * 特定 request に対する再送のみ除く
	 * @param method
	 */
	public void removeResendMethod(String method)
	{
	  // The method name is converted with String.hashCode so it can be compared with hashrequest.
	  removeResendMethod(method.hashCode());
	}

	public void removeResendMethod(int hashmethod )
	{
		Iterator   itr;
		synchronized(tblResendStat)
		{
          if(tblResendStat.size()>0 )
            for (itr = tblResendStat.entrySet().iterator(); itr.hasNext();)
              if(((ResendStat)((Map.Entry)itr.next()).getValue()).sippacket.hashrequest==hashmethod)
                itr.remove();
        }
	}

	/**
	 * Request 送信前に再送用データをすべてクリアするかどうかを設定する
	 * @param b
	 */
    public void setClearResendBeforeSend(boolean b)
    {
        bClearResendBeforeSend = b;
    }
	/**
	 * The method is static synchronized and also locks the map; a second listener on the same
	 * portListen replaces the first.
	 */
	public static synchronized void putListenerToListener( SIPlistener _sipListener  )
    {

	   if( tblInternalListener == null ) tblInternalListener = new HashMap();
      synchronized( tblInternalListener)
      {
       tblInternalListener.put( _sipListener.portListen,_sipListener  );
      }
   }

   public static synchronized void removeListenerToListener( SIPlistener _sipListener  )
   {

    if( tblInternalListener != null )
    {
      synchronized( tblInternalListener)
      {
        tblInternalListener.remove( _sipListener.portListen);
      }
    }
   }
    
    public boolean sendListenerToListener( SIPpacket ppack,AddrPort apRemote  )
    throws Exception
    {
      SIPlistener sipListener;
      SIPpacket   ppack2  = null;
      if( tblInternalListener != null && apRemote.szAddr.equals("127.0.0.1" ) )
      {   
        sipListener = null;
        synchronized( tblInternalListener )
        {
            sipListener = (SIPlistener)tblInternalListener.get( (Object)apRemote.port);
        }
        if( sipListener != null ) 
        {
            // The listener receives a re-parsed duplicate whose apRemote keeps the target address
            // but uses this instance's portListen as the port, so the listener sees a packet from
            // this endpoint.
            ppack2 = ppack.duplicate( (byte)10);
            ppack2.tagListener = sipListener.tagListener;
            ppack2.apRemote = new AddrPort( apRemote.szAddr,apRemote.inetAddr,portListen);
            ppack2.analyzeBuf();
            sipListener.dispatch( ppack2,this);
            return true;
        }
      }
      return false;
    }
	
    
    public boolean isResendable( SIPpacket ppacket )
    {
    	// Reads as (request other than ACK) or (INVITE with code ≥ 200) or (MANAGEMENT with code >
    	// 100). For example, an OPTIONS request gives true, an INVITE 180 gives false and an
    	// INVITE 200 gives true.
    	if( ppacket.sign == 0 && ppacket.hashrequest != SIPheader.REQ_ACK  || 
    	    ppacket.hashrequest == SIPheader.REQ_INVITE && ppacket.responsecode >= 200  ||
    	    ppacket.hashrequest == SIPheader.REQ_MANAGEMENT  && ppacket.responsecode > 100 )
    	   return true;
    	return false;
    }
    
	
	/**
	 * 再送用データを消去してクローズする
	 */
	public void close()
	{

		synchronized(tblResendStat)
		{
           // Pending resends are dropped before the parent closes.
           if( tblResendStat != null )  tblResendStat.clear();
        }
		super.close();
	}
	
	public ResendStat getActiveResponseResending()
	{
		ResendStat ustat;
		Iterator   itr;
		StringBuilder stb;
		
		synchronized(tblResendStat)
		{
          for (itr = tblResendStat.entrySet().iterator(),stb=new StringBuilder(); itr.hasNext();)
          {
            // Returns the first response entry in HashMap order, which is unspecified, so with
            // several pending responses the result is arbitrary.
            ustat = (ResendStat)((Map.Entry)itr.next()).getValue();
            
            if( ustat.sippacket.sign == 1 )
            {
                return ustat;
            }
          }
        }
		return null;
	}

}
