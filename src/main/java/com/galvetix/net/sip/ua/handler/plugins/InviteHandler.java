package com.galvetix.net.sip.ua.handler.plugins;

import com.galvetix.net.sip.ua.SIPhandler;

/**
 * Call Session handler.
 */
public class InviteHandler extends SIPhandler {
}
