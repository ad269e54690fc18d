/*
 * Registers the Pager management implementation under this plugin name with no added behaviour.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.pager.manager.management.Pager;

public class pager
	extends Pager
{
	public pager()
	{
		super();
	}
}
