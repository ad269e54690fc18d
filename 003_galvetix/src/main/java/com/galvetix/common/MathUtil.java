package com.galvetix.common;

import java.math.BigInteger;

public class MathUtil
{
	public static int minPositive(int v1, int v2)
	{
		// Returns v1 only when it is positive and below v2, or v2 is not positive; otherwise v2.
		// Example: (3, -1) gives 3, (-1, 5) gives 5.
		if (v1 > 0 && (v1 < v2 || v2 <= 0)) return v1;
		return v2;
	}

	public static int minPositive(int v1, int v2, int v3)
	{
		if (v1 > 0 && (v1 < v2 || v2 <= 0) && (v1 < v3 || v3 <= 0)) return v1;
		// v3 is returned when neither v1 nor v2 qualifies.
		if (v2 > 0 && (v2 < v3 || v3 <= 0)) return v2;
		return v3;
	}

	public static String unsignedNumberString(byte[] val)
	{
		byte[] rval = new byte[val.length + 1];
		// The leading zero byte makes BigInteger read the bytes as non-negative, so {0xFF} gives
		// "255", not "-1".
		rval[0] = 0;
		System.arraycopy(val, 0, rval, 1, val.length);
		return new BigInteger(rval).toString();
	}

	public static String unsignedNumberString(byte[] val, int offset, int len)
	{
		// len is capped at the array length only; offset plus len beyond the array makes arraycopy
		// throw.
		if (len > val.length) len = val.length;
		byte[] rval = new byte[len + 1];
		rval[0] = 0;
		System.arraycopy(val, offset, rval, 1, len);
		return new BigInteger(rval).toString();
	}

	/**
		Convert byte array to long.

		@param b byte array
		@return long number
	*/
	public static long toLong(byte[] b)
	{
		// Big-endian two's complement, so {0xFF} gives -1; only the low 64 bits are kept, and an
		// empty array throws NumberFormatException.
		return (new BigInteger(b)).longValue();
	}

	/**
		Convert byte array to long.

		@param b byte array
		@param offset offset
		@param len length
		@return long number
	*/
	public static long toLong(byte[] b, int offset, int len)
	{
		if (len > b.length) len = b.length;
		byte[] rval = new byte[len];
		System.arraycopy(b, offset, rval, 0, len);
		return (new BigInteger(rval)).longValue();
	}

	/**
		Convert byte array to integer.

		@param b byte array
		@return integer number
	*/
	public static int toInteger(byte[] b)
	{
		return (new BigInteger(b)).intValue();
	}

	/**
		Convert byte array to integer.

		@param b byte array
		@param offset offset
		@param len length
		@return integer number
	*/
	public static int toInteger(byte[] b, int offset, int len)
	{
		if (len > b.length) len = b.length;
		byte[] rval = new byte[len];
		System.arraycopy(b, offset, rval, 0, len);
		return (new BigInteger(rval)).intValue();
	}

	/**
		Convert byte array to unsigned integer.

		@param b byte array
		@return unsigned integer number
	*/
	public static int toUnsignedInteger(byte[] b)
	{
		// Read as a magnitude, but intValue keeps only the low 32 bits, so {0x80, 0, 0, 0} gives
		// -2147483648.
		return (new BigInteger(1, b)).intValue();
	}

	/**
		Convert byte array to unsigned integer.

		@param b byte array
		@param offset offset
		@param len length
		@return unsigned integer number
	*/
	public static int toUnsignedInteger(byte[] b, int offset, int len)
	{
		if (len > b.length) len = b.length;
		byte[] rval = new byte[len];
		System.arraycopy(b, offset, rval, 0, len);
		return (new BigInteger(1, rval)).intValue();
	}

}
