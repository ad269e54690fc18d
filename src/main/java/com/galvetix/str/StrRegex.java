/*
 * Substitutes single-digit references such as "%1" in a string with values from a list, passing
 * each value through StrEscape.escape. Each method returns null when the list is null, when the
 * string has no '%', or when no reference was replaced. The first method takes plain strings. The
 * second takes Matchers and numbers their groups as one sequence across the list.
 */
package com.galvetix.str;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * String utility implementation
 */
public class StrRegex {

  /**
   * Replace forward-reference pattern ('%1', '%2' ...) in the original string.
   * @param orgUri   original string (may contain forward-reference)
   * @param tagList  list of tags (String) to replace with.
   */
  public static String replaceForwardReference(String orgUri, 
                                               ArrayList tagList) {
    String res = null;
    if (tagList == null) return res;

    int fw_idx;
    if (orgUri.indexOf('%') < 0) return res; // meaningless

    int idx = 0;
    int len = orgUri.length();
    int max = len - 1;
    int tagLen = tagList.size();
    // For two tags, tagMax is '2', so only "%1" and "%2" are matched. For "a%2b", the '%' at index
    // 1 appends "a" and then the escaped second tag, and idx jumps to 3.
    char tagMax = (char) (tagLen + (int) ('0'));

    boolean rewritten = false;

    StringBuilder tmpstr = new StringBuilder(len + 10 * tagLen);
    // Keeping fw_idx below max skips a '%' in the last position, so the final append copies it
    // unchanged.
    while ((fw_idx = StrEscape.seek(orgUri, '%', idx)) >= 0 && fw_idx < max) {
      char c = orgUri.charAt(fw_idx + 1);
      if (c >= '1' && c <= tagMax) {
        tmpstr.append(orgUri.substring(idx, fw_idx));
        tmpstr.append(( StrEscape.escape((String) tagList.get(c - '0' - 1))));
        idx = fw_idx + 2;
          rewritten = true;
        continue;
      }
      // An unmatched '%' is copied through and the scan resumes just after it.
      tmpstr.append(orgUri.substring(idx, fw_idx + 1));
      idx = fw_idx + 1;
    }
    if (rewritten) {
      tmpstr.append(orgUri.substring(idx));
      res = tmpstr.toString();
    }
    return res;
  }

  /**
   * Each pass rewrites the whole string for one Matcher, replacing only numbers in that Matcher's
   * range and leaving the others for later passes. With matchers of 2 and 1 groups, "%3/%1" first
   * becomes "%3/" plus group 1, and then %3 becomes the second matcher's group 1.
   */
  public static String replaceForwardReferenceMatcher(String srcStr, 
                                                      ArrayList tagList) {
    String res = null;
    if (tagList == null) return res;

    int fw_idx; // idx of '%'
    if (srcStr.indexOf('%') < 0) return res; // meaningless

    int n_group_sum = 0; // totl group count so far

    int tagLen = tagList.size();
    boolean rewritten = false;
    for (int i=0; i < tagLen; i++) {
      fw_idx = StrEscape.seek(srcStr, '%'); // search ONLY one
      // Stops early once no '%' remains anywhere in the string.
      if (fw_idx < 0) break; // done ...

      StringBuilder tmpstr = new StringBuilder();
      Matcher matcher = (Matcher) tagList.get(i);
      int n_group = matcher.groupCount();
      int n_group_upto = n_group_sum + n_group;

      int idx = 0;
      tmpstr.append(srcStr.substring(0, fw_idx));
      // Yields -1 when '%' is the last character. A non-digit gives a value that falls outside
      // every range.
      int group_num = fw_idx + 1 < srcStr.length() ?
          (int) srcStr.charAt(fw_idx + 1) - (int) ('0') : -1;
      if (group_num <= n_group_upto && group_num > n_group_sum) { // inside
        rewritten = true;  // yes, at least one is rewritten !!!
        tmpstr.append(StrEscape.escape(matcher.group(group_num - n_group_sum)));
        idx = fw_idx + 2;
      } else { // outside
    	tmpstr.append('%');
        idx = fw_idx + 1;
      }

      // more %'s ?
      while ((fw_idx = StrEscape.seek(srcStr, '%', idx)) >= 0) {
        tmpstr.append(srcStr.substring(idx, fw_idx));

        group_num = fw_idx + 1 < srcStr.length() ?
            (int) srcStr.charAt(fw_idx + 1) - (int) ('0') : -1;
        if (group_num <= n_group_upto && group_num > n_group_sum) { // inside
          rewritten = true;  // yes, at least one is rewritten !!!
          tmpstr.append(
        	StrEscape.escape(matcher.group(group_num - n_group_sum)));
          idx = fw_idx + 2;
        } else { // outside
          tmpstr.append('%');
          idx = fw_idx + 1;
        }
      }
      tmpstr.append(srcStr.substring(idx));

      // Moves the window, so the next matcher's group 1 is referenced as n_group_sum + 1.
      n_group_sum = n_group_upto;
      srcStr = tmpstr.toString();
    }
    if (rewritten) {
      res = srcStr;
    }
    return res;
  }
}
