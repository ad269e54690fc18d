/*
 * Holds process-wide TLS server state: one shared server socket factory built from a JKS key
 * store, the server certificate chains read from that store, the last exception from socket
 * creation, and a counter of extra connections with an optional limit. createServerSocket builds
 * the factory and loads the certificates only on its first successful pass, under the class lock,
 * with KeyStoreUtil preparing the JKS file first. Every call then returns a new unbound
 * SSLServerSocket, which configureServerSocket adjusts from keys under a caller-given prefix.
 * getWarning reads the certificates loaded by createServerSocket and returns null before they
 * exist. setControl switches the connection limit and cipher suite handling.
 */
package com.galvetix.net.transport.tls;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.secure.KeyStoreUtil;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * The class for management of shared data of TLS connection objects.
 * 
 */
public class TlsCommon
{
    // default Files for creating JKS
    private static final String DEFAULT_FILE_JKS = "key/keystore.jks";
    /**
     * Relative default paths, written into the configuration by createServerSocket only when the
     * matching keys are absent.
     */
    private static final String DEFAULT_FILE_PKCS12 = "key/keystore.p12";
    private static final String DEFAULT_FILE_KEY = "key/server.key";
    private static final String DEFAULT_FILE_CERT = "key/server.crt";

    // certificate list
    private static Certificate[][] arrCertServer = null;
    
    // last exception of server socket creation
    private static Exception exception = null;
    
    // exception control
    private static boolean flagExControlLimit = true;
    /**
     * Bit value 2 of setControl, read by configureServerSocket when it selects cipher suites.
     */
    private static boolean flagExControlCipherSuite = false;
    
    // control of TLS connection
    private static final int MAX_EX_CONNECTIONS = 1000;
    /**
     * Read and changed only inside the synchronized counter methods, so these share the class lock
     * with createServerSocket and getWarning.
     */
    private static int cntExConnection = 0;
    
    // TLS object for server
    static SSLServerSocketFactory sslsvsfServer = null;
    
    
    /**
     * Bit value 1 turns on the limit and bit value 2 the cipher suite control, so flags 3 sets
     * both and flags 0 clears both, including the limit that starts on by default.
     */
    public static void setControl( int flags )
    {
        flagExControlLimit = ( flags & 1 ) == 1;
        flagExControlCipherSuite = ( flags & 2 ) == 2;
    }
    
    
    /**
     * With the limit on, the first 1000 calls succeed while no decrements happen and the 1001st
     * throws TlsExException without changing the counter; with the limit off, the call never
     * throws.
     */
    public static synchronized void doIncrementCounter()
        throws Exception
    {
        // Too many connections?
        if ( flagExControlLimit == true && cntExConnection >= MAX_EX_CONNECTIONS )
            throw new TlsExException( "Reached the limit." );
        
        // update counter
        ++cntExConnection;
    }


    /**
     * Has no lower bound, so each call must match an earlier successful doIncrementCounter.
     */
    public static synchronized void doDecrementCounter()
    {
        --cntExConnection;
    }
    
    
    public static synchronized int doGetCounter()
    {
        return cntExConnection;
    }
    

    /**
     * Returns the exception most recently stored by createServerSocket, or null if none failed; a
     * later success does not clear it.
     */
    public static synchronized Exception getException()
    {
        return exception;
    }


    /**
     * Returns the certificate chain array.
     * 
     * @return The certificate chain array
     */
    public static Certificate[][] getCertificate()
    {
        // Null until createServerSocket has loaded certificates; the stored array itself is
        // returned, not a copy.
        return arrCertServer;
    }
    
    
    /**
     * Dump TLS information of the SSL server socket
     * 
     * @param sssSocket  SSL server socket
     * @return           Text of dump
     */
    public static String dumpTLSinfo( SSLServerSocket sssSocket )
    {
        // Appends four sections in fixed order: supported suites, enabled suites, supported
        // protocols, enabled protocols.
        StringBuilder sb = new StringBuilder();
        
        sb.append( dumpList( "TLS-common: SupportedCipherSuites",  sssSocket.getSupportedCipherSuites() ) );
        sb.append( dumpList( "TLS-common: EnabledCipherSuites",  sssSocket.getEnabledCipherSuites() ) );
        sb.append( dumpList( "TLS-common: SupportedProtocols",  sssSocket.getSupportedProtocols() ) );
        sb.append( dumpList( "TLS-common: EnabledProtocols",  sssSocket.getEnabledProtocols() ) );
        
        return sb.toString();
    }
    
    
    /**
     * For example, a two-entry list gives a header "title (2) ====…", each entry on its own line
     * indented two spaces, then a closing rule; an empty list gives just the "(0)" header and the
     * rule.
     */
    private static String dumpList( String title, String[] list )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( title );
        sb.append( " (" );
        sb.append( list.length );
        sb.append( ") =========================\n" );
        for ( int i = 0; i < list.length; ++i )
        {
            sb.append( "  " );
            sb.append( list[i] );
            sb.append( '\n' );
        }
        sb.append( "============================================\n" );
        
