/*
 * Handles a license-registration request. A stored critical error becomes the message; otherwise
 * the back and rereg flags are read and licensetype must be 1 or 3, or a 404 is sent. When a ur
 * parameter is present it goes to setURString. On failure a registration error message is set; on
 * success the type is saved, login is called, and a small HTML page is written whose onload opens
 * the Login bean in the parent frame. The method returns false after sending a 404 or writing its
 * own page, and true otherwise.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.util.StringUtil;

import java.io.IOException;

public class UserRegistration extends SipAdminBase {

    public short stype;
    public boolean bBack = true;
    public boolean bRereg = false;
    
    protected boolean exec() throws IOException { 
        if ( strCriticalError.length() > 0 )
        {
            message = strCriticalError;
            return true;
        }
        
        // Only the exact text "true" sets a flag; a missing parameter or any other value leaves it
        // false.
        bBack = "true".equals( getParam( "back", "false" ) );
        bRereg = "true".equals( getParam( "rereg", "false" ) );
        
        String lst = getParam( "licensetype", "" );
        if ( lst.length() == 0 ) {
            Dump.out.error( "licensetype not found" );
            sendError( 404 );
            return false;
        }
        // Non-numeric text becomes 0, so "abc" fails the check below and gets a 404 like "2" does.
        stype = StringUtil.toShort( lst, (short)0 );
        if ( ( stype != 1 ) && ( stype != 3 ) ) {
            Dump.out.error( "licensetype error : " + stype );
            sendError( 404 );
            return false;
        }
        
        // Without ur the method only validates the type and returns true.
        String ur = getParam( "ur", null );
        if ( ur != null ) {
            if ( false == setURString (ur) ) {
            	message = ERROR_USER_REGISTRATION;
            	return true;
			}
            else {
            	// The type is saved before login and the page writes, so it stays recorded even if
            	// those later steps throw.
            	saveLicenseType(stype);
            	// login osslicense
                login( "^^^^osslicense" );
                getOutputStream()
                .write( 
                        ( "<html>" )   
                        .getBytes());
                getOutputStream()
                .write( 
                        ( "<head></head>" )   
                        .getBytes());
                getOutputStream()
                .write( 
                        ( "<body onload=\"window.open( 'gate?bean=sipadmin.web.Login', _self.parent );\" ></body>" )
                        .getBytes());
                getOutputStream()
                .write( 
                        ( "</html>" )
                        .getBytes());
                // False here, because the response has already been written.
                return false;
            }
        }
        return true;
    }

    /**
     * Records the license type the user registered for (lt in sv/tmpl/ur.properties). The type
     * in force still comes from the license file alone (readLicenseType).
     */
    protected void saveLicenseType(short type) throws IOException {
        java.util.Properties p = new java.util.Properties();
        p.setProperty("lt", String.valueOf(type));
        // Only the single "lt" key is passed for merging.
        faccess.mergeProperties(workPath() + "/sv/tmpl/ur.properties", p, "");
    }
}
