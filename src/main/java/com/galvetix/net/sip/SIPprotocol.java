/*
 * Takes apart and rebuilds the text of SIP headers: name-addr lines, SIP, SIPS and TEL URIs, their
 * user, host, subscriber, URI and header parameters, and also tags, Via hosts and derived
 * Call-IDs. Most parsers locate a URI the same way. It starts just after the first '<' found by
 * StrParse.indexOf, otherwise at the first "sip:", "sips:" or "tel:" found by indexOfProtocol. It
 * ends at the first of '>', '?', space, ')', tab or newline, cut back to the first ';' after the
 * '@', or after the start when there is no '@'. Parameter lists are read and edited through the
 * StrUtil-backed getParam, putParam and removeParam, which replaceUriLine, convURLtype and
 * replaceTransport combine with getUriParam and removeUriParam. The class holds no mutable fields,
 * so calls need no particular order, and results come back as new strings, indexes or flags.
 */
package com.galvetix.net.sip;

import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.str.StrID;
import com.galvetix.str.StrParse;
import com.galvetix.str.StrUtil;

/**
 * All members are static, so the class is used without creating instances.
 */
public class SIPprotocol {
    // Heder "FROM" "TO" "RECORD-ROUTE" "ROUTE" など SIP URI で指定されるヘッダーの処理ルーチン
    
    public static final String	SIP_PREFIX	= "sip:";
    /**
     * The prefix lengths, 4 for "sip:" and "tel:" and 5 for "sips:", are written as literals in
     * indexOfUserInfo and convURLtype, so they must stay in step with these strings.
     */
    public static final String	SIPS_PREFIX	= "sips:";
    public static final String	TEL_PREFIX	= "tel:";
    
    public static final String	SIP_URI	= "SIP";
    public static final String	SIP_VERSION	= "2.0";
    /**
     * Concatenates to "SIP/2.0".
     */
    public static final String	SIP_URI_VERSION	= SIP_URI+"/"+SIP_VERSION;

    /**
     * A name-addr: group 1 the quoted display name, group 2 an unquoted one, group 3 the URI.
     */
    public static final java.util.regex.Pattern	patURIName	=
        java.util.regex.Pattern.compile("^\\s*(?:\"([^\"]*)\"|([^<\"]*?))\\s*<([^>]*)>");
    
    public static final long	TIMER_T1	= 500;
    
