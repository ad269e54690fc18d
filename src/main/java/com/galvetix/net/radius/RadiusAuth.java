/*
 * Authenticates SIP users against a RADIUS server for the user directory interface: lookup turns a
 * SIP digest authorization header into a RADIUS request, while preauth builds one from call
 * details and an optional password. init must run first, because it reads the logging levels,
 * server settings and retry count from the environment and configures the shared static client
 * pool in RadiusClientCacheTable. Each request borrows a client from that pool and sends the
 * packet with retries. It then maps the reply type onto UserRecord.bAuthorized, copies selected
 * vendor-specific reply values through getVSAvalues, and hands the client back to the pool.
 * Failures inside a request are logged rather than thrown, so the caller still gets a record back.
 */
package com.galvetix.net.radius;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.auth.AuthParam;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.util.Util;
import com.galvetix.net.usrdir.UserDir;
import com.galvetix.net.usrdir.UserRecord;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import net.sourceforge.jradiusclient.RadiusAttribute;
import net.sourceforge.jradiusclient.RadiusPacket;
import net.sourceforge.jradiusclient.exception.RadiusException;

public class RadiusAuth implements UserDir
{
	/**
	 * Set by init; lookup and preauth dereference env, log and loglevel, so neither may be called
	 * before init.
	 */
	Envrnmt env = null;
	Logging log = null;
	LogLevel loglevel = null;

	/**
	 * Cached from loglevel in init: Require(64) gates the debug traces and Require(8) gates
	 * logging of exceptions that are not RadiusException.
	 */
	boolean bLoggingDebug = false;
	boolean bLoggingException = false;

	/**
	 * When true, a request whose send to the server throws is answered as authorized; set from
	 * radius.auth.accept.down.
	 */
	boolean flagAcceptWhileDown = false;
	/**
	 * When true, lookup sends the user name joined to the digest realm, e.g. user u1 in realm r1
	 * is sent as u1@r1.
	 */
	boolean flagAddRealmToUser = true;

	/**
	 * Each of these two is added to a request only when non-null.
	 */
	InetAddress iaNAS = null;
	String idNAS = null;

	/**
	 * Vendor id placed in every vendor-specific attribute built here and overridable by
	 * radius.vendorid; maxRetry is passed to each authenticate call.
	 */
	int idVendor = 0x09;
	int maxRetry = 3;


	/**
	 * Reads every setting from env; numeric defaults equal the field initialisers, so a missing
	 * key keeps the built-in value.
	 */
	public void init(Envrnmt env, Logging log) throws Exception
	{
		this.env = env;
		this.log = log;

		// Defaults are console level 0 and file level 8; the two Require checks below turn this
		// level into the debug and exception flags.
		loglevel = new LogLevel(
				env.getInt("net.userdir.loglevel.console", 0),
				env.getInt("net.userdir.loglevel.file", 8) );
		bLoggingDebug = loglevel.Require(64);
		bLoggingException = loglevel.Require(8);

		if (bLoggingDebug)
			log.println(
				"RadiusAuth"+": init",
				loglevel, 64);

		//  get parameter from env

		flagAcceptWhileDown = env.getFlag("radius.auth.accept.down", flagAcceptWhileDown);
		flagAddRealmToUser = env.getFlag("radius.addrealmtouser", flagAddRealmToUser);

		String radiushost = env.getStr("radius.radiushost", "localhost");

		// The pool is static, and its init only stores arguments while no host is set, so with
		// several RadiusAuth instances the first one's host, ports, secret and timeout are used;
		// the two size limits below are overwritten on every init.
		RadiusClientCacheTable.init(
			radiushost,
			env.getInt("radius.authport", 1812),
			env.getInt("radius.acctport", 1813),
			env.getStr("radius.sharedsecret", ""),
			env.getInt("radius.timeout.socket", 3000));

		RadiusClientCacheTable.setMaxCachedPort(env.getInt("radius.max.port.cached", 100));
		RadiusClientCacheTable.setMaxOpenedPort(env.getInt("radius.max.port.opened", 1024));

		maxRetry = env.getInt("radius.auth.max.retry", maxRetry);

		try {
			Util util = SIPsvListener.listener.util;
			// Picks the local interface that leads to the RADIUS host; any failure is swallowed
			// and leaves iaNAS null, so that attribute is simply omitted.
			iaNAS = Util.getLocalInterface(AddressCommon.getByName(radiushost));
		} catch (Exception e) {
		}
		// No default is given; when this yields null, the identifier attribute is left out of
		// every request.
		idNAS = env.getStr("radius.nas.id");

		idVendor = env.getInt("radius.vendorid", idVendor);
	}

