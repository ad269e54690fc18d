/*
 * Contract for RTP receivers started with an environment, a log and an optional sender.
 */
package com.galvetix.net.sip.ua;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;

public interface RTPreceiverBase extends RTPthreadBase
{
	public void init(Envrnmt env, Logging log, RTPsenderBase rtpSender) throws Exception;

}
