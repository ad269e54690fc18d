package com.galvetix.net.sip.common;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.thread.MessageableListener;

/**
 * SIPsession の共通インターフェースを定義します。<br>
 * Application は SIPsession インスタンスを通じて このインターフェースを使用しますが、インスタンスの型はこの interface を実装する型となるため、Application は以下に定義されているメソッドのみを使用する事ができます。<br>
 */
public  interface SIPsessionImple  extends MessageableListener
{

    
    /**
     * この SIPsession インスタンスの SID を返す。
     * @return この SIPsession インスタンスの SID
     */
    public long getSID();
    
    /**
     * SIPsessionRecord forwards put() and messages here, and drops them when this returns null.
     */
    public SIPthread getThread();

    /**
     * SIPpacketを通知する
     * 一般重や、通知の段取りなど最初のappli(SIPsessionオーバーライド)ではすべて通知
     * される
     * @param ppacket
     */
    public void put(SIPpacket ppacket);
    
    /**
     * threadが実行中であれば、true
     * @return 実行状態
     */
    public boolean isRunning();
    
    public void toOnDeathbed();
    
}