    public final static String prefixBranchID = "z9hG4bK";
    
    
    /**********************************************************************
     * getDomainFromUri
     * <br> uri から ドメイン名を抜き出す。
     * <br>+ SIP:user@domain:port;params
     * <br>  SIPS:user@[domain]:port;params
     * <br>
     * <br> @param uri
     * <br> @return String
     **********************************************************************/
    public static String getDomainFromUri(String uri) {
        // A null uri gives null rather than an exception.
        if(uri == null)
            return null;
        // The host starts right after the first '@'; a '@' at index 0 counts as absent.
        int posHost = uri.indexOf('@');
        if (posHost > 0) {
            posHost++;
        } else {
            // Without a '@' the host starts right after the scheme prefix, e.g. index 4 in
            // "sip:example.com"; with neither a '@' nor a prefix, null is returned.
            posHost = indexOfUserInfo(uri);
            if (posHost < 0)
                return null;
        }
        // A bracketed IPv6 literal is returned without its brackets; an unclosed '[' gives null.
        if (uri.charAt(posHost) == '[') {
            // IPv6対応
            posHost++;
            int c = uri.indexOf(']', posHost);
            if (c < 0)
                return null;
            else
                return uri.substring(posHost, c);
        }
        // URI から ポート を切取る
        //
        int e = indexOfEndOfHostInfo(uri, posHost);
        // e marks the end of the host part, before any ';' or delimiter; c is the first ':' after
        // the host start.
        int c = uri.indexOf(':', posHost);
        if (c > 0 && c < e && uri.lastIndexOf(':', e - 1) == c)
            return uri.substring(posHost, c);
        else
            return uri.substring(posHost, e);
    }
    // **********************************************************************
    // getUserName
    // メッセージヘッダ行（"TO"|"FROM"|"Record-Route:"|...）から ユーザ名 抜き出す。
    //
    // @param header メッセージヘッダ行
    // @return String ユーザ名
    // **********************************************************************
    public static String getUserName(String header) {
        // Starts empty so that a header with no display name yields "" rather than null.
        String uname = "";
        int ub = idxUriBegin(header);
        // ub is the position of '<' or of the scheme prefix; only text before it counts as the
        // name, so a header that starts with its URI gives "".
        if (ub > 0) {
            uname = header.substring(0, ub).trim();
            uname = StrUtil.leaveOut('"', uname);
        }
        return uname;
    }
    // **********************************************************************
    //  getUserPart
    //  ヘッダ行の SIP URI から ユーザー部分 を切取る
    //  
    //  @param header URI を含む 文字列
    //  @return UserPart
    //  
    // **********************************************************************
    public static String getUserPart(String header) {
        // getUri strips the parameters after the host and prefixes "sip:" when no scheme colon
        // appears at index 3 or 4.
        String uri = getUri(header);
        int semc = uri.indexOf('@');
        if (semc > 0) {
            // The user part runs from just after the first ':' up to the '@', and user-part
            // parameters stay, so "<sip:alice;cpc=x@h>" gives "alice;cpc=x"; without a '@' the
            // result is null.
            return uri.substring(uri.indexOf(':') + 1, semc);
        }
        return null;
    }
    /**
     * Same extraction as getUserPart but on the given string as is, without getUri normalisation;
     * with no ':' the user part starts at index 0, so "alice@h" gives "alice".
     */
    public static String getUserPartSub(String uri) {
        int semc = uri.indexOf('@');
        if (semc > 0) {
            return uri.substring(uri.indexOf(':') + 1, semc);
        }
        return null;
    }
    // **********************************************************************
    //  removeUserName
    //  メッセージヘッダ行（"TO"|"FROM"|"Record-Route:"|...）から ユーザ名 取り去る
    //
    //  @param header メッセージヘッダ行
    //  @return String ユーザ名 を除いた文字列
    // **********************************************************************
    public static String removeUserName(String header) {
        // Keeps the text from '<' or the scheme prefix onward; when ub is 0 or -1 the header is
        // returned unchanged.
        int ub = idxUriBegin(header);
        if (ub > 0) { header = header.substring(ub); }
        return header;
    }
    // **********************************************************************
    //  idxUriBegin
    //  メッセージヘッダ行（"TO"|"FROM"|"Record-Route:"|...）から URI の開始
    //  インデックス を返す。
    //
    //  @return int URI の開始の位置
    // **********************************************************************
    public static int idxUriBegin(String header) {
        if (header == null)
            return -1;
        // Null or blank input gives -1; the index returned is relative to the trimmed header.
        header = header.trim();
        if (header.length() == 0)
            return -1;
        int ub = StrParse.indexOf(header, '<', 0);
        // check for a contact line without URI in angled brackets
        if (ub < 0) {
            // With no '<', as in a Contact value written without angle brackets, the URI starts at
            // the first "sip:", "sips:" or "tel:"; -1 when none occurs.
            ub = indexOfProtocol(header);
        }
        return ub;
    }
    // **********************************************************************
    //  getParam
    //  メッセージヘッダ行（"TO"|"FROM"|"Record-Route:"|...）から 指定したパラメータ を抜き出す。
    //  getParam は StrUtil のメソッド呼び出しようのメソッドである。
    //
    //  @param  String  header   メッセージヘッダ行
    //  @param  String  paramName パラメータ名
    //  @return String  パラメータの値
    // **********************************************************************
    public static String getParam(String header, String paramName) {
        // Delegates unchanged to StrUtil; replaceUriLine, convURLtype and replaceTransport edit
        // parameter lists through this and the two wrappers below.
        return StrUtil.getParam(header, paramName);
    }
    // **********************************************************************
    //  putParam
    //  メッセージヘッダ行（"TO"|"FROM"|"Record-Route:"|...）に 指定したパラメータを追加する。
    //  putParam は StrUtil のメソッド呼び出しようのメソッドである。
    //
    //  @param  String  header   メッセージヘッダ行
    //  @param  String  paramName パラメータ名
    //  @param  String  paramValue パラメータの値
    //  @return String  パラメータを追加した文字列
    // **********************************************************************
    public static String putParam(String header, String paramName, String paramValue) {
        return StrUtil.putParam(header, paramName, paramValue);
    }
    // **********************************************************************
    //  removeParam
    //  メッセージヘッダ行（"TO"|"FROM"|"Record-Route:"|...）から 指定したパラメータを取り去る
    //  removeParam は StrUtil のメソッド呼び出しようのメソッドである。
    //
    //  @param header     String  メッセージヘッダ行
    //  @param paramName   String  パラメータ名
    //  @return String  パラメータを取り去った文字列
    // **********************************************************************
    public static String removeParam(String header, String paramName) {
        return StrUtil.removeParam(header, paramName);
    }
    // **********************************************************************
    //  composeUriLine
    //  URI を含む行を構成する
    //
    //  @param display String or null 表示名
    //  @param uri     String  URI
    //  @param tag     String or null タグ
    //  @return String  URI を含む行
    // **********************************************************************
    public static String composeUriLine(String display, String uri, String tag) {
        // Capacity counts 2 for '<' and '>', 3 for two quotes and a space, and 5 for ";tag=".
        // Example: ("Bob", "sip:bob@h", "x1") builds "\"Bob\" <sip:bob@h>;tag=x1"; the display
        // text is quoted as given, without escaping, and uri must not be null.
        int buflen = uri.length() + 2;
        if (display != null) { buflen += display.length() + 3; }
        if (tag != null) { buflen += tag.length() + 5; }
        StringBuilder builder = new StringBuilder(buflen);
        if (display != null) {
            builder.append('"');
            builder.append(display);
            builder.append("\" ");
        }
        builder.append('<');
        builder.append(uri);
        builder.append('>');
        if (tag != null) {
            builder.append(";tag=");
            builder.append(tag);
        }
        return builder.toString();
    }
    // **********************************************************************
    //  replaceUriLine
    //  URI を含む行の SIP URI を指定した sipUri に置き換える
    //
    //  sipUri に付いているパラメータは uriLine の URI パラメータとマージする
    //  uriLine に display 部分がない場合dispaly は無視する
    //  display 部分と SIP URI の間には 半角スペースを想定しているがないときもある
    //
    //  @param uriLine URI URI を含む 文字列
    //  @param display String or null 
    //  @param sipUri String 
    //  @return String URI を含む行
    // **********************************************************************
    public static String replaceUriLine(String uriLine, String display, String sipUri) {
        // A null uriLine or sipUri returns uriLine unchanged.
        if (uriLine == null || sipUri == null) {
            return uriLine;
        }
        String restLine = null;
        String params = null;
        
        // sipUri に指定されたパラメータをセグメントに分割して、
        // uriLine の URI パラメータとマージする。
        //
        int pb = sipUri.indexOf('@');
        // Parameters of sipUri start at the first ';' after its '@', or at its first ';' when it
        // has no '@', so user-part parameters such as "alice;cpc=x@h" are never merged.
        if (pb > 0) {
            pb = sipUri.indexOf(';', pb);
        } else {
            pb = sipUri.indexOf(';');
        }
        // Merging happens only when sipUri carries parameters and uriLine has an angle-bracketed
        // URI with parameters; otherwise params stays null and sipUri is inserted whole further
        // down.
        if (pb > 0) {
            params = getUriParam(uriLine);
        }
        if (params != null) {
            restLine = sipUri.substring(0, pb);
            String sipParams = sipUri.substring(pb + 1);
            // score counts the segments of sipUri whose value already equals the one in uriLine's
            // URI parameters.
            int score = 0;					// 等しかったときのカウンタ
            String curParam = params;		// パラメータフィールド
            
            // sipUri のパラメータを segment に区切って重複チェックする
            // スコアが segments.length と等しかったら すべて既存のパラメータと同じ
            //
            String segments[] = StrUtil.split(sipParams, ';');
            // Walks the segments from last to first. Only segments with '=' after their first
            // character are read and written into curParam through putParam. Other non-empty
            // segments still count in segments.length, so any of them forces the merged form.
            for (pb = segments.length; pb > 0; ) {
                pb--;
                if ((segments[pb] == null) || (segments[pb].length() == 0)) {
                    continue;
                }
                int c = segments[pb].indexOf('=');
                // "name = value" 形態のものだけを扱う
                if (c > 0) {
                    String sn = segments[pb].substring(0, c).trim();
                    String sv = segments[pb].substring(c + 1).trim();
                    
                    String value = getParam(curParam, sn);
                    if (sv.equals(value)) {
                        score++;
                    }
                    curParam = putParam(curParam, sn, sv);
                }
            }
            // 検査スコアと指定したセグメントの数と等しくなければ
            // 構成したパラメータフィールドを SIP URI と結合する
            //
            if (score != segments.length) {
                StringBuilder builder = new StringBuilder(restLine.length() + curParam.length() + 1);
                builder.append(restLine);
                builder.append(';');
                builder.append(curParam);
                sipUri = builder.toString();
                uriLine = removeUriParam(uriLine);		// パラメータは処理したので取り扱いは終了
            } else {
                sipUri = restLine;	// パラメータは新旧共通して存在したので uriLine のを利用
            }
        }
        
        // sipUri が "<...>" 形式のときは "<" ">" を外し、
        // ">" 以降の部分を paramLine として保持する
        //
        String paramLine = null;
        // A sipUri given as "<...>" loses its brackets, and the text after its '>' is kept in
        // paramLine for re-insertion; without a '>' only the '<' is dropped.
        if (sipUri.charAt(0) == '<') {
            pb = sipUri.indexOf('>');
            if (pb > 0) {
                if (pb + 1 < sipUri.length()) {
                    paramLine = sipUri.substring(pb + 1).trim();
                }
                sipUri = sipUri.substring(1, pb);
            } else {
                sipUri = sipUri.substring(1);
            }
        }
        
        // uriLine の SIP URI 部分に sipUri の内容を埋め込む。
        // ついでに display 部分を抜き出し、後ほど埋め込む。
        //
        boolean angleUsed = false;
        // The new URI goes just after uriLine's '<', or at its scheme prefix when there is no '<';
        // if neither exists, uriLine is returned as it was and display is ignored.
        pb = StrParse.indexOf(uriLine, '<', 0);
        if (pb >= 0) {
            pb++;
            angleUsed = true;
        } else {
            pb = indexOfProtocol(uriLine);
        }
        if (pb >= 0) {
            int len;
            if (sipUri != null) {
                len = uriLine.length();
                // te ends the old URI the same way getUri does: at a delimiter, cut back to the
                // first ';' after the '@'. Only the span pb..te is replaced, so the old URI
                // parameters and everything after them stay in the line.
                int te = StrUtil.indexOfOneOf(uriLine, ">? )\t\n", pb);
                if (te < 0)
                    te = len;
                int atc = uriLine.indexOf('@', pb);		// user@host:port;opts1;opt2 
                int sc;
                if (atc > 0 && atc < te)				// は "@"から ";"に着目
                    sc = uriLine.indexOf(';', atc);
                else
                    sc = uriLine.indexOf(';', pb);
                if (sc > 0 && sc < te)					// host:port ;opts1;opt2 
                    te = sc;							// は ";"から下は切り離す
                StringBuilder builder = new StringBuilder(uriLine.length() + sipUri.length());
                builder.append(uriLine.substring(0, pb));
                builder.append(sipUri);
                
                if (te < len) {
                    // When the old URI closed at '>' and sipUri brought text after its own '>',
                    // that text goes right after '>': "<sip:a@h>;tag=1" with "<sip:b@g>;x=y" gives
                    // "<sip:b@g>;x=y;tag=1". When te stops at a ';' or another delimiter,
                    // paramLine is not inserted.
                    if (uriLine.charAt(te) == '>' && paramLine != null && paramLine.length() > 0) {
                        builder.append('>');
                        builder.append(paramLine);
                        if (te + 1 < len) {
                            builder.append(uriLine.substring(te + 1));
                        }
                    } else {
                        builder.append(uriLine.substring(te));
                    }
                }
                uriLine = builder.toString();
            }
            // ついでに display を埋め込む
            if (display != null) {
                // display を抜き出す。
                // 抜き出し方は2通りの方法で、
                // "<....." であるときは そのまま抜き出し、
                // "\"...\" <..." のときは 2つ目の quote の後から。
                //
                String restUri = null;
                // pb still points just past the '<' because the builder copied the text before pb
                // unchanged. With brackets, everything from '<' on is kept and the old display
                // name is replaced. Without brackets, restUri is found only when a quoted display
                // lies before the scheme prefix; otherwise display is ignored.
                if (angleUsed) {
                    restUri = uriLine.substring(pb - 1);	// 1 is length of '<'
                } else {
                    int c = uriLine.indexOf('"');
                    if (c >= 0 && c < pb) {
                        c = uriLine.indexOf('"', c + 1);
                        if (c > 0 && c < pb) {
                            restUri = uriLine.substring(c + 1).trim();
                        }
                    }
                }
                // SIP URI を抜き出したので、dispaly 部分を restUri に加える
                //
                if ((restUri != null)) {
                    // An empty display yields the line with no display name, starting at '<' or at
                    // the URI.
                    if (display.length() == 0) {		// display が空なら display なしの行にする
                        uriLine = restUri;
                    } else {
                        StringBuilder builder = new StringBuilder(display.length() + restUri.length() + 3);
                        builder.append('"');
                        builder.append(display);
                        builder.append("\" ");
                        builder.append(restUri);
                        uriLine = builder.toString();
                    }
                }
            }
        }
        return uriLine;
    }
    // **********************************************************************
    //  getUri
    //  uriLine から URI SIPURI を切り取る
    //
    //  uriLine に SIP URI が含まれない場合は 呼び出し側で判断すること
    //  また SIPS URI TEL URI もその内容をデコードせずに切り取れる
    //  
    //  @param uriLine URI を含む 文字列
    //  @return String SIP URI
    // **********************************************************************
    public static String getUrl(String uriLine) {
        // Alias of getUri.
        return getUri(uriLine);
    }
    public static String getUri(String uriLine) {
        // Null or blank input gives null; the line is trimmed before any index is taken.
        if (uriLine == null) {
            return null;
        }
        uriLine = uriLine.trim();
        int len = uriLine.length();
        if (len == 0) {
            return null;
        }
        int pb, pe;
        // The URI starts after '<', else at the scheme prefix, else at index 0 for a bare
        // "user@host".
        pb = StrParse.indexOf(uriLine, '<', 0);
        if (pb >= 0) {
            pb++;
        } else {
            pb = indexOfProtocol(uriLine);
            if (pb < 0)
                pb = 0;
        }
        pe = StrUtil.indexOfOneOf(uriLine, ">? )\t\n", pb);
        if (pe < 0) {
            pe = len;
        }
        // Parameters are cut at the first ';' after the '@', or after the start when there is no
        // '@'. User-part parameters are kept, while host parameters and anything after the URI are
        // dropped.
        int c = uriLine.indexOf('@', pb);			// user@host:port;opts1;opt2 
        if (c > 0 && c < pe) {						// は "@"から ";"に着目
            c = uriLine.indexOf(';', c);
        } else {
            c = uriLine.indexOf(';', pb);
        }
        if (c > 0 && c < pe) {						// host:port ;opts1;opt2 
            pe = c;									// は ";"から下は切り離す
        }
        String ret = uriLine.substring(pb, pe);
        c = ret.indexOf(':');
        if (c != 3 && c != 4) {
            // プロトコル表記がない場合は SIPとみなす
            ret = SIP_PREFIX + ret;
        }
        return ret;
    }
    // **********************************************************************
    //  getUriParam
    //  uriLine から URI パラメータ を切り取る
    //
    //  "<" ">" で囲まれた URI の ";" から ">" までが該当する
    //  該当しない場合は null を返す
    //  
    //  @param uriLine String URI を含む 文字列
    //  @return String URI パラメータ
    //  
    // **********************************************************************
    public static String getUriParam(String uriLine) {
        // Only the angle-bracket form is read, and the result is the text between the URI's
        // parameter ';' and '>': "<sip:a@h;transport=tcp;lr>;tag=9" gives "transport=tcp;lr". Null
        // is returned for null or blank input, for no brackets and for no parameters.
        if (uriLine == null) {
            return null;
        }
        uriLine = uriLine.trim();
        if ((uriLine.length()) == 0) {
            return null;
        }
        int pb, pe;
        pb = StrParse.indexOf(uriLine, '<', 0);
        if (pb >= 0) {
            pb++;
            pe = uriLine.indexOf('>', pb);
            if (pe > 0) {
                int atc = uriLine.indexOf('@', pb);	// user@host:port;opts1;opt2
                // Searching from the '@' skips any ';' inside the user part, so subscriber
                // parameters are not returned here.
                if (atc > 0 && atc < pe) {			// は "@"から ";"に着目
                    // excepting user part
                    int i = uriLine.indexOf(';', atc);
                    if (i > 0 && i < pe) {
                        return uriLine.substring(i + 1, pe);
                    }
                } else {
                    int i = uriLine.indexOf(';', pb);
                    if (i > 0 && i < pe) {
                        // host;opt
                        return uriLine.substring(i + 1, pe);
                    }
                }
            }
        }
        return null;
    }
    // **********************************************************************
    //  removeUriParam
    //  uriLine から URI パラメータ を切り取る
    //
    //  @param uriLine String URI を含む 文字列
    //  @return String URI パラメータを取り去った文字列
    // **********************************************************************
    public static String removeUriParam(String uriLine) {
        // Counterpart of getUriParam that removes the ';' and the parameters up to, not including,
        // '>', so "<sip:a@h;lr>;tag=9" becomes "<sip:a@h>;tag=9"; lines without angle brackets
        // come back unchanged.
        int pb, pe;
        pb = StrParse.indexOf(uriLine, '<', 0);
        if (pb >= 0) {
            pb++;
            pe = uriLine.indexOf('>', pb);
            if (pe > 0) {
                int atc = uriLine.indexOf('@', pb);	// user@host:port;opts1;opt2
                if (atc > 0 && atc < pe) {			// は "@"から ";"に着目
                    int i = uriLine.indexOf(';', atc);
                    if (i > 0 && i < pe) {
                        uriLine = uriLine.substring(0, i) + uriLine.substring(pe);
                    }
                } else {
                    int i = uriLine.indexOf(';', pb);
                    if (i > 0 && i < pe) {
                        uriLine = uriLine.substring(0, i) + uriLine.substring(pe);
                    }
                }
            }
        }
        return uriLine;
    }
    // **********************************************************************
    //  removeSubscriberParam
    //  uriLine から Subscriber パラメータを切り取る
    //
    //  @param uriLine String URI を含む 文字列
    //  @return String Subscriber を取り去った文字列
    // **********************************************************************
    public static String removeSubscriberParam(String uriLine) {
        // Removes user-part parameters from the first ';' after the URI start up to the '@', so
        // "<sip:alice;cpc=x@h>" becomes "<sip:alice@h>"; nothing changes when the URI has no '@'
        // or no ';' before it.
        int pb, pe;
        pb = StrParse.indexOf(uriLine, '<', 0);
        if (pb >= 0) {
            pb++;
        } else {
            pb = indexOfProtocol(uriLine);
            if (pb < 0)
                pb = 0;
        }
        pe = StrUtil.indexOfOneOf(uriLine, ">? )\t\n", pb);
        if (pe < 0)
            pe = uriLine.length();
        int c1 = uriLine.indexOf('@', pb);
        if (c1 > 0 && c1 < pe) {					// <...user1;sub;...@host と表記される
            int c2 = uriLine.indexOf(';', pb);		// 1: ";", 2: "@" がある
            if (c2 > 0 && c2 < c1) {				// 1 から 2 の直前まで切る
                uriLine = uriLine.substring(0, c2) + uriLine.substring(c1);
            }
        }
        return uriLine;
    }
    // **********************************************************************
    // replaceParam
    // URI 文字列の @ の前と後に指定されたパラメータを付加する。
    //
    // @param   uriLine SIP URI を含む文字列
    // @param paramUHigh @ の前のユーザ部分に付加する文字列
    // @param paramULow  @ の後（@ がない場合は URI 全体）に付加する文字列
    // @return String    SIP URI
    // **********************************************************************
    public static String replaceParam(String uriLine, String paramUHigh, String paramULow) {
        // When both parameter strings are null or empty there is nothing to add, and the line is
        // returned as is.
        int len = 0;
        if (paramUHigh != null) {
            len += paramUHigh.length();
        }
        if (paramULow != null) {
            len += paramULow.length();
        }
        if (len == 0) {
            return uriLine;
        }
        int pb, pe;
        pb = StrParse.indexOf(uriLine, '<', 0);
        if (pb >= 0) {
            pb++;
        } else {
            pb = indexOfProtocol(uriLine);
            if (pb < 0)
                pb = 0;
        }
        pe = StrUtil.indexOfOneOf(uriLine, ">? )\t\n", pb);
        if (pe < 0)
            pe = uriLine.length();
        // With a '@' in the URI, the text from the URI start to '@' goes to StrUtil.replaceParam
        // with paramUHigh, and the text from '@' to pe goes with paramULow. Everything before the
        // URI and after pe is copied back. Host-part ';' parameters lie before pe, so they are
        // inside the span given to replaceParam.
        int c1 = uriLine.indexOf('@', pb);			// sip:user@host;opt
        if (c1 > 0 && c1 < pe) {					// c1------^     ^---pe
            StringBuilder builder = new StringBuilder(len + uriLine.length());
            if (paramUHigh != null) {
                builder.append(uriLine.substring(0, pb));		// sip URI の前まで
                builder.append(StrUtil.replaceParam(uriLine.substring(pb, c1), paramUHigh));	// sip:user
            } else {
                builder.append(uriLine.substring(0, c1));		// sip:user
            }
            if (paramULow != null) {
                builder.append(StrUtil.replaceParam(uriLine.substring(c1, pe), paramULow));	// @host
                if (pe < uriLine.length()) {
                    builder.append(uriLine.substring(pe));	// ;opt
                }
            } else {
                builder.append(uriLine.substring(c1));	// @host;opt
            }
            uriLine = builder.toString();
        } else if (paramULow != null) {
            // Without a '@', paramUHigh is ignored and paramULow is applied to everything up to
            // pe, including any text before the URI.
            StringBuilder builder = new StringBuilder(len + uriLine.length());
            builder.append(StrUtil.replaceParam(uriLine.substring(0, pe), paramULow));
            if (pe < uriLine.length()) {
                builder.append(uriLine.substring(pe));	// ;opt
            }
            uriLine = builder.toString();
        }
        return uriLine;
    }
    
