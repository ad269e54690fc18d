/*
 * Contract for an RTP worker thread in the user agent: thread-like start, stop request and join,
 * attachable listeners, setters and getters for the remote target, local port, payload type and
 * session timers, and mute control.
 */
package com.galvetix.net.sip.ua;

import com.galvetix.net.AddrPort;
import com.galvetix.thread.MessageableListener;

public interface RTPthreadBase {
    public void start();
	public void toDie();
	public void join(long time) throws InterruptedException;

	public void addListener(MessageableListener listener);
	public void removeListener(MessageableListener listener);

    public boolean isReady();
    public void setPriority(int value);

    public void setTarget(AddrPort apTarget, boolean isSndrcv) throws Exception;

    public AddrPort getTarget();
    public int getLocalPort();
    public void setPayloadType(int payloadType);
    public void setTimeoutSessionTimer(long timeout);
    public long getTimeoutSessionInitial();

    public void muteOn();
    public void muteOff();
    public boolean getMute();
}
