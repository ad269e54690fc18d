package com.galvetix.sound.dtmf;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Real FFT for DtmfDec. rdft(n, 1, a, ip, w) replaces a[0..n-1] by its spectrum:
 * a[2k] = Re X[k], a[2k+1] = Im X[k] (0 &lt; k &lt; n/2), a[0] = X[0], a[1] = X[n/2];
 * isgn -1 is the inverse (scaled by n/2 as the forward's counterpart). The work is done by
 * JTransforms; ip and w are work areas of the caller and are not needed here.
 */
public class Ff4g
{
	private static DoubleFFT_1D	fft;
	private static int	fftSize;

	public static synchronized void rdft(int n, int isgn, double[] a, int[] ip, double[] w)
	{
		if (fft == null || fftSize != n) {
			fft = new DoubleFFT_1D(n);
			fftSize = n;
		}
		if (isgn >= 0) {
			fft.realForward(a);
		} else {
			fft.realInverse(a, false);
			for (int i = 0; i < n; i++) a[i] *= 0.5;
		}
	}
}
