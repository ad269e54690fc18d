/*
 * Rewrites text with a small script of regular-expression rules. The constructor turns each script
 * line into a comment, a label or a rule made of a pattern and a replacement, and records which
 * labels each rule's replacement calls. execute runs exec from the first rule or from a label: the
 * first rule whose pattern matches the whole text gives the result. Calls written as &label(arg)
 * in that result run this batch again from the label on arg, and calls written as &&name(arg) run
 * the batch registered under name in the manager. The optional replacer is applied to each
 * finished result.
 */
package com.galvetix.util.regex;

import com.galvetix.util.IOUtil;
import com.galvetix.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正規表現によるバッチ処理
 */
public class RegexBatch
{
    /**
     * Compiled rules in script order; label indices point into this array, and it is not changed
     * after the constructor.
     */
    private final PatternEntry[] ptnEntry;
    /**
     * Maps a label name without its colon to the index of the first rule after the label line; a
     * label at the end of the script maps to ptnEntry.length, and a repeated label keeps its last
     * position.
     */
    private final HashMap hashLabel = new HashMap();
    private final String name;
    private final RegexBatchManager rm;
    private final RegexBatchStringReplacer rp;

    /**
     * ループ時の、最大実行数.
     */
    public static int MAX_LOOP_COUNT = 1024;

    /**
     * 置換時の保留記号。
     * 通常存在しないものを取ってください。
     */
    public static String REPLACE = "^^^^cr^^^^";

    /**
     * インスタンスを構築する。
     * <p>
     * @param name		関数の定義名
     * @param script	プログラム本文
     */
    public RegexBatch(String name, String script) {
        // Without a manager, no &&name( call is resolved.
        this(name, script, null, null);
    }

    /**
     * インスタンスを構築する。
     * <p>
     * @param name		関数の定義名
     * @param script	プログラム本文
     * @param rm    	相互参照に使用するマネージャー
     * 						null の場合は&& は無効になります。
     */
    public RegexBatch(String name, String script, RegexBatchManager rm, RegexBatchStringReplacer rp) {

        this.name = name;
        this.rp = rp;

        this.rm = rm;
        if (this.rm != null) {
            // Registers before parsing, under the given name, so other batches sharing the manager
            // can call this one with &&name(...).
            this.rm.put(name, this);
        }

        // Tabs and carriage returns become spaces, so a tab can separate pattern from replacement
        // and CRLF scripts split the same way as LF ones.
        String[] sa = StringUtil.separateToArrayWithTrim(script.replace('\t', ' ').replace('\r', ' '), '\n');
        ArrayList list = new ArrayList(sa.length);

        for (int i = 0; i < sa.length; i++) {
            if (isComment(sa[i])) {
            } else if (isLabel(sa[i])) {
                String key = sa[i].substring(0, sa[i].length() - 1);
                // The value is the count of rules kept so far, which is the index the next rule
                // will get: for the lines 'a b', 'L:', 'c d' the label L maps to 1.
                hashLabel.put(key, new Integer(list.size()));
            } else {
                // A line with no space, or with an invalid pattern, yields null and is dropped
                // without shifting label indices.
                PatternEntry te = makeEntry(sa[i]);
                if (te != null) {
                    list.add(te);
                }
            }
        }
        sa = null;

        int n = list.size();
        this.ptnEntry = new PatternEntry[n];
        list.toArray(ptnEntry);

        {
            StringBuffer sb = new StringBuffer(200);
            for (int i = 0 ; i < n; i++) {
                list.clear();

                // Only labels whose call prefix appears literally in the replacement text are
                // stored; a &label( produced by captured groups at run time is not expanded by
                // exec.
                ArrayList list2 = list;
                PatternEntry entry = this.ptnEntry[i];

                String label;
                for (Iterator ite = hashLabel.keySet().iterator(); ite.hasNext();) {
                    label = (String)ite.next();
                    sb.setLength(0);
                    String callPrefix = sb.append("&").append(label).append("(").toString();
                    if (entry.replaceText.indexOf(callPrefix)>=0) {
                        list2.add(label);
                    }
                }

                entry.labels = new String[list2.size()];
                list2.toArray(entry.labels);
            }
        }

        list.clear();
        list = null;
    }


