package com.galvetix.net.sip.sv.management.plugins;

/**
 * This class is same with changerole plugin
 * 
 */
public
class chnagerole extends changerole
{

}
