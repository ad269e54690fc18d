/*
 * Finds elements in an XML text held as one string by plain character scanning, without building a
 * tree or checking that the text is well formed. Every position is an index into that string:
 * lookups return the index of an element's '<', getIndexContent turns that into the index just
 * past its '>', and getContent or makeList read from there up to the matching close tag. Child and
 * sibling searches keep a depth counter over opening and closing tags so that only elements one
 * level below the start are compared. A tag beginning with ':' matches by local name after a
 * prefix of letters, digits and '-'.
 */
package com.galvetix.format.xml;

public class XmlParser {
	private String data = null;
	private int    sizeData = 0;

	public XmlParser(String data) {
		this.data = data;
		this.sizeData = this.data.length();
	}

	// ﾒｲﾝﾃﾞｰﾀ取得
	public String getData() {
		return data;
	}

	/**
	 * Returns the index just past the '>' that ends the tag at offset, or -1 when that tag ends in
	 * "/>" and so has no content, or when no '>' follows.
	 */
	public int getIndexContent(int offset) { // offset位置は'<'
		int offsetClose = data.indexOf('>', offset);
		if(offsetClose > 0 && data.charAt(offsetClose-1) != '/') return offsetClose+1;
		return -1;
	}

	public String getTag(int offset) { // offset位置は'<'
		if(data.charAt(offset)=='<') {
			int offsetClose = data.indexOf('>', offset);
			if(offsetClose > 0) {
				return data.substring(offset, offsetClose+1);
			}
		}
		return null;
	}

	public int getIndex(String tag) {
		int offset;
		// A plain name must follow '<' directly and end at '>' or whitespace, so searching "item"
		// passes over "<items>" and returns the index of the '<' in "<item id=...>".
		if(tag.charAt(0) != ':') {
			String tag2 = '<' + tag;
			int size = tag2.length();
			offset = 0;
			while((offset = data.indexOf(tag2, offset)) >=0) {
				offset += size;
				char ch = data.charAt(offset);
				if(ch=='>' || ch==' ' || ch=='\t' || ch=='\n' || ch=='\r') return offset-size;
				offset++;
			}
		} else {
			// For ":Body", a hit inside "<soap:Body>" is accepted by walking back to its '<'. In
			// "</soap:Body>" the walk stops on '/', so close tags are passed over. An unprefixed
			// "<Body>" is never found this way.
			int size = tag.length();
			offset = 0;
			while((offset = data.indexOf(tag, offset)) > 0) {
				int offsetTag = offset;
				offset += size;
				char ch = data.charAt(offset);
				if(ch=='>' || ch==' ' || ch=='\t' || ch=='\n' || ch=='\r') {
					// walk back over the namespace prefix to the '<'
					int pos = offsetTag - 1;
					for(; pos>=0; pos--) {
						ch = data.charAt(pos);
						if(ch=='-' || Character.isLetterOrDigit(ch)) continue;
						else break;
					}
					if(pos>=0 && ch=='<') return pos;
				}
				offset++;
			}
		}
		return -1;
	}

	public int getIndexContent(String tag) {
		int offset = getIndex(tag);
		if(offset >= 0) return getIndexContent(offset);
		return -1;
	}

	public String get(String tag) {
		int offset = getIndexContent(tag);
		// A content start always lies past a '<', so offset > 0 tells it apart from the -1 failure
		// value.
		if(offset > 0) return getContent(offset);
		return null;
	}

	public int getIndex(int offset, String tag) { // offset位置は'<'のｺﾝﾃﾝﾂ開始位置
		// balance is the depth relative to the starting content. Each opening tag adds one, and
		// each close tag or "/>" removes one. Names are compared only at depth 1, so grandchildren
		// never match. The parent's close tag drives balance to -1, which ends the search with -1.
		int balance = 0;
		int size = tag.length();

		if(tag.charAt(0) != ':') {
			while(balance>=0 && (offset = data.indexOf('<', offset)) >=0) {
				offset++;
				char ch = data.charAt(offset);
				if(ch == '/') balance--;
				else if(ch=='?'); // skip <?...
				else {
					balance++;
					if(balance==1) {
						if(data.startsWith(tag, offset)==true) {
							offset += size;
							ch = data.charAt(offset);
							// offset has moved past '<' and the name, so offset - size - 1 is the
							// index of the child's '<'.
							if(ch=='>' || ch==' ' || ch=='\t' || ch=='\n' || ch=='\r') return offset - size - 1;
						}
					}
					offset = data.indexOf('>', offset);
					if(offset < 0) return -1;
					if(data.charAt(offset-1) == '/') balance--;
				}
			}
		} else {
			while(balance>=0 && (offset = data.indexOf('<', offset)) >=0) {
				int offsetOpen = offset;
				offset++;
				char ch = data.charAt(offset);
				if(ch=='/') balance--;
				else if(ch=='?'); // skip <?...
				else {
					balance++;
					if(balance==1) {
						// Skips a prefix such as "a" in "<a:Item>" so that ":Item" is compared at
						// the colon. An unprefixed "<Item>" is skipped whole and does not match.
						for(; offset<sizeData; offset++) {
							ch = data.charAt(offset);
							if(ch=='-' || Character.isLetterOrDigit(ch)) continue;
							else break;
						}
						if(offset<sizeData && data.startsWith(tag, offset)==true) {
							offset += size;
							ch = data.charAt(offset);
							if(ch=='>' || ch==' ' || ch=='\t' || ch=='\n' || ch=='\r') return offsetOpen;
						}
					}
					offset = data.indexOf('>', offset);
					if(offset < 0) return -1;
					if(data.charAt(offset-1) == '/') balance--;
				}
			}
		}
		return -1;
	}

