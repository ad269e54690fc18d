/*
 * Answers a management request for the detail of one SIP server session, named by its numeric id
 * in the request's Param value. run receives the request, finds the session thread either directly
 * or through its wrapped thread, and hands it to getSessionDetail. getSessionDetail writes one
 * "key: value" line per fact and calls getRtpDetail for each RTP relay table. Every failure
 * becomes a RESULT_FAILED reply with a one-line reason, and close is reached with any exception
 * thrown on the way.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.rtp.payload.PayloadTypes;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPex;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.net.sip.sv.rtp.RTPex;
import com.galvetix.net.sip.sv.rtp.RTPexTable;
import com.galvetix.net.sip.sv.session.plugins.InviteSession;
import com.galvetix.str.StrDate;

import java.util.Date;
import java.util.Iterator;

/**
 * session
 *
 * SIP server management command
 *
 */
public class session
   extends ManagementThread
{

   /**
    *
    * process the session
    *
    */
   public void run()
   {
      log.println("session: processing.", loglevel, 1);

      Throwable excep = null;
      try {
         // receive packet from client
         SIPpacket sipin = receive();

         SIPpacket sipout = null;
         String response = null;

         // Only a SIPsvListener is served; any other listener gets the fixed RESULT_FAILED reply
         // in the final else branch.
         if (listener instanceof SIPsvListener) {
            String arg = sipin.getValue("Param");
            if ((arg != null) && (arg.length() > 0)) {
               // look up the session by its id
               SIPex ex = null;
               // A non-numeric Param such as "abc" makes parseInt throw, and the empty catch
               // swallows it along with any error from getSession. ex then stays null, so the
               // reply is "unkown session" rather than an exception.
               try {
                  int sid = Integer.parseInt(arg);
                  SIPthread th = listener.getSession(sid);
                  if (th != null) {
                     // A session may be registered as a wrapper thread, in which case the SIPex is
                     // taken from thWrapped; a thread that is neither is treated as unknown.
                     if (th instanceof SIPex) {
                        ex = (SIPex)th;
                     }
                     else if ((th.thWrapped != null) &&
                         (th.thWrapped instanceof SIPex)) {
                        ex = (SIPex)th.thWrapped;
                     }
                  }
               }
               catch (Throwable t) { }

               if (ex != null) {
                  response = getSessionDetail(ex);
               }
               else {
                  response = new StringBuffer()
                     .append(RESULT_FAILED).append("\r\n")
                     .append("unkown session").append("\r\n")
                     .toString();

                  log.println("session: warning: unkown session",
                     loglevel, 4);
               }
            }
            else {
               response = new StringBuffer()
                  .append(RESULT_FAILED).append("\r\n")
                  .append("invalid parameter").append("\r\n")
                  .toString();

               log.println("session: warning: invalid parameter",
                  loglevel, 4);
            }
         }
         else {
            response = new StringBuffer()
               .append(RESULT_FAILED).append("\r\n")
               .append("this managemnet command is for the SIP server")
               .append("\r\n")
               .toString();
         }

         sendResponseSession(sipin, sipout, response);
      }
      catch(Throwable t) {
         excep = t;
      }
      close(excep);
   }


   /**
    * Builds a CRLF-terminated report for one session. The SessionStat fields appear only when
    * getSessionStat returns non-null, but listen-port, the stacked-packet count and the rtp-relay
    * line are always written, so a session without statistics still ends in "rtp-relay: off".
    */
   String getSessionDetail(SIPex ex)
   {
      StringBuffer buff = new StringBuffer();
      SessionStat sst = ex.getSessionStat();

      if (sst != null) {
         buff.append("sid: ").append(sst.sid).append("\r\n");

         buff.append("from-url: ").append(
            sst.rulematch.srcFrom).append("\r\n");

         buff.append("from-ip: ").append(
            sst.rulematch.apCallSrc.toString()).append("\r\n");

         buff.append("from-if: ").append(
            sst.rulematch.apIFSrc.toString()).append("\r\n");

         buff.append("to-url: ").append(
            sst.rulematch.dstTo).append("\r\n");

         buff.append("to-ip: ").append(
            sst.rulematch.apCallDst.toString()).append("\r\n");

         buff.append("to-if: ").append(
            sst.rulematch.apIFDst.toString()).append("\r\n");

         buff.append("call-id: ").append(sst.callid)
            .append("\r\n");

         buff.append("rule: ").append(sst.rulematch.rulename)
            .append("\r\n");

         // Reports only the simple class name of the session plugin. For "a.b.InviteSession" the
         // last dot is found and "InviteSession" is kept; a name with no dot, or a dot only at
         // index 0, is kept whole.
         String ssplugin = sst.ssplg.getClass().getName();
         int p = ssplugin.lastIndexOf('.');
         if (p > 0) ssplugin = ssplugin.substring(p+1);

         buff.append("plugin: ").append(ssplugin).append("\r\n");

         buff.append("sip-packet-total: ").append(
            sst.cntPacket).append("\r\n");
      }

      buff.append("listen-port: ").append(
         ex.getLocalPort()).append("\r\n");

      buff.append("sip-packet-stacked: ").append(
         ex.stackPacket.size()).append("\r\n");

      if (sst != null) {
         buff.append("phase: ").append(sst.ssplg.getPhasePhrase(sst.ssph.phase))
            .append("\r\n");

         // bInvite chooses the time lines: invite sessions report inviting time, talking time and
         // talk length, and all other plugins report only a start time.
         boolean bInvite = false;
         try {
            bInvite = sst.ssplg instanceof InviteSession;
         }
         catch (Throwable t) { }

         if (bInvite) {
            // timePhase[0] is read as milliseconds for a Date; a negative phase prints no time
            // line.
            if (sst.ssph.phase >= 0) {
               buff.append("time-inviting: ").append(
                  new Date(sst.ssph.timePhase[0]))
                  .append("\r\n");
            }

            // Talking lines need both phase 5 or later and a recorded phase-5 time. For example,
            // phase 6 with timePhase[5] = 0 prints neither time-talking nor length-talking.
            if ((sst.ssph.phase >= 5)
               && (sst.ssplg.timePhase[5] > 0)) {
               buff.append("time-talking: ").append(
                  new Date(sst.ssplg.timePhase[5]))
                  .append("\r\n");

               buff.append("length-talking: ").append(
                  StrDate.timeLength(((InviteSession)sst.ssplg).getTalkLength()))
                  .append("\r\n");
            }
         }
         else {
            if (sst.ssph.phase >= 0) {
               buff.append("time-start: ").append(
                  new Date(sst.ssph.timePhase[0]))
                  .append("\r\n");
            }
         }
      }

      buff.append("rtp-relay: ");
      // Relay is "on" when either direction holds an RTP table. The csDst table is listed as
      // rtp-srcdst and the csSrc table as rtp-dstsrc, and each block gets an extra CRLF before the
      // line ending appended after the branch.
      if ((sst != null) &&
          ((sst.csSrc.tblRtpex != null) || (sst.csDst.tblRtpex != null))) {
         buff.append("on").append("\r\n");

         if (sst.csDst.tblRtpex != null) {
            buff.append("rtp-srcdst: ").append("\r\n");
            buff.append(getRtpDetail(sst.csDst.tblRtpex)).append("\r\n");
         }
         if (sst.csSrc.tblRtpex != null) {
            buff.append("rtp-dstsrc: ").append("\r\n");
            buff.append(getRtpDetail(sst.csSrc.tblRtpex)).append("\r\n");
         }
      }
      else {
         buff.append("off");
      }
      buff.append("\r\n");

      return buff.toString();
   }

   /**
    * Writes an indented block for every RTPex in the table, in the table's iteration order. The
    * media name is left blank without media statistics, the send port is left blank without a
    * sender, and a negative payload type prints "-". A known payload type also gets its name from
    * PayloadTypes in parentheses.
    */
   private String getRtpDetail(RTPexTable tbl)
   {
      StringBuffer buff = new StringBuffer();
      RTPex mex, nex;

      nex = null;

      for (Iterator it = tbl.values().iterator(); it.hasNext(); ) {
         mex = (RTPex)it.next();

         buff.append("    media: ");
         if (mex.mediaStat != null) {
            buff.append(mex.mediaStat.medianame);
         }
         buff.append("\r\n");

         buff.append("    payload: ");
         if (mex.typePayload >= 0) {
            buff.append(mex.typePayload);
            String typename = PayloadTypes.getPayloadTypeName(mex.typePayload);
            if (typename != null) {
               buff.append("  (").append(typename).append(')');
            }
         }
         else {
            buff.append('-');
         }
         buff.append("\r\n");

         buff.append("    status: ");
         if (mex.bOnHold) {
            buff.append("hold");
         }
         else {
            buff.append("active");
         }

         buff.append("\r\n");
         buff.append("    listen-port: ").append(
            mex.getLocalPort()).append("\r\n");

         buff.append("    send-port: ");
         // The send port comes from the separate RTPex returned by getSender, not from mex itself.
         nex = mex.getSender();
         if (nex != null) {
            buff.append(nex.getLocalPort());
         }
         buff.append("\r\n");

         buff.append("    target: ").append(
            mex.getTarget().toString()).append("\r\n");

         buff.append("    packet-count: ").append(
            mex.cntPacket).append("\r\n");

         buff.append("    packet/sec: ").append(
            mex.getPacketPerSec()).append("\r\n");

         buff.append("    current size: ").append(
            mex.sizePacketCurrent).append("\r\n");

         buff.append("    buffer size: ").append(
            mex.sizePacket).append("\r\n");
      } // for

      return buff.toString();
   }

} // end of class session
