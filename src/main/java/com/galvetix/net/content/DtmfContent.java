package com.galvetix.net.content;

import com.galvetix.telephony.Dtmf;

/**
 * A content that carries one DTMF event (SIP INFO bodies).
 */
public interface DtmfContent
{
	public Dtmf getDtmf();

	public void setDtmf(Dtmf dtmf) throws Exception;
}