    // **********************************************************************
    // getSubscriberParam
    // SIP URI からサブスクライバーパラメータを抜き出す。
    //
    // ユーザ部分の ";" の後から "@" の前までを返す。なければ null
    // URI に指定されたパラメータ項目の正当性はチェックしない
    //
    // @param uriLine SIP URI を含む文字列
    // @return String サブスクライバーパラメータ
    //**********************************************************************
    public static String getSubscriberParam(String uriLine) {
        if (uriLine == null)
            return null;
        uriLine = uriLine.trim();
        int len = uriLine.length();
        if (len == 0)
            return null;
        int pb, pe;
        pb = StrParse.indexOf(uriLine, '<', 0);
        if (pb >= 0) {
            pb++;
        } else {
            pb = indexOfProtocol(uriLine);
            if (pb < 0)
                pb = 0;
        }
        pe = StrUtil.indexOfOneOf(uriLine, ">? )\t\n", pb);
        if (pe < 0)
            pe = len;
        // Returns the text between the first ';' after the URI start and the '@', so
        // "sip:alice;cpc=x@h" gives "cpc=x"; null when the URI has no '@' or no ';' before it.
        int atc = uriLine.indexOf('@', pb);			// user1;sub@host:port;opts2
        if (atc > 0 && atc < pe) {
            int ps = uriLine.indexOf(';', pb);		// ps を探索して ps ... atc を返す
            if (ps > 0 && ps < atc) {
                return uriLine.substring(ps + 1, atc);
            }
        }
        return null;
    }
    