    /**
     * 第２引数のラベルから実行を開始する。
     */
    public synchronized String execute(String str, String label) {
        Integer fromWhere = (Integer)hashLabel.get(label);
        if (null == fromWhere) {
            // An unknown label yields an empty string, not the input.
            return "";
        } else {
            String defText = exec(str, fromWhere.intValue(), 0);
            if (rp != null) {
                return rp.replace(defText);
            } else {
                return defText;
            }
        }
    }

    public synchronized String execute(String str) {
        String defText = exec(str, 0, 0);
        if (rp != null) {
            return rp.replace(defText);
        } else {
            return defText;
        }
    }

    private String exec(String text, int index, int loopcount) {
        // loopcount is the nesting depth, passed down to each call made from here; at depth
        // MAX_LOOP_COUNT the text is returned unchanged, so with 1024 at most 1023 levels run.
        loopcount++;
        if (loopcount >= MAX_LOOP_COUNT) {
            Dump.out.error("loopcount:" + loopcount);
            return text;
        }

        StringBuffer sb = new StringBuffer(60);

        int j;
        int posEnd;
        PatternEntry entry;
        for (int i = index; i < ptnEntry.length; i++) {
            entry = ptnEntry[i];
            Matcher ma = entry.ptn.matcher(text);
            // matches() needs the pattern to cover the whole text; the first rule from index that
            // does decides the result, and if none does the result is empty.
            if (ma.matches()) {

                String callPrefix;
                // replaceAll scans again from the start, so a pattern that can also match empty,
                // like .*, matches once more at the end and the replacement appears twice.
                String def=ma.replaceAll(entry.replaceText);
                // Both call forms contain '(', so without one there is nothing to resolve.
                if (def.indexOf('(')<0) {
                    return def;
                }

                //  相互呼び出し参照
                if (def.indexOf("&&")>=0 &&this.rm != null) {
                    // Holds the manager lock while walking its names, then calls each named batch
                    // without locking it: exec reads only what the constructor built.
                    synchronized(this.rm) {
                        for (Iterator ite = this.rm.keySet().iterator(); ite.hasNext();) {

                            String rname = (String)ite.next();
                            RegexBatch req = this.rm.get(rname);

                            posEnd=0;
                            for (;;) {
                                sb.setLength(0);
                                callPrefix = sb.append("&&").append(rname).append("(").toString();

                                //  &&XXX(
                                j = def.indexOf(callPrefix, posEnd);

                                if (j<0) {
                                    break;
                                }

                                // Skips "&&", the name and "(": for "&&ab(x)" at j=0, posArg = 0+2+3 =
                                // 5, the index of 'x'.
                                int posArg = j+rname.length()+3;

                                //  )
                                posEnd = def.indexOf(")", posArg);

                                if (posEnd < 0) {
                                    break;
                                }

                                posEnd++;

                                // The argument runs up to the first ')' after the prefix, so an
                                // argument never contains ')'.
                                String req_param = def.substring(posArg, posEnd-1);
                                // The callee starts at its first rule but shares this depth count,
                                // so recursion across batches stops at the same limit.
                                String req_result = req.exec(req_param, 0, loopcount);
                                if (req.rp != null) {
                                    req_result = req.rp.replace(req_result);
                                }

                                sb.setLength(0);
                                def = sb.append(def.substring(0, j)).append(req_result).append(def.substring(posEnd)).toString();
                                // Scanning resumes after the spliced result, so text returned by a
                                // call is not searched again for the same name.
                                posEnd = j + req_result.length();

                                if (Dump.out.isDebugEnabled()) {
                                    Dump.out.debug("&&!! "+req_param+";"+req_result+"\n"+def);
                                }
                            }
                        }
                    }
                }

                // Both call forms start with '&'.
                if (def.indexOf('&')<0) {
                    return def;
                }

                String label;
                for (int n = 0; n < entry.labels.length; n++) {
                    label = entry.labels[n];

                    posEnd=0;
                    for (;;) {
                        sb.setLength(0);
                        callPrefix = sb.append("&").append(label).append("(").toString();

                        j = def.indexOf(callPrefix, posEnd);

                        if (j<0) {
                            break;
                        }

                        // Skips "&" and "(" around the label: for "&L(y)" at j=0, posArg = 0+1+2 = 3.
                        int posArg = j+label.length()+2;

                        posEnd = def.indexOf(")", posArg);
                        if (posEnd < 0) {
                            break;
                        }

                        posEnd++;

                        Integer fromWhere = (Integer)hashLabel.get(label);

                        if (fromWhere == null) {
                            break;
                        } else {

                            String return_param;
                            // A label at the end of the script has index ptnEntry.length and no
                            // rules after it, so its call is replaced by an empty string.
                            if (fromWhere.intValue() < ptnEntry.length) {
                                return_param = exec(def.substring(posArg, posEnd-1), fromWhere.intValue(), loopcount);
                            } else {
                                return_param = "";
                            }

                            // For def 'x&L(y)z' with j=1, posArg is 4, posEnd becomes 6 after the
                            // increment, the argument is 'y', and a result r gives 'xrz'.
                            def = (new StringBuffer())
                                    .append(def.substring(0, j))
                                    .append(return_param)
                                    .append(def.substring(posEnd))
                                    .toString();
                                    posEnd = j + return_param.length();

                        }
                    }
                }
                return def;
            }
        }
        return "";
    }

