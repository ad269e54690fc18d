/*
 * Runs a consumer loop that takes queued SIP packets and routes each one by Call-ID. A packet
 * whose Call-ID already has a session thread in listener.tblSession is forwarded to that thread.
 * Otherwise CANCEL and BYE get 481 and ACK is dropped. Any other request goes through rule
 * matching, a registrar fallback and authorization, and ends as a direct response code, a
 * management thread, a new SIPex session, or an error response. put and run share stackPacket and
 * bWaitPacket under this object's monitor.
 */
package com.galvetix.net.sip.sv;

import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.auth.AuthPolicy;
import com.galvetix.net.sip.common.SIPpacketEx;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.management.WrappingThread;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.sv.rule.RuleMatch;
import com.galvetix.net.sip.sv.session.SessionRejectException;

import java.util.ArrayList;

public class Dispatcher extends SIPpacketEx
{
  /**
   * FIFO of pending packets: put appends at the end, run removes index 0 while holding the
   * monitor.
   */
  public ArrayList stackPacket = new ArrayList();
  SIPsvListener listener = null;
  /**
   * True only while run is inside its wait block, so put calls notify only when the consumer may
   * be blocked.
   */
  boolean bWaitPacket = false;
  
  public Dispatcher(SIPsvListener listener) throws Exception
  {
    this.listener = listener;
    this.log = listener.log;
    this.loglevel = listener.loglevel;
    openSocket(listener.socket);
  }
  
  public void close()
  {
    removeList();
  }
  
  /**
   * Producer side; a packet added while run is busy is picked up on a later pass of the loop
   * without any notify.
   */
  public void put(SIPpacket pac)
  {
    synchronized(this)
    {
      stackPacket.add(pac);
      if (bWaitPacket) notify();
    }
  }
  
