package com.galvetix.net.sip.ua.impl;

import com.galvetix.str.StrDate;
import com.galvetix.thread.MessageableThread;

public class UaTestThread extends MessageableThread {
  public UaTestThread()
    throws Exception
  {
    // Construction always throws, so no instance is ever created.
    if( true ) {
      throw new Exception();
    }
  }
  // Runnable interface
  public void run() {
    System.out.println("debug: "+StrDate.idUniq());
  }
}
