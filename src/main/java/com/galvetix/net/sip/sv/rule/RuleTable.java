/*
 * Loads a table of matching rules from a text file, appends a fixed set of default rules, and
 * tests SIP packets against them by evaluating each rule's key=pattern conditions in order. Rules
 * flagged precheck are stored first in one array, ahead of the index idxRegularRule, so getMatch
 * scans either the precheck part or the regular part. Condition keys are resolved by getValue into
 * header values, environment entries, quoted literals or $-functions. getSpecialValue dispatches
 * $-functions to built-ins, route counters, per-rule statistics or plug-in methods found by
 * reflection. Matches are merged into one RuleMatch, can jump forward by rule name, and can be
 * kept in a bounded history, while a static map counts concurrent use per route name across all
 * tables.
 */
package com.galvetix.net.sip.sv.rule;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.FileResource;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.sv.SIPex;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.net.sip.sv.SvInfo;
import com.galvetix.net.sip.sv.management.plugins.register;
import com.galvetix.net.sip.sv.rule.matching.plugins.regdb;
import com.galvetix.net.sip.sv.rule.matching.plugins.web;
import com.galvetix.net.sip.util.Util;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrEscape;
import com.galvetix.str.StrParse;
import com.galvetix.str.StrRegex;
import com.galvetix.str.StrUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes its rule file through fname and calls updateInfo; neither is declared here, so
 * both come from FileResource.
 */
public class RuleTable extends FileResource
{

  /**
   * Package searched for plug-in classes when the environment key dialplan.plugins.matching.pkg is
   * unset; execMatchingPlugin also falls back to it when the configured package lacks the class or
   * method.
   */
  public static final String PLUGIN_PKG_DIALPLAN_MATCHING =
    "com.galvetix.net.sip.sv.rule.matching.plugins";



  /**
   * Loads at once, so a file that cannot be opened or read makes the constructor throw.
   */
  public RuleTable(String szPathname)
    throws Exception
  {
    load(szPathname);
  }



  /**
   * Stores the pathname before loading, so later calls to load() and save() use this file.
   */
  public void load(String szPathname)
    throws Exception
  {
    fname = szPathname;
    load();
  }



  /**
   * Precheck rules occupy indices 0 to idxRegularRule - 1 and regular rules follow; each group
   * keeps file order, with default rules after the file's rules. load replaces the whole array
   * under the instance lock instead of editing it in place.
   */
  private Rule[] arryRule = null;
  /**
   * Count of precheck rules, which is also the first regular index; 0 when no rule is a precheck
   * rule.
   */
  private int idxRegularRule = 0;
  /**
   * Set during load when any loaded rule, file or default, has bPreCheck; restored from the kept
   * table when a load fails.
   */
  public boolean bPreCheckRequired = false;



  /**
   * Reads the file as UTF-8 and builds records from lines: a line starting with a non-blank
   * character begins a new record, and a line starting with a space or tab is trimmed and appended
   * to the current record with no separator. For example "r1, To=a;" followed by "  From=b;, x"
   * forms the record "r1, To=a;From=b;, x". Each record is split on commas by StrParse.separate
   * and passed to the Rule constructor.
   */
  public void load()
    throws Exception
  {
    updateInfo();
    // Cleared so that only the rules of this load can set it again.
    bPreCheckRequired = false;
    try
    {
      ArrayList alistTmp = new ArrayList();
      InputStreamReader in = new InputStreamReader(new FileInputStream(fname), "UTF-8");
      LineNumberReader reader = new LineNumberReader(in);
      String szLine = null;
      StringBuilder sb = null;
      int idx = 0;
      int lineNo = 0;

      while ((szLine = reader.readLine()) != null)
      {
        lineNo++;
        // Cuts the line at the '#' position found by StrEscape.seek; a line that starts with '#'
        // becomes empty and is skipped below.
        if ((idx = StrEscape.seek(szLine, '#')) >= 0)
        { szLine = szLine.substring(0, idx); }
        if (szLine.length() <= 0)
        { continue; }
        char c = szLine.charAt(0);
        // Continuation line; if no record has begun yet (sb is null) its text is dropped.
        if (c == ' ' || c == '\t')
        {
          szLine = szLine.trim();
          if (sb != null && szLine.length() > 0)
          { sb.append(szLine); }
        }
        else
        {
          szLine = szLine.trim();
          if (szLine.length() > 0)
          {
            // A new record starts here, so the buffered record is complete and is parsed before
            // the buffer is reused.
            if (sb != null)
            {
              String szRecord = sb.toString();
              try
              {
                // A record whose Rule constructor throws is skipped and loading goes on with the
                // next record.
                Rule rule = new Rule(StrParse.separate(szRecord, ','));
                alistTmp.add(rule);
                if (rule.bPreCheck)
                { bPreCheckRequired = true; }
              }
              catch (Exception ex)
              {
                // ignore this rule but go
              }
            }
            // One buffer is created on the first record and cleared for each later one.
            if (sb == null)
            { sb = new StringBuilder(); }
            else
            { sb.setLength(0); }
            sb.append(szLine);
          }
        }
      } // loop

      // The last record is not followed by a starting line that would flush it, so it is parsed
      // after the loop.
      if (sb != null)
      {
        String szRecord = sb.toString();
        try
        {
          Rule rule = new Rule(StrParse.separate(szRecord, ','));
          alistTmp.add(rule);
          if (rule.bPreCheck)
          { bPreCheckRequired = true; }
        }
        catch (Exception ex)
        {
          // ignore this rule but go
        }
      }

      reader.close();
      reader = null;
      in.close();
      in = null;

      // add default rules
      for (int i1 = 0; i1 < defaultRules.length; i1++)
      {
        // Default rules are appended after the file's rules, so within their group they are tried
        // last; unlike file records, a default rule that fails to parse is not caught and makes
        // the whole load fail.
        Rule rule = new Rule(StrParse.separate(defaultRules[i1], ','));
        alistTmp.add(rule);
        if (rule.bPreCheck)
        { bPreCheckRequired = true; }
      }


      // Total count, including default rules; it becomes the length of the new array.
      int n = alistTmp.size();
      // The table is built in a local array and published to the field only at the end. A getMatch
      // running during a reload sees either the old table or the complete new one. A load that
      // throws keeps the previous table; on the first load, the constructor throws.
      Rule[] arryRule = new Rule[n];
      // Next free slot; both filling passes share it, so regular rules land right after the
      // precheck rules.
      int i = 0;

      // set precheck rules in the rule array
      if (bPreCheckRequired)
      {
        // First pass copies the precheck rules in list order. For the list [A, P, B] where only P
        // is precheck, the array becomes [P, A, B].
        for (int i2 = 0; i2 < n; i2++)
        {
          Rule rule = (Rule) alistTmp.get(i2);
          if (rule.bPreCheck)
          {
            arryRule[i] = rule;
            i++;
          }
        }
      } // precheck
      // Number of precheck rules placed; in the example [P, A, B] it is 1, so getMatch scans [0,1)
      // for precheck and [1,3) for regular rules.
      int idxRegular = i;

      // set the other rules in the rule array
      for (int i2 = 0; i2 < n; i2++)
      {
        Rule rule = (Rule) alistTmp.get(i2);
        if (! rule.bPreCheck)
        {
          arryRule[i] = rule;
          i++;
        }
      } // loop

      // Array and boundary are replaced together under the same lock getMatch takes to read them,
      // so a reader never pairs a new array with an old boundary.
      synchronized (this)
      {
        this.arryRule = arryRule;
        idxRegularRule = idxRegular;
      }
      // Keeps the unsorted list in file order with defaults last; save walks this list and skips
      // default rules.
      vecRule = new Vector(alistTmp);
    }
    catch (Exception ex)
    {
      // an unreadable rule file fails the load; the kept table has precheck rules before
      // idxRegularRule, so the precheck stays on for them
      bPreCheckRequired = (idxRegularRule > 0);
      // The exception goes to the caller after restoring the flag; the previous array and boundary
      // stay in place.
      throw ex;
    }

  } // load



  // initial default rules
  public static String[] defaultRules = {
    "block, $default=true; $precheck=true; $request=^OPTIONS; From=sip:nm@nm; To=sip:nm2@nm2; Call-ID=50000;, $action=block",
    "{management}, $default=true; $precheck=true; $request=^MANAGEMENT; Command=(.+); $localhost=true, $action=%1",
    "registerex, $default=true; $request=^REGISTER; &net.registrar.upper.allow=!on|true; $$.e=5; $outbound=false, $action=registerex",
    "register, $default=true; $request=^REGISTER, $action=register"
  };



