package com.galvetix.net.sip.sv.rule;

import com.galvetix.net.sip.sv.rule.failover.AddrPortList;
import com.galvetix.str.StrEscape;
import com.galvetix.str.StrParse;
import com.galvetix.str.StrUtil;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Rule class
 *
 */
public class Rule {
  /**
   * Fewer than PARAM_MAX - 1 fields is rejected, so name, patterns and deploy are required and the
   * description is optional.
   */
  public static final int PARAM_MAX = 4;
  
  public String name = null; 
  public String deploy = null;
  public String description = null;
  public RulePattern[] pattern = null;

  // target list
  public AddrPortList listTarget = null;

  /** a built-in rule ($default=true): added on every load and never saved */
  public boolean bDefault = false;
  /** evaluated in the precheck range ($precheck=true) */
  public boolean bPreCheck = false;
  /** skipped by getMatch (_disabled=true) */
  public boolean bDisabled = false;
  /** method filter from $request="^METHOD": the name, its hash, false when negated */
  public String nameMethod = null;
  public int hashMethod = 0;
  public boolean requireMethod = true;
  /** the rule reads $rule.sps, so the sessions it matches are counted under its name */
  public boolean bRuleSPS = false;
  public int spsLast = 0;
  public long timeLastSPS = 0;
  /** deploy holds %{key} variables */
  public boolean flagDeployVariable = false;

  // statistics
  public long cntEvaled = 0;
  public long cntMatched = 0;
  
  public Rule() {
    name = "";
    deploy = "";
    description = "";
    pattern = new RulePattern[0];
  }
  
  public Rule(String field[]) throws Exception {
    set(field);
  }

  /**
   * Fields are name, patterns, deploy and description, in that order. Anything past the fourth
   * field is ignored.
   */
  public void set(String field[]) throws Exception {
    if (field.length < (PARAM_MAX - 1)) throw new Exception("can't find a parameter any more.");

    name = StrEscape.remind(StrUtil.leaveOut('"', StrUtil.trim(field[0])));
    if (field.length > (PARAM_MAX - 1)) {
      description = StrEscape.remind(StrUtil.leaveOut('"', StrUtil.trim(field[3])));
    } else {
      description = "";
    }
    // Undoes the "\#" escaping that save applies, because a bare '#' starts a comment when the
    // file is loaded.
    deploy = StrUtil.trim(field[2]).replaceAll("\\\\#", "#");
    flagDeployVariable = StrEscape.seek(deploy, "%{", 0) >= 0;
    
    ArrayList vec = new ArrayList();
    String pattern[] =  StrParse.separate(field[1], ';');
    for (int i = 0; i < pattern.length; i++) {
      int idx = StrParse.seek(pattern[i], '=');
      if (idx >= 0) {
        RulePattern rp = new RulePattern();
        rp.key = StrUtil.trim(pattern[i].substring(0, idx));
        String p = StrUtil.leaveOut('"', StrUtil.trim(pattern[i].substring(idx + 1)));
        // A leading '!' negates the entry, so it matches only when the regex is not found.
        if (p.indexOf("!") == 0) {
          rp.require = false;
          p = StrUtil.leaveOut('"', StrUtil.trim(p.substring(1)));
        }
        if (setFlag(rp.key, p, rp.require)) {
          continue;
        }
        rp.pattern = Pattern.compile(StrEscape.remind(p));
        if (rp.key.toLowerCase().startsWith("$rule.sps")) {
          bRuleSPS = true;
        }
        vec.add(rp);
      } else {
        pattern[i] = StrUtil.trim(pattern[i]); 
        if (pattern[i].length() > 0) {
          RulePattern rp = new RulePattern();
          rp.key = pattern[i];
          rp.pattern = null;
          vec.add(rp);
        }
      }
    }
    this.pattern = new RulePattern[vec.size()];
    vec.toArray(this.pattern);
  }

  /**
   * Takes the entries $default, $precheck, _disabled and a plain $request="^METHOD" as flags of
   * the rule instead of patterns.
   * @return true when the entry was taken as a flag
   */
  private boolean setFlag(String key, String p, boolean require) {
    if (key.equals("$default")) {
      bDefault = require == p.equalsIgnoreCase("true");
    } else if (key.equals("$precheck")) {
      bPreCheck = require == p.equalsIgnoreCase("true");
    } else if (key.equals("_disabled")) {
      bDisabled = require == p.equalsIgnoreCase("true");
    } else if (key.equals("$request") && p.matches("\\^[A-Za-z]+\\$?")) {
      nameMethod = p.substring(1).replace("$", "");
      hashMethod = nameMethod.hashCode();
      requireMethod = require;
    } else {
      return false;
    }
    return true;
  }
}