	/**
	 * Uses the environment's shared properties as the per-request settings.
	 */
	public UserRecord lookup(String authuser, String method, String uri, String authheader) throws Exception
	{
		return lookup(authuser, method, uri, authheader, env.pr);
	}

	/**
	 * pr supplies per-request settings: radius.auth.servicetype and whatever RadiusUtil.setVSA
	 * reads under radius.auth.vsa.
	 */
	public UserRecord lookup(String authuser, String method, String uri, String authheader, Properties pr) throws Exception
	{
		if (bLoggingDebug)
			log.println(
				"RadiusAuth"+": lookup: user="+authuser,
				loglevel, 64);

		// The record is returned on every path below; bAuthorized is set only by a server reply or
		// by the accept-while-down rule, otherwise it keeps UserRecord's default.
		UserRecord usrrec = new UserRecord();
		usrrec.username = authuser;

		// Stays null until a pooled client is taken, so the final put only returns a client that
		// was actually obtained.
		RadiusClientCache cache = null;

		try {
			// The digest header is parsed once; each optional attribute below is added only when
			// its parsed field is non-null.
			AuthParam authparam = new AuthParam(authheader);

			//  prepare packet

			RadiusPacket packet =
				new RadiusPacket(1);
			if (authparam.username != null) {
				if (flagAddRealmToUser)
					packet.setAttribute(new RadiusAttribute(
						1,
						(authparam.username+'@'+authparam.realm).getBytes()));
				else
					packet.setAttribute(new RadiusAttribute(
						1,
						authparam.username.getBytes()));
			}

			if (iaNAS != null)
				packet.setAttribute(new RadiusAttribute(
					4,
					iaNAS.getAddress()));

			// Requires SIPsvListener.listener to be set up; its listening port is sent as a
			// four-byte integer.
			packet.setAttribute(new RadiusAttribute(
					5,
					RadiusUtil.intToBytes(SIPsvListener.listener.portListen)));

			// Service type defaults to 1; a non-numeric property makes parseInt throw, which the
			// outer catch logs, so no request is sent.
			int enumServiceType = 1;
			String strServiceType = pr.getProperty("radius.auth.servicetype");
			if (strServiceType != null)
				enumServiceType = Integer.parseInt(strServiceType);

			packet.setAttribute(new RadiusAttribute(
					6,
					RadiusUtil.intToBytes(enumServiceType)));

			if (idNAS != null)
				packet.setAttribute(new RadiusAttribute(
					32,
					idNAS.getBytes()));

			if (authparam.response != null)
				packet.setAttribute(new RadiusAttribute(
					206,
					authparam.response.getBytes()));
			// Each digest field goes into its own type 207 attribute, tagged by the sub-code given
			// to composeDigestAttribute; the method is the only one added unconditionally, because
			// it comes from the caller rather than the header.
			if (authparam.realm != null)
				packet.setAttribute(new RadiusAttribute(
					207,
					RadiusUtil.composeDigestAttribute(
						1,
						authparam.realm.getBytes())));
			if (authparam.nonce != null)
				packet.setAttribute(new RadiusAttribute(
					207,
					RadiusUtil.composeDigestAttribute(
						2,
						authparam.nonce.getBytes())));
			packet.setAttribute(new RadiusAttribute(
				207,
				RadiusUtil.composeDigestAttribute(
					3,
					method.getBytes())));
			if (authparam.uri != null)
				packet.setAttribute(new RadiusAttribute(
					207,
					RadiusUtil.composeDigestAttribute(
						4,
						authparam.uri.getBytes())));
			if (authparam.qop != null)
				packet.setAttribute(new RadiusAttribute(
					207,
					RadiusUtil.composeDigestAttribute(
						5,
						authparam.qop.getBytes())));
			if (authparam.algorithm != null)
				packet.setAttribute(new RadiusAttribute(
					207,
					RadiusUtil.composeDigestAttribute(
						6,
						authparam.algorithm.getBytes())));
			if (authparam.cnonce != null)
				packet.setAttribute(new RadiusAttribute(
					207,
					RadiusUtil.composeDigestAttribute(
						8,
						authparam.cnonce.getBytes())));
			if (authparam.noncecount != null)
				packet.setAttribute(new RadiusAttribute(
					207,
					RadiusUtil.composeDigestAttribute(
						9,
						authparam.noncecount.getBytes())));
			if (authparam.username != null)
				packet.setAttribute(new RadiusAttribute(
					207,
					RadiusUtil.composeDigestAttribute(
						10,
						authparam.username.getBytes())));

			//  vendor-specific attributes
			packet.setAttribute(new RadiusAttribute(
				26,
				RadiusUtil.composeVSA(idVendor,(byte)-114,
					RadiusUtil.ATTR_SESSION_PROTOCOL_SIPV2)));
			// Method and incoming request URI travel as key=value text, e.g. method=REGISTER.
			packet.setAttribute(new RadiusAttribute(
				26,
				RadiusUtil.composeVSA(idVendor,(byte)-113,
					("method="+method).getBytes())));
			packet.setAttribute(new RadiusAttribute(
				26,
				RadiusUtil.composeVSA(idVendor,(byte)-110,
					("incoming-req-uri="+uri).getBytes())));

			// Runs after all fixed attributes are set; what it adds depends on pr and the key
			// radius.auth.vsa.
			RadiusUtil.setVSA(pr, "radius.auth.vsa", packet);

			//  take a client port from the cache

			cache = RadiusClientCacheTable.get();

			// The packet id is masked to its low byte for display, e.g. 300 (0x12c) prints as 2c.
			if (bLoggingDebug)
				log.println(
					"RadiusAuth"+": lookup: id="+Integer.toHexString(packet.getPacketIdentifier()&0x00ff)
						+ "  port="+cache.rc.getLocalPort(),
					loglevel, 64);

			// Stays null when authenticate throws, which skips the reply switch below.
			RadiusPacket response = null;
			try {
				// The inner catch covers only this send, so only its failure can trigger
				// accept-while-down; an exhausted pool or a bad property reaches the outer catch
				// instead and leaves bAuthorized at its default.
				response = cache.rc.authenticate(packet, maxRetry);
			} catch (Exception e) {
				// RADIUS errors are logged at level 8 regardless of the exception flag; other
				// exceptions, with their stack, are logged only when bLoggingException is set.
				if (e instanceof RadiusException)
					log.println(
						"RadiusAuth"+": lookup: error: "+e.getMessage(),
						loglevel, 8);
				else if (bLoggingException) {
					log.println(
						"RadiusAuth"+": lookup: exception: "+e.getMessage(),
						loglevel, 8);
					log.println(e, loglevel, 8);
				}

				if (flagAcceptWhileDown) {
					if (bLoggingDebug)
						log.println(
							"RadiusAuth"+": lookup: Server is down: "+authuser,
							loglevel, 64);
					usrrec.bAuthorized = true;
				}
			}

			// Types 2, 3 and 11 are the authenticated, rejected and challenged cases named in the
			// log text; any other type counts as not authorized.
			if (response != null)
				switch (response.getPacketType()) {
				case 2:
					if (bLoggingDebug)
						log.println(
							"RadiusAuth"+": lookup: authenticated: "+authuser,
							loglevel, 64);
						usrrec.bAuthorized = true;
					// Vendor values are copied on both accept and reject, so a rejected user can
					// still carry credit or return-code data.
					getVSAvalues(response, usrrec);
					break;
				case 3:
					if (bLoggingDebug)
						log.println(
							"RadiusAuth"+": lookup: rejected: "+authuser,
							loglevel, 64);
					usrrec.bAuthorized = false;
					getVSAvalues(response, usrrec);
					break;
				case 11:
					if (bLoggingDebug) {
						// The reply message attribute (type 18) is read only when debug logging is
						// on.
						String replyMessage =
							new String(response.getAttribute(18).getValue());
						log.println(
							"RadiusAuth"+": lookup: not-authenticated: "+authuser,
							loglevel, 64);
						log.println(
							"RadiusAuth"+": lookup: challenged: "+replyMessage,
							loglevel, 64);
					}

					//  a challenge is treated as not authorized

					usrrec.bAuthorized = false;
					break;
				default:
					if (bLoggingDebug) {
						log.println(
							"RadiusAuth"+": lookup: error ("+response.getPacketType()+"): "+authuser,
							loglevel, 64);
					}
					usrrec.bAuthorized = false;
					break;
				}
		} catch (Exception e) {
			if (e instanceof RadiusException)
				log.println(
					"RadiusAuth"+": lookup: error: "+e.getMessage(),
					loglevel, 8);
			else if (bLoggingException) {
				log.println(
					"RadiusAuth"+": lookup: exception: "+e.getMessage(),
					loglevel, 8);
				log.println(e, loglevel, 8);
			}
		}

		// Runs after both success and handled failure, so a borrowed client goes back to the pool,
		// or is closed there when too many are open.
		if (cache != null)
			RadiusClientCacheTable.put(cache);

		return usrrec;
	}