    // **********************************************************************
    // getHeaderParam
    // SIP URI からヘッダーパラメータを抜き出す。
    // URI に指定されたパラメータ項目の呼び出し側での正当性をチェックしない
    //  
    // "<...>" 形式のときは ">;" のあとのパラメータを返す。
    // "<" がないときは URI のホスト部分の ";" のあとを返す。なければ null
    // 
    // @param  String uriLine URI を含む文字列
    // @return String ヘッダーパラメータ
    // **********************************************************************
    public static String getHeaderParam(String uriLine) {
        if (uriLine == null)
            return null;
        uriLine = uriLine.trim();
        int len = uriLine.length();
        if (len == 0)
            return null;
        int pb, pe;
        // With '<', only parameters directly after ">;" count; without it, the parameters after
        // the host's ';' count. The end set "> )\t\n" here has no '?', unlike getUri.
        pb = StrParse.indexOf(uriLine, '<', 0);
        if (pb >= 0) {
            pb++;
            pe = StrParse.indexOfOneOf(uriLine, "> )\t\n", pb);
            // pe + 2 < len requires at least one character after ">;"; "<sip:a@h>;tag=9;x=1" gives
            // "tag=9;x=1".
            if (pe > 0 && pe + 2 < len) {
                if (uriLine.charAt(pe) == '>' && uriLine.charAt(pe + 1) == ';') {
                    pb = pe + 2;
                    pe = StrParse.indexOfOneOf(uriLine, "> )\t\n", pb);
                    if (pe < 0)
                        pe = len;
                    return uriLine.substring(pb, pe);
                }
            }
        } else {
            pb = indexOfProtocol(uriLine);
            if (pb < 0)
                pb = 0;
            pe = StrParse.indexOfOneOf(uriLine, "> )\t\n", pb);
            if (pe < 0)
                pe = len;
            int c1 = uriLine.indexOf('@', pb);		// user1;sub@host:port;opts2
            int c;
            if (c1 > 0 && c1 < pe) {				// "@" があれば "@" から ";" に着目
                c = uriLine.indexOf(';', c1);
            } else {
                c = uriLine.indexOf(';', pb);
            }
            // "sip:a@h;tag=9" gives "tag=9"; the check c + 1 < pe rejects a lone trailing ';'.
            if (c > 0 && c < pe && c + 1 < pe) {
                return uriLine.substring(c + 1, pe);
            }
        }
        return null;
    }
    //**********************************************************************
    // composeRequestLine	 Request-Line 文字列（1次ヘッダー行）を生成する
    //
    // SIP URI とパラメータ・バージョンを指定して Request-Line を構成する。
    //
    // @param method Request-Line の先頭に置く文字列
    // @param url SIP URI
    // @param paramUHigh @ の前のユーザ部分に付加するパラメータ文字列
    // @param paramULow @ の後（@ がない場合は URI 全体）に付加するパラメータ文字列
    // @param version バージョン文字列
    // @return String	 生成した Request-Line 文字列
    //**********************************************************************
    public static String composeRequestLine(String method, String url, String paramUHigh, String paramULow, String version) {
        // url must be non-empty; angle brackets are stripped and anything after '>' is dropped.
        // Example: ("INVITE", "<sip:b@h>;tag=1", null, null, SIP_URI_VERSION) gives "INVITE
        // sip:b@h SIP/2.0".
        if (url.charAt(0) == '<') {
            int i = url.indexOf('>');
            if (i > 0) {
                url = url.substring(1, i);
            } else {
                url = url.substring(1);
            }
        }
        url = replaceParam(url, paramUHigh, paramULow);	// パラメータを追加
        StringBuilder builder = new StringBuilder(method.length() + url.length() + version.length() + 2 /* for spaces */);
        builder.append(method);
        builder.append(' ');
        builder.append(url);
        // No extra space is added when version already starts with one; version must be non-empty.
        if (version.charAt(0) != ' ') {
            builder.append(' ');
        }
        builder.append(version);
        return builder.toString();
    }
    
