/*
 * Gives lazy text access to the range idxBegin to idxEnd of a JsonByteParser's input. getString
 * decodes the range once through parser.substring, passing the escape flag, and caches the result
 * under synchronization. getOriginalString re-reads the raw range on every call, without
 * unescaping. A negative index makes both methods return null.
 */
package com.galvetix.format.json;

public class JsonString
{
	protected JsonByteParser parser = null;
	public int idxBegin = -1;
	public int idxEnd = -1;
	protected boolean bEscaped = false;
	protected String str = null;

	protected JsonString(JsonByteParser parser, int idxBegin, int idxEnd, boolean bEscaped) {
		this.parser = parser;
		this.idxBegin = idxBegin;
		this.idxEnd = idxEnd;
		this.bEscaped = bEscaped;
	}
	
	public synchronized String getString() throws Exception
	{
		if (idxBegin >= 0 && idxEnd >= 0)
		{
			if (str == null)
				str = parser.substring(idxBegin, idxEnd, bEscaped);

			return str;
		}
		else
			return null;
	}

	public String toString() {
		try {
			return getString();
		}
		catch (Exception e) {
			return null;
		}
	}

	public String getOriginalString() throws Exception
	{
		if (idxBegin >= 0 && idxEnd >= 0)
			return parser.substring(idxBegin, idxEnd, false);
		else
			return null;
	}
}
