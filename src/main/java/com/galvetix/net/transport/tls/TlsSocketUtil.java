package com.galvetix.net.transport.tls;

import com.galvetix.common.Envrnmt;
import com.galvetix.secure.KeyStoreUtil;
import com.galvetix.secure.X509NoValidationManager;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The class for creating TLS socket.
 * 
 */
public class TlsSocketUtil
{
	// TLS object
	static SSLSocketFactory	sslsfAcceptAnyCert = null;

	
    /**
     * Prepare JKS file and make a socket factory from it.
     * 
     * @param envrnmt          Environment
     * @param filePrefix       Prefix of configuration keys
     * @param strDefaultPass   default password for JKS
     * @param verifyPeer       TRUE|FALSE if peer certificates will be verified
     * @return                 SSL socket factory
     * @throws Exception
     */
    public static SSLSocketFactory createSocketFactory( Envrnmt envrnmt, String filePrefix,
                                                        String strDefaultPass, boolean verifyPeer )
        throws Exception
    {
        return (SSLSocketFactory) createFactoryObject( 0, envrnmt, filePrefix, strDefaultPass, verifyPeer );
    }
    

    /**
     * Prepare JKS file and make a server socket factory from it.
     * 
     * @param envrnmt          Environment
     * @param filePrefix       Prefix of configuration keys
     * @param strDefaultPass   default password for JKS
     * @param verifyPeer       TRUE|FALSE if peer certificates will be verified
     * @return                 SSL server socket factory
     * @throws Exception
     */
    public static SSLServerSocketFactory createServerSocketFactory( Envrnmt envrnmt, String filePrefix,
                                                                    String strDefaultPass, boolean verifyPeer )
        throws Exception
    {
        return (SSLServerSocketFactory) createFactoryObject( 1, envrnmt, filePrefix, strDefaultPass, verifyPeer );
    }

    
    /**
     * Prepare JKS file and make a socket factory from it.
     * 
     * @param nFlagObject      0:SSLSocketFactory, 1:SSLServerSocketFactory
     * @param envrnmt          Environment
     * @param filePrefix       Prefix of configuration keys
     * @param strDefaultPass   default password for JKS
     * @param verifyPeer       TRUE|FALSE if peer certificates will be verified
     * @return                 SSL socket factory
     * @throws Exception
     */
    private static Object createFactoryObject( int nFlagObject, Envrnmt envrnmt, String filePrefix,
                                               String strDefaultPass, boolean verifyPeer )
        throws Exception
    {
        String strKeyPass = envrnmt.getPassword( filePrefix + ".password" );
        
        if ( strKeyPass == null )
            throw new Exception( "No keystore password" ); 
        
        // create a keystore
        String fileJKS = envrnmt.getFilePath( "path.work", filePrefix + ".jks.file" );
        char[] chKeyPass = strKeyPass.toCharArray();
        KeyStoreUtil.doConvertToJKS( envrnmt, filePrefix, fileJKS, strDefaultPass, chKeyPass );
        
        return createFactoryObjectFromJKS( nFlagObject, fileJKS, chKeyPass, verifyPeer );
    }
    
    
    /**
     * Prepare a socket factory from JKS.
     * 
     * @param strFileJKS       File of JKS
     * @param chKeyPass        Password of JKS
     * @param verifyPeer       TRUE|FALSE if peer certificates will be verified
     * @return                 SSL socket factory
     * @throws Exception
     */
    public static SSLSocketFactory createSocketFactoryFromJKS( String strFileJKS, char[] chKeyPass,
                                                               boolean verifyPeer )
        throws Exception
    {
        return (SSLSocketFactory) createFactoryObjectFromJKS( 0, strFileJKS, chKeyPass, verifyPeer );
    }
    
    
    /**
     * Prepare a server socket factory from JKS.
     * 
     * @param strFileJKS       File of JKS
     * @param chKeyPass        Password of JKS
     * @param verifyPeer       TRUE|FALSE if peer certificates will be verified
     * @return                 SSL server socket factory
     * @throws Exception
     */
    public static SSLServerSocketFactory createServerSocketFactoryFromJKS( String strFileJKS, char[] chKeyPass,
                                                                           boolean verifyPeer )
        throws Exception
    {
        return (SSLServerSocketFactory) createFactoryObjectFromJKS( 1, strFileJKS, chKeyPass, verifyPeer );
    }


    /**
     * Prepare a socket factory from JKS.
     * 
     * @param nFlagObject      0:SSLSocketFactory, 1:SSLServerSocketFactory
     * @param strFileJKS       File of JKS
     * @param chKeyPass        Password of JKS
     * @param verifyPeer       TRUE|FALSE if peer certificates will be verified
     * @return                 SSL socket factory
     * @throws Exception       
     */
    private static Object createFactoryObjectFromJKS( int nFlagObject, String strFileJKS, char[] chKeyPass,
                                                      boolean verifyPeer )
        throws Exception
    {
        FileInputStream fisJKS = null;
        
        try
        {
            // make JSSE objects
            fisJKS = new FileInputStream( strFileJKS );
            KeyStore kstore = KeyStore.getInstance( "JKS" );
            kstore.load( fisJKS, chKeyPass );
            
            KeyManagerFactory kmf = KeyManagerFactory.getInstance( "SunX509" );
            kmf.init( kstore, chKeyPass );
            
            // make TLS object
            SSLContext ctx = SSLContext.getInstance( "TLS" );
            
            if ( verifyPeer == true )
                ctx.init( kmf.getKeyManagers(), null, null );
            else
                ctx.init( kmf.getKeyManagers(), new TrustManager[] { new X509NoValidationManager() }, null );
            
            if ( nFlagObject == 0 )
                return ctx.getSocketFactory();
            else
                return ctx.getServerSocketFactory();
        }
        finally
        {
            // close the input stream
            if ( fisJKS != null )
                fisJKS.close();
        }
    }


	/**
	 * Create connection socket for TLS client
	 * 
     * @param noVerify to specify TRUE in case of accepting any certificate.
     * @return         SSL socket
	 * @throws Exception
	 */
	public static SSLSocket createConnectionSocket( boolean noVerify )
		throws Exception
	{
		// TLS client object
		SSLSocketFactory sslsf = null;

		if ( noVerify )
		{
    		synchronized ( TlsSocketUtil.class )
    		{
    			if (sslsfAcceptAnyCert == null)
    			{
    				// the object for client w/o certificate check
    				TrustManager[] managers = new TrustManager[] { new X509NoValidationManager() };
                    SSLContext ctx;

                    ctx = SSLContext.getInstance("TLS");
                    ctx.init(null, managers, null);
                    sslsfAcceptAnyCert = ctx.getSocketFactory();
    			}
    		}   // synchronized
    		
    		sslsf = sslsfAcceptAnyCert;
		}
		else
		{
            sslsf = (SSLSocketFactory) SSLSocketFactory.getDefault();
		}

        return (SSLSocket) sslsf.createSocket();
	}
	

}
