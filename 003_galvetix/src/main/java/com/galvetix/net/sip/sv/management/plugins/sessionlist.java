/*
 * Answers a management request for a page of SIP server sessions, one comma-separated line per
 * session. run reads up to three positional parameters: the number of matching sessions to skip,
 * the page size, and a request method, or "-" for all. Bad input gets a RESULT_FAILED reply;
 * otherwise getSessionList walks the listener's session enumeration once, first past the skipped
 * sessions, then collecting the page. An error from the listing becomes "internal error", and
 * close receives any exception left from receiving or sending.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPex;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;

import java.util.Enumeration;

/**
 * sessionlist
 *
 * SIP Server management command
 *
 */
public class sessionlist
   extends ManagementThread
{

   public static final int DEFAULT_RANGE_SIZE = 20;

   /**
    *
    * process the sessionlist
    *
    */
   public void run()
   {
      log.println("sessionlist: processing.", loglevel, 1);

      Throwable excep = null;
      try {
         // receive packet from client
         SIPpacket sipin = receive();

         SIPpacket sipout = null;
         String response = null;

         if (listener instanceof SIPsvListener) {
            int skip = 0;
            // By default the command lists active invites: no skip, SessionStat.cntActiveInvite as
            // the page size, and INVITE as the method filter.
            int size = SessionStat.cntActiveInvite;
            int method = SIPheader.REQ_INVITE;
            try {
               if (param != null) {
                  if (param.length >= 1) {
                     skip = Integer.parseInt(param[0]);
                  }
                  if (param.length >= 2) {
                     size = Integer.parseInt(param[1]);
                  }
                  if (param.length >= 3) {
                     // A method of "-" becomes 0, which disables filtering. Any other word becomes
                     // its String hashCode, which getSessionList compares with each session's
                     // packetInitial.hashrequest.
                     if (param[2].equals("-")) {
                        method = 0;
                     }
                     else {
                        method = param[2].hashCode();
                     }
                  }
               }

               // The skip bound uses the count of all active sessions even when a method filter is
               // set. A NumberFormatException from either number lands in the catch below as
               // "invalid parameter".
               if (skip > SessionStat.cntActiveSession) {
                  response = new StringBuffer()
                     .append(RESULT_FAILED).append("\r\n")
                     .append("index over").append("\r\n")
                     .toString();
               }
            }
            catch (Throwable t) {
               response = new StringBuffer()
                  .append(RESULT_FAILED).append("\r\n")
                  .append("invalid parameter").append("\r\n")
                  .toString();
            }

            if (response == null) {
               try {
                  response = getSessionList(skip, size, method);
               }
               catch (Throwable t) {
                  response = new StringBuffer()
                     .append(RESULT_FAILED).append("\r\n")
                     .append("internal error").append("\r\n")
                     .toString();
               }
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
    * Both loops share one enumeration, so the second continues exactly where skipping stopped.
    * Only matching sessions count toward skip and size: with method 0 every session with
    * statistics matches, zombies included, while a set method leaves zombies out. Example: skip=2
    * and size=3 give max=5, so two matches are passed over and the next three are printed.
    */
   String getSessionList(int skip, int size, int method)
   {
      Enumeration it = listener.getSessionElements();

      int ies=0;
      while (it.hasMoreElements() && (ies < skip)) {
         SIPthread th = (SIPthread)it.nextElement();
         if (th == null) continue;

         SIPex ex = null;
         if (th instanceof SIPex) {
            ex = (SIPex)th;
         }
         else if ((th.thWrapped != null) && (th.thWrapped instanceof SIPex)) {
            ex = (SIPex)th.thWrapped;
         }
         else {
            continue;
         }

         SessionStat sst = ex.getSessionStat();

         if ((sst != null) && ((method == 0) || ((method == sst.packetInitial.hashrequest) && !sst.ssph.bZombie))) {
            ies++;
         }
      } // while

      StringBuffer buf = new StringBuffer();

      int cnt = 0;
      int max = skip + size;

      while (it.hasMoreElements() && (ies < max)) {
         SIPthread th = (SIPthread)it.nextElement();
         if (th == null) continue;

         SIPex ex = null;
         boolean bWrap;

         if (th instanceof SIPex) {
            ex = (SIPex)th;
            bWrap = false;
         }
         else if ((th.thWrapped != null) && (th.thWrapped instanceof SIPex)) {
            ex = (SIPex)th.thWrapped;
            bWrap = true;
         }
         else {
            continue;
         }

         SessionStat sst = ex.getSessionStat();

         if ((sst != null) && ((method == 0) || ((method == sst.packetInitial.hashrequest) && !sst.ssph.bZombie))) {
            ies++;
            cnt++;

            try {
               // Each line holds the sid, from URL, from address, to URL, to address, the start
               // time in milliseconds and the phase phrase, followed by " (zombie)" when the
               // session is marked as one. For wrapped threads only, the wrapper's simple class
               // name is added.
               buf.append(sst.sid);
               buf.append(',').append(sst.rulematch.srcFrom);
               buf.append(',').append(sst.rulematch.apCallSrc.toString());
               buf.append(',').append(sst.rulematch.dstTo);
               buf.append(',').append(sst.rulematch.apCallDst.toString());
               buf.append(',').append(sst.ssph.timePhase[0]);
               buf.append(',').append(sst.ssplg.getPhasePhrase(sst.ssph.phase));
               if (sst.ssph.bZombie) {
                  buf.append(" (zombie)");
               }

               if (bWrap) {
                  buf.append(',');
                  String name = th.getClass().getName();
                  int p = name.lastIndexOf('.');
                  // When the name has no dot, p is -1 and substring(0) keeps the whole name.
                  buf.append(name.substring(p+1));
               }
               buf.append("\r\n");
            }
            catch (Exception e) {
               // A partial entry still ends its line, so the next one starts on its own.
               buf.append("\r\n");
               StringBuffer temp = new StringBuffer();
               temp.append("sessionlist: invalid-thread: class=");
               // ies was already incremented, so a session whose line failed still uses up a place
               // on the page.
               temp.append(th.getClass().getName());
               log.println(temp.toString(), loglevel, 1);
            }
         }
      } // while

      return buf.toString();
   }

} // end of class sessionlist
