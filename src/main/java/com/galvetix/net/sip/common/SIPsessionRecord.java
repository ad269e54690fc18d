/*
 * Base for session records that forwards packets and messages to the thread returned by
 * getThread(), and separately fans out messages to its own listener list. put() stamps the packet
 * with this record as its session before queueing it. Both put and messageHandler drop their input
 * silently when getThread() returns null. srPrev, srNext and arrKeyStat are package-private, so
 * only code in this package links records into a list or fills the key list.
 */
package com.galvetix.net.sip.common;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.thread.MessageableListener;

import java.util.ArrayList;

public  abstract class SIPsessionRecord implements SIPsessionImple
{
    
    /**
     * session ID
     */
    public long sid = 1;
    
    public Envrnmt  env = null;
    
    public long timeStart = System.currentTimeMillis();
    
    public SIPpacket packetInitial = null;
    
    /**
     * keylist for table managed class
     */
    ArrayList arrKeyStat = new ArrayList();
    
    SIPsessionRecord srPrev = null;
    SIPsessionRecord srNext = null;

    /**
     * session ID
     */
    public long  getSID()
    {
    	return sid;
    }

    
    public void messageHandler(Object _source,long _code,Object _param)
    {
    	SIPthread thread;
    	thread = getThread();
    	// Without a thread the message is dropped; it is not delivered to listMessageableListener
    	// either.
    	if( thread != null ) thread.messageHandler(_source, _code, _param);
    }
	
    
    /**
     * SIPpacketを通知する
     * 一般重や、通知の段取りなど最初のappli(SIPsessionオーバーライド)ではすべて通知
     * される
     * @param ppacket
     */
    public void put(SIPpacket ppacket)
    {
    	SIPthread thread;
    	ppacket.ssi = this; // for management purpose
    	thread = getThread();
    	if( thread != null ) thread.put(ppacket);
    }
    
    /**
     * 
     * @return 自分の次
     */
    public SIPsessionRecord next()
    {
        return srNext;
    }
    
    /**
     * 
     *@return 自分の前
     */
    public SIPsessionRecord prev()
    {
        return srPrev;
    }
    
	
	/** メッセージ通知先のリスナ一覧
     */
    protected ArrayList listMessageableListener = null;
    
    /**
     * リスナ登録 (登録済みなら何もしない)
     *
     * @param l
     */
    public synchronized void addListener(MessageableListener l)
    {
      if( listMessageableListener == null ) listMessageableListener = new ArrayList();
      // Duplicates are detected with equals, so the same listener is added at most once.
      if( !listMessageableListener.contains(l) ) listMessageableListener.add(l);
    }
	
    /**
     * リスナ登録解除
     *
     * @param l
     */
	public synchronized void removeListener(MessageableListener l)
	{
		if( listMessageableListener != null ) listMessageableListener.remove(l);
	}
	
	public synchronized int countListeners()
	{
	  if( listMessageableListener == null ) return 0;
	  return listMessageableListener.size();
	}
	
	public synchronized void close()
	{
     // Only the listener list is cleared; the thread, links and keys are left as they are.
     if( listMessageableListener != null ) listMessageableListener.clear();
	}
	
	public void sendMessage( long code )
	{
	  sendMessage( code,null);
	}
	
	public synchronized void sendMessage( long code,Object _param)
	{
		Object [] objs;
		MessageableListener   l;
		if( listMessageableListener == null ) return;
		// Works on a snapshot taken from the last listener to the first, so the most recently
		// added listener hears first; an exception from one listener is swallowed, and the rest
		// are still notified.
		objs = listMessageableListener.toArray();
     for ( int i = objs.length -1 ; i>=0; --i )
     {
       l = (MessageableListener)objs[i];
       if( l != null ) try{ l.messageHandler( this,code,_param);}catch(Exception _e){}
     }
    }
    
	public int countKeys()
	{
		return arrKeyStat.size();
	}
	
	public abstract boolean isNameMatch(int position, String pattern);
    
}