	public int getNextIndex(int offset, String tag) { // offset位置は'<'
		int balance = 0;
		int size = tag.length();
		// step past the current '<' and count its element as open unless it is self-closing
		int offsetClose = data.indexOf('>', offset);
		// Counting the current element as open puts its own children at depth 2, and its close tag
		// brings balance back to 0. The next element seen at depth 1 is therefore a following
		// sibling. A self-closing current element starts at 0 instead.
		if(offsetClose < 0 || data.charAt(offsetClose-1) != '/') balance++;
		offset++;

		if(tag.charAt(0) != ':') {
			while(balance>=0 && (offset = data.indexOf('<', offset)) >=0) {
				offset++;
				char ch = data.charAt(offset);
				if(ch == '/') balance--;
				else if(ch=='?'); // skip <?...
				else {
					balance++;
					if(balance==1) {
						if(data.startsWith(tag, offset)==true) {
							offset += size;
							ch = data.charAt(offset);
							if(ch=='>' || ch==' ' || ch=='\t' || ch=='\n' || ch=='\r') return offset - size - 1;
						}
					}
					offset = data.indexOf('>', offset);
					if(offset < 0) return -1;
					if(data.charAt(offset-1) == '/') balance--;
				}
			}
		} else {
			while(balance>=0 && (offset = data.indexOf('<', offset)) >=0) {
				int offsetOpen = offset;
				offset++;
				char ch = data.charAt(offset);
				if(ch=='/') balance--;
				else if(ch=='?'); // skip <?...
				else {
					balance++;
					if(balance==1) {
						for(; offset<sizeData; offset++) {
							ch = data.charAt(offset);
							if(ch=='-' || Character.isLetterOrDigit(ch)) continue;
							else break;
						}
						if(offset<sizeData && data.startsWith(tag, offset)==true) {
							offset += size;
							ch = data.charAt(offset);
							if(ch=='>' || ch==' ' || ch=='\t' || ch=='\n' || ch=='\r') return offsetOpen;
						}
					}
					offset = data.indexOf('>', offset);
					if(offset < 0) return -1;
					if(data.charAt(offset-1) == '/') balance--;
				}
			}
		}
		return -1;
	}

	public int getIndexContent(int offset, String tag) {
		offset = getIndex(offset, tag);
		if(offset >= 0) return getIndexContent(offset);
		return -1;
	}

	public String get(int offset, String tag) {
		offset = getIndexContent(offset, tag);
		if(offset > 0) return getContent(offset);
		return null;
	}

	public String getContent(int offset) { // offset位置は'<'のｺﾝﾃﾝﾂ開始位置
		// Stops at the first close tag that would take the depth below zero and returns everything
		// before its '<'. Content "a<b>x</b>c</p>" gives "a<b>x</b>c". If the text ends first, the
		// rest of the string is returned.
		int balance = 0;
		int offsetContent = offset;

		while((offset = data.indexOf('<', offset)) >=0) {
			offset++;
			char ch = data.charAt(offset);
			if(ch == '/') {
				if(--balance < 0) return data.substring(offsetContent, offset-1);
			} else if(ch=='?'); // skip <?...
			else {
				balance++;
				offset = data.indexOf('>', offset);
				if(offset < 0) return data.substring(offsetContent);
				if(data.charAt(offset-1) == '/') balance--;
			}
		}
		return data.substring(offsetContent);
	}

	public String makeList(int offset) { // offset位置は'<'のｺﾝﾃﾝﾂ開始位置
		// Builds "name=content;" for each direct child, with "null" as the content of a child
		// ending in "/>". Content "<x>1</x><y />" gives "x=1;y=null;", and deeper elements come
		// back whole inside their parent's content.
		int balance = 0, posClose = 0;
		int cntData = data.length();
		char delims[] = new char[]{'>', ' ', '\t', '\n', '\r'};
		StringBuilder sb = new StringBuilder();

		while(balance>=0 && (offset = data.indexOf('<', offset)) >=0) {
			offset++;
			char ch = data.charAt(offset);
			if(ch == '/') balance--;
			else if(ch=='?'); // skip <?...
			else {
				balance++;
				if(balance==1) {
					// the tag name ends at the nearest delimiter
					int posNameEnd = cntData;
					for(int i=0; i<delims.length; i++) {
						posClose = data.indexOf(delims[i], offset);
						if(posClose >= 0 && posClose < posNameEnd) { posNameEnd = posClose; }
					}
					// When no delimiter follows the name, the element is not listed and the code
					// below ends the loop.
					if(posNameEnd != cntData) {
						sb.append(data.substring(offset, posNameEnd));
						sb.append('=');
						offset = posNameEnd;
						offset = posClose = data.indexOf('>', offset);
						if(posClose<0) {
							sb.append("null;");
							break;
						}
						if(data.charAt(posClose-1) == '/') {
							--balance;
							sb.append("null;");
							continue;
						}
						// Scanning resumes at the child's content start, so the tags inside it are
						// counted at depth 2 and above and are not listed again.
						offset++;
						sb.append(getContent(offset));
						sb.append(';');
						continue;
					}
				}
				// Elements below depth 1 are skipped to their '>', and a "/>" undoes the depth
				// they added.
				offset = posClose = data.indexOf('>', offset);
				if(posClose<0) break;
				if(data.charAt(posClose-1) == '/') --balance;
			}
		}
		return sb.toString();
	}
}
