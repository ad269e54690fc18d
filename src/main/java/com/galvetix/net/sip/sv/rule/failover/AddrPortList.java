package com.galvetix.net.sip.sv.rule.failover;

import com.galvetix.net.AddrPort;

import java.util.ArrayList;

/**
 * The target list of a rule: the addresses a request may be sent to, in order of preference.
 */
public class AddrPortList extends ArrayList<AddrPort> {
}