    /**
     * Returns what lies between the first '<' and the next '>', URI parameters included. Without a
     * complete pair the trimmed line itself comes back; null or blank input gives null.
     */
    public static String getUriAndParam(String hLine) {
        if (hLine == null)
            return null;
        hLine = hLine.trim();
        if (hLine.length() == 0) {
            return null;
        }
        int pb, pe;
        pb = StrParse.indexOf(hLine, '<', 0);
        if (pb >= 0) {
            pb++;
            pe = hLine.indexOf('>', pb);
            if (pe > 0)
                return hLine.substring(pb, pe);
        }
        return hLine;
    }
    
    //**********************************************************************
    // 別呼ＩＤを構成して返す
    //**********************************************************************
    public static String composeAnotherCallID(
            String	 	callID,
            AddrPort	addrPort,
            AddrPort	anotherdPort) {
        // Passes anotherdPort.port as the port, so this overload needs a non-null anotherdPort.
        return composeAnotherCallID(callID, addrPort, anotherdPort, anotherdPort.port);
    }
    
    public static String composeAnotherCallID(
            String	 	callID,
            AddrPort	addrPort,
            AddrPort	anotherdPort,
            int			anotherPort) {
        // 元の Call-ID とアドレス・ポートのハッシュ値から 別呼ＩＤ を構成する
        StringBuilder bf = new StringBuilder(64);
        // The ID is four hex hashes joined by '-': of callID plus the addrPort text; of
        // anotherdPort.szAddr plus anotherPort plus callID; of callID alone; and of the first
        // three with their separators ("h1-h2-h3-"). String.hashCode is fixed by the Java
        // specification, so equal inputs give the same ID; a negative hash prints as eight hex
        // digits.
        StringBuilder btmp = new StringBuilder(70);
        btmp.append(callID);
        if (addrPort != null) { btmp.append(addrPort.toString()); }
        bf.append(Integer.toHexString(btmp.toString().hashCode()));
        btmp.setLength(0);
        if (anotherdPort != null) {
            btmp.append(anotherdPort.szAddr);
            btmp.append(anotherPort);
        }
        btmp.append(callID);
        bf.append('-');
        bf.append(Integer.toHexString(btmp.toString().hashCode()));
        bf.append('-');
        bf.append(Integer.toHexString(callID.hashCode()));
        bf.append('-');
        bf.append(Integer.toHexString(bf.toString().hashCode()));
        // When StrID's flag is set, '@' and the other side's address are appended; with no other
        // side, the local address is used instead, and only if it is non-empty.
        if (StrID.getFlagAddIPaddr()) {
            if (anotherdPort != null) {
                bf.append('@');
                bf.append(anotherdPort.szAddr);
            } else {
                String addr = StrID.getLocalAddr();
                if (addr.length() > 0) {
                    bf.append('@');
                    bf.append(addr);
                }
            }
        }
        return bf.toString();
    }
    
