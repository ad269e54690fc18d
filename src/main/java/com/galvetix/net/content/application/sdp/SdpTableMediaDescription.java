package com.galvetix.net.content.application.sdp;

import java.util.ArrayList;

/**
 * Two or more MediaDescription instance holder 
 */
public class SdpTableMediaDescription extends ArrayList<MediaDescription> {

  /**
   * Removes "type" medianame SDP media table
   * @param medianame Media name
   * @return Index number of removed SDP mime elements
   * @return -1 if the media name is not found
   */
  public int remove(String medianame) {
    // Removes every description with this media name and returns the lowest removed index; null
    // entries and null names are skipped.
    int end = size();
    int idx = -1;

    for (int i = end - 1; i >= 0; i--) {
      MediaDescription md = get(i);

      if (md != null && 
          md.medianame != null && md.medianame.equals(medianame)) {
        remove(i);
        idx = i;
      }
    }
    return idx;
  }

  /**
   * Returns the next "type" SDP media table
   * @param type Media name
   * @param start MediaDescription to search after, null the start is all beginning
   * @return MediaDescription instance
   * @return null if the media name is not found
   */
  public MediaDescription get(String type, MediaDescription start) {
    int end = size();
    // Passing the previous result steps through all entries of one type. A start that is not in
    // the table gives indexOf -1, so the search begins at 0.
    int bgn = start != null ? indexOf(start) + 1 : 0;

    for (int i = bgn; i < end; i++) {
      MediaDescription md = get(i);

      if (md != null && 
          md.medianame != null && md.medianame.equals(type)) {
        return md;
      }
    }
    return null;
  }

  /**
   * Returns a duplicated SdpTableMediaDescription instance.
   * @return SdpTableMediaDescription instance
   */
  public SdpTableMediaDescription duplicate() {
    SdpTableMediaDescription desc = new SdpTableMediaDescription();
    int end = size();

    for (int i = 0; i < end; i++) {
      MediaDescription md = get(i);
      // Each description is duplicated, so list edits on the copy leave this table unchanged;
      // entries must be non-null here.
      desc.add(md.duplicate());
    }
    return desc;
  }

  /**
   * Returns the MediaIndex of the given MediaDescription
   * @return MediaIndex instance
   */
  public MediaIndex getMediaIndex(MediaDescription md) {
    // idx is -1 if md is not in this table. getValue returns the whole line with its prefix, and
    // MediaIndex strips it.
    int idx = indexOf(md);

    return new MediaIndex(idx, md.medianame, md.transportname,
                          md.getValue("a=label:"),
                          md.getValue("a=content:"));
  }
}