    /**
     * ＃で始まる場合は、コメント行です。
     * 読み捨てられます
     */
    private static boolean isComment(String st) {
        // Checked before isLabel and makeEntry, so a '#' line is skipped even if it also looks
        // like a label or a rule.
        if (st.startsWith("#")) {
            return true;
        }
        return false;
    }

    /**
     * 空白を含まない、文字列の最後が ： であるものは
     * 分岐ラベルです。
     */
    private static boolean isLabel(String st) {
        // 'L:' is a label; ':' alone and 'a b:' are not, and 'a b:' is parsed as a rule.
        if (st.indexOf(" ")<0 && st.length() > 1 && st.charAt(st.length()-1) == ':') {
            return true;
        }
        return false;
    }

    /**
     * 行を最初の空白で分け、前を正規表現、後ろを置き換え文字列としてエントリを作る。
     * 空白が無い場合や正規表現が不正な場合は null を返す。
     */
    private static PatternEntry makeEntry(String st) {

        // The pattern ends at the first space, so a pattern cannot contain a space or a tab;
        // everything after it, trimmed, is the replacement, where $n group references work as in
        // replaceAll.
        int i = st.indexOf(' ');
        if (i<0) {
            return null;
        }

        String s = st.substring(0, i);
        String f = st.substring(i+1).trim();

        PatternEntry entry = new PatternEntry();
        try {
            entry.ptn = Pattern.compile(s);
            entry.replaceText = f;
            return entry;
        } catch (Exception ex) {
            Dump.out.error("", ex);
            return null;
        }
    }

    /**
     * 正規表現のパターンを表現します。
     */
    static class PatternEntry {
        /**
         * 正規表現
         * <p>
         */
        public Pattern ptn;

        /**
         * 正規表現にマッチした場合の置き換え文字列
         * <p>
         */
        public String replaceText;

        /**
         * Labels whose &label( prefix occurs in replaceText, filled by the constructor; exec
         * expands only these.
         */
        public String[] labels;
    }

    /**
     * Reads one file as MS932 and prints fin., returning early with a stack trace if reading
     * fails.
     */
    public static void main2(String[] args) {
        String filename = "d:/temp/number.txt";
        String encode = "";

        String text;
        try {
            text = IOUtil.readStringFromFile(new File(filename), "MS932");
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }

        System.out.println("fin.");
    }

    public static void main(String[] args) throws Exception {



        String script = IOUtil.readStringFromFile(new File("d:/temp/2.txt"), "MS932");
        RegexBatch mui = new RegexBatch("name", script,null,null);
        String srcText = IOUtil.readStringFromFile(new File("d:/temp/2ch.html"), "MS932");

        // Line breaks become the REPLACE marker so the whole input is one line for matches(),
        // where '.' does not cross line breaks by default; \r\n is replaced first so a CRLF
        // becomes one marker rather than a carriage return plus a marker.
        srcText = StringUtil.replace(srcText, "\r\n", RegexBatch.REPLACE);
        srcText = StringUtil.replace(srcText, "\n", RegexBatch.REPLACE);

        long now1 = System.currentTimeMillis();
        String output = mui.execute(srcText);

        long now2 = System.currentTimeMillis();

        // Markers turn back into \n, so CRLF input comes out with LF line breaks.
        output = StringUtil.replace(output, RegexBatch.REPLACE, "\n");

        IOUtil.writeStringToFile(new File("d:/temp/2ch_2.html"), output,"MS932");

    }
}