    /***********************************************************
     * 第一引数の send-by URI に従って，第二引数の URI を書き換える
     * line 内に @ が複数ある場合は対応できない
     * @param sendby
     * @param line
     * @param domain
     * @param removeVisualSeps
     * @param addUserParam
     * @return 書き換えた URI
     ***********************************************************/
    public static String convURLtype(String sendby, String line, String domain, boolean removeVisualSeps, boolean addUserParam) {
        // sip to tel: sendby must equal "tel:" ignoring case, and the first four characters are
        // replaced, so "sip:123@h" becomes "tel:123@h" with host and parameters kept.
        if (StrUtil.startsWithIgnoreCase(line, SIP_PREFIX) && sendby.equalsIgnoreCase(TEL_PREFIX)) {
            return TEL_PREFIX + line.substring(4);
        }
        if (StrUtil.startsWithIgnoreCase(line, TEL_PREFIX) && sendby.equalsIgnoreCase(SIP_PREFIX)) {
            // TEL URI を SIP URI に変換する処理
            int len;
            // A domain inside the TEL line overrides the domain argument, and the line is cut at
            // that '@'.
            int c = line.indexOf('@');
            if (c > 0) {
                domain = line.substring(c + 1);
                line = line.substring(0, c);
            }
            // Lowercasing covers the number and its parameters; everything from the first ';' on
            // is then split off into sub.
            line = line.toLowerCase();
            String sub = null;
            int tmp = line.indexOf(';');
            if (tmp > 0) {							// パラメータがなければ sub は null
                sub = line.substring(tmp);
                line = line.substring(0, tmp);
            }
            if (removeVisualSeps) {
                line = StrUtil.remveAllOneOf(line, "-.()");
            }
            //
            // isub と postd はパラメータの先頭に並べ直す
            //
            if (sub != null) {
                String isub = getParam(sub, "isub");
                if (isub != null) {
                    sub = removeParam(sub, "isub");
                }
                String postd = getParam(sub, "postd");
                if (postd != null) {
                    sub = removeParam(sub, "postd");
                }
                if (isub != null || postd != null) {
                    len = 0;
                    if (isub != null) { len += isub.length() + 6; }
                    if (postd != null) { len += postd.length() + 7; }
                    if (sub.length() > 0) { len += sub.length(); }
                    StringBuilder builder = new StringBuilder(len);
                    if (isub != null) {
                        builder.append(";isub=");
                        builder.append(isub);
                    }
                    if (postd != null) {
                        builder.append(";postd=");
                        builder.append(postd);
                    }
                    if (sub.length() > 0) {
                        builder.append(sub);
                    }
                    sub = builder.toString();
                }
            }
            //
            len = line.length();
            if (sub != null) { len += sub.length(); }
            if (domain != null) {
                len += domain.length() + 1;
                // 11 is the length of ";user=phone".
                if (addUserParam) { len += 11; }
            }
            StringBuilder builder = new StringBuilder(len);
            builder.append(SIP_PREFIX);
            builder.append(line.substring(4));
            if (sub != null) { builder.append(sub); }
            if (domain != null) {
                builder.append('@');
                builder.append(domain);
                // user=phone is skipped when the domain text already carries a ";user=" parameter.
                if (addUserParam	&& StrUtil.indexOfIgnoreCase(domain, ";user=") < 0) {
                    builder.append(";user=phone");
                }
            }
            line = builder.toString();
        }
        return line;
    }
    
