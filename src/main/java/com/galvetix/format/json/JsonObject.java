/*
 * Turns Java values into JSON text by appending to one shared StringBuilder. A JsonObject pairs an
 * optional key with a value. toJson writes the key followed by a colon, then hands the value to
 * convObjToString, which picks the output form from the value's runtime type. Nested JsonObjects,
 * maps, arrays and lists recurse back through toJson, deployMapAsObject or convObjToString, so the
 * whole tree builds a single string. The escape methods quote-escape string values and map keys.
 */
package com.galvetix.format.json;

import java.util.List;
import java.util.Map;

public class JsonObject
{
	/**
	 * Key written before the value; toJson skips the key prefix when this is null.
	 */
	protected String name = null;
	/**
	 * Kept as Object (primitives autoboxed) so convObjToString can choose the output form by
	 * runtime type.
	 */
	protected Object obj = null;
	
	/**
	 * Leaves obj null, so the result serializes as "name":null.
	 */
	public JsonObject(String name)
	{
		this.name = name;
	}
	
	public JsonObject(String name, String obj)
	{
		this.name = name;
		this.obj = obj;
	}
	
	public JsonObject(String name, int obj)
	{
		this.name = name;
		this.obj = obj;
	}

	public JsonObject(String name, long obj)
	{
		this.name = name;
		this.obj = obj;
	}

	public JsonObject(String name, double obj)
	{
		this.name = name;
		this.obj = obj;
	}

	public JsonObject(String name, boolean obj)
	{
		this.name = name;
		this.obj = obj;
	}

	/**
	 * A nested JsonObject gets its own braces: new JsonObject("a", new JsonObject("b",
	 * 1)).toJson() yields "a":{"b":1}.
	 */
	public JsonObject(String name, JsonObject obj)
	{
		this.name = name;
		this.obj = obj;
	}

	public JsonObject(String name, Map obj)
	{
		this.name = name;
		this.obj = obj;
	}

	public JsonObject(String name, Object[] obj)
	{
		this.name = name;
		this.obj = obj;
	}
	
	public JsonObject(String name, List obj)
	{
		this.name = name;
		this.obj = obj;
	}
	
	/**
	 * The top-level pair is not wrapped in braces, so new JsonObject("n", 5).toJson() returns
	 * "n":5, which is a member fragment rather than a full document.
	 */
	public String toJson() throws Exception
	{
		return JsonObject.toJson(this.name, this.obj);
	}
	
	/**
	 * With no key only the value is written, for example toJson(5) returns 5.
	 */
	public static String toJson(Object obj) throws Exception
	{
		return JsonObject.toJson(null, obj);
	}
	