  /**
   * Scans the precheck range [0, idxRegularRule) when bPreCheck is true, otherwise the regular
   * range up to the array length. The first matching rule's RuleMatch becomes the result and later
   * matches are merged into it, with the merged environment handed to the rules that follow. A
   * match whose flagContinue is false ends the scan; a gotoRule jumps forward to the named rule in
   * the same range. Returns null when no rule matched.
   */
  public RuleMatch getMatch(
      SIPpacket sippacket,
      Envrnmt env,
      boolean bPreCheck)
    throws Exception
  {
    // Holds the accumulated result; it is also passed to evalRule so functions such as
    // $rule.matched can read earlier matches.
    RuleMatch matchLatest = null;
    RuleMatch match = null;
    Rule[] arryRule;
    int idxRegularRule;
    // Copies the array and boundary under the lock so a concurrent load cannot change them midway
    // through the scan.
    synchronized (this)
    {
      arryRule = this.arryRule;
      idxRegularRule = this.idxRegularRule;
    }
    // These starting values are replaced by the branch below in both cases.
    int stt = 0, end = idxRegularRule;
    if (bPreCheck)
    { stt = 0; end = idxRegularRule; }
    else
    { stt = idxRegularRule; end = arryRule.length; }

    for (int i_rule = stt; i_rule < end; i_rule++)
    {
      Rule rule = arryRule[i_rule];
      // Disabled rules are passed over but still serve as goto targets.
      if (rule.bDisabled)
      { continue; }
      // Request-method filter before any pattern work: hashMethod 0 means no method condition;
      // otherwise requireMethod true keeps only packets whose hashrequest equals hashMethod, and
      // false keeps only those that differ. With requireMethod false and an equal hash, false !=
      // true holds and the rule is skipped.
      if (rule.hashMethod != 0
        && rule.requireMethod != (rule.hashMethod == sippacket.hashrequest))
      { continue; }
      // evalRule returns null on no match and throws RuleException when the RuleMatch cannot be
      // built, which ends getMatch.
      match = evalRule(rule, sippacket, env, matchLatest);
      if (match != null)
      {
        if (matchLatest != null)
        {
          // Later matches are folded into the first one rather than replacing it.
          matchLatest.merge(match, SIPsvListener.listener);
        }
        else
        { matchLatest = match; }
        // Records the rule name on the accumulated match only for rules with bRuleSPS set.
        if (rule.bRuleSPS)
        { matchLatest.addNameMatch(rule.name); }
        // Later rules are evaluated against the environment carried by the accumulated match, so
        // values it holds are visible to their conditions.
        env = matchLatest.env;
        // A goto target is searched only after the current rule and before end, so a target
        // earlier in the table or in the other range is never found.
        if (match.gotoRule != null)
        {
          // going to next Rule
          int i_rule2 = i_rule + 1;
          for ( ; i_rule2 < end; i_rule2++)
          {
            if (arryRule[i_rule2].name.equals(match.gotoRule))
            {
              break;
            }
          }
          // An unknown target ends the scan, keeping what has matched so far.
          if (i_rule2 == end)
          { break; }
          // found gotoRule
          i_rule = i_rule2 - 1;
          // i_rule is set one before the target because the loop increments it; the target is
          // still subject to the disabled and method checks, and flagContinue of the jumping match
          // is not consulted.
          continue;
        }
        // Without the continue flag, the first match decides the result.
        if (! match.flagContinue)
        { break; }
      }
    } // loop

    return matchLatest;
  } // getMatch



  /**
   * Returns the first rule with exactly this name, checking precheck rules before regular ones, or
   * null; a later rule with the same name is never returned.
   */
  public Rule getRule(String szRuleName)
  {
    Rule[] arryRule = this.arryRule;
    int n = arryRule.length;
    for (int i = 0; i < n; i++)
    {
      Rule rule = arryRule[i];
      if (rule.name.equals(szRuleName))
      { return rule; }
    }
    return null;
  }



  /**
   * Evaluates one condition string for $or and $and: text with '=' after its first character is a
   * key=pattern test through evalPattern, the word "true" in any case is true, and anything else,
   * including "false" and the empty string, is false.
   */
  public static boolean evalLine(
    String szLine,
    SIPpacket sippacket,
    Envrnmt env,
    RuleMatch match)
  {
    if (szLine.indexOf('=') > 0)
    {
      return evalPattern(szLine, sippacket, env, match);
    }
    else if (szLine.equalsIgnoreCase("true"))
    {
      return true;
    }
    else
    { return false; }
  }



  /**
   * Splits at the '=' found by StrParse.seek; the left side is a key for getValue and the right
   * side a regular expression with surrounding quotes removed by StrUtil.leaveOut. A leading '!'
   * inverts the result. Matching uses find, so an unanchored pattern matches anywhere in the
   * value. Any exception, such as an invalid expression, gives false. For example To="!^<sip:100"
   * is true when the To value does not start with <sip:100.
   */
  public static boolean evalPattern(
    String szLine,
    SIPpacket sippacket,
    Envrnmt env,
    RuleMatch match)
  {
    try
    {
      // $.x="pattern"
      int idx = StrParse.seek(szLine, '=');
      if (idx < 0)
      { return false; }
      String key = szLine.substring(0, idx).trim();
      String szPattern = StrUtil.leaveOut('"', szLine.substring(idx + 1).trim());
      boolean require = true;
      if (szPattern.indexOf("!") == 0)
      {
        require = false;
        szPattern = StrUtil.leaveOut('"', szPattern.substring(1).trim());
      }
      Pattern pattern = Pattern.compile(StrEscape.remind(szPattern));
      // No rule is passed here, so $rule.* functions other than $rule.matched return null, and the
      // test is false.
      String input = getValue(null, key, sippacket, env, match);
      // Null is false even for a '!' pattern; headers and & keys never give null because getValue
      // turns their absence into "", so only a $-function can reach this case.
      if (input == null)
      { return false; }
      Matcher matcher = pattern.matcher(input);
      boolean matched = matcher.find();
      if (matched == require)
      { return true; }
      else
      { return false; }
    }
    catch (Exception ex)
    { return false; }
  }



  // throws RuleException
  public static RuleMatch evalRule(
      Rule rule,
      SIPpacket sippacket,
      Envrnmt env,
      RuleMatch matchLatest)
    throws Exception
  {
    // Counts every evaluation, including those made through $evalrule; cntMatched below counts
    // successes, and both are readable as $rule.cntevaled and $rule.cntmatched.
    rule.cntEvaled++;
    // Starts true so a rule without patterns matches every packet that reaches it.
    boolean matched = true;
    ArrayList alistPara = null;
    int n = rule.pattern.length;
    if (n != 0)
    {
      for (int i = 0; i < n; i++)
      {
        // Reset for each pattern so that any break leaves the rule unmatched.
        matched = false;
        // An entry without a compiled pattern ends evaluation with the rule unmatched.
        if (rule.pattern[i].pattern == null)
        { break; }
        String key = rule.pattern[i].key;
        Pattern pattern = rule.pattern[i].pattern;

        // replace forward reference if there is back reference
        if (alistPara != null)
        {
          String keyTmp = StrRegex.replaceForwardReference(key, alistPara);
          if (keyTmp != null)
          { key = keyTmp; }
          String strPatternTmp = StrRegex.replaceForwardReference(pattern.pattern(), alistPara);
          if (strPatternTmp != null)
          { pattern = Pattern.compile(strPatternTmp); }
        }

        // Resolved with matchLatest, so the value may depend on rules that matched earlier in the
        // same scan.
        String input = getValue(rule, key, sippacket, env, matchLatest);
        if (input == null)
        {
          // Tracing is skipped for rules whose name begins with '{', such as the default
          // {management} rule; the rule header is written only with the first pattern.
          if (log != null && rule.name.charAt(0) != '{')
          {
            if (i == 0)
            { logEvalRule1(rule, sippacket); }
            logEvalRule2(
              rule.pattern[i].key,
              pattern.pattern(),
              key,
              null,
              rule.pattern[i].require,
              false,
              null,
              alistPara);
          }
          // A null value ends evaluation as a non-match whatever require says.
          break;
        }
        Matcher matcher = pattern.matcher(input);
        boolean bMatched = matcher.find();
        // require false inverts the test, so a negated pattern passes when find fails.
        matched = bMatched == rule.pattern[i].require;
        if (log != null && rule.name.charAt(0) != '{')
        {
          if (i == 0)
          { logEvalRule1(rule, sippacket); }
          logEvalRule2(
            rule.pattern[i].key,
            pattern.pattern(),
            key,
            input,
            rule.pattern[i].require,
            matched,
            (bMatched ? matcher : null),
            alistPara);
        }
        if (! matched)
        { break; }

        // Backward reference after match succeeded
        if (matcher.groupCount() > 0)
        {
          if (alistPara == null)
          { alistPara = new ArrayList(); }
          int nGroup = matcher.groupCount();
          for (int j = 1; j <= nGroup; j++)
          {
            try
            { input = matcher.group(j); }
            catch (IllegalStateException exc)
            { input = ""; }
            if (input == null)
            { continue; }
            alistPara.add(input);
          }
        }
      } // loop of patterns
    } // number of patterns is greater than 0
    else
    {
      // A rule without patterns still gets its header traced.
      if (log != null && rule.name.charAt(0) != '{')
      {
        logEvalRule1(rule, sippacket);
      }
    }

    // Closes this rule's trace block; it is written whether or not the rule matched.
    if (log != null && rule.name.charAt(0) != '{')
    { log.filewrite("============================================\r\n\r\n"); }

    if (matched)
    {
      rule.cntMatched++;
      RuleMatch match = null;
      try
      {
        // The captured values in alistPara go to the RuleMatch together with the packet, rule and
        // environment.
        match = new RuleMatch(sippacket, rule, alistPara, env, SIPsvListener.listener);
      }
      catch (Exception ex)
      {
        // Wrapped with the rule name so the caller can tell which rule's match failed to build.
        throw new RuleException(rule.name, ex);
      }
      return match;
    }
    else
    { return null; }
  }