    /***********************************************************
     * replaceTransport transport パラメータを置き換える
     * 置き換えなかった場合は null を返す
     ***********************************************************/
    public static String replaceTransport(String line, String strTrnsport) {
        // Returns null when line is null, has no transport parameter, or already has the same
        // transport ignoring case, so null means nothing was changed. Otherwise the old parameter
        // is removed and the new value is appended in lower case, with no leading ';' if nothing
        // else is left.
        if (line != null) {
            String paramTrnsport = getParam(line, "transport");
            if (paramTrnsport != null && !paramTrnsport.equalsIgnoreCase(strTrnsport)) {
                line = removeParam(line, "transport");
                StringBuilder builder;
                if (line.length() > 0) {
                    builder = new StringBuilder(line.length() + 14);
                    builder.append(line);
                    builder.append(";transport=");
                    builder.append(strTrnsport.toLowerCase());
                } else {
                    builder = new StringBuilder(14 + strTrnsport.length());
                    builder.append("transport=");
                    builder.append(strTrnsport.toLowerCase());
                }
                return builder.toString();
            }
        }
        return null;
    }
    
    /***********************************************************
     * To ヘッダー タグ付け
     * @param strHdr
     * @param tag
     * @return タグを置き換えたヘッダー
     ***********************************************************/
    public static String replaceTag(String strHdr, String tag) {
        // The tag value ends at the first '@', ';' or '>', or at the end. A null tag cuts from the
        // ';' before the tag through the end of the tag value.
        int sep = strHdr.indexOf(';');
        // sep > 0 means a header whose first ';' is at index 0 is handled like one with no ';'.
        if (sep > 0) {
            // Looks for "tag" ignoring case from the first ';', then for the '=' after it; the
            // value starts after that '='.
            int c = StrUtil.indexOfIgnoreCase(strHdr, "tag", sep);
            if (c > 0) {
                c = strHdr.indexOf('=', c + 1);		// タグの項目
                if (c > 0) {
                    c++;
                    int end = StrUtil.indexOfOneOf(strHdr, "@;>", c);
                    // Example: "<sip:a@h>;tag=abc" with tag "xyz" gives "<sip:a@h>;tag=xyz", and
                    // with a null tag it gives "<sip:a@h>".
                    if (tag != null) {
                        StringBuilder bf = new StringBuilder(strHdr.length() + tag.length());
                        bf.append(strHdr.substring(0, c));
                        bf.append(tag);
                        if (end > 0) { bf.append(strHdr.substring(end)); }
                        strHdr = bf.toString();
                    } else {
                        // ts is the last ';' at or before the value start, so the whole
                        // ";tag=value" is cut.
                        int ts = strHdr.lastIndexOf(';', c);
                        if (end > 0) { strHdr = strHdr.substring(0, ts) + strHdr.substring(end); } else { strHdr = strHdr.substring(0, ts); }
                    }
                }
            } else if (tag != null) {			// 挿入されるタグが存在する
                // A header with parameters but no tag gets ";tag=" and the tag appended at its
                // end.
                StringBuilder builder = new StringBuilder(strHdr.length() + tag.length() + 5 /*for ";tag="*/);
                builder.append(strHdr);
                builder.append(";tag=");
                builder.append(tag);
                strHdr = builder.toString();
            }
        } else if (tag != null) {
            // A header with no ';' gets the tag appended, e.g. "<sip:a@h>" with "t1" gives
            // "<sip:a@h>;tag=t1"; a null tag leaves the header unchanged.
            StringBuilder builder = new StringBuilder(strHdr.length() + tag.length() + 5 /*for ";tag="*/);
            builder.append(strHdr);
            builder.append(";tag=");
            builder.append(tag);
            strHdr = builder.toString();
        }
        return strHdr;
    }
    
    /**********************************************************************
     * replaceHostInfo
     * ヘッダーから ホスト名 を抜き出し、新しいホストと置換する
     **********************************************************************/
    public static String replaceHostInfo(String header, String newHostInfo) {
        // The replaced span runs from just after '@', or after the scheme prefix, to the host-part
        // end, so the port goes with it: "<sip:a@old:5060;lr>" with "new:5070" gives
        // "<sip:a@new:5070;lr>". When no host start is found, the header is returned unchanged.
        int head = indexOfHostInfo(header);
        int trail = indexOfEndOfHostInfo(header, head);
        if(head>0 && trail>0) {
            String head1=header.substring(0, head);
            String trail1=header.substring(trail);
            StringBuilder bd=new StringBuilder(head1.length()+trail1.length()+newHostInfo.length());
            bd.append(head1);
            bd.append(newHostInfo);
            bd.append(trail1);
            return bd.toString();
        }
        else
            return header;
    }
    
    //
    // internal methods
    // **********************************************************************
    //
    public static int indexOfProtocol(String request)
    {
        // Prefixes are matched case-sensitively in the order "sip:", "sips:", "tel:", and the
        // first kind found wins even if another kind occurs earlier; the result is where the
        // prefix starts.
        int pos;
        pos = request.indexOf(SIPprotocol.SIP_PREFIX);
        if (pos >= 0)
            return pos;
        
        pos = request.indexOf(SIPprotocol.SIPS_PREFIX);
        if (pos >= 0)
            return pos;
        
        pos = request.indexOf(SIPprotocol.TEL_PREFIX);
        if (pos >= 0)
            return pos;
        
        pos = -1;
        return pos;
    }
    
