/*
 * Reloads server resources on a management request and reports each result. The word "env" reloads
 * the environment and the host table, "rule" reloads the rule table, and no parameters means both.
 * Each resource has its own try block, so one failure gives a "failed" line while the rest still
 * run. The last such exception is kept in excep and passed to close after the reply is sent.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.util.Util;

/**
 * update
 *
 * updates the resources in SIP Server
 *
 */
public class update
   extends ManagementThread
{

   /**
    *
    * process the update
    *
    */
   public void run()
   {
      log.println("update: processing.", loglevel, 1);

      Throwable excep = null;
      try {
         // receive packet from client
         SIPpacket sipin = receive();

         StringBuffer response = new StringBuffer();

         if (this.listener instanceof SIPsvListener) {
            SIPsvListener sv = (SIPsvListener)this.listener;

            // Bit 0x01 selects the environment and host table, and 0x02 the rule table. Other
            // words are ignored, so a request of only "foo" leaves bitarg 0 and sends an empty
            // reply; "env rule" gives 0x03, the same as no parameters.
            int bitarg = 0;

            if ((this.param == null) ||
               (this.param.length <= 0) ||
               (this.param[0].length() <= 0)) {
               bitarg = 0x03;
            }
            else {
               for (int i=0; i<this.param.length; i++) {
                  if (this.param[i].equals("env")) {
                     bitarg |= 0x01;
                  }
                  else if (this.param[i].equals("rule")) {
                     bitarg |= 0x02;
                  }
               }
            }

            if ((bitarg & 0x01) == 0x01) {
               // environments
               try {
                  // load runs before updateEnvironment; a throw from either skips the success
                  // lines and reports "env: update failed".
                  sv.env.load();
                  sv.updateEnvironment();

                  response.append("env: succeeded").append("\r\n");
                  response.append("env: update-time: ").append(
                     sv.env.timeUpdate).append("\r\n");
                  response.append("env: file-modified: ").append(
                     sv.env.timeFileModified).append("\r\n");

                  log.println("update: environment is updated.",
                     loglevel, 1);
               }
               catch (Throwable t) {
                  response.append("env: update failed").append("\r\n");

                  log.println("update: warning: can not update environment.",
                     loglevel, 4);
                  excep = t;
               }
               response.append("\r\n");

               // host-table
               try {
                  // The host table is refreshed only under the env bit, and its file-modified line
                  // is left out when timeFileModified is null.
                  Util.updateIfAddr();
                  response.append("hosttbl: succeeded").append("\r\n");
                  response.append("hosttbl: update-time: ").append(
                     AddressCommon.hosttable.timeUpdate).append("\r\n");

                  if (AddressCommon.hosttable.timeFileModified != null) {
                     response.append("hosttbl: file-modified: ").append(
                        AddressCommon.hosttable.timeFileModified).append("\r\n");
                  }

                  log.println("update: host-table is updated.",
                     loglevel, 1);
               }
               catch (Throwable t) {
                  response.append("hosttbl: update failed").append("\r\n");

                  log.println("update: warning: can not update host-table.",
                     loglevel, 4);
                  excep = t;
               }

               response.append("\r\n");
            }

            if ((bitarg & 0x02) == 0x02) {
               // rule table
               try {
                  sv.ruletbl.load();

                  response.append("ruletbl: succeeded").append("\r\n");
                  response.append("ruletbl: update-time: ").append(
                     sv.ruletbl.timeUpdate).append("\r\n");
                  response.append("ruletbl: file-modified: ").append(
                     sv.ruletbl.timeFileModified).append("\r\n");

                  log.println("update: rule table is updated.",
                     loglevel, 1);
               }
               catch (Throwable t) {
                  response.append("ruletbl: failed").append("\r\n");

                  log.println("update: warning: can not update rule table.",
                     loglevel, 4);
                  excep = t;
               }
            }
         }

         // When the listener is not a SIPsvListener nothing is appended, so the reply body is
         // empty rather than a RESULT_FAILED message.
         sendResponseSession(sipin, null, response.toString());
      }
      catch(Throwable t) {
         excep = t;
      }
      close(excep);
   }

} // end of class update
