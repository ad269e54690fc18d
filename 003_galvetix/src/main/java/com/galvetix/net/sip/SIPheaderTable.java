package com.galvetix.net.sip;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Ordered list of SIPheadVal entries. Each entry keeps the name as given in key and its
 * lower-case, expanded form in name, and lookups match only on name.
 */
public class SIPheaderTable extends Vector
{
	public SIPheaderTable()
	{
		super();
	}

	public String getResponsePhrase(int codeNumber)
	{
		return SIPheader.getResponsePhrase(codeNumber);
	}

	public void add(String name, String val)
	{
		if (val != null)
		{
			String convName = convFieldName(name);
			// Only via, record-route and route are split into one entry per comma-separated piece.
			// Any other header keeps the whole string, commas included. Pieces that are empty
			// after trimming are dropped, so "a, ,b" gives two entries.
			if (val.indexOf(',') >= 0) // this header may be comma separated.
			{
				if (convName.equals("via")
					|| convName.equals("record-route")
					|| convName.equals("route"))
				{
					String[] vals = val.split(",");
					for (int i = 0; i < vals.length; ++i)
					{
						String s = vals[i].trim();
						if (s.length() > 0)
						{
							SIPheadVal hv = new SIPheadVal();
							hv.name = convName;
							hv.key = name;
							hv.val = s;
							super.add(hv);
						}
					}
					return;
				}
			}
			// others
			SIPheadVal hv = new SIPheadVal();
			hv.name = convName;
			hv.key = name;
			hv.val = val;
			super.add(hv);
		}
	}

	/**
	 * Inserts the value val at the position index in this headerTable.
	 * @param index the index at which the value must be inserted to.
	 * @param name  the header name.
	 * @param val   the value of header to be inserted.
	 */
	public void add(int index, String name, String val)
	{
		if (val != null)
		{
			String convName = convFieldName(name);
			if (val.indexOf(',') >= 0) // this header may be comma separated.
			{
				if (convName.equals("via")
					|| convName.equals("record-route")
					|| convName.equals("route"))
				{
					String[] vals = val.split(",");
					for (int i = 0; i < vals.length; ++i)
					{
						String s = vals[i].trim();
						if (s.length() > 0)
						{
							SIPheadVal hv = new SIPheadVal();
							hv.name = convName;
							hv.key = name;
							hv.val = s;
							// The index advances with each piece so the pieces keep their order:
							// "a,b" inserted at 2 puts a at 2 and b at 3.
							super.add(index++, hv);
						}
					}
					return;
				}
			}
			// others
			SIPheadVal hv = new SIPheadVal();
			hv.name = convName;
			hv.key = name;
			hv.val = val;
			super.add(index, hv);
		}
	}

    public void add(String name, String[] vals)
    {
		// A null or empty array adds nothing, and null or empty elements are skipped. add(String,
		// String) differs here, since it stores an empty string.
		if (vals != null && vals.length != 0)
		{
			String convName = convFieldName(name);
			if (convName.equals("via") ||
				convName.equals("record-route") ||
				convName.equals("route"))
			{
				for (int i = 0; i < vals.length; ++i)
				{
					if (vals[i] != null && vals[i].length() > 0)
					{
						if (vals[i].indexOf(',') >= 0) // this header may be comma separated.
						{
							String[] subvals = vals[i].split(",");
							for (int j = 0; j < subvals.length; ++j)
							{
								String s = subvals[j].trim();
								if (s.length() > 0)
								{
									SIPheadVal hv = new SIPheadVal();
									hv.name = convName;
									hv.key = name;
									hv.val = s;
									super.add(hv);
								}
							}
						}
						else
						{
							SIPheadVal hv = new SIPheadVal();
							hv.name = convName;
							hv.key = name;
							hv.val = vals[i];
							super.add(hv);
						}
					}
				}
			}
			else
			{
				for (int i = 0; i < vals.length; ++i)
				{
					if (vals[i] != null && vals[i].length() > 0)
					{
						SIPheadVal hv = new SIPheadVal();
						hv.name = convName;
						hv.key = name;
						hv.val = vals[i];
						super.add(hv);
					}
				}
			}
		}
    }