  /**
   * Returns the current array itself, precheck rules first; a later load replaces it rather than
   * changing it.
   */
  public Rule[] getList()
  { return arryRule; }



  /**
   * The rules in file order with the default rules last. save() writes this list, so a caller
   * may edit it before saving.
   */
  private Vector vecRule = new Vector();

  public Vector getVector()
  { return vecRule; }



  /**
   * Counts all rules in the current array, default rules included.
   */
  public int size()
  { return arryRule.length; }



  /**
   * Writes to the file last set by the constructor or load(String).
   */
  public void save()
    throws Exception
  { save(this.fname); }



  /**
   * Writes a block of '#' comment lines, then one line per non-default rule in vecRule order: the
   * quoted escaped name, a comma, the conditions each ending in ';', a comma, the action and the
   * quoted description. Default rules are left out because load appends them again. A sample line
   * reads "r1", $precheck="true";$request="^INVITE";To="^<sip:1";, action, "text".
   */
  public void save(String szPathname)
    throws Exception
  {
    updateInfo();
    StringBuilder sb = new StringBuilder();
    // Every header line starts with '#', so load discards them.
    sb.append("##\n# DialPlan Table File\n");
    sb.append("#    File: ");
    sb.append(szPathname);
    sb.append("\n#    Date: ");
    sb.append(StrDate.dateStamp());
    sb.append("\n#    Ver: ");
    sb.append(ProductInfo.getVersion());
    sb.append('/');
    sb.append(ProductInfo.getRevision());
    sb.append("\n##\n");

    // Rules are written in the order of getVector(), which callers may have edited.
    for (int i = 0; i < vecRule.size(); i++)
    {
      Rule rule = (Rule) vecRule.get(i);
      if (! rule.bDefault)
      {
        sb.append('"');
        sb.append(StrEscape.escape(rule.name));
        sb.append("\", ");
        // Disabled state is stored as the _disabled condition, so rules switched off by enableRule
        // stay off after a save and reload.
        if (rule.bDisabled)
        { sb.append("_disabled=\"true\";"); }
        if (rule.bPreCheck)
        {
          sb.append("$precheck=\"true\";");
        }
        // The method condition is rebuilt from nameMethod with a '^' anchor, and '!' inside the
        // quotes when requireMethod is false.
        if (rule.nameMethod != null)
        {
          sb.append("$request=\"");
          if (! rule.requireMethod)
          { sb.append('!'); }
          sb.append('^');
          sb.append(rule.nameMethod);
          sb.append("\";");
        }
        // Each condition is written as its key, followed by ="pattern" only when a compiled
        // pattern exists; a negated condition gets '!' as the first character inside the quotes,
        // the form evalPattern reads.
        for (int i2 = 0; i2 < rule.pattern.length; i2++)
        {
          sb.append(rule.pattern[i2].key);
          if (rule.pattern[i2].pattern != null)
          {
            sb.append("=\"");
            if (! rule.pattern[i2].require)
            { sb.append('!'); }
            sb.append(StrEscape.escape(rule.pattern[i2].pattern.pattern()));
            sb.append('"');
          }
          sb.append(';');
        }
        sb.append(", ");
        // Each '#' in the action text gets a backslash before it, since load cuts lines at the '#'
        // found by StrEscape.seek.
        sb.append(StrUtil.replaceAll(rule.deploy, "#", "\\#"));
        sb.append(", \"");
        sb.append(StrEscape.escape(rule.description));
        sb.append("\"\n");
      }
    } // loop

    // The file is replaced in one write with the UTF-8 bytes of the whole text.
    FileOutputStream fos = new FileOutputStream(szPathname);
    fos.write(sb.toString().getBytes("UTF-8"));
    fos.close();
  } // save



  /**
   * Chooses the source by the first character of the key: '$' calls getSpecialValue on the rest
   * and may give null; '&' reads the environment string and gives "" when absent; '"' gives the
   * quoted text, closing quote optional, passed through StrEscape.remind; anything else reads the
   * packet header of that name and gives "" when absent. The key must be non-empty. For example
   * "&net.registrar.upper.allow" reads environment entry net.registrar.upper.allow.
   */
  public static String getValue(
    Rule rule,
    String name,
    SIPpacket sippacket,
    Envrnmt env,
    RuleMatch match)
  {
    String value = null;
    if (name.charAt(0) == '$')
    { value = getSpecialValue(rule, name.substring(1), sippacket, env, match); }
    else if (name.charAt(0) == '&')
    {
      value = env.getStr(name.substring(1));
      if (value == null)
      { return ""; }
    }
    else if (name.charAt(0) == '"')
    {
      // "aaaa"
      String value1;
      if (name.charAt(name.length() - 1) == '"')
      {
        value1 = name.substring(1, name.length() - 1);
      }
      else
      {
        value1 = name.substring(1);
      }
      value = StrEscape.remind(value1);
    }
    else
    {
      value = sippacket.header.get(name);
      if (value == null)
      { value = ""; }
    }
    return value;
  }



  /**
   * Signature a plug-in method must have; the call passes a null target, so the method has to be
   * static, and its result is turned into a string with toString.
   */
  static Class[] paraMethod = {
    String[].class,
    SIPpacket.class,
    Properties.class
  };



  /**
   * Signature of the doDispatch entry point used when a plug-in class has no method with the
   * requested name; it receives that name as its first argument.
   */
  static Class[] paraDispatch = {
    String.class,
    String[].class,
    SIPpacket.class,
    Properties.class
  };



  /**
   * Loads the class by name and looks up a public method with paraMethod; any failure, including a
   * missing class, is written to log when set, and null is returned. The lookup is repeated on
   * every evaluation and its result is not cached.
   */
  private static Method getMethod(String szClass, String szMethod)
  {
    try
    {
      Class cls = Class.forName(szClass);
      if (cls == null)
      { return null; }
      return cls.getMethod(szMethod, paraMethod);
    }
    catch (Throwable t)
    {
      if (log != null)
      {
        StringBuilder sbLog = new StringBuilder();
        sbLog.append("Rule: Error: class=")
             .append(szClass)
             .append("  method=")
             .append(szMethod)
             .append("  ex=")
             .append(t.toString())
             .append("\n");
        log.filewrite(sbLog.toString());
      }
      return null;
    }
  }



  /**
   * Same lookup as getMethod, fixed to the method doDispatch with paraDispatch.
   */
  private static Method getDoDispatch(String szClass)
  {
    try
    {
      Class cls = Class.forName(szClass);
      if (cls == null)
      { return null; }
      return cls.getMethod("doDispatch", paraDispatch);
    }
    catch (Throwable t)
    {
      if (log != null)
      {
        StringBuilder sbLog = new StringBuilder();
        sbLog.append("Rule: Error: class=")
             .append(szClass)
             .append("  method=doDispatch  ex=")
             .append(t.toString()).append("\n");
        log.filewrite(sbLog.toString());
      }
      return null;
    }
  }



  /**
   * Calls the static plug-in method with the environment's properties. An exception thrown inside
   * the plug-in is unwrapped from InvocationTargetException and written to the listener's log, not
   * the static log; every failure returns null, so the condition using it fails.
   */
  private static String invokeMethod(
    Method method,
    String[] para,
    SIPpacket sippacket,
    Envrnmt env)
  {
    try
    {
      Object ret = method.invoke(null, para, sippacket, env.pr);
      if (ret == null)
      { return null; }
      else
      { return ret.toString(); }
    }
    catch (InvocationTargetException ex)
    {
      Logging log = SIPsvListener.listener.log;
      LogLevel ll = SIPsvListener.listener.loglevel;
      Throwable exOrg = ex.getTargetException();
      log.println(
        "Warning: plug-in = " + method.toString() +
        "  message=" + exOrg.toString(),
        ll,
        4);
      log.println(exOrg, ll, 8);
      return null;
    }
    catch (Exception ex)
    {
      Logging log = SIPsvListener.listener.log;
      LogLevel ll = SIPsvListener.listener.loglevel;
      log.println(
        "Warning: plug-in = " + method.toString() +
        "  message=" + ex.toString(),
        ll,
        4);
      log.println(ex, ll, 8);
      return null;
    }
  }



  /**
   * Like invokeMethod, with the requested method name passed first; that name is already lower
   * case because getSpecialValue lowercases the whole function name.
   */
  private static String invokeDoDispatchMethod(
    Method method,
    String szMethod,
    String[] para,
    SIPpacket sippacket,
    Envrnmt env)
  {
    try
    {
      Object ret = method.invoke(null, szMethod, para, sippacket, env.pr);
      if (ret == null)
      { return null; }
      else
      { return ret.toString(); }
    }
    catch (InvocationTargetException ex)
    {
      Logging log = SIPsvListener.listener.log;
      LogLevel ll = SIPsvListener.listener.loglevel;
      Throwable exOrg = ex.getTargetException();
      log.println(
        "Warning: plug-in = " + method.toString() +
        "  message=" + exOrg.toString(),
        ll,
        4);
      log.println(exOrg, ll, 8);
      return null;
    }
    catch (Exception ex)
    {
      Logging log = SIPsvListener.listener.log;
      LogLevel ll = SIPsvListener.listener.loglevel;
      log.println(
        "Warning: plug-in = " + method.toString() +
        "  message=" + ex.toString(),
        ll,
        4);
      log.println(ex, ll, 8);
      return null;
    }
  }




