/*
 * Renders Java values as indented JSON-like text, using CRLF line ends and four spaces per indent
 * level. convObjToString dispatches on the runtime type. Scalars and strings are written inline,
 * while Maps, JsonObjects and arrays of either are broken onto new lines through
 * deployMapAsObjectWithIndent and toJsonWithIndent. Lists and other arrays stay on one line, and
 * each element goes back through convObjToString. The boolean passed along this path, named nowrap
 * or showClassName, adds each value's class name from ObjectStat when true; every public
 * String-returning entry point passes false.
 */
package com.galvetix.format.json;

import com.galvetix.common.ObjectStat;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonIndenter {

	public static String toJsonWithIndent(Object obj) {
		StringBuilder sb = new StringBuilder();
		// Starts at level 0 with no name before the value.
		JsonIndenter.convObjToString(obj, 0, sb, false);
		return sb.toString();
	}


	public static String toJsonWithIndent(String nm, Object obj) {
		return toJsonWithIndent(0, nm, obj);
	}


	public static String toJsonWithIndent(int indentLvl, String nm, Object obj) {
		StringBuilder sb = new StringBuilder();
		toJsonWithIndent(indentLvl, nm, obj, sb, false);
		return sb.toString();
	}


	/**
	 * A non-null nm writes an indented "nm": prefix; with a null nm the value starts right where
	 * the builder ends, with no indent.
	 */
	public static void toJsonWithIndent(int indentLvl, String nm, Object obj, StringBuilder sb, boolean nowrap) {
		if (nm != null) {
			appendIndent(indentLvl, sb);
			sb.append("\"");
			sb.append(nm);
			sb.append("\": ");
		}
		convObjToString(obj, indentLvl, sb, nowrap);
	}


	/**
	 * Writes one brace block whose opening brace is indented at indentLvl and whose entries are
	 * named values one level deeper. An empty map emits "{}" followed by CRLF, while a non-empty
	 * one ends right after "}".
	 */
	private static void deployMapAsObjectWithIndent(int indentLvl, StringBuilder sb, Map<String,Object> map, boolean showClassName) {
		appendIndent(indentLvl, sb);
		String nm;
		Object obj;
		if (map.size() == 0) {
			sb.append("{}\r\n");
		}
		else {
			int last = map.size();
			sb.append("{\r\n");
			Iterator<Map.Entry<String,Object>> it = map.entrySet().iterator();
			Map.Entry<String,Object> ent;
			// The pre-increment moves the entries one level in, and the closing brace later uses
			// indentLvl-1 to return to the block's own level.
			for (int i=++indentLvl; it.hasNext(); ) {
				ent = it.next();
				nm = ent.getKey();
				obj = ent.getValue();
				toJsonWithIndent(indentLvl, nm, obj, sb, showClassName);
				// last counts down from the map size so the separator is skipped after the final
				// entry; with 3 entries, commas follow only the first two.
				if (--last > 0){
					sb.append(",\r\n");
				}
			}
			sb.append("\r\n");
			appendIndent((indentLvl-1), sb);
			sb.append("}");
		}
	}


	/**
	 * Zero or a negative level appends nothing.
	 */
	private static void appendIndent(int indentLvl, StringBuilder sb) {
		for (int i=0; i<indentLvl; i++) {
			sb.append("    ");
		}
	}


	public static void convObjToString(Object obj, int indentLvl, StringBuilder sb, boolean showClassName) {
		if (obj == null) {
			sb.append("null");
		}
		else if (obj instanceof String) {
			// The text goes between quotes exactly as it is, with no character escaping.
			sb.append("\"");
			sb.append((String)obj);
			sb.append("\"");
		}
		else if (obj instanceof JsonString) {
			sb.append("\"");
			sb.append(obj.toString());
			sb.append("\"");
		}
		else if (obj instanceof Integer) {
			sb.append(((Integer)obj).intValue());
		}
		else if (obj instanceof Long) {
			sb.append(((Long)obj).longValue());
		}
		else if (obj instanceof Double) {
			sb.append(((Double)obj).doubleValue());
		}
		else if (obj instanceof Boolean) {
			sb.append(((Boolean)obj).booleanValue());
		}
		else if (obj instanceof JsonObject) {
			// put name with new line
			sb.append("\r\n");
			appendIndent(indentLvl+1, sb);
			sb.append("{\r\n");
			toJsonWithIndent(indentLvl+2, ((JsonObject)obj).name, ((JsonObject)obj).obj, sb, showClassName);
			sb.append("\r\n");
			appendIndent(indentLvl+1, sb);
			sb.append("}");
		}
		else if (obj instanceof Map) {
			// An empty map stays inline as "{}"; otherwise a line break comes first and the block
			// is drawn one level deeper.
			if (((Map)obj).size() == 0) {
				sb.append("{}");
			}
			else {
				sb.append("\r\n");
				deployMapAsObjectWithIndent(indentLvl+1, sb, (Map<String,Object>)obj, showClassName);
			}
		}
		else if (obj instanceof Object[]) {
			// Empty arrays are handled here, so every typed branch below can assume at least one
			// element. Each branch writes all but the last element with a trailing separator, then
			// writes the last one with the closing bracket; with 3 Strings this gives [ "a", "b",
			// "c" ]. The typed checks must come before the final else, because every one of these
			// arrays is also an Object[].
			if (((Object[])obj).length == 0) {
				sb.append("[]");
			}
			// "String[]"
			else if (obj instanceof String[]) {
				String[] ary = (String[])obj;
				int i;
				sb.append("[ ");
				for (i=0; i<ary.length-1; i++) {
					if (ary[i] != null) {
						sb.append("\"");
						sb.append(ary[i]);
						sb.append("\", ");
					}
					else {
						sb.append("null, ");
					}
				}
				if (ary[i] != null) {
					sb.append("\"");
					sb.append(ary[i]);
					sb.append("\" ]");
				}
				else {
					sb.append("null ]");
				}
			}
			// "Integer[]"
			else if (obj instanceof Integer[]) {
				Integer[] ary = (Integer[])obj;
				int i;
				sb.append("[ ");
				for (i=0; i<ary.length-1; i++) {
					if (ary[i] != null) {
						sb.append(ary[i].intValue());
						sb.append(", ");
					}
					else{
						sb.append("null, ");
					}
				}
				if (ary[i] != null) {
					sb.append(ary[i].intValue());
					sb.append(" ]");
				}
				else{
					sb.append("null ]");
				}
			}
			// "Long[]"
			else if (obj instanceof Long[]) {
				Long[] ary = (Long[])obj;
				int i;
				sb.append("[ ");
				for (i=0; i<ary.length-1; i++) {
					if (ary[i] != null) {
						sb.append(ary[i].longValue());
						sb.append(", ");
					}
					else{
						sb.append("null, ");
					}
				}
				if (ary[i] != null) {
					sb.append(ary[i].longValue());
					sb.append(" ]");
				}
				else{
					sb.append("null ]");
				}
			}
			// "Double[]"
			else if (obj instanceof Double[]) {
				Double[] ary = (Double[])obj;
				int i;
				sb.append("[ ");
				for (i=0; i<ary.length-1; i++) {
					if (ary[i] != null) {
						sb.append(ary[i].doubleValue());
						sb.append(", ");
					}
					else{
						sb.append("null, ");
					}
				}
				if (ary[i] != null) {
					sb.append(ary[i].doubleValue());
					sb.append(" ]");
				}
				else{
					sb.append("null ]");
				}
			}
			// "Boolean[]"
			else if (obj instanceof Boolean[]) {
				Boolean[] ary = (Boolean[])obj;
				int i;
				sb.append("[ ");
				for (i=0; i<ary.length-1; i++) {
					if (ary[i] != null) {
						sb.append(ary[i].booleanValue());
						sb.append(", ");
					}
					else{
						sb.append("null, ");
					}
				}
				if (ary[i] != null) {
					sb.append(ary[i].booleanValue());
					sb.append(" ]");
				}
				else{
					sb.append("null ]");
				}
			}
			// "JsonObject[]"
			else if (obj instanceof JsonObject[]) {
				// Each non-null element becomes its own brace block at indentLvl+2 holding its
				// member at indentLvl+3; a null element is written as null at indentLvl+2.
				JsonObject[] ary = (JsonObject[])obj;
				sb.append("\r\n");
				appendIndent(indentLvl+1, sb);
				sb.append("[\r\n");
				int i;
				for (i=0; i<ary.length-1; i++) {
					if (ary[i] != null) {
						appendIndent(indentLvl+2, sb);
						sb.append("{\r\n");
						toJsonWithIndent(indentLvl+3, ary[i].name, ary[i].obj, sb, showClassName);
						sb.append("\r\n");
						appendIndent(indentLvl+2, sb);
						sb.append("},\r\n");
					}
					else{
						appendIndent(indentLvl+2, sb);
						sb.append("null,\r\n");
					}
				}
				if (ary[i] != null) {
					appendIndent(indentLvl+2, sb);
					sb.append("{\r\n");
					toJsonWithIndent(indentLvl+3, ary[i].name, ary[i].obj, sb, showClassName);
					sb.append("\r\n");
					appendIndent(indentLvl+2, sb);
					sb.append("}\r\n");
				}
				else{
					appendIndent(indentLvl+2, sb);
					sb.append("null\r\n");
				}
				sb.append("\r\n");
				appendIndent(indentLvl+1, sb);
				sb.append(']');
			}
			// "Map[]"
			else if (obj instanceof Map[]) {
				Map[] ary = (Map[])obj;
				sb.append("\r\n");
				appendIndent(indentLvl+1, sb);
				sb.append("[\r\n");
				int i;
				for (i=0; i<ary.length-1; i++) {
					if (ary[i] != null) {
						// Map elements are drawn at indentLvl+3 by deployMapAsObjectWithIndent,
						// while null elements sit at indentLvl+2.
						deployMapAsObjectWithIndent(indentLvl+3, sb, ary[i], showClassName);
						sb.append(",\r\n");
					}
					else{
						appendIndent(indentLvl+2, sb);
						sb.append("null,\r\n");
					}
				}
				if (ary[i] != null) {
					deployMapAsObjectWithIndent(indentLvl+3, sb, ary[i], showClassName);
				}
				else{
					appendIndent(indentLvl+2, sb);
					sb.append("null\r\n");
				}
				sb.append("\r\n");
				appendIndent(indentLvl+1, sb);
				sb.append(']');
			}
			// "Object[]"
			else {
				// Elements recurse one level deeper, so a Map inside a plain Object[] still breaks
				// onto new lines within the bracket.
				Object[] ary = (Object[])obj;
				int i;
				sb.append("[ ");
				for (i=0; i<ary.length-1; i++) {
					if (ary[i] != null) {
						convObjToString(ary[i], indentLvl+1, sb, showClassName);
						sb.append(", ");
					}
					else{
						sb.append("null, ");
					}
				}
				if (ary[i] != null) {
					convObjToString(ary[i], indentLvl+1, sb, showClassName);
					sb.append(" ]");
				}
				else{
					sb.append("null ]");
				}
			}
		}
		else if (obj instanceof List) {
			// Lists are written like generic arrays, with elements read by index and the last one
			// written separately before " ]".
			List al = (List)obj;
			if (al.size() == 0) {
				sb.append("[]");
			}
			else{
				sb.append("[ ");
				int i;
				Object ao;
				for (i=0; i<al.size()-1; i++) {
					ao = al.get(i);
					if (ao != null) {
						convObjToString(ao, indentLvl+1, sb, showClassName);
						sb.append(", ");
					}
					else{
						sb.append("null, ");
					}
				}
				ao = al.get(i);
				if (ao != null) {
					convObjToString(ao, indentLvl+1, sb, showClassName);
					sb.append(" ]");
				}
				else{
					sb.append("null ]");
				}
			}
		}
		else {
			// Any other type is written unquoted through toString, after indentation at
			// indentLvl+1.
			appendIndent(indentLvl+1, sb);
			sb.append(obj.toString());
		}
		// The flag is passed down through every recursive call, so when it is true each nested
		// non-null value also gets its class name in parentheses.
		if (showClassName && obj != null) {
			sb.append(" (");
			sb.append(ObjectStat.getClassName(obj));
			sb.append(")");
		}
	}

}
