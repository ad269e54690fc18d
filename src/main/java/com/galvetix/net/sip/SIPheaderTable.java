/*
 * Keeps SIP header fields as an ordered list of SIPheadVal entries, each holding the raw key as
 * given (key), a lowercase name used for matching (name) and a value (val). The one- and
 * two-argument overloads turn the caller's key into that name with convFieldName, which expands
 * single-letter compact forms, and then defer to the overload that takes both keys. The add
 * overloads choose a layout by name: one-line names are folded into a single comma-joined entry,
 * multi-line names are split on commas into one entry per value, and other names are stored as
 * given. Most lookups skip entries whose value is null or empty, so get, getN, getCnt and getIndex
 * treat such entries as absent. The class reads Vector's elementData and elementCount directly, so
 * list order is header order.
 */
package com.galvetix.net.sip;

import com.galvetix.common.Envrnmt;
import com.galvetix.str.StrParse;
import com.galvetix.str.StrUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class SIPheaderTable
extends Vector {
	/**
	 * Starting capacity for the builders that join String[] values; a StringBuilder grows past it
	 * as needed.
	 */
	public static final int STRBUFSIZE_VALUE = 0x78;
	/**
	 * Static, so shared by every table: when true, a one-letter raw key is replaced by its long
	 * form before it is stored in the entry's key field. Matching on name works the same either
	 * way.
	 */
	public static boolean bConvCompactForm = false;

	/**
	 * Compared with equals, so the name must already be lowercase; these headers are held as one
	 * entry whose value is a comma-joined list.
	 */
	public boolean beOneLine(String key) {
		return key.equals("supported") || key.equals("require") || key.equals("allow") || key.equals("accept") || key.equals("unsupported") || key.equals("proxy-require") || key.equals("p-associated-uri") || key.equals("service-route");
	}

	/**
	 * For these names, a comma-separated value becomes one entry per item.
	 */
	public boolean beMultiLines(String key) {
		return key.equals("via") || key.equals("record-route") || key.equals("route") || key.equals("contact") || key.equals("path") || key.equals("reason");
	}

	public String getResponsePhrase(int code) {
		return SIPheader.getResponsePhrase(code);
	}

	public boolean add(SIPheadVal obj) {
		return super.add(obj);
	}

	/**
	 * Splits at the first colon (char 58) and trims both sides; returns false and adds nothing
	 * when there is no colon or the line starts with one. Example: "Via: a, b" becomes key "Via"
	 * and value "a, b", which add then splits into two via entries.
	 */
	public boolean add(String obj) {
		int k = obj.indexOf(58);
		if (k > 0) {
			this.add(obj.substring(0, k).trim(), obj.substring(k + 1).trim());
			return true;
		}
		return false;
	}

	public void add(String key, String value) {
		this.add(key, SIPheaderTable.convFieldName(key), value);
	}

	/**
	 * key1 is the raw key stored in the entry and key2 is the name used for matching. A null value
	 * is ignored.
	 */
	public void add(String key1, String key2, String value) {
		if (value == null) {
			return;
		}
		String key = key1;
		if (bConvCompactForm && key1.length() == 1) {
			key = SIPheaderTable.convCompactForm(key1.charAt(0));
		}
		// Joins onto the first non-empty entry with this name: adding "INVITE" and then "BYE"
		// under Allow leaves one entry "INVITE,BYE".
		if (this.beOneLine(key2)) {
			SIPheadVal headObj = this.getHeadVal(key2);
			if (headObj != null) {
				StringBuilder sb = new StringBuilder(headObj.val.length() + value.length() + 1);
				sb.append(headObj.val);
				sb.append(',');
				sb.append(value);
				headObj.val = sb.toString();
			} else {
				SIPheadVal h = new SIPheadVal();
				h.name = key2;
				h.key = key;
				h.val = value;
				super.add(h);
			}
		} else if (value.indexOf(44) >= 0 && this.beMultiLines(key2)) {
			String[] sub = StrParse.separate(value, ',');
			int i = 0;
			while (i < sub.length) {
				String v = sub[i].trim();
				if (v.length() > 0) {
					SIPheadVal h = new SIPheadVal();
					h.name = key2;
					h.key = key;
					h.val = v;
					super.add(h);
				}
				++i;
			}
		} else {
			SIPheadVal h = new SIPheadVal();
			h.name = key2;
			h.key = key;
			h.val = value;
			super.add(h);
		}
	}

	public void add(int index, String key1, String value) {
		this.add(index, key1, SIPheaderTable.convFieldName(key1), value);
	}

	/**
	 * Same layout rules as the appending form, but new entries go in at index. When a one-line
	 * entry already exists, index is ignored because that entry is extended in place.
	 */
	public void add(int index, String key1, String key2, String value) {
		if (value == null) {
			return;
		}
		String key = key1;
		if (bConvCompactForm && key1.length() == 1) {
			key = SIPheaderTable.convCompactForm(key1.charAt(0));
		}
		if (this.beOneLine(key2)) {
			SIPheadVal headObj = this.getHeadVal(key2);
			if (headObj != null) {
				StringBuilder sb = new StringBuilder(headObj.val.length() + value.length() + 1);
				sb.append(headObj.val);
				sb.append(',');
				sb.append(value);
				headObj.val = sb.toString();
			} else {
				SIPheadVal h = new SIPheadVal();
				h.name = key2;
				h.key = key;
				h.val = value;
				super.add(index, h);
			}
		} else if (value.indexOf(44) >= 0 && this.beMultiLines(key2)) {
			String[] sub = StrParse.separate(value, ',');
			int i = 0;
			while (i < sub.length) {
				String v = sub[i].trim();
				if (v.length() > 0) {
					SIPheadVal h = new SIPheadVal();
					h.name = key2;
					h.key = key;
					h.val = v;
					// Increments index after each piece so that the split values keep their order
					// at the insert point.
					super.add(index++, h);
				}
				++i;
			}
		} else {
			SIPheadVal h = new SIPheadVal();
			h.name = key2;
			h.key = key;
			h.val = value;
			super.add(index, h);
		}
	}

	public void add(String key, String[] value) {
		this.add(key, SIPheaderTable.convFieldName(key), value);
	}

	/**
	 * Null and empty array elements are skipped. Unlike the single-string form, elements without
	 * commas are stored untrimmed.
	 */
	public void add(String key1, String key2, String[] value) {
		if (value == null || value.length == 0) {
			return;
		}
		String key = key1;
		if (bConvCompactForm && key1.length() == 1) {
			key = SIPheaderTable.convCompactForm(key1.charAt(0));
		}
		if (this.beOneLine(key2)) {
			SIPheadVal headObj = this.getHeadVal(key2);
			if (headObj != null) {
				int i;
				StringBuilder sb = new StringBuilder(STRBUFSIZE_VALUE);
				sb.append(headObj.val);
				for (i = 0; i < value.length; ++i) {
					if (value[i] == null || value[i].length() <= 0) continue;
					sb.append(',');
					sb.append(value[i]);
				}
				headObj.val = sb.toString();
			} else {
				// If every element is null or empty, this still adds an entry with an empty value;
				// lookups ignore it, and a later add for the same name creates a separate entry.
				int i;
				SIPheadVal h = new SIPheadVal();
				h.name = key2;
				h.key = key;
				StringBuilder sb = new StringBuilder(STRBUFSIZE_VALUE);
				for (i = 0; i < value.length; ++i) {
					if (value[i] == null || value[i].length() <= 0) continue;
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(value[i]);
				}
				h.val = sb.toString();
				super.add(h);
			}
		} else if (this.beMultiLines(key2)) {
			for (int i = 0; i < value.length; ++i) {
				if (value[i] == null || value[i].length() <= 0) continue;
				if (value[i].indexOf(44) >= 0) {
					String[] sub = StrParse.separate(value[i], ',');
					for (int j = 0; j < sub.length; ++j) {
						String v = sub[j].trim();
						if (v.length() <= 0) continue;
						SIPheadVal h = new SIPheadVal();
						h.name = key2;
						h.key = key;
						h.val = v;
						super.add(h);
					}
					continue;
				}
				SIPheadVal h = new SIPheadVal();
				h.name = key2;
				h.key = key;
				h.val = value[i];
				super.add(h);
			}
		} else {
			for (int i = 0; i < value.length; ++i) {
				if (value[i] == null || value[i].length() <= 0) continue;
				SIPheadVal h = new SIPheadVal();
				h.name = key2;
				h.key = key;
				h.val = value[i];
				super.add(h);
			}
		}
	}

	public void add(int index, String key, String[] value) {
		this.add(index, key, SIPheaderTable.convFieldName(key), value);
	}

	/**
	 * Indexed form of the array add; index advances after each insert so that the values keep
	 * their order.
	 */
	public void add(int index, String key1, String key2, String[] value) {
		if (value == null || value.length == 0) {
			return;
		}
		String key = key1;
		if (bConvCompactForm && key1.length() == 1) {
			key = SIPheaderTable.convCompactForm(key1.charAt(0));
		}
		if (this.beOneLine(key2)) {
			SIPheadVal headObj = this.getHeadVal(key2);
			if (headObj != null) {
				StringBuilder sb = new StringBuilder(STRBUFSIZE_VALUE);
				sb.append(headObj.val);
				for (int i = 0; i < value.length; ++i) {
					if (value[i] == null || value[i].length() <= 0) continue;
					sb.append(',');
					sb.append(value[i]);
				}
				headObj.val = sb.toString();
			} else {
				SIPheadVal h = new SIPheadVal();
				h.name = key2;
				h.key = key;
				StringBuilder sb = new StringBuilder(STRBUFSIZE_VALUE);
				for (int i = 0; i < value.length; ++i) {
					if (value[i] == null || value[i].length() <= 0) continue;
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(value[i]);
				}
				h.val = sb.toString();
				super.add(index, h);
			}
		} else if (this.beMultiLines(key2)) {
			for (int i = 0; i < value.length; ++i) {
				if (value[i] == null || value[i].length() <= 0) continue;
				if (value[i].indexOf(44) >= 0) {
					String[] sub = StrParse.separate(value[i], ',');
					for (int j = 0; j < sub.length; ++j) {
						String v = sub[j].trim();
						if (v.length() <= 0) continue;
						SIPheadVal h = new SIPheadVal();
						h.name = key2;
						h.key = key;
						h.val = v;
						super.add(index++, h);
					}
					continue;
				}
				SIPheadVal h = new SIPheadVal();
				h.name = key2;
				h.key = key;
				h.val = value[i];
				super.add(index++, h);
			}
		} else {
			for (int i = 0; i < value.length; ++i) {
				if (value[i] == null || value[i].length() <= 0) continue;
				SIPheadVal h = new SIPheadVal();
				h.name = key2;
				h.key = key;
				h.val = value[i];
				super.add(index++, h);
			}
		}
	}

	/**
	 * Matches on key2 as given; key1 is not used. Copies go through add(SIPheadVal), so they are
	 * appended without being merged or split.
	 */
	public void copy(String key1, String key2, SIPheaderTable des) {
		if (des == null) {
			return;
		}
		for (int i = 0; i < this.elementCount; ++i) {
			SIPheadVal h = (SIPheadVal)this.elementData[i];
			if (h == null || !key2.equals(h.name) || h.val == null || h.val.length() <= 0) continue;
			des.add(h.duplicate());
		}
	}

	public void replace(String key, String value) {
		this.replace(key, SIPheaderTable.convFieldName(key), value);
	}

	/**
	 * Overwrites only the first non-empty entry with this name and leaves any others. With no such
	 * entry it falls back to add, which applies the layout rules.
	 */
	public void replace(String key1, String key2, String value) {
		if (value == null) {
			return;
		}
		for (int i = 0; i < this.elementCount; ++i) {
			SIPheadVal h = (SIPheadVal)this.elementData[i];
			if (h == null || !key2.equals(h.name) || h.val == null || h.val.length() <= 0) continue;
			h.val = value;
			return;
		}
		this.add(key1, key2, value);
	}

	public String get(String key) {
		return this.get(key, SIPheaderTable.convFieldName(key));
	}

	public String get(String key1, String key2) {
		for (int i = 0; i < this.elementCount; ++i) {
			SIPheadVal h = (SIPheadVal)this.elementData[i];
			if (h == null || !key2.equals(h.name) || h.val == null || h.val.length() <= 0) continue;
			return h.val;
		}
		return null;
	}

	public String getN(String key, int n) {
		return this.getN(key, SIPheaderTable.convFieldName(key), n);
	}

	/**
	 * n is zero-based and counts only non-empty entries; n = 1 returns the second Via value.
	 */
	public String getN(String key1, String key2, int n) {
		int cnt = 0;
		for (int i = 0; i < this.elementCount; ++i) {
			SIPheadVal h = (SIPheadVal)this.elementData[i];
			if (h == null || !key2.equals(h.name) || h.val == null || h.val.length() <= 0) continue;
			if (cnt == n) {
				return h.val;
			}
			++cnt;
		}
		return null;
	}

	/**
	 * Returns the entry itself so that callers can change its value in place.
	 */
	private SIPheadVal getHeadVal(String key2) {
		for (int i = 0; i < this.elementCount; ++i) {
			SIPheadVal h = (SIPheadVal)this.elementData[i];
			if (h == null || !key2.equals(h.name) || h.val == null || h.val.length() <= 0) continue;
			return h;
		}
		return null;
	}

	public String getLast(String key) {
		return this.getLast(key, SIPheaderTable.convFieldName(key));
	}

	public String getLast(String key1, String key2) {
		for (int i = this.elementCount - 1; i >= 0; --i) {
			SIPheadVal h = (SIPheadVal)this.elementData[i];
			if (h == null || !key2.equals(h.name) || h.val == null || h.val.length() <= 0) continue;
			return h.val;
		}
		return null;
	}

	public boolean remove(String key) {
		return this.remove(key, SIPheaderTable.convFieldName(key));
	}

	/**
	 * Removes every entry with this name, empty ones included. Walking backward keeps the indices
	 * still to be visited from shifting when Vector.remove compacts the array.
	 */
	public boolean remove(String key1, String key2) {
		boolean ret = false;
		for (int i = this.elementCount - 1; i >= 0; --i) {
			SIPheadVal h = (SIPheadVal)this.elementData[i];
			if (h == null || !key2.equals(h.name)) continue;
			super.remove(i);
			ret = true;
		}
		return ret;
	}

	public void insert(String key, String value) {
		this.insert(key, SIPheaderTable.convFieldName(key), value);
	}

	/**
	 * Puts the value in front of the first entry with this name, empty or not, or appends it when
	 * there is none. For a one-line name with a non-empty entry, add extends that entry instead.
	 */
	public void insert(String key1, String key2, String value) {
		if (value == null) {
			return;
		}
		for (int i = 0; i < this.elementCount; ++i) {
			SIPheadVal h = (SIPheadVal)this.elementData[i];
			if (h == null || !key2.equals(h.name)) continue;
			this.add(i, key1, key2, value);
			return;
		}
		this.add(key1, key2, value);
	}

	public String discard(String key) {
		return this.discard(key, SIPheaderTable.convFieldName(key));
	}

	/**
	 * Removes the first entry with this name, even an empty one, and returns the next non-empty
	 * value with the same name. After the shift that entry sits at i or later: with Route entries
	 * A, B, C, this removes A and returns B.
	 */
	public String discard(String key1, String key2) {
		for (int i = 0; i < this.elementCount; ++i) {
			SIPheadVal h = (SIPheadVal)this.elementData[i];
			if (h == null || !key2.equals(h.name)) continue;
			super.remove(i);
			for (; i < this.elementCount; ++i) {
				SIPheadVal h2 = (SIPheadVal)this.elementData[i];
				if (h2 == null || !key2.equals(h2.name) || h2.val == null || h2.val.length() <= 0) continue;
				return h2.val;
			}
			return null;
		}
		return null;
	}

	public String discardLast(String key) {
		return this.discardLast(key, SIPheaderTable.convFieldName(key));
	}

	/**
	 * Mirror of discard: removes the last entry with this name, then scans backward from the same
	 * index. Route entries A, B, C lose C and B is returned. The slot now at i holds whatever
	 * followed the removed entry (or null), which cannot match.
	 */
	public String discardLast(String key1, String key2) {
		for (int i = this.elementCount - 1; i >= 0; --i) {
			SIPheadVal h = (SIPheadVal)this.elementData[i];
			if (h == null || !key2.equals(h.name)) continue;
			super.remove(i);
			while (i >= 0) {
				SIPheadVal h2 = (SIPheadVal)this.elementData[i];
				if (h2 != null && key2.equals(h2.name) && h2.val != null && h2.val.length() > 0) {
					return h2.val;
				}
				--i;
			}
			break;
		}
		return null;
	}

	public String[] getArray(String key) {
		return this.getArray(key, SIPheaderTable.convFieldName(key));
	}

	/**
	 * Returns null rather than an empty array when nothing matches.
	 */
	public String[] getArray(String key1, String key2) {
		SIPheadVal h;
		ArrayList<String> values = new ArrayList<String>();
		for (int i = 0; i < this.elementCount; ++i) {
			h = (SIPheadVal)this.elementData[i];
			if (h == null || !key2.equals(h.name) || h.val == null || h.val.length() <= 0) continue;
			values.add(h.val);
		}
		if (values.size() > 0) {
			String[] vals = new String[values.size()];
			values.toArray(vals);
			return vals;
		}
		return null;
	}

	public String getConcat(String key) {
		return this.getConcat(key, SIPheaderTable.convFieldName(key));
	}

	/**
	 * Each value is followed by a comma, and the last comma is then dropped: values "a" and "b"
	 * give "a,b". Returns null when nothing matches.
	 */
	public String getConcat(String key1, String key2) {
		StringBuilder sb = null;
		for (int i = 0; i < this.elementCount; ++i) {
			SIPheadVal h = (SIPheadVal)this.elementData[i];
			if (h == null || !key2.equals(h.name) || h.val == null || h.val.length() <= 0) continue;
			if (sb == null) {
				sb = new StringBuilder();
			}
			sb.append(h.val);
			sb.append(',');
		}
		if (sb != null) {
			sb.deleteCharAt(sb.length() - 1);
			return sb.toString();
		}
		return null;
	}

	public String[] getArrayReverse(String key) {
		return this.getArrayReverse(key, SIPheaderTable.convFieldName(key));
	}

	public String[] getArrayReverse(String key1, String key2) {
		SIPheadVal h;
		ArrayList<String> values = new ArrayList<String>();
		for (int i = this.elementCount - 1; i >= 0; --i) {
			h = (SIPheadVal)this.elementData[i];
			if (h == null || !key2.equals(h.name) || h.val == null || h.val.length() <= 0) continue;
			values.add(h.val);
		}
		if (values.size() > 0) {
			String[] vals = new String[values.size()];
			values.toArray(vals);
			return vals;
		}
		return null;
	}

	/**
	 * Entries are copied with SIPheadVal.duplicate and appended directly, so the layout is kept as
	 * it is and not re-merged or re-split.
	 */
	public SIPheaderTable duplicate() {
		SIPheaderTable ht = new SIPheaderTable();
		for (int i = 0; i < this.elementCount; ++i) {
			SIPheadVal h = (SIPheadVal)this.elementData[i];
			if (h == null) continue;
			ht.add(h.duplicate());
		}
		return ht;
	}

	/**
	 * "m" becomes "contact" and "Via" becomes "via"; a single letter with no long form is just
	 * lowercased.
	 */
	public static String convFieldName(String key) {
		if (key.length() == 1) {
			return SIPheaderTable.convCompactForm(key.charAt(0)).toLowerCase();
		}
		return key.toLowerCase();
	}

	/**
	 * Returns the backing array itself; slots at or after getArrayCount are not entries.
	 */
	public Object[] getArray() {
		return this.elementData;
	}

	public int getArrayCount() {
		return this.elementCount;
	}

	public String update(String key, String value) {
		return this.update(key, SIPheaderTable.convFieldName(key), value);
	}

	/**
	 * A null value just returns the current first value. Otherwise the value is appended with a
	 * comma unless the first value already contains it as a case-sensitive substring: "timer" plus
	 * "100rel" becomes "timer,100rel", stored through replace. With no existing value it is added
	 * and returned.
	 */
	public String update(String key1, String key2, String value) {
		String val;
		if (value == null) {
			return this.get(key1, key2);
		}
		String org_val = this.get(key1, key2);
		if (org_val != null) {
			if (org_val.indexOf(value) < 0) {
				StringBuilder sb = new StringBuilder(org_val.length() + value.length() + 1);
				sb.append(org_val);
				sb.append(',');
				sb.append(value);
				val = sb.toString();
				this.replace(key1, key2, val);
			} else {
				val = org_val;
			}
		} else {
			val = value;
			this.add(key1, key2, val);
		}
		return val;
	}

	/**
	 * Removes every name found in htd before adding anything, so that htd entries sharing a name
	 * all survive. remove normalizes each entry's raw key. The entries are then appended through
	 * Vector.add(Object), so both tables hold the same objects.
	 */
	public void replace(SIPheaderTable htd) {
		Enumeration e;
		for (e = htd.elements(); e.hasMoreElements(); this.remove(((SIPheadVal)e.nextElement()).key)) {
		}
		e = htd.elements();
		while (e.hasMoreElements()) {
			this.add(e.nextElement());
		}
	}

	/**
	 * Calls replace(key, value) for each pair, in Hashtable iteration order, which is unspecified;
	 * a null table does nothing.
	 */
	public void replace(Hashtable pnv_table) {
		if (pnv_table != null) {
			for (Map.Entry e : (Set<Map.Entry>)pnv_table.entrySet()) {
				String key = (String)e.getKey();
				String value = (String)e.getValue();
				this.replace(key, value);
			}
		}
	}

	/**
	 * Reads prefix+"1", prefix+"2" and so on until a lookup is null or empty. A line without a
	 * usable colon is skipped, but the counter still advances, so later lines are read.
	 */
	public void setFromEnv(Envrnmt env, String prefix) {
		String line;
		int posColon;
		int cnt = 1;
		while ((line = env.getStr(prefix + cnt)) != null && line.length() > 0) {
			posColon = line.indexOf(58);
			if (posColon > 0) {
				this.add(line.substring(0, posColon).trim(), line.substring(posColon + 1).trim());
			}
			++cnt;
		}
	}

	public int getCnt(String key) {
		return this.getCnt(key, SIPheaderTable.convFieldName(key));
	}

	/**
	 * Counts only entries with a non-empty value.
	 */
	public int getCnt(String key1, String key2) {
		int cnt = 0;
		for (int i = 0; i < this.elementCount; ++i) {
			SIPheadVal h = (SIPheadVal)this.elementData[i];
			if (h == null || !key2.equals(h.name) || h.val == null || h.val.length() <= 0) continue;
			++cnt;
		}
		return cnt;
	}

	public int getIndex(String key) {
		return this.getIndex(key, SIPheaderTable.convFieldName(key));
	}

	/**
	 * Returns the position in the whole list, so the result can be used with the indexed add; -1
	 * when there is none.
	 */
	public int getIndex(String key1, String key2) {
		for (int i = 0; i < this.elementCount; ++i) {
			SIPheadVal h = (SIPheadVal)this.elementData[i];
			if (h == null || !key2.equals(h.name) || h.val == null || h.val.length() <= 0) continue;
			return i;
		}
		return -1;
	}

	/**
	 * Appends htd's entries as they are, without removing, merging or copying, so both tables
	 * share the entry objects.
	 */
	public void merge(SIPheaderTable htd) {
		Enumeration e = htd.elements();
		while (e.hasMoreElements()) {
			super.add((SIPheadVal)e.nextElement());
		}
	}

	/**
	 * Case-insensitive; returns the capitalized long name, and for an unmapped letter returns the
	 * letter in lowercase.
	 */
	public static String convCompactForm(char key) {
		String long_key = null;
		char lower_key = Character.toLowerCase(key);
		if (lower_key == 'v') {
			long_key = "Via";
		}
		else if (lower_key == 'f') {
			long_key = "From";
		}
		else if (lower_key == 't') {
			long_key = "To";
		}
		else if (lower_key == 'm') {
			long_key = "Contact";
		}
		else if (lower_key == 'i') {
			long_key = "Call-ID";
		}
		else if (lower_key == 'c') {
			long_key = "Content-Type";
		}
		else if (lower_key == 'l') {
			long_key = "Content-Length";
		}
		else if (lower_key == 'r') {
			long_key = "Refer-To";
		}
		else if (lower_key == 'o') {
			long_key = "Event";
		}
		else if (lower_key == 'u') {
			long_key = "Allow-Events";
		}
		else if (lower_key == 'k') {
			long_key = "Supported";
		}
		else if (lower_key == 'x') {
			long_key = "Session-Expires";
		}
		else if (lower_key == 's') {
			long_key = "Subject";
		}
		else if (lower_key == 'e') {
			long_key = "Content-Encoding";
		}
		else if (lower_key == 'a') {
			long_key = "Accept-Contact";
		}
		else if (lower_key == 'y') {
			long_key = "Identity";
		}
		else if (lower_key == 'n') {
			long_key = "Identity-Info";
		}
		else if (lower_key == 'b') {
			long_key = "Referred-By";
		}
		else if (lower_key == 'j') {
			long_key = "Reject-Contact";
		}
		else if (lower_key == 'd') {
			long_key = "Request-Disposition";
		}
		else {
			long_key = Character.toString(lower_key);
		}
		return long_key;
	}

	public boolean isIncluded(String key, String val) {
		return this.isIncluded(key, SIPheaderTable.convFieldName(key), val);
	}

	/**
	 * Checks only the first non-empty value, with a case-insensitive substring test. Since
	 * one-line names are held in a single entry, that covers all of their values.
	 */
	public boolean isIncluded(String key1, String key2, String val) {
		String a = this.get(key1, key2);
		if (a == null) {
			return false;
		}
		if (StrUtil.indexOfIgnoreCase(a, val) >= 0) {
			return true;
		}
		return false;
	}

}
