package com.galvetix.net.content.application.sdp;

/**
 * Media Id index
 */
public class MediaIndex {

  /**
   * Index from the head media
   */
  public int idx = -1;

  /**
   * Media name and parameters
   * @see MediaDescription#medianame
   */
  public String media = null;

  /**
   * Media transport name
   * @see MediaDescription#transportname
   */
  public String transport = null;

  /**
   * Media label
   */
  public String label = null;

  /**
   * Media content(name)
   */
  public String content = null;

  /**
   * Constructor
   */
  public MediaIndex(int idx, String name, String transport, String linlabel, String linecontent) {
    // idx is the position in the media table; it is -1 when the description was not found there.
    this.idx = idx;
    this.media = name;
    this.transport = transport;
    if (linlabel != null) {
      // strip the "a=label:" prefix
      if (linlabel.length() > 8 && linlabel.charAt(7) == ':') {
        label = linlabel.substring(8);
      } else {
        label = linlabel;
      }
    }
    if (linecontent != null) {
      // strip the "a=content:" prefix
      if (linecontent.length() > 10 && linecontent.charAt(9) == ':') {
        content = linecontent.substring(10);
      } else {
        content = linecontent;
      }
    }
  }

  /**
   * If this instance equals aMediaIndexInstance, it returns true.
   * @param aMediaIndex MediaIndex to be compared
   * @param mode Matching mode passed to algorithm1() or algorithm2()
   * @param level macth level.
   * <ul>
   *   <li>if level==0, matcing only with media and transport names</li>
   *   <li>if level==1, call algorithm1() method with mode</li>
   *   <li>otherwise, call algorithm2() method with mode</li>
   * </ul>
   * @see #algorithm1
   * @see #algorithm2
   */
  public boolean matches(MediaIndex aMediaIndex, int mode, int level) {
    // Compares against the other index's own transport.
    return matches(aMediaIndex, aMediaIndex.transport, mode, level);
  }

  /**
   * If this instance equals aMediaIndexInstance, it returns true.
   * @param aMediaIndex MediaIndex to be compared
   * @param transport Transport name
   * @param mode Matching mode passed to algorithm1() or algorithm2()
   * @param level macth level.
   * <ul>
   *   <li>if level==0, matcing only with media and transport names</li>
   *   <li>if level==1, call algorithm1() method with mode</li>
   *   <li>otherwise, call algorithm2() method with mode</li>
   * </ul>
   * @see #algorithm1
   * @see #algorithm2
   */
  public boolean matches(MediaIndex aMediaIndex, String transport, int mode, int level) {
    // Media and transport names must match at every level, and a null aMediaIndex never matches;
    // this instance's media and transport must not be null.
    if (aMediaIndex != null &&
        media.equals(aMediaIndex.media) && this.transport.equals(transport)) {
      if (level == 0) {
        return true;
      } else {
        if (level == 1) {
          return algorithm1(mode,
                            label, content, idx,
                            aMediaIndex.label, aMediaIndex.content, aMediaIndex.idx);
        } else {
          return algorithm2(mode,
                            label, content, idx,
                            aMediaIndex.label, aMediaIndex.content, aMediaIndex.idx);
        }
      }
    }
    return false;
  }

  /**
   * Output debug string
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("idx=").append(idx).append(' ').append("media=").append(media)
      .append(" transport=").append(transport);
    sb.append(" a=label=");
    if (label != null) {
      sb.append(label);
    } else {
      sb.append('-');
    }
    sb.append(" a=content=");
    if (content != null) {
      sb.append(content);
    } else {
      sb.append('-');
    }
    return sb.toString();
  }

  /**
   * Bit flags to OR together; MODE_ALL sets every bit, so it enables label, content and index.
   */
  public static int MODE_LABEL = 1;
  public static int MODE_CONTENT = 2;
  public static int MODE_INDEX = 4;
  public static int MODE_ALL = 255;

  /**
   * Matches method.
   * If neither side has "label" nor "content", the indexes are compared.
   * If both sides have both, "label" and "content" must be equal.
   * If both sides have "label" only, "label" must be equal.
   * Otherwise "content" must be present on both sides and be equal.
   *
   * @param mode Matching mode IN MODE_CONTENT|MODE_LABEL|MODE_INDEX(|MODE_ALL)
   * @param aLabel First "label" parameter name
   * @param aContent First "content" parameter name
   * @param aIdx First index
   * @param bLabel Second "label" parameter name
   * @param bContent Second "content" parameter name
   * @param bIdx Second index
   * @return true if this instance equals aMediaIndexInstance.
   */
  public static boolean algorithm2(int mode,
                                          String aLabel, String aContent, int aIdx,
                                          String bLabel, String bContent, int bIdx) {
    // A cleared mode bit makes that field count as matching whatever its values.
    boolean excludeIndex = ((mode & MODE_INDEX) == 0);
    boolean excludeLabel = ((mode & MODE_LABEL) == 0);
    boolean excludeContent = ((mode & MODE_CONTENT) == 0);

    // With MODE_ALL, two sides with no label and no content match only when idx is equal.
    if ((excludeLabel || (aLabel == null && bLabel == null)) &&
        (excludeContent || (aContent == null && bContent == null))) {
      //-1- no label or content on either side
      return excludeIndex || aIdx == bIdx;
    }
    if ((excludeLabel || (aLabel != null && bLabel != null)) &&
        (excludeContent || (aContent != null && bContent != null))) {
      //-2- label and content on both sides
      return (excludeLabel || aLabel.equals(bLabel)) &&
             (excludeContent || aContent.equals(bContent));
    }
    // Labels are on both sides but content is missing on at least one, so only the labels are
    // compared.
    if ((excludeLabel || (aLabel != null && bLabel != null)) &&
        (excludeContent || aContent == null || bContent == null)) {
      //-3- label on both sides, content missing on a side
      return excludeLabel || aLabel.equals(bLabel);
    }
    //-4- label missing on a side
    return (excludeContent || (aContent != null && bContent != null)) &&
           (excludeLabel || aLabel == null || bLabel == null) &&
           (excludeContent || aContent.equals(bContent));
  }

  /**
   * Matches method.
   * A "label" or a "content" present on both sides must be equal.
   * If neither was compared, the indexes must be equal.
   *
   * @param mode Matching mode IN MODE_CONTENT|MODE_LABEL|MODE_INDEX(|MODE_ALL)
   * @param aLabel First "label" parameter name
   * @param aContent First "content" parameter name
   * @param aIdx First index
   * @param bLabel Second "label" parameter name
   * @param bContent Second "content" parameter name
   * @param bIdx Second index
   * @return true if this instance equals aMediaIndexInstance.
   */
  public static boolean algorithm1(int mode,
                                          String aLabel, String aContent, int aIdx,
                                          String bLabel, String bContent, int bIdx) {
    // Unlike algorithm2, a field present on only one side is skipped, not treated as a mismatch.
    boolean matched = false;
    if (( (mode & MODE_LABEL) != 0) && aLabel != null && bLabel != null) {
      if (aLabel.equals(bLabel) == false) {
        return false;
      }
      matched = true;
    }
    if (( (mode & MODE_CONTENT) != 0) && aContent != null && bContent != null) {
      if (aContent.equals(bContent) == false) {
        return false;
      }
      matched = true;
    }
    // The index is compared only when neither label nor content was compared. With MODE_ALL,
    // labels null/"a" and idx 0/1 gives false, but labels "a"/"a" and idx 0/1 gives true.
    if (matched == false && (mode & MODE_INDEX) != 0) {
      if (aIdx != bIdx) {
        return false;
      }
    }
    return true;
  }
}