	/**
	 * Inserts the values vals at the position index in this headerTable.
	 * @param index the index at which the values must be inserted to.
	 * @param name  the header name.
	 * @param vals  the values of header to be inserted.
	 */
    public void add(int index, String name, String[] vals)
    {
		if (vals != null && vals.length != 0)
		{
			String convName = convFieldName(name);
			if (convName.equals("via") ||
				convName.equals("record-route") ||
				convName.equals("route"))
			{
				for (int i = 0; i < vals.length; ++i)
				{
					if (vals[i] != null && vals[i].length() > 0)
					{
						if (vals[i].indexOf(',') >= 0) // this header may be comma separated.
						{
							String[] subvals = vals[i].split(",");
							for (int j = 0; j < subvals.length; ++j)
							{
								String s = subvals[j].trim();
								if (s.length() > 0)
								{
									SIPheadVal hv = new SIPheadVal();
									hv.name = convName;
									hv.key = name;
									hv.val = s;
									super.add(index++, hv);
								}
							}
						}
						else
						{
							SIPheadVal hv = new SIPheadVal();
							hv.name = convName;
							hv.key = name;
							hv.val = vals[i];
							super.add(index++, hv);
						}
					}
				}
			}
			else
			{
				for (int i = 0; i < vals.length; ++i)
				{
					if (vals[i] != null && vals[i].length() > 0)
					{
						SIPheadVal hv = new SIPheadVal();
						hv.name = convName;
						hv.key = name;
						hv.val = vals[i];
						super.add(index++, hv);
					}
				}
			}
		}
    }

	/**
	 * replaces the old value which has the same name by new value.
	 * if there is no such header in this headerTable, val will add to end of this headerTable.
	 */
	public void replace(String name, String val)
	{
		if (val != null)
		{
			String convName = convFieldName(name);
			// Only the first entry of this name with a non-empty value is overwritten, and later
			// entries of the name stay. If no such entry exists, val is appended, split as add
			// does.
			for (int i = 0; i < elementCount; ++i)
			{
				SIPheadVal hv = (SIPheadVal)elementData[i];
				if ((hv != null)
					&& (convName.equals(hv.name))
					&& hv.val != null
					&& hv.val.length() > 0)
				{
					hv.val = val;
					return;
				}
			}
			add(name, val);
		}
	}