  public void run()
  {
    SIPpacket pac = null;
    SIPthread thread = null;
    RuleMatch match = null;
    
    while (isRunning())
    {
      try
      {
        if (stackPacket.isEmpty())
        {
          synchronized(this)
          {
            bWaitPacket = true;
            
            // The emptiness check is repeated under the lock because put may add a packet between
            // the unlocked test and acquiring the monitor; without it the loop could wait with a
            // packet already queued.
            if (stackPacket.isEmpty()) wait();
            
            bWaitPacket = false;
            // Restarting the loop re-checks isRunning, so a wake-up from toDie can end the loop.
            continue;
          }
        }
        
        thread = null;
        
        // get received packet
        synchronized(this)
        {
          pac = (SIPpacket)stackPacket.remove(0);
        }
        
        if (pac == null) continue;
        
        // Call-ID is the session key; the same value is used to register new threads at the end of
        // routing.
        String callid = pac.header.get("Call-ID");
        
        // A hit skips the whole routing pipeline; the thread variable then holds this existing
        // session, and the catch block below would cancel it if forwarding throws.
        thread = listener.tblSession.get(callid);
        
        if (thread != null)
        {
          // if the thread is already started, packet is
          // just forwarded to the thread.
          thread.put(pac);
          continue;
        }
        
        // With no session for the Call-ID, CANCEL and BYE are answered 481 (call or transaction
        // does not exist), and an ACK gets no reply at all.
        if ((pac.hashrequest == SIPheader.REQ_CANCEL) || (pac.hashrequest == SIPheader.REQ_BYE))
        {
          // respond immediately
          sendResponse(pac, 481, null, null, false);
          
        }
        else if (pac.hashrequest == SIPheader.REQ_ACK)
        {
          // ignore this packet
          
        }
        else
        { 
          // look up the matching rule
          
          match = null;
          
          // The rule table is optional; an exception from getMatch is logged and handled as if no
          // rule matched.
          if (listener.ruletbl != null)
          {
            try
            {
              match = listener.ruletbl.getMatch(pac, listener);
            }
            catch (Exception e)
            { log.print(e,loglevel,8); }
          }
          
          // The registrar is consulted only for non-REGISTER requests that have no rule or a rule
          // without a call destination; a rule's dstTo, when non-empty, replaces the packet as the
          // lookup key.
          if (pac.hashrequest != SIPheader.REQ_REGISTER && (match == null || match.apCallDst == null))
          {
            // try to find the destination from the registrar

            RegisteredRecord r2 = null;
            if (match != null && match.dstTo != null && match.dstTo.length() > 0)
            {
              // look up the destination given by the rule
              r2 = Registrar.lookup(match.dstTo);
            }
            else
            {
              // default
              r2 = Registrar.lookup(pac);
            }

            if (r2 != null)
            {
              RuleMatch m2 = new RuleMatch(pac, r2, listener.env, listener);
              if (match == null)
              {
                match = m2;
              }
              else
              {
                // dstTo has already been resolved into r2, so it is cleared before the rule's
                // settings are merged into the registrar-based match, which then replaces the rule
                // match.
                match.dstTo = null;
                m2.merge(match);
                match = m2;
              }
              match.modeReplaceURL = 1;
            }
          }
          
          // Reached with no rule and no registrar entry, or with a REGISTER that no rule matched.
          if (match == null)
          {
            listener.packetDump(pac,"send response=404: rules are not matched", 4);
            sendResponse(pac, 404, null, null, false);
            continue;
          }
          
          // Authorization
          if (pac.hashrequest != SIPheader.REQ_REGISTER)
          {
            // A modeAuth of 2 skips the check; REGISTER requests are never checked at this point.
            if (match != null && match.modeAuth != 2)
            {
              SIPpacket res = authorization(pac, match);
              if (res != null)
              {
                listener.packetDump(pac,"send response=" + res.responsecode + ": authorization failed", 4);
                sendSipPacket(res, res.apResponsable, false);
                continue;
              }
            }
          }
          
          // action is either a numeric response code or the name of a management thread to load.
          if (match.action != null)
          {
            // end up by response-code
            char ch0 = match.action.charAt(0);
            
            // A leading digit only selects the response-code path when the whole string parses to
            // a positive int; for example "486" sends 486, while "4x" fails to parse, leaves i at
            // 0 and falls through to loading a management thread named "4x".
            if ((ch0 <= '9') && (ch0 >= '0'))
            {
              int i = 0;
              try
              {
                i = Integer.parseInt(match.action);
              }
              catch (Exception e) { }
              if (i > 0)
              {
                match.setHeaders(pac);
                listener.packetDump(pac,"send response=" + i, 4);
                sendResponse(pac, i, null, null, false);
                continue;
              }
            }
            
            try
            {
              // A load exception gives 503 and a null result gives 404; either way no session is
              // registered.
              thread = ManagementThread.load(callid, match.action, pac, listener, match.env, match);
            }
            catch (Exception e)
            {
              log.print(e,loglevel,8);
              listener.packetDump(pac,"send response=503: management thread: " + match.action + ": got an initialization error", 4);
              sendResponse(pac, 503, null, null, false);
              continue;
            }
            
            if (thread == null)
            {
              listener.packetDump(pac,"send response=404: management thread: " + match.action + ": no plugin", 4);
              // no plugin
              sendResponse(pac, 404, null, null, false);
              continue;
            }
            if (!(thread instanceof WrappingThread))
            {
              match.setHeaders(pac);
            }
          }
          
          // A SIPex session is built only when a call destination exists and there is either no
          // management thread or a WrappingThread to wrap it.
          if (match.apCallDst != null && (thread == null || thread instanceof WrappingThread))
          {
            // Both checks answer 603: the dispatcher is stopping, or limitSession is reached,
            // where -1 means unlimited; for example a limit of 100 with cntActiveSession at 100
            // rejects the call.
            if (!isRunning())
            {
              listener.packetDump(pac,"send response=603: session limit over flow", 4);
              sendResponse(pac, 603, null, null, false);
              continue;
            }
            else if (SIPsvListener.limitSession != -1 && SIPsession.cntActiveSession >= SIPsvListener.limitSession)
            {
              listener.packetDump(pac,"send response=603: session limit over flow", 4);
              sendResponse(pac, 603, null, null, false);
              continue;
            }
            
            // call destination to a SIP address
            SIPex sipex = null;
            // On failure the partly built SIPex is cancelled and closed; a SessionRejectException
            // supplies its own response code, and any other error gives 603.
            try
            {
              sipex = new SIPex();	// new SIP-Session is created
              sipex.init(socket, match.env, log, listener.logSession, listener.tblSession); 
              sipex.addSession(pac, callid, match, match.env);
            }
            catch (Exception e)
            {
              // session not created
              
              if (sipex != null)
              {
                sipex.cancel();
                sipex.close();
              }
              
              if (e instanceof SessionRejectException)
              {
                // rejected by 'session plugin'
                int code = ((SessionRejectException)e).getCode();
                listener.packetDump(pac,"send response=" + code + ": rejected by session-plugin", 4);
                sendResponse(pac, code, null, null, false);
              }
              else
              {
                log.print(e,loglevel,8);
                listener.packetDump(pac,"send response=603: session making error", 4);
                sendResponse(pac, 603, null, null, false);
              }
              continue;
            }
            
            // Without a management thread the SIPex is itself the session thread; otherwise it
            // runs inside the WrappingThread.
            if (thread == null)
            {
              // if WrappingThread is not used
              thread = sipex;
              
            }
            else
            {
              // if WrappingThread is used, set SIPex to WrappingThread
              ((WrappingThread)thread).setWrappedClass(sipex);
            }
            
          }
          
          // thread can only be null here when action is null and no call destination was found,
          // since every other path either sets it or continues.
          if (thread == null)
          {
            // it occurs when management-class is not specified in action
            // and no call destination was found;
            // this case is considered as an error.
            
            if (loglevel.Require(4))
            {
              // The message is built only when level 4 logging is enabled.
              StringBuffer sb = new StringBuffer();
              sb.append("send response=404: session is not created (");
              sb.append(match.rulename);
              sb.append(")");
              listener.packetDump(pac,sb.toString(), 4);
            }
            sendResponse(pac, 404, null, null, false);
            
          }
          else
          {
            // Registering under the Call-ID makes later packets of this call take the forwarding
            // path at the top of the loop.
            listener.tblSession.put(callid, thread);
            
            // The thread is started before it receives the first packet.
            thread.start(); // session thread starts running its run()
            thread.put(pac); // first packet is given
          }
          
        }
        
      }
      catch (Throwable e)
      {
        // Any throwable cancels and closes the current thread, whether new or existing, then
        // answers the packet with 500; the inner catch keeps the loop alive even if cleanup or
        // sending fails.
        try
        {
          if (thread != null)
          {
            thread.cancel();
            thread.close();
          }
          
          log.print(e,loglevel,8);
          if (pac != null)
          {
            listener.packetDump(pac,"send response=500: exception: " + e.toString(), 4);
            sendResponse(pac, 500, null, null, false);
          }
          
        }
        catch (Throwable e2) {}
      }
      
    }
    
    close();
  }
  
