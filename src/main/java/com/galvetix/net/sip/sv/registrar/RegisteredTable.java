/*
 * Keeps registration records in a Vector used as a recency-ordered cache. Lookups prune expired
 * records while scanning from the back, and a hit is moved to the end, so the front holds the
 * least recently used entries. removeCacheNotAwake evicts from that front, and reviewExpire drops
 * all expired records in one pass.
 */
package com.galvetix.net.sip.sv.registrar;

import java.util.Vector;

public class RegisteredTable extends Vector
{
	/**
	 * Removes every live record matching target; a null urlAlias or urlOriginal in target matches
	 * any value. Expired records are purged on the way, and true is returned only if a live match
	 * was removed. Scanning backward keeps removals from shifting unvisited entries.
	 */
	public boolean remove(RegisteredRecord target)
	{
		RegisteredRecord record;
		long tick;
		boolean result = false;

		tick = System.currentTimeMillis();
		for (int i = elementCount - 1; i >= 0; i--)
		{
			record = (RegisteredRecord) elementData[i];
			if (record != null)
			{
				// Expiry example: timeUpdate 1000000 ms and expires 3600 s give a deadline of
				// 4600000 ms.
				if (tick < record.timeUpdate + record.expires * 1000)
				{
					if ((target.urlAlias == null || target.urlAlias.equals(record.urlAlias))
							&& (target.urlOriginal == null || target.urlOriginal
									.equals(record.urlOriginal)))
					{
						super.remove(record);
						result = true;
					}
				}
				else
				{
					super.remove(record);
				}
			}
		}
		return result;
	}

	public RegisteredRecord lookup(String urlAlias)
	{
		RegisteredRecord record;
		long tick;

		tick = System.currentTimeMillis();
		for (int i = elementCount - 1; i >= 0; i--)
		{
			record = (RegisteredRecord) elementData[i];
			if (record != null)
			{
				if (tick < record.timeUpdate + record.expires * 1000)
				{
					if (record.urlAlias.equals(urlAlias))
					{
						// Moving the hit to the end marks it most recently used; returning at once
						// avoids iterating over the changed Vector.
						super.remove(record);
						add(record);
						return record;
					}
				}
				else
				{
					super.remove(record);
				}
			}
		}
		return null;
	}

	public RegisteredRecord lookupByContact(String urlOriginal)
	{
		RegisteredRecord record;
		long tick;

		tick = System.currentTimeMillis();
		for (int i = elementCount - 1; i >= 0; i--)
		{
			record = (RegisteredRecord) elementData[i];
			if (record != null)
			{
				if (tick < record.timeUpdate + record.expires * 1000)
				{
					if (record.urlOriginal.equals(urlOriginal))
					{
						super.remove(record);
						add(record);
						return record;
					}
				}
				else
				{
					super.remove(record);
				}
			}
		}
		return null;
	}

	/**
	 * Evicts the first non-awake record, which is the least recently looked up, and returns false
	 * if every record is awake.
	 */
	public boolean removeCacheNotAwake()
	{
		RegisteredRecord record;

		for (int i = 0; i < elementCount; i++)
		{
			record = (RegisteredRecord) elementData[i];
			if (record != null && !record.bAwake)
			{
				super.remove(record);
				return true;
			}
		}
		return false;
	}

	public void reviewExpire()
	{
		RegisteredRecord record;
		long tick;

		tick = System.currentTimeMillis();
		for (int i = elementCount - 1; i >= 0; i--)
		{
			record = (RegisteredRecord) elementData[i];
			if (record != null
					&& tick >= record.timeUpdate + record.expires * 1000)
			{
				super.remove(record);
			}
		}
	}
}
