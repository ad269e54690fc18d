package com.galvetix.net.sip.sv.session.plugins;

/**
 * RADIUS query class for Accounting
 */
public class RadiusAcct extends com.galvetix.net.radius.RadiusAcct
{
}