        return sb.toString();
    }


    /**
     * Create a server socket.
     * 
     * @param envrnmt  Envrnmt object with TLS configuration
     * @param logging  Logging object for debug
     * @return A server socket
     * @throws Exception
     */
    public static SSLServerSocket createServerSocket( Envrnmt envrnmt, Logging logging )
        throws Exception
    {
        // Stays null only when an exception is thrown, because the catch block rethrows.
        SSLServerSocket sssSocket = null;
    
        try
        {
            // begin exclusive control
            synchronized ( TlsCommon.class )
            {
                // create server socket factory
                if ( sslsvsfServer == null )
                {
                    // set file names if necessary
                    envrnmt.setStrIfNotExist( "net.keystore.p12.file", DEFAULT_FILE_PKCS12 );
                    envrnmt.setStrIfNotExist( "net.keystore.key.file", DEFAULT_FILE_KEY );
                    envrnmt.setStrIfNotExist( "net.keystore.cert.file", DEFAULT_FILE_CERT );
                    
                    // make JKS key store
                    String strPassword = envrnmt.getPassword( "net.keystore.jks.password", "PLACEHOLDER_KEYSTORE_PASSWORD" );
                    // The same char array is passed both to the conversion and to opening the
                    // store, so both use one password.
                    char[] pass = strPassword.toCharArray();
                    String fileJKS = envrnmt.getFilePath( "path.work", "net.keystore.jks.file", DEFAULT_FILE_JKS );
                    // The returned code only changes the log text: 2 adds a PKCS#12 note, 3 adds a
                    // key/certificate note, and any other value adds nothing.
                    int ret = KeyStoreUtil.doConvertToJKS( envrnmt, "net.keystore", fileJKS, "PLACEHOLDER_KEYSTORE_PASSWORD", pass );
                    
                    if ( logging != null )
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append( "TLS-common: " );
                        sb.append( "JKS-file: " );
                        sb.append( fileJKS );
                        
                        if ( ret == 2 )
                            sb.append( " (Converted from PKCS#12)" );
                        else if ( ret == 3 )
                            sb.append( " (Converted from Key/Certificate)" );
                        
                        logging.filewriteln( sb.toString() );
                    }
                    
                    // Passing true leaves the trust managers null in TlsSocketUtil, so the
                    // SSLContext falls back to its default trust.
                    sslsvsfServer = TlsSocketUtil.createServerSocketFactoryFromJKS( fileJKS, pass, true );
                    
                    // load server certificates
                    arrCertServer = KeyStoreUtil.loadCertificate( fileJKS, strPassword );
                    
                    if ( arrCertServer == null || arrCertServer.length == 0 )
                        throw new Exception( "No valid server certificates in JKS file" );
                    
                    // print cert data for debug
                    if ( logging != null )
                    {
                        logging.filewriteln( "TLS-common: " + "Server Certificates ===================================" );
                        logging.filewrite( KeyStoreUtil.dumpCertificateChain(arrCertServer) );
                        logging.filewriteln( "============================================\n\n" );
                    }
                }
            }   // synchronized

            // create default
            sssSocket = (SSLServerSocket) sslsvsfServer.createServerSocket();
        }
        catch ( Exception ex )
        {
            if ( logging != null )
                logging.filewriteln( "TLS-common: " + "error: " + ex.toString() );
            
            synchronized ( TlsCommon.class )
            {
                // Stored under the class lock to match the synchronized getException.
                exception = ex;
            }
            
            // Rethrows the same exception object, so callers see the original type and message.
            throw ( ex );
        }
        
        return sssSocket;
    }
    
    
    /**
     * Set TLS configuration of the server socket from an Envrnmt object.
     * 
     * @param envrnmt  Environment object
     * @param key      Key of properties
     * @param sssSocket_  TLS configuration of server socket
     * @throws Exception 
     */
    public static void configureServerSocket( Envrnmt envrnmt, String key, SSLServerSocket sssSocket_ )
        throws Exception
    {
        // Reads prefix.ciphersuite.1, .2, … until the first missing index, so a gap ends the list:
        // with .1 and .3 set, only .1 is read.
        String strEnabledCipherSuites = envrnmt.getStrTrim( key + ".ciphersuite." + "1" );
        boolean flagCipherSuitesSet = false;
        
        if ( strEnabledCipherSuites != null )
        {
            // make a list
            List<String> list = new ArrayList<String>();
            for ( int i = 1; strEnabledCipherSuites != null; ++i )
            {
                // exclude if this control is necessary
                if ( ! flagExControlCipherSuite || strEnabledCipherSuites.toUpperCase().indexOf( "EXPORT" ) >= 0 )
                    list.add( strEnabledCipherSuites );
                
                strEnabledCipherSuites = envrnmt.getStrTrim( key + ".ciphersuite." + ( i + 1 ) );
            }
            
            // If no entry was added, the socket keeps its current enabled suites.
            if ( list.size() > 0 )
            {
                // convert list to array
                String[] arr = new String[list.size()];
                list.toArray( arr );
                
                // set
                sssSocket_.setEnabledCipherSuites( arr );
                flagCipherSuitesSet = true;
            }
        }
        
        //  TLS extension
        if ( flagExControlCipherSuite && ! flagCipherSuitesSet )
        {
            // build a list
            String[] support = sssSocket_.getSupportedCipherSuites();
            List<String> list = new ArrayList<String>();
            
            for ( String suite : support )
            {
                // keep only EXPORT cipher suites
                if ( suite.toUpperCase().indexOf( "EXPORT" ) >= 0 )
                    list.add( suite );
            }
            
            if ( list.size() > 0 )
            {
                // convert list to array
                String[] arr = new String[list.size()];
                list.toArray( arr );
                
                // set
                sssSocket_.setEnabledCipherSuites( arr );
            }
        }

        // Enable only the protocols you want
        String strEnabledProtocols = envrnmt.getStrTrim(key + ".protocol." + "1");
        
        // Every configured protocol is kept in index order; for example, .protocol.1=TLSv1.2 and
        // .protocol.2=TLSv1.3 enable exactly those two. A gap in the indexes ends the list, as
        // with cipher suites.
        if (strEnabledProtocols != null)
        {
            // make a list
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 1; strEnabledProtocols != null; i++)
            {
                list.add(strEnabledProtocols);
                strEnabledProtocols = envrnmt.getStrTrim(key + ".protocol." + (i + 1));
            }
            
            if ( list.size() > 0 )
            {
                // convert list to array
                String[] arr = new String[list.size()];
                list.toArray( arr );
                
                // set
                sssSocket_.setEnabledProtocols(arr);
            }
        }

        // Passes the socket's current setting as the second argument to StrUtil.detectFlag, and
        // leaves the setting untouched when the key is absent.
        String strEnabledSessionCreation = envrnmt.getStrTrim(key + ".sessioncreation");
        
        if (strEnabledSessionCreation != null)
            sssSocket_.setEnableSessionCreation(
                StrUtil.detectFlag(strEnabledSessionCreation, sssSocket_.getEnableSessionCreation()) );
            
        // Compared case-insensitively; only "need" or "want" changes the socket, and any other
        // value is ignored. In JSSE, setting either one replaces the other.
        String strClientAuth = envrnmt.getStrTrim(key + ".clientauth");
        if (strClientAuth != null)
        {
            strClientAuth = strClientAuth.toLowerCase();
            
            if (strClientAuth.equals("need"))
                sssSocket_.setNeedClientAuth(true);
            else if (strClientAuth.equals("want"))
                sssSocket_.setWantClientAuth(true);
        }

        // Handled the same way as session creation, starting from the socket's current client
        // mode.
        String strUseClientMode = envrnmt.getStrTrim(key + ".clientmode");
        
        if (strUseClientMode != null)
            sssSocket_.setUseClientMode(
                StrUtil.detectFlag(strUseClientMode, sssSocket_.getUseClientMode()) );
    }


    /**
     * Builds one line of warnings about server certificates that are expired or expire within two
     * weeks.
     */
    static synchronized public String getWarning()
    {
        if ( arrCertServer == null )
            return null;
        
        StringBuilder sb = new StringBuilder();
        long timeNow = System.currentTimeMillis();

        // Checks every certificate in every chain, not only the leaf.
        for ( Certificate[] arr : arrCertServer )
        {
            for ( Certificate cert : arr )
            {
                // ignore unknown type
                if ( cert instanceof X509Certificate == false )
                    continue;
                
                // valid period
                X509Certificate x509cert = ((X509Certificate) cert);
                long time = x509cert.getNotAfter().getTime();
                
                // Expired when notAfter is before now; otherwise a warning is given when fewer
                // than 14*24*3600*1000 = 1,209,600,000 ms remain, where the L suffix keeps the
                // product in long arithmetic. For example, notAfter 3 days ahead adds "will be
                // expired after" with that span. In both branches a certificate without a common
                // name is left out.
                if ( time < timeNow )
                {
                    String strCN =KeyStoreUtil.getCommonName( x509cert );
                    
                    if ( strCN != null )
                    {
                        sb.append( "CN=" );
                        sb.append( strCN );
                        sb.append( " was expired on " );
                        sb.append( StrDate.dateSimple( time ) );
                        sb.append( ".  " );
                    }
                }
                else if ( ( time - timeNow ) < (14 * 24 * 3600 * 1000L) ) // 2weeks
                {
                    String strCN =KeyStoreUtil.getCommonName( x509cert );
                    
                    if ( strCN != null )
                    {
                        sb.append( "CN=" );
                        sb.append( strCN );
                        sb.append( " will be expired after " );
                        sb.append( StrDate.timeLength( time - timeNow ) );
                        sb.append( ".  " );
                    }
                }
            }
        }
        
        // Null when no certificate produced text; otherwise the text gets the "cert: " prefix.
        if ( sb.length() == 0 )
            return null;
        
        // build result
        sb.insert( 0, "cert: " );
        return sb.toString();
    }
}