	/**
	 * Builds the RADIUS request from caller and destination numbers, an optional password and the
	 * SIP request reg; authuser, callnum, destnum and reg must be non-null, since a null one
	 * throws inside the try and yields a record without contacting the server.
	 */
	public UserRecord preauth(
			String authuser, String callnum, String destnum, String pass,
			SIPpacket reg, Properties pr)
		throws Exception
	{
		if (bLoggingDebug)
			log.println(
				"RadiusAuth"+": preauth: user="+authuser,
				loglevel, 64);

		UserRecord usrrec = new UserRecord();
		usrrec.username = authuser;

		RadiusClientCache cache = null;

		try {
			//  prepare packet

			RadiusPacket packet =
				new RadiusPacket(1);
			packet.setAttribute(new RadiusAttribute(
					1,
					authuser.getBytes()));

			// The password attribute is sent only when one is given.
			if (pass != null)
				packet.setAttribute(new RadiusAttribute(
					2,
					pass.getBytes()));

			if (iaNAS != null)
				packet.setAttribute(new RadiusAttribute(
					4,
					iaNAS.getAddress()));

			packet.setAttribute(new RadiusAttribute(
					5,
					RadiusUtil.intToBytes(SIPsvListener.listener.portListen)));

			if (idNAS != null)
				packet.setAttribute(new RadiusAttribute(
					32,
					idNAS.getBytes()));

			packet.setAttribute(new RadiusAttribute(
					61,
					new byte[] { 0, 0, 0, 0 }));

			int enumServiceType = 1;
			String strServiceType = pr.getProperty("radius.auth.servicetype");
			if (strServiceType != null)
				enumServiceType = Integer.parseInt(strServiceType);

			packet.setAttribute(new RadiusAttribute(
					6,
					RadiusUtil.intToBytes(enumServiceType)));

			packet.setAttribute(new RadiusAttribute(
					8,
					reg.apRemote.getInetAddr().getAddress()));

			packet.setAttribute(new RadiusAttribute(
					30,
					destnum.getBytes()));
			packet.setAttribute(new RadiusAttribute(
					31,
					callnum.getBytes()));

			packet.setAttribute(new RadiusAttribute(
					44,
					reg.callid.getBytes()));

			//  vendor-specific attributes

			String strTelno;
			// Numbers are reduced to their SIP user part, and the vendor attribute is skipped when
			// none is found; source and destination both use vendor sub-type 1 and differ only by
			// their src-number-in= and dst-number-in= prefixes.
			strTelno = SIPprotocol.getUserPart(callnum);
			if (strTelno != null)
				packet.setAttribute(new RadiusAttribute(
					26,
					RadiusUtil.composeVSA(idVendor, (byte)1,
						("src-number-in="+strTelno).getBytes())));
			strTelno = SIPprotocol.getUserPart(destnum);
			if (strTelno != null)
				packet.setAttribute(new RadiusAttribute(
					26,
					RadiusUtil.composeVSA(idVendor, (byte)1,
						("dst-number-in="+strTelno).getBytes())));
			// Call id, protocol, method, previous Via header, peer address and request AOR follow
			// as key=value vendor attributes, all under the same idVendor.
			packet.setAttribute(new RadiusAttribute(
				26,
				RadiusUtil.composeVSA(idVendor,(byte)-115,
					("call-id="+reg.callid).getBytes())));
			packet.setAttribute(new RadiusAttribute(
					26,
					RadiusUtil.composeVSA(idVendor,(byte)-114,
						RadiusUtil.ATTR_SESSION_PROTOCOL_SIPV2)));
				packet.setAttribute(new RadiusAttribute(
					26,
					RadiusUtil.composeVSA(idVendor,(byte)-113,
						("method="+reg.requestmethod).getBytes())));
			packet.setAttribute(new RadiusAttribute(
				26,
				RadiusUtil.composeVSA(idVendor,(byte)-112,
					("prev-hop-via="+reg.header.get("Via", "via")).getBytes())));
			packet.setAttribute(new RadiusAttribute(
				26,
				RadiusUtil.composeVSA(idVendor,(byte)-111,
					("prev-hop-ip="+reg.apRemote.toString()).getBytes())));
			packet.setAttribute(new RadiusAttribute(
				26,
				RadiusUtil.composeVSA(idVendor,(byte)-110,
					("incoming-req-uri="+reg.aor).getBytes())));

			RadiusUtil.setVSA(pr, "radius.auth.vsa", packet);

			//  take a client port from the cache

			cache = RadiusClientCacheTable.get();

			if (bLoggingDebug)
				log.println(
					"RadiusAuth"+": preauth: id="+Integer.toHexString(packet.getPacketIdentifier()&0x00ff)
						+ "  port="+cache.rc.getLocalPort(),
					loglevel, 64);

			RadiusPacket response = null;
			try {
				// As in lookup, only a failure of this send can trigger accept-while-down; earlier
				// failures go to the outer catch.
				response = cache.rc.authenticate(packet, maxRetry);
			} catch (Exception e) {
				if (e instanceof RadiusException)
					log.println(
						"RadiusAuth"+": preauth: error(1): "+e.getMessage(),
						loglevel, 8);
				else if (bLoggingException) {
					log.println(
						"RadiusAuth"+": preauth: exception(1): "+e.getMessage(),
						loglevel, 8);
					log.println(e, loglevel, 8);
				}

				if (flagAcceptWhileDown) {
					if (bLoggingDebug)
						log.println(
							"RadiusAuth"+": preauth: Server is down: "+authuser,
							loglevel, 64);
					usrrec.bAuthorized = true;
				}
			}

			// Same mapping as lookup: accept sets authorized, reject and challenge clear it, and
			// vendor values are copied on accept and reject.
			if (response != null)
				switch (response.getPacketType()) {
				case 2:
					if (bLoggingDebug)
						log.println(
							"RadiusAuth"+": preauth: authenticated: "+authuser,
							loglevel, 64);
					usrrec.bAuthorized = true;
					getVSAvalues(response, usrrec);
					break;
				case 3:
					if (bLoggingDebug)
						log.println(
							"RadiusAuth"+": preauth: rejected: "+authuser,
							loglevel, 64);
					usrrec.bAuthorized = false;
					getVSAvalues(response, usrrec);
					break;
				case 11:
					if (bLoggingDebug) {
						String replyMessage =
							new String(response.getAttribute(18).getValue());
						log.println(
							"RadiusAuth"+": preauth: not-authenticated: "+authuser,
							loglevel, 64);
						log.println(
							"RadiusAuth"+": preauth: challenged: "+replyMessage,
							loglevel, 64);
					}

					//  a challenge is treated as not authorized

					usrrec.bAuthorized = false;
					break;
				default:
					if (bLoggingDebug) {
						log.println(
							"RadiusAuth"+": preauth: error ("+response.getPacketType()+"): "+authuser,
							loglevel, 64);
					}
					usrrec.bAuthorized = false;
					break;
				}
		} catch (Exception e) {
			if (e instanceof RadiusException)
				log.println(
					"RadiusAuth"+": preauth: error(2): "+e.getMessage(),
					loglevel, 8);
			else if (bLoggingException) {
				log.println(
					"RadiusAuth"+": preauth: exception(2): "+e.getMessage(),
					loglevel, 8);
				log.println(e, loglevel, 8);
			}
		}

		// Returns the borrowed client to the pool after both success and handled failure.
		if (cache != null)
			RadiusClientCacheTable.put(cache);

		return usrrec;
	}

