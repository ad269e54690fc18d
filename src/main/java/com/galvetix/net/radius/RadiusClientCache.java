/*
 * Pool node that holds one RADIUS client and links to the next.
 */
package com.galvetix.net.radius;

import net.sourceforge.jradiusclient.RadiusClient;

public class RadiusClientCache
{
	public RadiusClient rc = null;
	public RadiusClientCache next = null;
}