  /**
   * Writes the trace header for one rule; the request line always reads Result: true because it is
   * not tested here, the method check being made in getMatch before evalRule. log must be
   * non-null, which every caller checks.
   */
  private static void logEvalRule1(Rule rule, SIPpacket sippacket)
  {
    StringBuilder sbLog = new StringBuilder();
    sbLog.append("============================================\n");
    sbLog.append(rule.bPreCheck ? "PreCheck [" : "Rule [").append(rule.name).append("]\n");
    if (rule.nameMethod != null)
    {
      sbLog.append("    Pattern: $request = ^")
           .append(rule.nameMethod)
           .append("\n      Input: $request = ")
           .append(sippacket.request)
           .append("\n     Result: true\n\n");
    }

    log.filewrite(sbLog.toString());
  }



  /**
   * Writes one pattern's trace: input1 is the key after reference substitution and input2 its
   * value. Captured groups are numbered from the current size of alistPara and skip null groups,
   * the same way evalRule appends them; with two stored values, a pattern capturing one group
   * shows it as %3.
   */
  static void logEvalRule2(
    String key,
    String pattern,
    String input1,
    String input2,
    boolean require,
    boolean bMatched,
    Matcher matcher,
    ArrayList alistPara)
  {
    StringBuilder sbLog = new StringBuilder();
    sbLog.append("    Pattern: ").append(key);
    if (require)
    { sbLog.append(" = ").append(pattern); }
    else
    { sbLog.append(" = NOT ( ").append(pattern).append(" )"); }
    sbLog.append("\n      Input: ").append(input1);
    sbLog.append(" = ").append(input2);
    if (matcher != null)
    {
      int nGroup = matcher.groupCount();
      int p = 0;
      if (alistPara != null)
      { p = alistPara.size(); }
      for (int j = 1; j <= nGroup; j++)
      {
        input1 = matcher.group(j);
        if (input1 == null)
        { continue; }
        p++;
        sbLog.append("\n             %").append(p).append(" <= ").append(input1);
      }
    }

    sbLog.append("\n     Result: ").append(bMatched).append("\n\n");
    log.filewrite(sbLog.toString());
  } // logEvalRule2



  /**
   * Per-route concurrent count and rate sample, shared by all tables and kept across reloads;
   * every access except sizeTableRoute synchronizes on the map itself.
   */
  private static HashMap<String, RouteRecord> tblRoute = new HashMap<String, RouteRecord>();
  /**
   * When null, rule tracing and plug-in lookup errors are not written; logEvalRule1 and
   * logEvalRule2 require it to be set.
   */
  public static Logging log = null;



  /**
   * Parses name(args): the text between the first '(' and the last ')' is split on commas when one
   * is present, and each argument is trimmed and resolved by getValue, so arguments may be
   * headers, environment entries, quoted literals or nested $-functions. The name is then
   * lowercased and routed: no dot goes to the built-ins; "$." gives edition or OEM code; "route."
   * and "rule." go to those groups; anything else is a plug-in class and method. For example
   * regaddr(To) calls the built-in regaddr with the To header's value.
   */
  public static String getSpecialValue(
    Rule rule,
    String name,
    SIPpacket sippacket,
    Envrnmt env,
    RuleMatch match)
  {
    String[] para = null;
    int idx = name.indexOf('(');
    // '(' must follow at least one character and ')' must come after it; otherwise the name keeps
    // its parentheses and there are no arguments.
    if (idx > 0)
    {
      int idx2 = name.lastIndexOf(')');
      if (idx2 > idx)
      {
        String szPara = name.substring(idx + 1, idx2).trim();
        name = name.substring(0, idx).trim();
        // Empty parentheses leave para null, the same as no parentheses.
        if (szPara.length() > 0)
        {
          if (StrParse.seek(szPara, ',') >= 0)
          {
            para = StrParse.separate(szPara, ',');
          }
          else
          {
            para = new String[1];
            para[0] = szPara;
          }
          for (int i = 0; i < para.length; i++)
          { para[i] = getValue(rule, para[i].trim(), sippacket, env, match); }
        }
      }
    } // has ( and )

    // Lowercasing covers plug-in class and method names as well, so those reach Class.forName in
    // lower case.
    name = name.toLowerCase();
    idx = name.lastIndexOf('.');
    if (idx < 0)
    {
      return execDefaultMatchingMethod(name, para, sippacket, env, match);
    }

    // Reached for keys written with two dollars: "$$.e" loses one '$' in getValue and arrives here
    // as "$.e", answered with SvInfo.edition as a decimal string; the default registerex rule
    // compares this with 5.
    if (name.charAt(0) == '$' && name.charAt(1) == '.')
    {
      if (name.charAt(2) == 'e')
      { return Integer.toString(SvInfo.edition); }
      else if (name.charAt(2) == 'o')
      { return Integer.toString(SvInfo.oemCode); }
      // Any other letter after "$." gives null, so the condition fails.
      return null;
    }
    else if (name.startsWith("route."))
    {
      name = name.substring(6);
      return execRouteMatchingMethod(name, para);
    }
    else if (name.startsWith("rule."))
    {
      name = name.substring(5);

      // rule.matched is answered from the accumulated match even when no rule was passed in; every
      // other rule.* name needs a rule.
      if (match != null && name.equals("matched"))
      {
        return match.rulename;
      }
      else if (rule == null)
      { return null; }
      else if (name.equals("sps"))
      {
        // Available only when SvInfo.edition is 5; otherwise null makes the condition fail.
        if (SvInfo.edition != 5)
        {
          return null;
        }
        // Sampling window in milliseconds, default 1000, clamped to 1..1000; text that does not
        // parse keeps 1000. For example "0" becomes 1 and "5000" becomes 1000.
        long t = 1000;
        if (para != null && para[0] != null)
        {
          try
          {
            t = Long.parseLong(para[0]);
            if (t <= 0)
            { t = 1; }
            else if (t > 1000)
            { t = 1000; }
          }
          catch (Exception ex1)
          { ; }
        }
        // The sample is cached on the rule: after more than t ms it is taken again over t; if no
        // time has passed, the stored value is returned; after a zero sample, one is taken over
        // the elapsed diff. With flagSPSapprox the stored value is scaled down and the recent
        // count added without storing: spsLast 10, t 1000 and diff 250 give 10 - 2 plus the count
        // over the last 250 ms.
        long diff = System.currentTimeMillis() - rule.timeLastSPS;
        if (diff > t)
        {
          rule.spsLast = SIPsvListener.listener.tblSession.getSessionPer(t, 0, rule.name);
          rule.timeLastSPS = System.currentTimeMillis();
          return Integer.toString(rule.spsLast);
        }
        else if (diff <= 0)
        { return Integer.toString(rule.spsLast); }
        else if (rule.spsLast == 0)
        {
          rule.spsLast = SIPsvListener.listener.tblSession.getSessionPer(diff, 0, rule.name);
          rule.timeLastSPS = System.currentTimeMillis();
          return Integer.toString(rule.spsLast);
        }
        else if (SIPsvListener.listener.tblSession.flagSPSapprox)
        {
          int spsNew = rule.spsLast - (int) (rule.spsLast * diff / t);
          spsNew += SIPsvListener.listener.tblSession.getSessionPer(diff, 0, rule.name);
          return Integer.toString(spsNew);
        }
        else
        {
          rule.spsLast = SIPsvListener.listener.tblSession.getSessionPer(t, 0, rule.name);
          rule.timeLastSPS = System.currentTimeMillis();
          return Integer.toString(rule.spsLast);
        }
      }
      else if (name.equals("cntmatched"))
      { return Long.toString(rule.cntMatched); }
      else if (name.equals("cntevaled"))
      { return Long.toString(rule.cntEvaled); }
      else if (name.equals("name"))
      { return rule.name; }

      return null;
    } // Rule.

    // The method name follows the last dot and the class name is everything before it, so
    // "cls.check" asks class cls for check, and "/pkg.sub.cls.check" asks pkg.sub.cls.
    int idx2 = name.lastIndexOf('.');
    String szParaClass = name.substring(0, idx2);
    String szParaMethod = name.substring(idx2 + 1);
    return execMatchingPlugin(szParaClass, szParaMethod, para, sippacket, env);
  } // getSpecialValue



