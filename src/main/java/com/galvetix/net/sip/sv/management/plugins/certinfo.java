package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.transport.tls.SIPtlsConnection;
import com.galvetix.net.sip.transport.SIPtransportBase;
import com.galvetix.net.sip.transport.SIPtransportListener;
import com.galvetix.net.transport.tls.TlsCommon;
import com.galvetix.net.transport.tls.TlsConnectionInterface;
import com.galvetix.secure.KeyStoreUtil;

import java.security.cert.Certificate;

import javax.net.ssl.SSLSession;

/**
 * This is a application of socket management plugin class.
 * 
 * &lt;CR&gt;|[TID]&lt;CR&gt;
 *
 * If first parameter is not empty, use it as numeric TID of TLS connection and returns the connection certificates of the TID.
 * Otherwise:
 * This returns local certificate-chain, and exception info (if)
 *
 */
public
class certinfo extends ManagementThread
{
    @Override
    public
    String pluginMain(String args[]) throws Exception
    {
	String result	= "failed";
	if(args!=null && args.length>0 && args[0]!=null && args[0].length()>0)
	{
	    try{

	    long lTID	= Long.parseLong(args[0]);
	    SIPtransportBase tbase	= SIPtransportListener.getByTid(lTID);
	    if(!(tbase instanceof TlsConnectionInterface))
		result	= "Error: Invalid TID";
	    else
	    {
		SIPtlsConnection ct	= (SIPtlsConnection)tbase;
		SSLSession sess		= ct.getSSLSession();
		if(sess==null)
		    result	= "Error: Connection has been closed or not established yet";
		else
		{
		    String aliasLocal	= null;
		    String aliasPeer	= null;

		    Certificate array[] = null;
		    String alias		= null;

		    // connection accepted on the TLS listen port: show own certificates
		    if(ct.getLocalAddrPort().port==listener.portListen+1)
		    {
			array	= sess.getLocalCertificates();
			alias	= "Local-";
		    }
		    else
		    {
			array	= sess.getPeerCertificates();
			alias	= "Peer-";
		    }

		    result	= KeyStoreUtil.dumpCertificates(array, alias);

		}
	    }
	    }
	    catch(Exception e){
		result	= "Error: "+e.toString();
	    }
	}
	else
	{
	    StringBuilder sb	= new StringBuilder();

	    Certificate[][] array	= TlsCommon.getCertificate();
	    String certs	= KeyStoreUtil.dumpCertificateChain(array);
	    sb.append(certs);

	    Exception ex	= TlsCommon.getException();
	    if(ex!=null)
	    {
		sb.append("Exception: ");
		sb.append(ex.toString());
	    }

	    result		= sb.toString();
	}
	return result;
    }

}
