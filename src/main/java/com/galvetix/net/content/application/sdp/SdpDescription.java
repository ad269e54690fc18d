package com.galvetix.net.content.application.sdp;

import java.util.ArrayList;

/**
 * array(ArrayList) subclass 
 * element is expected String
 */
public class SdpDescription extends ArrayList {

  /**
   * Add after a value line that starts with 'namestr' string.
   * @param namestr name string of SDP description
   * @param line value String of one SDP description
   */
  public void addValue(String namestr, String line) {
    // The search runs from the end, so the new line goes after the last line with that prefix and
    // lines of one type stay together. For example, ["v=0","a=x","m=y"] with addValue("a=","a=z")
    // gives ["v=0","a=x","a=z","m=y"]. With no match the line is appended.
    int end = size();

    for (int i = end - 1; i >= 0; i--) {
      String li = (String)get(i);
      int leng = namestr.length();

      // This is a case-sensitive prefix test, and an empty namestr matches every line.
      if (li.regionMatches(false, 0, namestr, 0, leng)) {
        add(i + 1, line);
        return;
      }
    }
    add(line);
  }
  
  /**
   * Add after a value line that starts with 'namech' charactor.
   * @param namech first charactor of SDP description
   * @param line value String of one SDP description
   */
  public void addValue(char namech, String line) {
    int end = size();

    for (int i = end - 1; i >= 0; i--) {
      String li = (String)get(i);

      // Every element must be a non-empty String, or charAt(0) throws.
      if (li.charAt(0) == namech) {
        add(i + 1, line);
        return;
      }
    }
    add(line);
  }

  /**
   * Add after a value lines that starts with 'namestr' string.
   * @param namestr name string of SDP description
   * @param lines value String array of some SDP description
   */
  public void addValue(String namestr, String[] lines) {
    int end = size();

    for (int i = end - 1; i >= 0; i--) {
      String li = (String)get(i);
      int leng = namestr.length();

      if (li.regionMatches(false, 0, namestr, 0, leng)) {
        for (int k = 0; k < lines.length; k++) {
          // Inserting at i+1+k keeps the lines in array order after the match.
          add(i + 1 + k, lines[k]);
        }
        return;
      }
    }
    for (int i = 0; i < lines.length; i++) {
      add(lines[i]);
    }
  }

  /**
   * Add after a value line that starts with 'namech' charactor.
   * @param namech first charactor of SDP description
   * @param lines value String array of some SDP description
   */
  public void addValue(char namech, String[] lines) {
    int end = size();

    for (int i = end - 1; i >= 0; i--) {
      String li = (String)get(i);

      if (li.charAt(0) == namech) {
        for (int k = 0; k < lines.length; k++) {
          add(i + 1 + k, lines[k]);
        }
        return;
      }
    }
    for (int i = 0; i < lines.length; i++) {
      add(lines[i]);
    }
  }

  /**
   * Remove value lines that start with 'namestr' string.
   * @param namestr name string of SDP description
   * @return lowest line index that is removed if value line exists
   * @return -1 if value line not exists,
   */
  public int removeValue(String namestr) {
    int end = size();
    int idx = -1;

    // Walking backwards keeps lower indexes valid while removing, so the last removal is the
    // lowest index. Matches at 2 and 5 are both removed and 2 is returned.
    for (int i = end - 1; i >= 0; i--) {
      String li = (String)get(i);
      int leng = namestr.length();
      
      if (li.regionMatches(false, 0, namestr, 0, leng)) {
        remove(i);
        idx = i;
      }
    }
    return idx;
  }

  /**
   * Remove value lines that start with 'namech' charactor.
   * @param namech first charactor of SDP description
   * @return lowest line index that is removed if value line exists
   * @return -1 if value line not exists,
   */
  public int removeValue(char namech) {
    int end = size();
    int idx = -1;

    for (int i = end - 1; i >= 0; i--) {
      String li = (String)get(i);
      if (li.charAt(0) == namech) {
        remove(i);
        idx = i;
      }
    }
    return idx;
  }

  /**
   * Replace value lines that start with 'namestr' string.
   * @param namestr name string of SDP description
   * @param line value String of one SDP description
   */
  public void replaceValue(String namestr, String line) {
    // The new line takes the place of the first removed line, and any other removed lines are
    // dropped. ["a=1","b","a=2"] with replaceValue("a=","a=9") gives ["a=9","b"].
    int idx = removeValue(namestr);

    if (idx >= 0) {
      add(idx, line);
    } else {
      add(line);
    }
  }

