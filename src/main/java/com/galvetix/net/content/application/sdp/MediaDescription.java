package com.galvetix.net.content.application.sdp;

/**
 * SDP m= line and a= lines
 */
public class MediaDescription extends SdpDescription {

  /**
   * Media name
   */
  public String medianame = null;

  /**
   * Transport name
   */
  public String transportname = null;

  /**
   * Consruct an empty MediaDescription instance.
   */
  public MediaDescription() {
  }

  /**
   * Consruct a MediaDescription instance
   * @param media MediaName
   * @param transport TransportName
   */
  public MediaDescription(String media, String transport) {
    medianame = media;
    transportname = transport;
  }

  /**
   * Duplicate this instance.
   * @return duplicated MediaDescription instance
   */
  public MediaDescription duplicate() {
    // The copy has a new list but holds the same line objects as this one.
    MediaDescription desc = new MediaDescription(medianame, transportname);
    int size = size();

    for (int i = 0; i < size; i++) {
      desc.add(get(i));
    }
    return desc;
  }
}