	public static String toJson(String name, Object obj) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		JsonObject.toJson(name, obj, sb);
		return sb.toString();
	}
	
	/**
	 * The name is appended exactly as given; map keys arrive here already escaped by
	 * deployMapAsObject.
	 */
	public static void toJson(String name, Object obj, StringBuilder sb) throws Exception
	{
		if (name != null)
		{
			sb.append("\"");
			sb.append(name);
			sb.append("\":");
		}

		convObjToString(obj, sb);
	}

	/**
	 * Null becomes the literal null. Types not matched below fall through to toString() without
	 * quotes, so a Float 1.5 is written as 1.5 and a Character as its bare letter.
	 */
	protected static void convObjToString(Object obj, StringBuilder sb) throws Exception
	{
		if (obj == null)
		{
			sb.append("null");
		}
		else if (obj instanceof String)
		{
			sb.append("\"");
			JsonObject.escape((String)obj, sb);
			sb.append("\"");
		}
		else if (obj instanceof JsonString)
		{
			sb.append("\"");
			sb.append(((JsonString)obj).getOriginalString());
			sb.append("\"");
		}
		else if (obj instanceof java.lang.Integer)
			sb.append(((Integer)obj).intValue());
		else if (obj instanceof java.lang.Long)
			sb.append(((Long)obj).longValue());
		else if (obj instanceof java.lang.Double)
			sb.append(((Double)obj).doubleValue());
		else if (obj instanceof java.lang.Boolean)
			sb.append(((Boolean)obj).booleanValue());
		else if (obj instanceof JsonObject)
		{
			sb.append('{');
			JsonObject.toJson(((JsonObject)obj).name, ((JsonObject)obj).obj, sb);
			sb.append('}');
		}
		else if (obj instanceof Map)
			deployMapAsObject(sb, (Map)obj);
		else if (obj instanceof Object[])
		{
			// Empty arrays are handled first because every typed branch below reads ret[last]
			// after its loop, which would throw for length 0.
			if (((Object[])obj).length == 0)
				sb.append("[]");
			else if (obj instanceof String[])
			{
				// Each typed branch follows the same pattern: the loop writes the first length-1
				// elements, each followed by a separator, and the last element closes with ']'.
				// This avoids a trailing comma, and nulls print as null. For example, {"a", null,
				// "b"} gives ["a", null,"b"].
				int cnt;
				sb.append('[');
				String[] ret = (String[])obj;
				int last = ret.length - 1;
				for (cnt = 0; cnt < last; cnt++)
				{
					if (ret[cnt] != null)
					{
						sb.append("\"");
						JsonObject.escape(ret[cnt], sb);
						sb.append("\", ");
					}
					else
						sb.append("null,");
				}
				if (ret[cnt] != null)
				{
					sb.append("\"");
					JsonObject.escape(ret[cnt], sb);
					sb.append("\"]");
				}
				else
					sb.append("null]");
			}
			else if (obj instanceof java.lang.Integer[])
			{
				int cnt;
				sb.append('[');
				Integer[] ret = (Integer[])obj;
				int last = ret.length - 1;
				for (cnt = 0; cnt < last; cnt++)
				{
					if (ret[cnt] != null)
					{
						sb.append(ret[cnt].intValue());
						sb.append(',');
					}
					else
						sb.append("null,");
				}
				if (ret[cnt] != null)
				{
					sb.append(ret[cnt].intValue());
					sb.append(']');
				}
				else
					sb.append("null]");
			}
			else if (obj instanceof java.lang.Long[])
			{
				int cnt;
				sb.append('[');
				Long[] ret = (Long[])obj;
				int last = ret.length - 1;
				for (cnt = 0; cnt < last; cnt++)
				{
					if (ret[cnt] != null)
					{
						sb.append(ret[cnt].longValue());
						sb.append(',');
					}
					else
						sb.append("null,");
				}
				if (ret[cnt] != null)
				{
					sb.append(ret[cnt].longValue());
					sb.append(']');
				}
				else
					sb.append("null]");
			}
			else if (obj instanceof java.lang.Double[])
			{
				int cnt;
				sb.append('[');
				Double[] ret = (Double[])obj;
				int last = ret.length - 1;
				for (cnt = 0; cnt < last; cnt++)
				{
					if (ret[cnt] != null)
					{
						sb.append(ret[cnt].doubleValue());
						sb.append(',');
					}
					else
						sb.append("null,");
				}
				if (ret[cnt] != null)
				{
					sb.append(ret[cnt].doubleValue());
					sb.append(']');
				}
				else
					sb.append("null]");
			}
			else if (obj instanceof java.lang.Boolean[])
			{
				int cnt;
				sb.append('[');
				Boolean[] ret = (Boolean[])obj;
				int last = ret.length - 1;
				for (cnt = 0; cnt < last; cnt++)
				{
					if (ret[cnt] != null)
					{
						sb.append(ret[cnt].booleanValue());
						sb.append(',');
					}
					else
						sb.append("null,");
				}
				if (ret[cnt] != null)
				{
					sb.append(ret[cnt].booleanValue());
					sb.append(']');
				}
				else
					sb.append("null]");
			}
			else if (obj instanceof JsonObject[])
			{
				int cnt;
				sb.append('[');
				JsonObject[] ret = (JsonObject[])obj;
				int last = ret.length - 1;
				for (cnt = 0; cnt < last; cnt++)
				{
					if (ret[cnt] != null)
					{
						sb.append('{');
						JsonObject.toJson(ret[cnt].name, ret[cnt].obj, sb);
						sb.append("},");
					}
					else
						sb.append("null,");
				}
				if (ret[cnt] != null)
				{
					sb.append('{');
					JsonObject.toJson(ret[cnt].name, ret[cnt].obj, sb);
					sb.append("}]");
				}
				else
					sb.append("null]");
			}
			else if (obj instanceof Map[])
			{
				int cnt;
				sb.append('[');
				Map[] ret = (Map[])obj;
				int last = ret.length - 1;
				for (cnt = 0; cnt < last; cnt++)
				{
					if (ret[cnt] != null)
					{
						deployMapAsObject(sb, ret[cnt]);
						sb.append(',');
					}
					else
						sb.append("null,");
				}
				if (ret[cnt] != null)
				{
					deployMapAsObject(sb, ret[cnt]);
					sb.append(']');
				}
				else
					sb.append("null]");
			}
			else
			{
				// Other arrays, such as mixed Object[] or arrays of arrays, recurse through
				// convObjToString for each element, so each element gets the same type dispatch.
				int cnt;
				sb.append('[');
				Object[] ret = (Object[])obj;
				int last = ret.length - 1;
				for (cnt = 0; cnt < last; cnt++)
				{
					if (ret[cnt] != null)
					{
						convObjToString(ret[cnt], sb);
						sb.append(',');
					}
					else
						sb.append("null,");
				}
				if (ret[cnt] != null)
				{
					convObjToString(ret[cnt], sb);
					sb.append(']');
				}
				else
					sb.append("null]");
			}
		}
		else if (obj instanceof List)
		{
			// Size is checked first so that ret.get(last) after the loop is never reached on an
			// empty list.
			int cnt;
			List ret = (List)obj;
			if (ret.size() == 0)
				sb.append("[]");
			else
			{
				sb.append('[');
				int last = ret.size() - 1;
				for (cnt = 0; cnt < last; cnt++)
				{
					Object val = ret.get(cnt);
					if (val != null)
					{
						convObjToString(val, sb);
						sb.append(',');
					}
					else
						sb.append("null,");
				}
				Object val = ret.get(cnt);
				if (val != null)
				{
					convObjToString(val, sb);
					sb.append(']');
				}
				else
					sb.append("null]");
			}
		}
		else
			sb.append(obj.toString());
	}
	
	/**
	 * Writes the map as {key:value,...}. The counter last starts at size and drops once per entry,
	 * so a comma follows each entry except the final one. With 2 entries, last is 1 after the
	 * first (comma) and 0 after the second (no comma).
	 */
	private static void deployMapAsObject(StringBuilder sb, Map obj) throws Exception
	{
		int last;
		if (obj.size() == 0)
			sb.append("{}");
		else
		{
			sb.append('{');
			last = obj.size();
			for (Map.Entry ret : ((Map<?,?>)obj).entrySet())
			{
				// Each key is cast to String and escaped, so a map with non-String keys throws
				// ClassCastException and a null key NullPointerException.
				JsonObject.toJson(JsonObject.escape((String)ret.getKey()), ret.getValue(), sb);
				--last;
				if (last > 0)
					sb.append(',');
			}
			sb.append('}');
		}
	}

	/**
	 * Escapes quote, backslash and slash, plus the named control characters. Other characters below
	 * 0x20 and above 255 are written as unicode escapes; the rest are copied as they are. A null s
	 * throws NullPointerException.
	 */
	public static void escape(String s, StringBuilder sb)
	{
		int length = s.length();
		for (int i = 0; i < length; i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '"':
				case '\\':
				case '/':
					sb.append('\\');
					sb.append(c);
				break;
				case '\b':
					sb.append("\\b");
				break;
				case '\f':
					sb.append("\\f");
				break;
				case '\n':
					sb.append("\\n");
				break;
				case '\r':
					sb.append("\\r");
				break;
				case '\t':
					sb.append("\\t");
				break;
				default:
					if (c > 255 || c < 0x20)
					{
						sb.append("\\u");
						String hex = Integer.toHexString(c);
						// \\u escapes always need four hex digits
						for (int pad = hex.length(); pad < 4; pad++)
							sb.append('0');
						sb.append(hex);
					}
					else
						sb.append(c);
			}
		}
	}

	public static String escape(String s)
	{
		// Capacity covers the worst case for two-character escapes. Six-character unicode escapes
		// may make the builder grow further, and a null s throws here at s.length().
		StringBuilder sb = new StringBuilder(s.length()*2);
		JsonObject.escape(s, sb);
		return sb.toString();
	}
}
