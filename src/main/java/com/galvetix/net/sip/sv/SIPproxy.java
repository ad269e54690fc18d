/*
 * Adds no behaviour to SIPsvListener; its constructor only forwards both arguments.
 */
package com.galvetix.net.sip.sv;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;

public class SIPproxy extends SIPsvListener {

public SIPproxy(Envrnmt env, Logging debug) throws Throwable {
	super(env, debug);
}

}