  /**
   * Replace value lines that start with 'namech' charactor.
   * @param namech first charactor of SDP description
   * @param line value String of one SDP description
   */
  public void replaceValue(char namech, String line) {
    int idx = removeValue(namech);

    if (idx >= 0) {
      add(idx, line);
    } else {
      add(line);
    }
  }

  /**
   * Replace value lines that start with 'namestr' string.
   * @param namestr name string of SDP description
   * @param lines value String array of some SDP description
   */
  public void replaceValue(String namestr, String[] lines) {
    int idx = -1;

    if ((idx = removeValue(namestr)) >= 0) {
      for (int k = 0; k < lines.length; k++) {
        // The lines go in order from the first removed position.
        add(idx + k, lines[k]);
      }
    } else {
      for (int i = 0; i < lines.length; i++) {
        add(lines[i]);
      }
    }
  }

  /**
   * Replace value lines that start with 'namech' charactor.
   * @param namech first charactor of SDP description
   * @param lines value String array of some SDP description
   */
  public void replaceValue(char namech, String[] lines) {
    int idx = removeValue(namech);

    if (idx >= 0) {
      for (int k = 0; k < lines.length; k++) {
        add(idx + k, lines[k]);
      }
    } else {
      for (int i = 0; i < lines.length; i++) {
        add(lines[i]);
      }
    }
  }

  /**
   * Returns a value line that starts with 'namestr' string.
   * @param namestr name string of SDP description
   * @return namestr line items String if value line exists
   * @return null if value line not exists
   */
  public String getValue(String namestr) {
    // This returns the first match, whereas getIndexFromLast returns the last.
    int end = size();

    for (int i = 0; i < end; i++) {
      String li = (String)get(i);
      int leng = namestr.length();

      if (li.regionMatches(false, 0, namestr, 0, leng)) {
        return li;
      }
    }
    return null;
  }

  /**
   * Returns a value line lead namech.
   * @param namech first charactor of SDP description
   * @return namestr line items String if value line exists
   * @return null if value line not exists
   */
  public String getValue(char namech) {
    int end = size();

    for (int i = 0; i < end; i++) {
      String li = (String)get(i);
      if (li.charAt(0) == namech) {
        return li;
      }
    }
    return null;
  }

  /**
   * Returns value lines that starts with 'namestr' string.
   * @param namestr name string of SDP description
   * @return namestr line items String[], empty if value line not exists
   */
  public String[] getValueArry(String namestr) {
    int end = size();
    ArrayList arry = new ArrayList();

    for (int i = 0; i < end; i++) {
      String li = (String)get(i);
      int leng = namestr.length();

      if (li.regionMatches(false, 0, namestr, 0, leng)) {
        arry.add(li);
      }
    }
    String[] ret = new String[arry.size()];
    arry.toArray(ret);
    return ret;
  }

  /**
   * Returns value lines that start with namech.
   * @param namech first charactor of SDP description
   * @return namech line items String[], empty if value line not exists
   */
  public String[] getValueArry(char namech) {
    int end = size();
    ArrayList arry = new ArrayList();

    for (int i = 0; i < end; i++) {
      String li = (String)get(i);
      if (li.charAt(0) == namech) {
        arry.add(li);
      }
    }
    String[] ret = new String[arry.size()];
    arry.toArray(ret);
    return ret;
  }

  /**
   * Returns byte size of this instance
   * @return byte size of this instance
   */
  public int getByteSize() {
    // Counts one extra char per line on top of the line lengths: ["v=0","s=-"] gives 3+3+2 = 8. It
    // counts chars, not encoded bytes.
    int end = size();
    int leng = end;

    for (int i = 0; i < end; i++) {
      leng += ((String)get(i)).length();
    }
    return leng;
  }

  /**
   * Duplicate this instance.
   * @return duplicated SdpDescription instance
   */
  public SdpDescription duplicate() {
    // The copy is shallow: a new list holding the same String elements.
    SdpDescription desc = new SdpDescription();
    int end = size();

    for (int i = 0; i < end; i++) {
      desc.add(get(i));
    }
    return desc;
  }

  /**
   * Returns the index of the last value line that starts with 'name' string.
   * @param name name string of SDP description
   * @return index of the value line
   * @return -1 if value line not exists
   */
  public int getIndexFromLast(String name) {
    for (int i = size() - 1; i >= 0; i--) {
      String li = (String)get(i);
      int leng = name.length();
      
      if (li.regionMatches(false, 0, name, 0, leng)) {
        return i;
      }
    }
    return -1;
  }
}