  /**
   * A class name starting with '/' is used as a full name after the slash is removed; otherwise it
   * is prefixed with the configured package. Lookup order is the named method in the configured
   * package, the named method in the default package, then doDispatch in the configured package
   * and in the default package. Returns null when nothing is found or the plug-in returns null or
   * throws.
   */
  static String execMatchingPlugin(
    String szParaClass,
    String szParaMethod,
    String[] para,
    SIPpacket sippacket,
    Envrnmt env)
  {
    if (szParaClass.charAt(0) == '/')
    {
      // full path
      szParaClass = szParaClass.substring(1);
      Method method = getMethod(szParaClass, szParaMethod);
      if (method != null)
      { return invokeMethod(method, para, sippacket, env); }
      else
      {
        Method methodDispatch = getDoDispatch(szParaClass);
        if (methodDispatch != null)
        { return invokeDoDispatchMethod(methodDispatch, szParaMethod, para, sippacket, env); }
      }
    }
    else
    {
      // package name
      if (namePackage == null)
      {
        // Read once on the first call and kept in a static field, so later changes to the
        // environment key have no effect.
        namePackage = env.getStr(
          "dialplan.plugins.matching.pkg",
          PLUGIN_PKG_DIALPLAN_MATCHING);
        // When the configured package is the default one, the fallback lookups are skipped because
        // they would repeat the same search.
        bDefaultPackage = PLUGIN_PKG_DIALPLAN_MATCHING.equals(namePackage);
      }
      StringBuilder sb = new StringBuilder(namePackage.length() + szParaClass.length() + 1);
      sb.append(namePackage).append('.').append(szParaClass);
      String szClass = sb.toString();
      String szClassDefault = null;

      Method method = getMethod(szClass, szParaMethod);
      if (method == null && ! bDefaultPackage)
      {
        sb.setLength(0);
        sb.append(PLUGIN_PKG_DIALPLAN_MATCHING).append('.').append(szParaClass);
        szClassDefault = sb.toString();
        method = getMethod(szClassDefault, szParaMethod);
      }
      if (method != null)
      { return invokeMethod(method, para, sippacket, env); }
      else
      {
        Method methodDispatch = getDoDispatch(szClass);
        if (methodDispatch == null && ! bDefaultPackage)
        {
          methodDispatch = getDoDispatch(szClassDefault);
        }
        if (methodDispatch != null)
        { return invokeDoDispatchMethod(methodDispatch, szParaMethod, para, sippacket, env); }
      }
    }

    // Also reached with a full class name for which neither lookup succeeded.
    return null;  // method not found
  } // execMatchingPlugin



  /**
   * Both are set on the first plug-in call without a leading '/' and stay for the life of the
   * process.
   */
  static String namePackage = null;
  static boolean bDefaultPackage = false;



