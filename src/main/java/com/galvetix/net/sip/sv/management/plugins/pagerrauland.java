/*
 * Registers the PagerRauland management implementation under this plugin name with no added
 * behaviour.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.pager.manager.management.PagerRauland;

public class pagerrauland
	extends PagerRauland
{
	public pagerrauland()
	{
		super();
	}
}
