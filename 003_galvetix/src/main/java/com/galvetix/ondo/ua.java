/*
 * Starts the interactive client: init parses -d, -f and -p, loads the environment file, applies
 * overrides and opens the log, and then main hands env and log to a UaFrontEnd and runs its
 * prompt. The static env, log and loglevel fields are shared by init, exit and main and are null
 * until init fills them. Every path ends in exit, which logs the code, closes the log and stops
 * the JVM; a bind failure and a host table failure get their own codes, and anything else gets
 * EXITCODE_OTHER_ERROR.
 */
package com.galvetix.ondo;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.HostTableCanNotOpenException;
import com.galvetix.net.sip.ua.UaInfo;
import com.galvetix.net.sip.ua.impl.UaFrontEnd;

import java.net.BindException;

public class ua
{
  // exit-code
  public static final int EXITCODE_NORMAL_EXIT          =       0;
  /**
   * On POSIX systems the parent sees these values modulo 256, e.g. -104 as 152.
   */
  public static final int EXITCODE_BAD_PARAM_CMDLINE    =    -101;
  public static final int EXITCODE_CANNOT_OPEN_ENV      =    -102;
  public static final int EXITCODE_CANNOT_OPEN_HOSTTBL  =    -103;
  public static final int EXITCODE_CANNOT_OPEN_PORT     =    -104;
  public static final int EXITCODE_OTHER_ERROR          =    -200;

  public static final String DEFAULT_PATH_LOG              = "log";
  public static final String DEFAULT_FNAME_LOG_SYSTEM      = "ua";
  public static final String DEFAULT_FNAME_ENVIRONMENT     = "etc/ua.ini";

  static Envrnmt env = null;
  static Logging log = null;
  static LogLevel loglevel = null;

  static void usage()  
  {
    String s0 = "usage:\n";
    String s1 = "  ua [-option <param>]\n";
    String s2 = "options:\n";
    String s3 = "  -d <path>     : work directory\n";
    String s4 = "  -f <filename> : environment file\n";
    String s5 = "  -p <port>     : listening port\n";

    System.out.println( s0 + s1 + s2 + s3 + s4 + s5 );
  }