  /**
   * Built-in functions, chosen by the lowercased name through a chain of string comparisons.
   * Arguments arrive already resolved by getValue. Yes/no functions return "true" or "false" so a
   * rule can test them with a pattern such as ^true; an unknown name returns null, which makes the
   * condition fail.
   */
  static String execDefaultMatchingMethod(
    String name,
    String[] para,
    SIPpacket sippacket,
    Envrnmt env,
    RuleMatch match)
  {
    // Remote address of the packet, as the string form of its AddrPort.
    if (name.equals("addrport"))
    { return sippacket.getAddrPortRemote().toString(); }
    else if (name.equals("addr"))
    { return sippacket.apRemote.szAddr; }
    else if (name.equals("addrrange"))
    {
      if (para == null || para.length <= 1)
      { return "false"; }
      try
      {
        long addrRange1 = AddressCommon.toLongV4(para[0]);
        long addrRange2 = AddressCommon.toLongV4(para[1]);
        long addr = 0;
        if (para.length > 2)
        { addr = AddressCommon.toLongV4(para[2]); }
        else // no address given: use the remote address
        { addr = AddressCommon.toLongV4(sippacket.apRemote.getInetAddr()); }
        if (! AddressCommon.isInRangeV4(addr, addrRange1, addrRange2))
        { return "false"; }
        else
        { return "true"; }
      }
      catch (Exception e)
      { return "false"; }
    }
    else if (name.equals("addrprefix"))
    {
      // Takes "address/length" with the slash after the first character and an optional address to
      // test, otherwise the remote one; a bad address or length gives "false".
      if (para == null || para.length <= 0)
      { return "false"; }
      try
      {
        int idxSlash = para[0].indexOf('/');
        if (idxSlash <= 0)
        { return "false"; }
        long addrPrefix = AddressCommon.toLongV4(para[0].substring(0, idxSlash));
        int prefix = Integer.parseInt(para[0].substring(idxSlash + 1));
        long addr = 0;
        if (para.length > 1)
        { addr = AddressCommon.toLongV4(para[1]); }
        else // no address given: use the remote address
        {
          addr = AddressCommon.toLongV4(sippacket.apRemote.getInetAddr());
        }
        if (! AddressCommon.isInRangePrefixV4(addr, addrPrefix, prefix))
        { return "false"; }
        else
        { return "true"; }
      }
      catch (Exception e)
      { return "false"; }
    }
    else if (name.equals("port"))
    { return Integer.toString(sippacket.apRemote.port); }
    else if (name.equals("request"))
    { return sippacket.request; }
    else if (name.equals("localhost"))
    {
      // Without arguments tests the remote address. With an argument that looks like a URI, the
      // host is taken after '@', or set to localhost for a tel: URI without '@', or taken after
      // the four-character scheme; a trailing port is cut at the last colon. For example
      // sip:proxy.example:5060 leaves proxy.example.
      if (para == null)
      {
        // no parameters
        if (Util.isLocalHost(sippacket.getAddrPortRemote().getInetAddr()))
        { return "true"; }
        else
        { return "false"; }
      }
      else
      {
        // check localhost(para[0])
        if (para[0] == null)
        { return "false"; }
        String szAddr = para[0];
        if (szAddr.indexOf('@') >= 0 ||
            szAddr.indexOf("sip:") >= 0 ||
            szAddr.indexOf("tel:") >= 0)
        {
          // Get destination address from URI.
          String uri = SIPprotocol.getUri(szAddr);
          int idx8 = uri.indexOf('@');
          if (idx8 >= 0)
          { szAddr = uri.substring(idx8 + 1); }
          else if (uri.startsWith("tel:"))
          { szAddr = "localhost"; }
          else
          { szAddr = uri.substring(4); }
        }
        int idxColon = szAddr.lastIndexOf(':');
        if (idxColon > 0)
        { szAddr = szAddr.substring(0, idxColon); }
        if (Util.isLocalHost(szAddr))
        { return "true"; }
        else
        { return "false"; }
      }
    }
    else if (name.equals("not"))
    {
      // Only "false", in any case, gives "true"; every other value, the empty string included,
      // gives "false".
      if (para == null || para[0] == null)
      { return "false"; }
      if (para[0].equalsIgnoreCase("false"))
      {
        return "true";
      }
      else
      { return "false"; }
    }
    else if (name.equals("ifaddr"))
    {
      // Returns the local interface address Util picks for reaching the given address, or the
      // remote one; anything after the first colon is removed first. Lookup failures give null.
      try
      {
        InetAddress addr = null;
        if (para == null || para[0] == null)
        { addr = sippacket.apRemote.getInetAddr(); }
        else
        {
          String szAddr = para[0];
          int idxColon = szAddr.indexOf(':');
          if (idxColon > 0)
          { szAddr = szAddr.substring(0, idxColon); }
          addr = InetAddress.getByName(szAddr);
        }
        if (addr == null)
        { return null; }
        InetAddress addrLocalInterface = Util.getLocalInterface(addr);
        if (addrLocalInterface == null)
        { return null; }
        return addrLocalInterface.getHostAddress();
      }
      catch (Exception e)
      { return null; }
    }
    else if (name.equals("outbound"))
    {
      // Without arguments, the transport comes from the request-URI transport parameter in upper
      // case, else from the packet, and the result tells whether the listener finds an outbound
      // address. With an argument the result is "false" for a local address and "true" otherwise;
      // note that errors give "false" in the first form and "true" in the second.
      if (para == null)
      {
        String transport = SIPprotocol.getParam(sippacket.request, "transport");
        if (transport != null)
        { transport = transport.toUpperCase(); }
        else
        { transport = sippacket.transport; }
        try
        {
          if (SIPsvListener.listener.getOutboundAddr(sippacket, transport) != null)
          { return "true"; }
          else
          { return "false"; }
        }
        catch (Exception ex)
        {
          return "false";
        }
      }
      else
      {
        if (para[0] == null)
        { return "false"; }
        else
        {
          // outbound($remote_address)
          try
          {
            if (SIPsvListener.listener.util.isLocalHost(SIPaddrPort.toAddrPort(para[0]), SIPsvListener.listener))
            { return "false"; }
            else
            { return "true"; }
          }
          catch (Exception ex)
          {
            return "true";
          }
        }
      } // outbound(host)
    } // outbound
    else if (name.equals("geturi"))
    {
      // Extracts the URI from a header-style value through SIPprotocol.getUri.
      if (para == null || para[0] == null)
      { return null; }
      return SIPprotocol.getUri(para[0]);
    }
    else if (name.equals("registered"))
    {
      try
      {
        // Registration checks are answered by the regdb plug-in with the environment's properties;
        // its exceptions give null.
        if (regdb.registered(para, sippacket, env.pr))
        { return "true"; }
        else
        { return "false"; }
      }
      catch (Exception ex)
      { return null; }
    }
    else if (name.equals("registeredsender"))
    {
      try
      {
        if (regdb.registeredsender(para, sippacket, env.pr))
        { return "true"; }
        else
        { return "false"; }
      }
      catch (Exception ex)
      { return null; }
    }
    else if (name.equals("param"))
    {
      // param(value,name)
      if (para == null || para.length < 2 || para[0] == null || para[1] == null)
      { return null; }
      else
      { return SIPprotocol.getParam(para[0], para[1]); }
    }
    else if (name.equals("if"))
    {
      // $if(condition,valueTrue,valueFalse)
      if (para == null || para.length < 3)
      { return null; }
      // Only the exact lower-case "true" picks the second argument; any other value, null
      // included, picks the third. For example $if($localhost,"a","b") gives "a" for a packet from
      // this host.
      if (para[0] != null && para[0].equals("true"))
      { return para[1]; }
      else
      { return para[2]; }
    }
    else if (name.equals("sid"))
    { return Long.toString(SIPex.sidLatest + 1); }
    else if (name.equals("hop"))
    { return Integer.toString(sippacket.sph + 1); }
    else if (name.equals("transport"))
    { return sippacket.transport; }
    else if (name.equals("addrtype"))
    {
      // Address type byte from SIPprotocol.getAddrType, as a decimal string.
      if (para == null || para[0] == null)
      { return null; }
      else
      { return Byte.toString(SIPprotocol.getAddrType(para[0])); }
    }
    else if (name.equals("threadnum"))
    { return Integer.toString(Thread.activeCount()); }
    else if (name.equals("sessionnum"))
    { return Integer.toString(SessionStat.cntActiveInvite); }
    else if (name.equals("stacksize"))
    {
      return Integer.toString(SIPsvListener.listener.getStackSizeInDispatcher());
    }
    else if (name.equals("or"))
    {
      // Each non-null argument goes through evalLine and the first true ends the test; since
      // arguments are resolved first, a condition is usually passed as a quoted literal such as
      // "To=^<sip:1". No arguments give "false".
      if (para == null)
      { return "false"; }
      int n = para.length;
      for (int i = 0; i < n; i++)
      {
        if (para[i] == null)
        { continue; }
        boolean b = evalLine(para[i], sippacket, env, match);
        if (b)
        { return "true"; }
      }

      return "false";
    }
    else if (name.equals("and"))
    {
      // All arguments must pass evalLine; a null argument or no arguments at all give "false".
      if (para == null)
      { return "false"; }
      int n = para.length;
      for (int i = 0; i < n; i++)
      {
        if (para[i] == null)
        { return "false"; }
        boolean b = evalLine(para[i], sippacket, env, match);
        if (! b)
        { return "false"; }
      }

      return "true";
    }
    else if (name.equals("isnull"))
    {
      if (para == null || para[0] == null)
      { return "false"; }
      // Arguments are resolved first, so to test a name instead of its value the argument is
      // written as a quoted literal such as "&key" or "$func". An environment key that is absent
      // falls through to "false"; a $-function is null when it returns null; anything else is
      // taken as a header name.
      if (para[0].charAt(0) == '&')
      {
        // &env
        String p = para[0].substring(1);
        if (env.pr.containsKey(p))
        {
          if (env.pr.get(p) == null)
          { return "true"; }
          else
          { return "false"; }
        }
      }
      else if (para[0].charAt(0) == '$')
      {
        String v = getSpecialValue(
          null,
          para[0].substring(1),
          sippacket,
          env,
          match);
        if (v == null)
        { return "true"; }
        else
        { return "false"; }
      }
      else
      {
        if (sippacket.header.get(para[0]) == null)
        { return "true"; }
        else
        { return "false"; }
      }
      return "false";
    }
    else if (name.equals("exist"))
    {
      // "true" when the environment key (argument starting with '&') or the header is present;
      // like isnull, the argument is normally a quoted literal.
      if (para == null || para[0] == null)
      { return "false"; }
      if (para[0].charAt(0) == '&')
      {
        // &env
        String p = para[0].substring(1);
        if (env.pr.containsKey(p))
        { return "true"; }
      }
      else
      {
        if (sippacket.header.get(para[0]) != null)
        { return "true"; }
      }
      return "false";
    }
    else if (name.equals("time"))
    {
      // Current time formatted with the pattern given first, default HH:mm:ss, and an optional
      // time zone, through StrDate.formated.
      String szPattern = "HH:mm:ss";
      String szTz = null;
      if (para != null)
      {
        if (para[0] != null)
        { szPattern = para[0]; }
        if (para.length > 1 && para[1] != null)
        { szTz = para[1]; }
      }
      return StrDate.formated(szPattern, System.currentTimeMillis(), szTz);
    }
    else if (name.equals("date"))
    {
      // Same as time with the default pattern yyyy/MM/dd.
      String szPattern = "yyyy/MM/dd";
      String szTz = null;
      if (para != null)
      {
        if (para[0] != null)
        { szPattern = para[0]; }
        if (para.length > 1 && para[1] != null)
        { szTz = para[1]; }
      }

      return StrDate.formated(szPattern, System.currentTimeMillis(), szTz);
    }
    else if (name.equals("timerange"))
    {
      // $timerange ( starttime , endtime , timezone?)
      // returns "true" or "false"
      if (para == null || para.length <= 1)
      { return "false"; }
      // Start and end are "H:MM" strings turned into minutes of the day, and both ends are
      // inclusive. "09:00" and "17:30" give 540 and 1050, so 17:30 is inside and 17:31 is not. The
      // range does not wrap past midnight, so a start later than the end never gives "true". The
      // optional zone is upper-cased and passed to TimeZone.getTimeZone, which yields GMT for an
      // unknown ID.
      int idxColon1 = para[0].indexOf(':');
      int idxColon2 = para[1].indexOf(':');
      if (idxColon1 <= 0 || idxColon2 <= 0)
      { return "false"; }
      long min1 = Integer.parseInt(para[0].substring(0, idxColon1)) * 60 + Integer.parseInt(para[0].substring(idxColon1 + 1));
      long min2 = Integer.parseInt(para[1].substring(0, idxColon2)) * 60 + Integer.parseInt(para[1].substring(idxColon2 + 1));
      Calendar cal = Calendar.getInstance();
      if (para.length > 2 && para[2] != null)
      { cal.setTimeZone(TimeZone.getTimeZone(para[2].toUpperCase())); }
      long min = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
      if (min1 <= min && min <= min2)
      { return "true"; }
      else
      { return "false"; }
    }
    else if (name.equals("istalking"))
    {
      // $istalking ( aor ) aor = address of record e.g. 1234@host.example
      // returns "true" or "false"
      String szHeader = null;
      // Without an argument the request line is used; the URI taken from it is checked with the
      // listener's isTalking.
      if (para == null)
      { szHeader = sippacket.request; }
      else
      { szHeader = para[0]; }
      if (szHeader != null)
      {
        String uri = SIPprotocol.getUri(szHeader);
        if (SIPsvListener.listener.isTalking(uri))
        { return "true"; }
        else
        { return "false"; }
      }
      else
      { return "false"; }
    }
    else if (name.equals("e") || name.equals("eval"))
    {
      // $e(pattern)
      // return (true || false) according to pattern
      if (para == null || para[0] == null)
      { return "false"; }
      // The single argument is a whole key=pattern condition, usually a quoted literal.
      if (evalPattern(para[0], sippacket, env, match))
      { return "true"; }
      else
      { return "false"; }
    }
    else if (name.equals("evalrule"))
    {
      // $evalrule(rule-name)
      // return (true || false) according to rule
      if (para == null || para[0] == null)
      { return "false"; }
      try
      {
        // Uses the listener's current table and ignores disabled rules; the rule is evaluated
        // without getMatch's method filter and its counters rise as with any evaluation.
        Rule r = SIPsvListener.listener.ruletbl.getRule(para[0]);
        if (r != null && r.bDisabled)
        { r = null; }
        if (r != null && evalRule(r, sippacket, env, match) != null)
        { return "true"; }
      }
      catch (Exception ex)
      {
        return "false";
      }
      return "false";
    }
    else if (name.equals("body"))
    {
      // $body(pattern)
      // returns substring enclosed in () matched by pattern
      // or null ( in case of any error )
      if (para == null || para[0] == null)
      { return null; }
      try
      {
        // Returns capture group 1 of the first find in the packet body; a pattern without a group,
        // an invalid pattern or no body gives null.
        if (sippacket.content == null)
        { return null; }
        String input = sippacket.getContent().toString();
        Pattern pattern = Pattern.compile(para[0]);
        Matcher matcher = pattern.matcher(input);
        if (! matcher.find())
        { return null; }
        return matcher.group(1);
      }
      catch (Exception ex)
      {
        return null;
      }
    }
    else if (name.equals("globaladdr"))
    {
      // $globaladdr ( ip-address ) e.g. 203.0.113.10
      //                or
      // $globaladdr ( host_name )  e.g. host.example
      //                or
      // $globaladdr ( SIP URI )    e.g. sip:user@host.example
      // returns "true" if the address is a global address, otherwise "false"
      // returns "false" if error
      if (para == null || para[0] == null)
      { return "false"; }
      try
      {
        // A sip: or tel: value is resolved through SIPaddrPort; anything else is cut at its first
        // colon and resolved by AddressCommon.getByName. Any failure gives "false".
        String szAddress = para[0].trim();
        InetAddress addr = null;
        if (szAddress.indexOf("sip:") >= 0 || szAddress.indexOf("tel:") >= 0)
        {
          AddrPort ap = SIPaddrPort.toAddrPort(szAddress);
          if (ap != null)
          { addr = ap.getInetAddr(); }
        }
        else
        {
          int idxColon = szAddress.indexOf(':');
          if (idxColon > 0)
          { szAddress = szAddress.substring(0, idxColon); }
          addr = AddressCommon.getByName(szAddress);
        }
        if (addr == null)
        { return "false"; }
        else
        {
          if (AddressCommon.isGlobalAddress(addr))
          { return "true"; }
          else
          { return "false"; }
        }
      }
      catch (Exception ex)
      {
        return "false";
      }
    }
    else if (name.equals("mydomain"))
    {
      // $mydomain ( domain_name | sip-uri | address-of-record )
      // check the specified domain or domain of the specified sip uri (aor)
      // is managed by this Proxy
      // returns "true" or "false"
      if (para == null || para[0] == null || Util.tblDomain == null){
        // Util.tblDomain is the set of domains this proxy serves; without it every check is
        // "false".
        return "false";
      }
      String szDomain = para[0];
      if (szDomain.indexOf('@') >= 0 || szDomain.indexOf("sip:") >= 0 || szDomain.indexOf("tel:") >= 0)
      {
        // sip uri or aor
        szDomain = SIPprotocol.getDomainFromUri(SIPprotocol.getUri(szDomain));
      }
      // Lookup uses the exact string, so a differently cased domain is not found.
      if (Util.tblDomain.get(szDomain) != null)
      { return "true"; }
      return "false";
    }
    else if (name.equals("getsipuser"))
    {
      // $getsipuser ( sip-uri|address-of-record|header )
      //   sip-uri = sip:user@host
      //   address-of-record = 2233@b.c
      //   header = To = <sip:2233@b.c>
      // returns SIP user part of the sip uri
      //         null in error case
      if (para == null || para[0] == null)
      { return null; }
      String uri = SIPprotocol.getUri(para[0]);
      if (uri == null)
      { return null; }
      int idx1 = uri.indexOf(':');
      int idx2 = uri.indexOf('@');
      if (idx1 > 0 && idx2 > 0 && idx1 < idx2)
      { return uri.substring(idx1 + 1, idx2); }
      else
      { return null; }
    }
    else if (name.equals("gethost"))
    {
      // $gethost ( sip-uri|address-of-record|header )
      //   sip-uri = sip:user@host
      //   address-of-record = 2233@b.c
      //   header = To = <sip:2233@b.c>
      // returns sip host or domain name
      if (para == null || para[0] == null)
      { return null; }
      // Domain part of the URI found in the argument, from SIPprotocol.getDomainFromUri.
      return SIPprotocol.getDomainFromUri(SIPprotocol.getUri(para[0]));
    }
    else if (name.equals("getdisplayname"))
    {
      // $getdisplayname ( header )
      //   header = To = "DisplayName" <sip:2233@b.c>
      // returns sip useName
      if (para == null || para[0] == null)
      { return null; }
      // Display name from the header value, via SIPprotocol.getUserName.
      return SIPprotocol.getUserName(para[0]);
    }
    else if (name.equals("uriparam"))
    {
      // $uriparam ( header|sip-request )
      // $uriparam ( header|sip-request , name )
      //   header = To = "DisplayName" <sip:2233@b.c;param1=value2;param2>
      //   sip-request = INVITE sip:1234@a.b;param3=value3
      // returns uri-paramter(s) string
      if (para == null || para[0] == null)
      { return null; }
      // With a second argument, returns that one parameter from the URI parameters instead of the
      // whole string.
      String uriparam = SIPprotocol.getUriParam(para[0]);
      if (para.length >= 2 && para[1] != null)
      { return SIPprotocol.getParam(uriparam, para[1]); }
      else
      { return uriparam; }
    }
    else if (name.equals("headerparam"))
    {
      // $headerparam ( header|sip-request )
      // $headerparam ( header|sip-request , name )
      //   header = To = "DisplayName" <sip:2233@b.c;param1=value2;param2>;headerparam=hvalue1
      //   sip-request = INVITE sip:1234@a.b;param3=value3
      // returns header-params-paramter(s) string
      if (para == null || para[0] == null)
      { return null; }
      // Same two forms as uriparam, applied to the header parameters after the URI.
      String headerparam = SIPprotocol.getHeaderParam(para[0]);
      if (para.length >= 2 && para[1] != null)
      { return SIPprotocol.getParam(headerparam, para[1]); }
      else
      { return headerparam; }
    }
    else if (name.equals("subparam"))
    {
      // $subparam ( sip-request )
      // $subparam ( sip-request , name )
      //   sip-request = INVITE sip:1234@a.b;sub=rtp:100
      // returns subscript-paramter(s) string
      if (para == null || para[0] == null)
      { return null; }
      // Same two forms as uriparam, applied to the subscriber parameters of the request.
      String subparam = SIPprotocol.getSubscriberParam(para[0]);
      if (para.length >= 2 && para[1] != null)
      { return SIPprotocol.getParam(subparam, para[1]); }
      else
      { return subparam; }
    }
    else if (name.equals("removeparam"))
    {
      // $removeparam ( parameter-name , header|sip-request )
      if (para == null || para.length < 2 || para[0] == null || para[1] == null)
      { return null; }
      else
      { return SIPprotocol.removeParam(para[0], para[1]); }
    }
    else if (name.equals("regnum"))
    {
      // $regnum
      // returns the number of registered users
      return Integer.toString(register.cntRegister);
    }
    else if (name.equals("reguri") || name.equals("registereduri"))
    {
      // $reguri ( address-or-record | sip-uri )
      // returns a string like 123@host.example;ip="203.0.113.1:5055/UDP";path=1 if registered
      // returns null if not registered or in error case
      try
      {
        // regdb receives null instead of the environment's properties for these lookups; its
        // exceptions give null.
        return regdb.uri(para, sippacket, null);
      }
      catch (Exception ex)
      {
        return null;
      }
    }
    else if (name.equals("regaddr") || name.equals("registeredaddr"))
    {
      // $regaddr ( address-or-record | sip-uri )
      // returns registered address
      try
      {
        // Registered address for the given address-of-record or URI, from regdb.
        return regdb.addr(para, sippacket, null);
      }
      catch (Exception ex)
      {
        return null;
      }
    }
    else if (name.equals("regua"))
    {
      // $regua ( address-or-record | sip-uri )
      // returns UserAgent string
      try
      {
        // Registered User-Agent string, from regdb.
        return regdb.ua(para, sippacket, null);
      }
      catch (Exception ex)
      {
        return null;
      }
    }
    else if (name.equals("sps"))
    {
      // returns INVITE sessions per second
      return Integer.toString(SIPsvListener.listener.tblSession.getInviteSessionPerSec());
    }
    else if (name.equals("servertime"))
    { return Long.toString(System.currentTimeMillis() - SIPsvListener.listener.timeStart); }
    else if (name.equals("mirroring"))
    {
      // returns "true" || "false"
      if (sippacket.bMirroring)
      { return "true"; }
      else
      { return "false"; }
    }
    else if (name.equals("primary"))
    {
      // returns "true" || "false"
      if (SIPsvListener.listener.mirroring != null
          && ! SIPsvListener.listener.mirroring.bPrimary)
      { return "false"; }
      else
      { return "true"; }
    }
    else if (name.equals("setenv"))
    {
      // $setenv ( name,value )
      if (para == null || para.length < 2 || para[0] == null || para[1] == null)
      { ; }
      else
      { env.setStr(para[0], para[1]); }
      // Always "true", so it can be placed in a rule only for its effect; the variable is set only
      // when both name and value are present.
      return "true";
    }
    else if (name.equals("webget"))
    {
      // $webget("url", ...)
      try
      { return web.webget(para, sippacket, env.pr); }
      catch (Exception ex)
      { return null; }
    }
    else if (name.equals("soapget"))
    {
      // $soapget("url", ...)
      try
      { return web.soapget(para, sippacket, env.pr); }
      catch (Exception ex)
      { return null; }
    }
    else if (name.equals("nslookup"))
    {
      // $nslookup ( dns_name )
      // $nslookup ( dns_name , port )
      // Get the address for the specified destination DNS host name
      // if failed return null
      if (para == null || para[0] == null)
      { return null; }
      // SIPaddrPort resolves the name, with an optional port, and its address text is returned;
      // failures give null.
      try
      {
        AddrPort ap = null;
        if (para.length >= 2 && para[1] != null)
        { ap = new SIPaddrPort(para[0].trim(), para[1].trim()); }
        else
        { ap = new SIPaddrPort(para[0].trim()); }
        return ap.szAddr;
      }
      catch (Exception ex)
      { return null; }
    }
    else if (name.equals("isreachable"))
    {
      // $isreachable ( address )
      // $isreachable ( address , timeout )
      // returns "true" or "false"
      // timeout in milliseconds
      // if failed return null
      if (para == null || para[0] == null)
      { return null; }
      try
      {
        // Blocks the evaluating thread for up to the timeout, 1000 ms when none is given; a bad
        // timeout or lookup failure gives null.
        if (para.length >= 2 && para[1] != null)
        {
          if (InetAddress.getByName(para[0].trim())
              .isReachable(Integer.parseInt(para[1].trim())))
          { return "true"; }
          else
          { return "false"; }
        }
        else
        {
          if (InetAddress.getByName(para[0].trim()).isReachable(1000))
          { return "true"; }
          else
          { return "false"; }
        }
      }
      catch (Exception ex)
      { return null; }
    }
    else if (name.equals("exception"))
    {
      // $exception
      // returns exception string in this packet
      if (sippacket.exception != null)
      {
        try
        {
          // toString of the exception stored on the packet, or null when none is stored.
          return sippacket.exception.toString();
        }
        catch (Exception ex)
        { return null; }
      }
      else
      { return null; }
    }
    else if (name.equals("delay"))
    {
      // $delay ( long )
      // Ex: $delay(300) ... 300 msec delay
      if (para != null && para[0] != null)
      {
        try
        {
          // Sleeps the thread that is evaluating rules; a value that does not parse is ignored,
          // and an interrupt ends the sleep early and is swallowed.
          long delay = Long.parseLong(para[0]);
          Thread.sleep(delay);
        }
        catch (Exception e)
        { ; }
      }
      // always returns "true"
      return "true";
    }
    else
    { return null; }
  } // execDefaultMatchingMethod