	/**
	 * Nothing to release here; pooled clients live in the static RadiusClientCacheTable and
	 * outlive this object.
	 */
	public void close() throws Exception
	{
	}

	/**
	 * Records cannot be edited through this directory: append and both remove methods return
	 * false, and getCount returns 0.
	 */
	public boolean append(UserRecord usrrec) throws Exception
	{
		return false;
	}

	public boolean remove(UserRecord usrrec) throws Exception
	{
		return false;
	}

	public boolean remove(String username) throws Exception
	{
		return false;
	}

	public int getCount() throws Exception
	{
		return 0;
	}

	//  -----------------------------------------------------------

	//  vendor-specific reply values:
	//          AMOUNT_CREDIT         101
	//          LENGTH_CREDIT_TIME    102
	//          CODE_RETURN           103
	//          CURRENCY              110
	//
	//  -----------------------------------------------------------

	private void getVSAvalues(RadiusPacket response, UserRecord usrrec)
	{
		// Each type 26 value is read with a sub-type at byte 4 and, at byte 5, a length that
		// counts itself and the sub-type; bytes 0 to 3 are not inspected.
		Collection colAttr = response.getAttributes();

		if (colAttr != null)
			for (Iterator it = colAttr.iterator(); it.hasNext(); )
				try {
					// A malformed attribute, such as one too short to hold bytes 4 and 5, is
					// skipped by the surrounding catch without stopping the loop.
					RadiusAttribute attr = (RadiusAttribute)it.next();
					if (attr.getType() == 26) {
						byte[] vsaval = attr.getValue();
						// Sub-types 101 to 110 are decoded and logged, but only 101, 102, 103 and
						// 110 set a field; e.g. byte 5 = 7 reads 5 bytes starting at offset 6.
						if (vsaval[4] >= 101 && vsaval[4] <= 110) {
							int len = vsaval[5] - 2;
							String vsastr = new String(vsaval, 6, len);
							if (bLoggingDebug)
								log.println(
									"RadiusAuth"+": VSA: "+vsastr,
									loglevel, 64);

							// The value is the text after the first '=' and the key must be
							// non-empty; e.g. x=300 under sub-type 102 sets lenCreditTime to 300,
							// while =300 is ignored.
							int pos = vsastr.indexOf('=');
							if (pos > 0)
								try {
									if (vsaval[4] == 101)
										usrrec.amountCredit =
											vsastr.substring(pos+1);
									else if (vsaval[4] == 102)
										usrrec.lenCreditTime =
											Long.parseLong(vsastr.substring(pos+1));
									else if (vsaval[4] == 103)
										usrrec.codeReturn =
											Integer.parseInt(vsastr.substring(pos+1));
									else if (vsaval[4] == 110)
										usrrec.szCurrency = vsastr.substring(pos+1);
								} catch (Exception e) {
								}
						}
					}
				} catch (Exception e) {
				}
	}
}