    /**
     * Same search as indexOfProtocol, but it returns the index just past the prefix: start plus 4,
     * 5 or 4.
     */
    public static int indexOfUserInfo(String request)
    {
        int pos;
        pos = request.indexOf(SIPprotocol.SIP_PREFIX);
        if (pos >= 0)
            return pos+4;
        
        pos = request.indexOf(SIPprotocol.SIPS_PREFIX);
        if (pos >= 0)
            return pos+5;
        
        pos = request.indexOf(SIPprotocol.TEL_PREFIX);
        if (pos >= 0)
            return pos+4;
        
        pos = -1;
        return pos;
    }
    
    // Host Info is string of domainName, ipAddress and tokens
    // Host名 と ポート番号
    
    public static int indexOfHostInfo(String sip)
    {
        // The host starts after the first '@' when one exists beyond index 0, otherwise after the
        // scheme prefix; the result is -1 for null or when neither is found.
        if (sip == null)
            return -1;
        else {
            int semc = sip.indexOf('@');
            if (semc > 0) {
                return semc+1;
            } else {
                return indexOfUserInfo(sip);
            }
        }
    }
    
    public static int indexOfEndOfHostInfo(String sip)
    {
        int pos = indexOfHostInfo(sip);
        return indexOfEndOfHostInfo(sip, pos);
    }
    
    public static int indexOfEndOfHostInfo(String sip, int pos)
    {
        // A negative start passes through as -1, so a string with no host start gives -1 here too.
        if (pos < 0)
            return -1;
        
        // ホスト情報の終わりは '>' '?' ' ' ')' タブ 改行 または ';'
        int end = StrUtil.indexOfOneOf(sip, ">? )\t\n", pos);
        if (end < 0)
            end = sip.length();
        
        // The ';' search starts at pos, so a user-part ';' before the '@' does not end the host
        // when pos is past the '@'.
        int c = sip.indexOf(';', pos);
        if (c > 0 && c < end) {
            end = c;
        }
        return end;
    }
    
    public static int indexOfPort(String sip)
    {
        int pos = indexOfHostInfo(sip);
        if (pos >= 0) {
            // Any exception from AddressCommon.indexOfPort is swallowed and reported as -1, the
            // same value as when no host start is found.
            try {
                return AddressCommon.indexOfPort(sip, pos);
            } catch (Exception e) {
            }
        }
        return -1;
    }
    
    public static byte getAddrType(String sip)
    {
        int pos = indexOfHostInfo(sip);
        if (pos < 0)
            pos = 0;
        // When no host start is found the whole string is classified; otherwise the text from the
        // host start on, including port and parameters, goes to AddressCommon.getAddrType.
        return AddressCommon.getAddrType(sip.substring(pos));
    }
    public static boolean isSameUri(String uri1, String uri2) throws Exception
    {
        // Both URIs are normalised by getUri first, so parameters after the host and text outside
        // the brackets do not count, and a missing scheme becomes "sip:".
        uri1 = getUri(uri1);
        uri2 = getUri(uri2);
        
        if (uri1.equalsIgnoreCase(uri2)) {
            return true;
        }
        
        String user1;
        String user2;
        int idx1 = uri1.indexOf('@');
        int idx2 = uri2.indexOf('@');
        
        // The '@' must sit at the same index in both. The text before it, scheme included, is then
        // compared ignoring case, so "sip:alice@h" and "sips:alice@h" differ.
        if (idx1 != idx2) {
            return false;
        }
        if (idx1 > 0) {
            user1 = uri1.substring(0, idx1);
            user2 = uri2.substring(0, idx2);
            if (!user1.equalsIgnoreCase(user2)) {
                return false;
            }
            
            uri1 = uri1.substring(idx1 + 1);
            uri2 = uri2.substring(idx2 + 1);
        }
        // The hosts, or the whole URIs when neither has a '@', are compared through
        // SIPaddrPort.isSameHost; exceptions from SIPaddrPort reach the caller.
        if (new SIPaddrPort(uri1).isSameHost(new SIPaddrPort(uri2))) {
            return true;
        }
        return false;
    }
    
    public static String replaceVia(String via, String altHost)
    {
        // Only a value containing '/' is changed. The first '0' is taken as part of the version,
        // and the host runs from the next space to the first ';'. Example: "SIP/2.0/UDP
        // h1:5060;branch=z" with "h2:5070" gives "SIP/2.0/UDP h2:5070;branch=z"; with no ';',
        // everything after the space is replaced.
        if (via.indexOf('/') > 0) {
            int pos = via.indexOf('0');		// SIP-Version
            if (pos > 0) {
                pos = via.indexOf(' ', pos + 1);
                if (pos > 0) {
                    int pos2 = via.indexOf(';', pos + 1);
                    if (pos2 > 0) {
                        via = via.substring(0, pos + 1) + altHost + via.substring(pos2);
                    } else {
                        via = via.substring(0, pos + 1) + altHost;
                    }
                }
            }
        }
        return via;
    }
    
    public static boolean isSameUriOmittedPort(String hostInfo1, String hostInfo2)
    {
        // Strings equal ignoring case match at once.
        if (hostInfo1.equalsIgnoreCase(hostInfo2))
            return true;
        
        int pos1 = indexOfPort(hostInfo1);
        int pos2 = indexOfPort(hostInfo2);
        // Once the strings differ as text, two values that both have a port, or both lack one,
        // cannot match.
        if ((pos1 < 0 && pos2 < 0)
                || (pos1 > 0 && pos2 > 0))
            return false;
        
        String name;
        int port;
        // When exactly one side has a port, the text before it must equal the other string
        // ignoring case, and SIPaddrPort.beOmittedPort on the parsed number decides; a non-numeric
        // port makes Integer.parseInt throw NumberFormatException.
        if (pos1 > 0) {
            name = hostInfo1.substring(0, pos1);
            if (!name.equalsIgnoreCase(hostInfo2))
                return false;
            port = Integer.parseInt(hostInfo1.substring(pos1 + 1));
        } else {
            name = hostInfo2.substring(0, pos2);
            if (!name.equalsIgnoreCase(hostInfo1))
                return false;
            port = Integer.parseInt(hostInfo2.substring(pos2 + 1));
        }
        return SIPaddrPort.beOmittedPort(port);
    }
}