  /**
   * Route functions over tblRoute, keyed by route name. concurrent gives the current count, "0"
   * when the route is unknown.
   */
  static String execRouteMatchingMethod(
    String name,
    String[] para)
  {
    if (name.equals("concurrent"))
    {
      // $route.concurrent ( route-name )
      if (para == null || para[0] == null)
      { return null; }
      synchronized (tblRoute)
      {
        RouteRecord record = tblRoute.get(para[0]);
        if (record != null)
        { return String.valueOf(record.concurrent); }
        else
        { return "0"; }
      }
    }
    else if (name.equals("underlimit"))
    {
      // $route.underlimit ( route-name , number )
      if (para == null || para.length <= 1)
      { return null; }
      // "true" when the route is unknown or its count is below the limit;
      // $route.underlimit("gw","10") is "false" once gw has 10 uses.
      synchronized (tblRoute)
      {
        RouteRecord record = tblRoute.get(para[0]);
        if (record == null || record.concurrent < Integer.parseInt(para[1]))
        { return "true"; }
        else
        { return "false"; }
      }
    }
    else if (name.equals("sps"))
    {
      // $route.sps(route-name) -- interval 1000 milliseconds
      // $route.sps(route-name,interval) -- interval in milliseconds (1 to 1000)
      if (SvInfo.edition != 5)
      {
        // Available only when SvInfo.edition is 5; otherwise null.
        return null;
      }
      if (para == null || para[0] == null)
      { return null; }
      RouteRecord record = null;
      synchronized (tblRoute)
      {
        record = tblRoute.get(para[0]);
      }
      long t = 1000;
      if (para.length > 1 && para[1] != null)
      {
        try
        {
          t = Long.parseLong(para[1]);
          if (t <= 0)
          { t = 1; }
          else if (t > 1000)
          { t = 1000; }
        }
        catch (Exception ex1)
        { ; }
      }
      // First use of a route creates a record with a fresh sample. The map is checked again under
      // the lock because another thread may have added the route meanwhile; an existing record
      // gets the new sample instead of being replaced, so its concurrent count is kept.
      if (record == null)
      {
        record = new RouteRecord();
        record.spsLast = SIPsvListener.listener.tblSession.getSessionPer(t, 1, para[0]);
        record.timeLastSPS = System.currentTimeMillis();
        synchronized (tblRoute)
        {
          RouteRecord recordOld = tblRoute.get(para[0]);
          if (recordOld == null)
          { tblRoute.put(para[0], record); }
          else
          {
            recordOld.spsLast = record.spsLast;
            recordOld.timeLastSPS = record.timeLastSPS;
          }
        }
        return Integer.toString(record.spsLast);
      }
      // Same caching rules as $rule.sps, kept on the route record and sampled with 1 as the second
      // getSessionPer argument instead of 0.
      long diff = System.currentTimeMillis() - record.timeLastSPS;
      if (diff > t)
      {
        record.spsLast = SIPsvListener.listener.tblSession.getSessionPer(t, 1, para[0]);
        record.timeLastSPS = System.currentTimeMillis();
        return Integer.toString(record.spsLast);
      }
      else if (diff <= 0)
      { return Integer.toString(record.spsLast); }
      else if (record.spsLast == 0)
      {
        record.spsLast = SIPsvListener.listener.tblSession.getSessionPer(diff, 1, para[0]);
        record.timeLastSPS = System.currentTimeMillis();
        return Integer.toString(record.spsLast);
      }
      else if (SIPsvListener.listener.tblSession.flagSPSapprox)
      {
        int spsNew = record.spsLast - (int) (record.spsLast * diff / t);
        spsNew += SIPsvListener.listener.tblSession.getSessionPer(diff, 1, para[0]);
        return Integer.toString(spsNew);
      }
      else
      {
        record.spsLast = SIPsvListener.listener.tblSession.getSessionPer(t, 1, para[0]);
        record.timeLastSPS = System.currentTimeMillis();
        return Integer.toString(record.spsLast);
      }
    } // sps
    else
    { return null; }
  } // execRouteMatchingMethod



