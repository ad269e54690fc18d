/*
 * Validates the licensetype parameter for the registration frame and stores it in stype, accepting
 * only 1 or 2, unlike UserRegistration, which accepts 1 or 3. A stored critical error becomes the
 * message and returns true. A missing or invalid type sends a 404 and returns false.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.util.StringUtil;

import java.io.IOException;

public class UserRegistrationFrame extends SipAdminBase {

    public short stype;
    
    protected boolean exec() throws IOException { 
    	
        if ( strCriticalError.length() > 0 )
        {
            message = strCriticalError;
            return true;
        }
        
        String lst = getParam( "licensetype", "" );
        if ( lst.length() == 0 ) {
            Dump.out.error( "licensetype not found" );
            sendError( 404 );
            return false;
        }
        // Unparseable text becomes 0 and is then rejected with a 404.
        stype = StringUtil.toShort( lst, (short)0 );
        if ( ( stype != 1 ) && ( stype != 2 ) ) {
            Dump.out.error( "licensetype error : " + stype );
            sendError( 404 );
            return false;
        }
        
        return true;
    }
}