	/**
	 * @return the first header value which has the same name as <b>name</b>.
	 */
	public String get(String name)
	{
		String convName = convFieldName(name);
		for (int i = 0; i < elementCount; ++i)
		{
			SIPheadVal hv = (SIPheadVal)elementData[i];
			if ((hv != null)
				&& (convName.equals(hv.name))
				&& hv.val != null
				&& hv.val.length() > 0)
				return hv.val;
		}
		return null;
	}
    /**
     * @return the last header value which has the same name as <b>name </b>.
     */
    public String getLast(String name)
    {
		String convName = convFieldName(name);
		for (int i = elementCount - 1; i >= 0; --i)
		{
			SIPheadVal hv = (SIPheadVal)elementData[i];
			if ((hv != null)
				&& (convName.equals(hv.name))
				&& hv.val != null
				&& hv.val.length() > 0)
				return hv.val;
		}
		return null;
    }
	/**
	 * Removes all headers of the name.
	 * @return true if the header was present, false otherwise
	 */
	public boolean remove(String name)
	{
		String convName = convFieldName(name);
		boolean ret = false;
		// Walks backwards so that removing entry i does not shift entries not yet visited.
		for (int i = elementCount - 1; i >= 0; --i)
		{
			SIPheadVal hv = (SIPheadVal)elementData[i];
			if (hv != null && convName.equals(hv.name))
			{
				super.remove(i);
				ret = true;
			}
		}
		return ret;
	}
	/**
	 * Adds a header by name.
	 * val will add to the head position of headers that has same name.
	 * if there is no such header in this headerTable, val will add to end of this headerTable.
	 */
	public void insert(String name, String val)
	{
		if (val != null)
		{
			String convName = convFieldName(name);
			for (int i = 0; i < elementCount; ++i)
			{
				SIPheadVal hv = (SIPheadVal)elementData[i];
				// Matches on name alone, so an entry with an empty value still marks the insertion
				// point.
				if ((hv != null) && (convName.equals(hv.name)))
				{
					add(i, name, val);
					return;
				}
			}
			add(name, val);
		}
	}
	/**
	 * discards the first header of the <b>name </b>.
	 * @return the value of the next header of the same name, null if none.
	 */
	public String discard(String name)
	{
		String convName = convFieldName(name);
		for (int i = 0; i < elementCount; ++i)
		{
			SIPheadVal hv = (SIPheadVal)elementData[i];
			if ((hv != null)
				&& (convName.equals(hv.name)))
			{
				// After removal, slot i holds the former next entry, so the scan goes on from i
				// without skipping it.
				super.remove(i);
				for (; i < elementCount; ++i)
				{
					hv = (SIPheadVal)elementData[i];
					if ((hv != null)
						&& (convName.equals(hv.name))
						&& hv.val != null
						&& hv.val.length() > 0)
						return hv.val;
				}
				return null;
			}
		}
		return null;
	}
	/**
	 * discards the last header of the <b>name </b>.
	 * @return the value of the previous header of the same name, null if none.
	 */
	public String discardLast(String name)
	{
		String convName = convFieldName(name);
		for (int i = elementCount - 1; i >= 0; --i)
		{
			SIPheadVal hv = (SIPheadVal)elementData[i];
			if ((hv != null)
				&& (convName.equals(hv.name)))
			{
				// Slot i now holds the entry that followed the removed one, or null if that one
				// was last. Neither can match the name, so the scan in effect resumes one below.
				super.remove(i);
				for (; i >= 0; --i)
				{
					hv = (SIPheadVal)elementData[i];
					if ((hv != null)
						&& (convName.equals(hv.name))
						&& hv.val != null
						&& hv.val.length() > 0)
						return hv.val;
				}
				return null;
			}
		}
		return null;
	}
	/**
	 * Gets the header list that has same name as <b>name</b>.
	 * @return the String array of headers if exist. null if nothing found.
	 */
	public String[] getArray(String name)
	{
		String convName = convFieldName(name);
		ArrayList list = new ArrayList();
		for (int i = 0; i < elementCount; ++i)
		{
			SIPheadVal hv = (SIPheadVal)elementData[i];
			if ((hv != null)
				&& (convName.equals(hv.name))
				&& hv.val != null
				&& hv.val.length() > 0)
				list.add(hv.val);
		}
		// No match gives null, not an empty array.
		if (list.size() > 0)
		{
			String[] ret = new String[list.size()];
			list.toArray(ret);
			return ret;
		}
		return null;
	}
	/**
     * Gets the header list that has same name as <b>name</b> in reverse order.
     * @return the String array of headers if exist. null if nothing found.
	 */
	public String[] getArrayReverse(String name)
	{
		String convName = convFieldName(name);
		ArrayList list = new ArrayList();
		for (int i = elementCount - 1; i >= 0; --i)
		{
			SIPheadVal hv = (SIPheadVal)elementData[i];
			if ((hv != null)
				&& (convName.equals(hv.name))
				&& hv.val != null
				&& hv.val.length() > 0)
				list.add(hv.val);
		}
		if (list.size() > 0)
		{
			String[] ret = new String[list.size()];
			list.toArray(ret);
			return ret;
		}
		return null;
	}
	public SIPheaderTable duplicate()
	{
		SIPheaderTable clone = new SIPheaderTable();
		for (int i = 0; i < elementCount; ++i)
		{
			SIPheadVal hv = (SIPheadVal)elementData[i];
			if (hv != null)
			{
				// Uses Vector's add(Object), so entries carry over one for one without being split
				// again.
				clone.add(hv.duplicate());
			}
		}
		return clone;
	}

	public static String convFieldName(String name)
	{
		// Lower-cases the name and expands one-letter compact forms, so "V" becomes "via" and
		// "Content-Type" becomes "content-type". Other single letters stay as they are. A null
		// name throws NullPointerException.
		String convName = name.toLowerCase();
		if (convName.length() == 1)
		{
			// expand compact header forms
			char ch = convName.charAt(0);
			if (ch == 'v')			convName = "via";
			else if (ch == 'f')		convName = "from";
			else if (ch == 't')		convName = "to";
			else if (ch == 'm')		convName = "contact";
			else if (ch == 'i')		convName = "call-id";
			else if (ch == 'c')		convName = "content-type";
			else if (ch == 'l')		convName = "content-length";
			else if (ch == 'r')		convName = "refer-to";
			else if (ch == 'o')		convName = "event";
			else if (ch == 'u')		convName = "allow-events";
			else if (ch == 'k')		convName = "supported";
			else if (ch == 'x')		convName = "session-expires";
			else if (ch == 's')		convName = "subject";
			else if (ch == 'e')		convName = "content-encoding";
		}
		return convName;
	}

	public Object[] getArray() {
		// Returns the Vector's own backing array, not a copy. It may be longer than the table, so
		// read only the first getArrayCount() slots.
		return elementData;
	}

	public int getArrayCount() {
		return elementCount;
	}
}