  // ==============================================
  // ==============================================
  private boolean flagRecordOnlyINVITE = false;
  /**
   * When true, addRecordedRuleMatch keeps only matches for INVITE requests.
   */
  public void setRecordOnlyInvite(boolean v)
  { this.flagRecordOnlyINVITE = v; }

  /**
   * Recorded matches, oldest first; null while recording is off.
   */
  private ArrayList arryRecordedRM = null;
  private int maxRecordedRM = 50;

  /**
   * A positive limit turns recording on and drops the oldest entries beyond it, so 50 entries with
   * a new limit of 20 lose the first 30; zero or less turns recording off and discards the list.
   */
  public synchronized void setMaxRecordRuleMatch(int v)
  {
    if (v > 0)
    {
      if (arryRecordedRM == null)
      { arryRecordedRM = new ArrayList(); }
      arryRecordedRM.ensureCapacity(v);
      while (arryRecordedRM.size() > v)
      { arryRecordedRM.remove(0); }
      this.maxRecordedRM = v;
    }
    else
    {
      if (arryRecordedRM != null)
      {
        arryRecordedRM.clear();
        arryRecordedRM = null;
      }
      this.maxRecordedRM = 0;
    }
  }

  /**
   * Returns a copy taken under the lock, or null when recording is off.
   */
  public synchronized RuleMatch[] getRecordedRuleMatchArray()
  {
    if (arryRecordedRM != null)
    {
      RuleMatch[] aryRM = new RuleMatch[arryRecordedRM.size()];
      arryRecordedRM.toArray(aryRM);
      return aryRM;
    }
    else
    { return null; }
  } // getRecordedRuleMatchArray

  /**
   * Ignores matches when recording is off, matches of rules whose name starts with '{', matches
   * without a packet, and non-INVITE matches when INVITE-only is set. A full list drops its oldest
   * entry first. Each recorded match gets the next value of the static RuleMatch.idLast, so ids
   * rise by one per recorded match.
   */
  public synchronized void addRecordedRuleMatch(RuleMatch match)
  {
    if (arryRecordedRM == null)
    { return; }
    if (match.rulename.charAt(0) == '{')
    { return; }
    if (match.sippacket == null)
    { return; }
    else if (! flagRecordOnlyINVITE)
    { ; }
    else if (match.sippacket.hashrequest != SIPheader.REQ_INVITE)
    { return; }
    if (arryRecordedRM.size() >= maxRecordedRM)
    { arryRecordedRM.remove(0); }
    match.id = RuleMatch.idLast;
    RuleMatch.idLast++;
    arryRecordedRM.add(match);
  } // addRecordedRuleMatch



  // do route concurrent +1
  public static int doIncRouteConcurrent(String szRouteName)
  {
    // Creates the route record with a count of 1 on first use and returns the new count.
    int c = 0;
    synchronized (tblRoute)
    {
      RouteRecord record = tblRoute.get(szRouteName);
      if (record != null)
      {
        c = record.concurrent + 1;
        record.concurrent = c;
      }
      else
      {
        c = 1;
        tblRoute.put(szRouteName, new RouteRecord(c));
      }
    }
    return c;
  }



  // do route concurrent -1
  public static int doDecRouteConcurrent(String szRouteName)
  {
    // Removes the record when the count reaches zero, which also drops its rate sample; an unknown
    // route is left alone and 0 is returned, so the count never goes below zero.
    int c = 0;
    synchronized (tblRoute)
    {
      RouteRecord record = tblRoute.get(szRouteName);
      if (record != null)
      {
        c = record.concurrent - 1;
        if (c > 0)
        {
          record.concurrent = c;
        }
        else
        {
          c = 0;
          tblRoute.remove(szRouteName);
        }
      }
    }
    return c;
  }


  /**
   * Reads the map size without taking its lock.
   */
  public static int sizeTableRoute()
  {
    return tblRoute.size();
  }



  /**
   * One "name, count" line per route, in the map's iteration order.
   */
  public static String makeRouteList()
  {
    // routename,concurrentNum newline
    StringBuilder sb = new StringBuilder();
    synchronized (tblRoute)
    {
      for (Map.Entry<String, RouteRecord> me : tblRoute.entrySet())
      {
        String key = me.getKey();
        RouteRecord record = me.getValue();
        sb.append(key)
          .append(", ")
          .append(String.valueOf(record.concurrent))
          .append("\n");
      } // loop
    }

    return sb.toString();
  }



  /**
   * Changes the Rule object shared by the array and vecRule, so it applies from the next
   * evaluation and survives a save; a reload builds new Rule objects from the file.
   */
  public boolean enableRule(String ruleId, boolean enable)
  {
    Rule rule = getRule(ruleId);
    if (rule != null)
    {
      rule.bDisabled = ! enable;
      return true;
    }
    else
    { return false; }
  }

}
