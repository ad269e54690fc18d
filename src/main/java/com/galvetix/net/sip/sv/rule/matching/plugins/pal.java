/*
 * Queues user registration and removal events for delivery to a management server. register
 * appends a RegInfo to the shared list al under its lock, and the thread started in the static
 * block removes entries one at a time and sends each as a register or unregister command to the
 * address in property registrar.notification.manager. An expiretime of 0 marks a removal. Errors
 * are swallowed on both sides, so register returns "true" whatever happens.
 */
package com.galvetix.net.sip.sv.rule.matching.plugins;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.register.Record;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.ua.management.ManagementClient;

import java.util.ArrayList;
import java.util.Properties;

public class pal {

	private static SendCommandThread scThread;
	public static ArrayList al = new ArrayList();

	// @name register
	// @desc ユーザのレジスタ履歴を保持します.<br/>
	// @desc 保持する履歴は、ユーザの登録、削除の履歴です.
	// @args  　ADDR：ユーザのURI 省略した場合はRequest-URIとします
	// @eg  (pal.register) => ユーザの登録履歴を保持します
	// @return true 常に真を返します
	public static String register(String[] args, SIPpacket packet,Properties p) throws Exception {
		try {
			String uri;
			if (args==null) {
				// For a REGISTER the URI comes from the To header; for other requests it comes
				// from the Request-URI.
				if (packet.hashrequest==SIPheader.REQ_REGISTER) uri = SIPprotocol.getUri(packet.header.get("To"));
				else uri = SIPprotocol.getUri(packet.request);
			} else uri = args[0];
			Record r = new Record();
			r.analyzePacket(packet);
			if (r.expires>0) {
				RegInfo ri = new RegInfo();
				// Multiplying expires by 1000 brings it to the scale of timeUpdate; for example,
				// expires 60 adds 60000.
				ri.expiretime = r.timeUpdate + r.expires*1000L;
				ri.uri = uri;
				ri.p = p;
				synchronized (al) {
					al.add(ri);
					al.notify();
				}
			} else {
				// A removal is queued only while the registrar still holds a record for this URI.
				RegisteredRecord rr = Registrar.lookup(uri);
				if (null == rr) return "true";
				RegInfo ri = new RegInfo();
				// sendCommand reads zero as the unregister marker.
				ri.expiretime = 0;
				ri.uri = uri;
				ri.p = p;
				synchronized (al) {
					al.add(ri);
					al.notify();
				}
			}
		} catch ( Exception e) {}
		return "true";
	}

	static {
		scThread = new SendCommandThread();
		scThread.start();
	}

	public static class RegInfo {
		public String uri;
		public long expiretime;
		public Properties p;
	}

	public static class SendCommandThread extends Thread {
		public void sendCommand(RegInfo ri) {
			String addr = "";
			String cmd = "";
			try {
				String p = ri.p.getProperty("registrar.notification.manager");
				// With no manager address configured, the entry is dropped without being sent.
				if (p==null || p.length()<=0) return;
				AddrPort ap = new AddrPort(p);
				String data;
				if (ri.expiretime==0) {
					cmd = "unregister";
					data = ri.uri;
				} else {
					cmd = "register";
					// The register payload is the URI, one space, then the expiry value.
					data = new StringBuffer().append(ri.uri).append(" ").append(ri.expiretime).toString();
				}
				ManagementClient.invokeManagementPacket(ap,"registrarchg",cmd,data,true);
			} catch (Exception e) {}
		}
		public void run() {
			while (true) {
				try {
					RegInfo ri = null;
					boolean bFound = false;
					synchronized (al) {
						if (al.size()>0) {
							// Taking index 0 sends entries in the order register queued them.
							ri = (RegInfo)al.remove(0);
							bFound = true;
						}
					}
					// poll the queue while it is empty
					if (!bFound) {
						// Sleeping outside the lock lets register keep adding entries meanwhile.
						Thread.sleep(200);
						continue;
					}
					if (ri!=null) sendCommand(ri);
					else {
						synchronized (al) {
							while (al.size()==0) al.wait();
						}
					}
				} catch (Throwable t) {}
			}
		}
	}

}
