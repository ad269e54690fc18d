package com.galvetix.net.rtp.payload;

import com.galvetix.telephony.Dtmf;

/**
 * One RFC 2833 telephone event (4 bytes: event, E/R/volume, duration).
 * dtmf is set for the DTMF events (codes 0-16), else null.
 */
public class TelephoneEvent
{
	public int		event;
	public boolean	end;
	public int		volume;
	public int		duration;	// timestamp units
	public Dtmf		dtmf	= null;

	public TelephoneEvent(byte[] data, int idx)
	{
		event = data[idx] & 0xff;
		end = (data[idx + 1] & 0x80) != 0;
		volume = data[idx + 1] & 0x3f;
		duration = (data[idx + 2] & 0xff) << 8 | data[idx + 3] & 0xff;
		if (event <= 16) {
			// 8 kHz clock: 8 timestamp units a ms
			dtmf = new Dtmf(event, duration / 8, volume);
			dtmf.srctype = 1;
		}
	}
}
