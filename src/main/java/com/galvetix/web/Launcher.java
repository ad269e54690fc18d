package com.galvetix.web;

import java.io.File;

import org.apache.catalina.startup.Tomcat;

/**
 * Runs the web admin in embedded Tomcat: java com.galvetix.web.Launcher [webappdir] [port]
 * (the unpacked webapp directory, default src/main/webapp; port default 8080).
 */
public class Launcher {
  public static Tomcat start(String webapp, int port) throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "tomcat." + port).getPath());
    tomcat.setPort(port);
    tomcat.getConnector().setURIEncoding("ISO-8859-1");
    tomcat.addWebapp("", new File(webapp).getAbsolutePath()).setParentClassLoader(Launcher.class.getClassLoader());
    tomcat.start();
    return tomcat;
  }

  public static void main(String[] args) throws Exception {
    start(args.length > 0 ? args[0] : "src/main/webapp", args.length > 1 ? Integer.parseInt(args[1]) : 8080)
        .getServer().await();
  }
}