  /**
   * Must finish before main builds the front end. The first pass reads only -d and -f, because the
   * environment path depends on both; the second pass runs after env exists, applies -p and
   * rejects unknown options by printing usage and exiting.
   */
  static void init ( String[] args )  throws Exception
  {
    String wk_path = "";
    String wk_env  = DEFAULT_FNAME_ENVIRONMENT;

    if ( args.length > 0 ) {
      for ( int i = 0; i < args.length; i++ ) {
        if ( args[i].equals ( "-d" ) ) {
          // The pre-increment puts i on the value, and the loop's i++ then skips it; a missing
          // value or one starting with '-' ends the process with EXITCODE_BAD_PARAM_CMDLINE.
          if ( args.length > ( ++i ) && !args[i].startsWith ( "-" ) ) {
            wk_path = args[i];
          }
          else {
            System.out.println ( "ua: error: -d: invalid work directory." );
            exit ( EXITCODE_BAD_PARAM_CMDLINE );
          }
        }
        else if ( args[i].equals ( "-f" ) ) {
          if ( args.length > ( ++i ) && !args[i].startsWith ( "-" ) ) {
            wk_env = args[i];
          }
          else {
            System.out.println ( "ua: error: -f: invalid environment file name." );
            exit ( EXITCODE_BAD_PARAM_CMDLINE );
          }
        }
      }
    }

    wk_path = wk_path.replace ( '\\', '/' ).trim ( );
    if ( wk_path.length ( ) > 0 && !wk_path.endsWith ( "/" ) ) wk_path = wk_path + '/';

    wk_env = wk_env.replace ( '\\', '/' ).trim ( );
    // relative unless it starts with '/' or a drive letter
    if ( !wk_env.startsWith ( "/" ) && ( wk_env.length ( ) < 2 || wk_env.charAt ( 1 ) != ':' ) ) {
      // With work path "C:/ua/", the default "etc/ua.ini" becomes "C:/ua/etc/ua.ini"; a name
      // starting with "/" or a drive letter such as "D:" is left as is.
      wk_env = wk_path + wk_env;
    }

    try {
      env = new Envrnmt ( wk_env );
      System.out.println ( "ua: open env-file '" + wk_env + "'." );
    }
    catch ( Exception e ) {
      System.out.println ( "ua: error: can not open environment file '" + wk_env + "'." );
      exit ( EXITCODE_CANNOT_OPEN_ENV );
    }

    // This lets getFilePath calls that name "path.work", such as the log directory lookup below,
    // resolve relative settings against the work directory.
    env.setStr ( "path.work", wk_path );

    if ( args.length > 0 ) {
      for ( int i = 0; i < args.length; i++ ) {
        if ( args[i].equals ( "-p" ) ) {
          // The value overrides any net.sip.port.local from the file; i only advances when the
          // value is taken.
          if ( args.length > ( i + 1 ) && !args[i+1].startsWith ( "-" ) ) {
            env.setStr ( "net.sip.port.local", args[++i] );
          }
          else {
            System.out.println ( "ua: error: -p: invalid port number." );
            exit ( EXITCODE_BAD_PARAM_CMDLINE );
          }
        }
        else if ( args[i].equals ( "-d" ) || args[i].equals ( "-f" ) ) {
          if ( args.length > ( i + 1 ) && !args[i+1].startsWith ( "-" ) ) {
            ++i;
          }
        }
        else {
          usage ( );
          exit ( EXITCODE_BAD_PARAM_CMDLINE );
        }
      }
    }

    // When the file has no ua.loglevel entries, the console level defaults to 7 and the file level
    // to 15.
    loglevel = new LogLevel ( env.getInt ( "ua.loglevel.console", 7 ),
                              env.getInt ( "ua.loglevel.file"   , 15 )
                              );

    {
    String wk_dpath = env.getFilePath ( "path.work", "file.log.directory", DEFAULT_PATH_LOG );
    // Null or empty results fall back to "log" and "ua", so a blank entry cannot produce an empty
    // path or file name.
    if ( wk_dpath == null || wk_dpath.length ( ) == 0 ) wk_dpath = DEFAULT_PATH_LOG;
    String wk_fname = env.getStr ( "file.log.system", DEFAULT_FNAME_LOG_SYSTEM );
    if ( wk_fname == null || wk_fname.length ( ) == 0 ) wk_fname = DEFAULT_FNAME_LOG_SYSTEM;
    try {
      log  = new Logging  ( wk_dpath, wk_fname, 2 );

      // This runs only after the Logging constructor has succeeded, and before the banner is built
      // from ProductInfo.
      UaInfo.set ( );

      StringBuffer sb = new StringBuffer ( );
      sb.append ( "\n\n================================================================================\n" );
      sb.append ( ProductInfo.getProductName ( ) );
      sb.append ( "  " );
      sb.append ( ProductInfo.getVersion ( ) );
      sb.append ( '/' );
      sb.append ( ProductInfo.getRevision ( ) );
      sb.append ( '\n' );
      sb.append ( ProductInfo.getCopyright ( ) );
      sb.append ( "\n================================================================================\n" );
      // The banner is logged with console level 0 and the configured file level.
      log.println ( sb.toString ( ), new LogLevel ( 0, loglevel.file ), 1 );

      log.println ( "ua: open logging-file '" + log.getCurrentFileName ( ) + "'.", loglevel, 1 );

    }
    catch ( Exception e ) {
      System.out.println ( "ua: warning: can not open log file." );
      // A file-less Logging takes over, so log is non-null once init returns.
      log = new Logging ( );
    }
    }

  }


  /**
   * Reports the code only through the log, not on the console, then closes the log and ends the
   * JVM, so it never returns. The null check covers exits before init opened the log.
   */
  static void exit ( int exit_code )
  {
    if ( log != null ) {
      log.println ( "ua: exit-code=" + exit_code, loglevel, 1 );
      try { log.close ( ); } catch ( Exception ee ) { ; }
    }
    System.exit ( exit_code );
  }


  /**
   * start point
   *
   */
  public static void main (String[] args)  
  {
    try {
      init ( args );

      // start ua shell.
      new UaFrontEnd ( env, log ).prompt ( );

      // Reached when prompt returns; the front end shares the env and log that init prepared.
      exit ( EXITCODE_NORMAL_EXIT );
    }
    catch ( BindException be ) {
      exit ( EXITCODE_CANNOT_OPEN_PORT );
    }
    catch ( HostTableCanNotOpenException htcno ) {
      exit ( EXITCODE_CANNOT_OPEN_HOSTTBL );
    }
    catch ( Throwable e ) {
      // Any other Throwable is logged at level 8 if a log exists, and an error while logging is
      // ignored so that the exit still happens.
      if ( log != null ) {
        try { log.print ( e, loglevel, 8 ); } catch ( Throwable ee ) {  }
      }
      exit ( EXITCODE_OTHER_ERROR );
    }
  }

}
