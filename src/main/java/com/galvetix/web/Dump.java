package com.galvetix.web;

import org.apache.log4j.Logger;

/**
 * <p>
 * ダンプに関するユーティリティクラスです
 * </p>
 */
public class Dump
{

//static instance
  static Logger out = com.galvetix.util.Dump.getLogger();

//methods

  public static void setLogger(Logger logger)
  {
    out = logger;
  }


}
