/*
 * Reloads parts of the server configuration on demand and returns a CRLF-separated report with one
 * section per reloaded part. pluginMain runs doUpdate only when the listener is a SIPsvListener,
 * and otherwise returns "failed". doUpdate maps keyword arguments to bits of a mask, and each
 * selected section runs in a fixed order. Most sections catch their own failure and report it, so
 * later sections still run; the policy section has no such guard.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;

public class update extends ManagementThread
{
    @Override
    public String pluginMain(String[] args) throws Exception {
        String result;
        try {
            if (this.listener instanceof SIPsvListener) {
                return this.doUpdate(args);
            }
            result = "failed";
        }
        catch (Exception e) {
            result = "failed";
        }
        return result;
    }
    
    public String doUpdate(String[] args) {
        final StringBuilder mesbuf = new StringBuilder();
        final SIPsvListener sload = (SIPsvListener)this.listener;
        int opt = 0;
        // A null first argument throws here and pluginMain reports "failed"; an empty first
        // argument counts as no arguments. Unrecognized words are skipped, so ["rule", "policy"]
        // gives 0x6, while words that match nothing give 0 and an empty report.
        if (args != null && args.length > 0 && args[0].length() > 0) {
            for (int i = 0; i < args.length; ++i) {
                if (args[i].equals("env")) {
                    opt |= 0x1;
                }
                else if (args[i].equals("rule")) {
                    opt |= 0x2;
                }
                else if (args[i].equals("policy")) {
                    opt |= 0x4;
                }
                else if (args[i].equals("dhcp")) {
                    opt |= 0x8;
                }
                else if (args[i].equals("domains")) {
                    opt |= 0x10;
                }
            }
        }
        else {
            // With -1 every bit is set, but the dhcp and domains sections also require the env bit
            // to be clear, so no arguments means env, host table, rules and policy only.
            opt = -1;
        }
        // The environment is loaded before updateEnvironment and updateEnvironmentMirroring run;
        // the host-table refresh has its own try, so it is still attempted when the environment
        // reload fails.
        if ((opt & 0x1) == 0x1) {
            try {
                sload.env.load();
                sload.updateEnvironment();
                sload.updateEnvironmentMirroring();
                mesbuf.append("env: succeeded");
                mesbuf.append("\r\n");
                mesbuf.append("env: update-time: ");
                mesbuf.append(sload.env.timeUpdate);
                mesbuf.append("\r\n");
                mesbuf.append("env: file-modified: ");
                mesbuf.append(sload.env.timeFileModified);
                mesbuf.append("\r\n");
                this.log.println("update: environment is updated.", this.loglevel, 1);
            }
            catch (Throwable th) {
                mesbuf.append("env: update failed");
                mesbuf.append("\r\n");
                this.log.println("update: warning: can not update environment.", this.loglevel, 4);
            }
            mesbuf.append("\r\n");
            try {
                sload.util.updateIfAddr();
                mesbuf.append("hosttbl: succeeded");
                mesbuf.append("\r\n");
                mesbuf.append("hosttbl: update-time: ");
                mesbuf.append(AddressCommon.hosttable.timeUpdate);
                mesbuf.append("\r\n");
                // The host table's file-modified line is printed only when it is non-null, unlike
                // the env and ruletbl sections, which print theirs unconditionally.
                if (AddressCommon.hosttable.timeFileModified != null) {
                    mesbuf.append("hosttbl: file-modified: ");
                    mesbuf.append(AddressCommon.hosttable.timeFileModified);
                    mesbuf.append("\r\n");
                }
                this.log.println("update: host-table is updated.", this.loglevel, 1);
            }
            catch (Throwable th) {
                mesbuf.append("hosttbl: update failed");
                mesbuf.append("\r\n");
                this.log.println("update: warning: can not update host-table.", this.loglevel, 4);
            }
            mesbuf.append("\r\n");
        }
        if ((opt & 0x2) == 0x2) {
            try {
                sload.ruletbl.load();
                mesbuf.append("ruletbl: succeeded");
                mesbuf.append("\r\n");
                mesbuf.append("ruletbl: update-time: ");
                mesbuf.append(sload.ruletbl.timeUpdate);
                mesbuf.append("\r\n");
                mesbuf.append("ruletbl: file-modified: ");
                mesbuf.append(sload.ruletbl.timeFileModified);
                mesbuf.append("\r\n");
                this.log.println("update: rule table is updated.", this.loglevel, 1);
            }
            catch (Throwable th) {
                mesbuf.append("ruletbl: failed");
                mesbuf.append("\r\n");
                this.log.println("update: warning: can not update rule table.", this.loglevel, 4);
            }
            mesbuf.append("\r\n");
        }
        // Skipped silently when there is no block-list manager. An exception from updatePolicy is
        // not caught here, so it reaches pluginMain and the whole reply becomes "failed", dropping
        // the sections already written.
        if ((opt & 0x4) == 0x4 && sload.mgrBlockList != null) {
            sload.mgrBlockList.updatePolicy();
            mesbuf.append("blockpolicy: succeeded");
            mesbuf.append("\r\n");
            mesbuf.append("\r\n");
        }
        // Runs only when env was not requested; load() comes first, so the plugin-package value is
        // set on top of the freshly loaded environment before the DHCP addresses are updated.
        if ((opt & 0x8) == 0x8 && (opt & 0x1) != 0x1) {
            try {
                sload.env.load();
                sload.env.setStr("mng.plugins.pkg", "com.galvetix.net.sip.sv.management.plugins");
                sload.util.updateDhcpAddr();
                mesbuf.append("env-dhcp: succeeded");
                mesbuf.append("\r\n");
                this.log.println("update: dhcp is updated.", this.loglevel, 1);
            }
            catch (Exception e) {
                mesbuf.append("env-dhcp: update failed");
                mesbuf.append("\r\n");
                this.log.println("update: warning: can not update environment.", this.loglevel, 4);
            }
            mesbuf.append("\r\n");
        }
        if ((opt & 0x10) == 0x10 && (opt & 0x1) != 0x1) {
            try {
                sload.env.load();
                sload.env.setStr("mng.plugins.pkg", "com.galvetix.net.sip.sv.management.plugins");
                // The multiple-domain table is updated before the interface addresses for those
                // domains.
                sload.util.updateMultipleDomainTable();
                sload.util.updateIfAddrMultipleDomain();
                mesbuf.append("env-domains: succeeded");
                mesbuf.append("\r\n");
                this.log.println("update: domains are updated.", this.loglevel, 1);
            }
            catch (Exception e) {
                mesbuf.append("env-domains: update failed");
                mesbuf.append("\r\n");
                this.log.println("update: warning: can not update environment.", this.loglevel, 4);
            }
            mesbuf.append("\r\n");
        }
        return mesbuf.toString();
    }
}
