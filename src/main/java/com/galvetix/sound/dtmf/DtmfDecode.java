package com.galvetix.sound.dtmf;

import com.galvetix.sound.UlawUtil;

/**
 * DtmfDec fed with µ-law bytes. The settings come as DtmfDecoderJava reads them from the
 * properties: dB values as they are, ratios (snr, cnr, str, snr1, cnr1) in thousandths,
 * energies as they are. Samples are converted to the 0-255 form centred on 127 and handed on
 * in blocks of at least SIL_AVERAGE samples, which DtmfDec.Analyze needs.
 */
public class DtmfDecode extends DtmfDec
{
	private short[]	pending	= new short[1024];
	private int		cntPending	= 0;

	public DtmfDecode(int amp, int snr, int cnr, int str, int fsr,
					  int echo, double signalOccupyRatio, int tst, int sigint, int total,
					  int cnoise, int signal, int snr1, int cnr1)
	{
		m_AMP = amp;
		m_SNR = snr / 1000.0;
		m_CNR = cnr / 1000.0;
		m_STR = str / 1000.0;
		m_FSR = fsr;
		m_Echo = echo;
		m_SignalOccupyRatio = signalOccupyRatio;
		m_TST = tst;
		m_SigInt = sigint;
		m_Total = total;
		m_CNOISE = cnoise;
		m_Signal = signal;
		m_SNR1 = snr1 / 1000.0;
		m_CNR1 = cnr1 / 1000.0;
		ResetParams();
		ClearSignalBuff();
	}

	/** Analyze len µ-law bytes from off */
	public void Analyze(byte[] buf, int off, int len)
	{
		if (cntPending + len > pending.length) {
			short[] n = new short[Math.max(pending.length * 2, cntPending + len)];
			System.arraycopy(pending, 0, n, 0, cntPending);
			pending = n;
		}
		for (int i = 0; i < len; i++) {
			pending[cntPending++] = (short)(UlawUtil.ulawToPcm2(buf[off + i]) & 0xff);
		}
		if (cntPending >= SIL_AVERAGE) {
			Analyze(pending, cntPending);
			cntPending = 0;
		}
	}
}