  /**
   * execute authorization
   * @param pac owner packet
   * @param match matched rule
   * @return authentication response packet, or null if the request is allowed
   */
  SIPpacket authorization(SIPpacket pac, RuleMatch match) throws Exception
  {
    // Returns null when the request is allowed. It returns 407 carrying a Proxy-Authenticate
    // challenge when authorization is missing or authresult.result is 1. Any other result, or any
    // exception, gives 403. With modeAuth 0, a request the policy does not match is allowed
    // without a check.
    try
    {
      // determine what kind of authorization is required
      AuthPolicy p = new AuthPolicy(match.env);
      
      // request is not subject to authorization
      if (match.modeAuth == 0 && !listener.auth.checkRequestMatched(pac, p)) return null;
      
      // check Proxy-Authorization
      String[] stmp = pac.header.getArray("Proxy-Authorization");
      if (stmp != null)
      {
        match.authresult = listener.auth.authorization(pac, stmp, p);
        if (match.authresult.result == 0) return null;
      }
      // If no Proxy-Authorization header is present, authresult keeps whatever value match already
      // held; a null value leads to the 407 challenge.
      if (match.authresult == null || match.authresult.result == 1)
      {
        // if authorization was not succeeded, set response-packet
        // response=407
        SIPpacket res = composeResponsePacket(pac, 407, null, null);
        
        // add 'Proxy-Authenticate' header
        res.header.add("Proxy-Authenticate", listener.auth.generateAuthenticate(pac, p));
        return res;
      }
      
    }
    catch (Exception e)
    {
      log.print(e, loglevel, 8);
    }
    
    // deny
    return composeResponsePacket(pac, 403, null, null);
  }
  
  /**
   * Wakes run if it is blocked in wait, then delegates to the superclass shutdown.
   */
  public void toDie()
  {
    synchronized(this)
    {
      notify();
    }
    
    super.toDie();
  }
  
}
