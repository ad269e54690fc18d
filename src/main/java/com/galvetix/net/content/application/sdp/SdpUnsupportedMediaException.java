package com.galvetix.net.content.application.sdp;

import com.galvetix.net.sip.SIPpacket;

/**
 * SdpUnsupportedMediaException
 */
public class SdpUnsupportedMediaException extends SdpInvalidException {

  protected SIPpacket response = null;

  /**
   * Constructor
   */
  public SdpUnsupportedMediaException() {
  }

  /**
   * Constructor
   */
  public SdpUnsupportedMediaException(String message) {
    super(message);
  }

  /**
   * Constructor(for SIP response)
   */
  public SdpUnsupportedMediaException(SIPpacket rsp) {
    // Holds a SIP response for the handler to send; getResponsePacket returns null after the other
    // constructors.
    this.response = rsp;
  }

  /**
   * Get a SIP response at invalidation
   * @return SIPpacket instance or null
   */
  public SIPpacket getResponsePacket() {
    return response;
  }
}
