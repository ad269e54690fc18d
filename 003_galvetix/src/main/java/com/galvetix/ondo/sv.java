/*
 * Starts the server process: main prints the product banner, then init reads the command line,
 * loads the environment file, applies command-line overrides and opens the log. After that a
 * SIPsvListener is started with the same env and log, and main waits on it. The static env, log
 * and loglevel fields are shared by init, exit and main and stay null until init sets them, so
 * exit has to cope with a null log. Every path ends in exit, which records the code and stops the
 * JVM; three exception types get their own codes and anything else gets EXITCODE_OTHER_ERROR.
 */
package com.galvetix.ondo;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.HostTableCanNotOpenException;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SvInfo;
import com.galvetix.net.sip.sv.registrar.RegisteredDBCanNotOpenException;

import java.net.BindException;

public class sv
{
  // exit-code
  public static final int EXITCODE_NORMAL_EXIT          =       0;
  /**
   * On POSIX systems the parent process sees these values modulo 256, so -101 shows up as 155 and
   * -200 as 56.
   */
  public static final int EXITCODE_BAD_PARAM_CMDLINE    =    -101;
  public static final int EXITCODE_CANNOT_OPEN_ENV      =    -102;
  public static final int EXITCODE_CANNOT_OPEN_HOSTTBL  =    -103;
  public static final int EXITCODE_CANNOT_OPEN_PORT     =    -104;
  public static final int EXITCODE_CANNOT_OPEN_REG_DB   =    -105;
  public static final int EXITCODE_OTHER_ERROR          =    -200;

  public static final String DEFAULT_PATH_LOG              = "log";
  public static final String DEFAULT_FNAME_LOG_SYSTEM      = "sv";
  public static final String DEFAULT_FNAME_ENVIRONMENT     = "etc/sv.ini";

  private static final String PASS_CODE = "PASS_CODE_PLACEHOLDER";

  /**
   * Set by init and then read by main and exit; log and loglevel both stay null until init reaches
   * the logging step.
   */
  static Envrnmt env = null;
  static Logging log = null;
  static LogLevel loglevel = null;

  static void usage()  
  {
    String s0 = "usage:\n";
    String s1 = "  sv [-option <param>]\n";
    String s2 = "options:\n";
    String s3 = "  -d <path>     : work directory\n";
    String s4 = "  -f <filename> : environment file\n";
    String s5 = "  -p <port>     : listening port\n";

    System.out.println( s0 + s1 + s2 + s3 + s4 + s5 );
  }


  /**
   * Must finish before main uses env, log or loglevel. Command-line errors and an unreadable
   * environment file don't throw here; they call exit, which ends the JVM.
   */
  static void init ( String[] args )  throws Exception
  {
    String wk_path = "";
    String wk_env  = DEFAULT_FNAME_ENVIRONMENT;

    // The first pass looks only at -d and -f, because the environment file path depends on both
    // and must be known before env exists; other options are checked in the second pass.
    if ( args.length > 0 ) {
      for ( int i = 0; i < args.length; i++ ) {
        if ( args[i].equals ( "-d" ) ) {
          // The pre-increment moves i onto the value, and the loop's own i++ then steps past it; a
          // missing value, or one starting with '-' as in "-d -f", is rejected.
          if ( args.length > ( ++i ) && !args[i].startsWith ( "-" ) ) {
            wk_path = args[i];
          }
          else {
            System.out.println ( "sv: error: -d: invalid work directory." );
            exit ( EXITCODE_BAD_PARAM_CMDLINE );
          }
        }
        else if ( args[i].equals ( "-f" ) ) {
          if ( args.length > ( ++i ) && !args[i].startsWith ( "-" ) ) {
            wk_env = args[i];
          }
          else {
            System.out.println ( "sv: error: -f: invalid environment file name." );
            exit ( EXITCODE_BAD_PARAM_CMDLINE );
          }
        }
      }
    }

    // Backslashes are turned into slashes and a trailing slash is added so the path can be used
    // directly as a prefix, e.g. "C:\work" becomes "C:/work/"; an empty path stays empty, leaving
    // names relative to the current directory.
    wk_path = wk_path.replace ( '\\', '/' ).trim ( );
    if ( wk_path.length ( ) > 0 && !wk_path.endsWith ( "/" ) ) wk_path = wk_path + '/';

    wk_env = wk_env.replace ( '\\', '/' ).trim ( );
    // relative unless it starts with '/' or a drive letter
    if ( !wk_env.startsWith ( "/" ) && ( wk_env.length ( ) < 2 || wk_env.charAt ( 1 ) != ':' ) ) {
      // With work path "C:/work/", "etc/sv.ini" becomes "C:/work/etc/sv.ini", while
      // "D:/conf/sv.ini" or "/etc/sv.ini" are used as given.
      wk_env = wk_path + wk_env;
    }

    try {
      env = new Envrnmt ( wk_env );
      System.out.println ( "sv: open env-file '" + wk_env + "'." );
    }
    catch ( Exception e ) {
      System.out.println ( "sv: error: can not open environment file '" + wk_env + "'." );
      exit ( EXITCODE_CANNOT_OPEN_ENV );
    }

    // Stored in env so that getFilePath calls naming "path.work", such as the log directory lookup
    // below, resolve relative settings against it.
    env.setStr ( "path.work", wk_path );

    // The second pass checks the whole command line. -p writes its value into net.sip.port.local,
    // overriding the file; -d and -f skip their value, which was already handled; any other token
    // prints usage and exits.
    if ( args.length > 0 ) {
      for ( int i = 0; i < args.length; i++ ) {
        if ( args[i].equals ( "-p" ) ) {
          // This looks ahead with i + 1 instead of pre-incrementing, so i only advances when a
          // value is actually taken.
          if ( args.length > ( i + 1 ) && !args[i+1].startsWith ( "-" ) ) {
            env.setStr ( "net.sip.port.local", args[++i] );
          }
          else {
            System.out.println ( "sv: error: -p: invalid port number." );
            exit ( EXITCODE_BAD_PARAM_CMDLINE );
          }
        }
        else if ( args[i].equals ( "-d" ) || args[i].equals ( "-f" ) ) {
          // A missing value raises no error here, because the first pass has already exited in
          // that case.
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

    // When the file has no sv.loglevel entries, the console level defaults to 0 and the file level
    // to 15.
    loglevel = new LogLevel ( env.getInt ( "sv.loglevel.console", 0 ),
                              env.getInt ( "sv.loglevel.file"   , 15 )
                              );

    {
    String wk_dpath = env.getFilePath ( "path.work", "file.log.directory", DEFAULT_PATH_LOG );
    // This guards against getFilePath or getStr returning null or an empty string, so a blank
    // entry still yields "log" and "sv".
    if ( wk_dpath == null || wk_dpath.length ( ) == 0 ) wk_dpath = DEFAULT_PATH_LOG;
    String wk_fname = env.getStr ( "file.log.system", DEFAULT_FNAME_LOG_SYSTEM );
    if ( wk_fname == null || wk_fname.length ( ) == 0 ) wk_fname = DEFAULT_FNAME_LOG_SYSTEM;
    try {
      log  = new Logging  ( wk_dpath, wk_fname, 2 );
      // The default size limit is 16777216 bytes, that is 16 MiB.
      log.setSizeLimit ( env.getLong ( "file.log.system.size" , 16777216L ) );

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
      // The banner is logged with console level 0 and the configured file level, since main has
      // already printed it to the console.
      log.println ( sb.toString ( ), new LogLevel ( 0, loglevel.file ), 1 );

      log.println ( "sv: open logging-file '" + log.getCurrentFileName ( ) + "'.", loglevel, 1 );

    }
    catch ( Exception e ) {
      System.out.println ( "sv: warning: can not open log file." );
      // The fallback is a Logging built without a file, so log is non-null once init returns and
      // later log calls need no null check.
      log = new Logging ( );
    }
    }

  }


  /**
   * Prints and logs the code, closes the log and terminates the JVM, so it never returns to its
   * caller. The null check covers exits before init opened the log, such as a bad command line;
   * once log is set, loglevel is set too, because init creates loglevel first.
   */
  static void exit ( int exit_code )
  {
    System.out.println ( "sv: exit-code=" + exit_code );
    if ( log != null ) {
      log.println ( "sv: exit-code=" + exit_code, loglevel, 1 );
      // A failing close is ignored so that the process still exits with the intended code.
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
    // This is called before the ProductInfo getters below are read.
    SvInfo.set ( );

    System.out.println( ProductInfo.getProductName ( ) + "  " +
                        ProductInfo.getVersion ( ) + '/' +
                        ProductInfo.getRevision ( )
                        );
    System.out.println ( ProductInfo.getCopyright ( ) );
    System.out.println ( );

    try {
      init ( args );

      // The start-up report is only built when loglevel.Require(1) allows level-1 output.
      if ( loglevel.Require ( 1 ) ) {
        StringBuffer sb = new StringBuffer ( );
        sb.append ( "sv: '" + env.getStr ( "sv.name", "" ) + "' at '" + env.getStr ( "sv.location", "" ) + "' is starting...\n" );
        sb.append ( "sv: os=" + System.getProperty ( "os.name" ) + " (" +  System.getProperty ( "os.arch" ) + ":" +  System.getProperty ( "os.version" ) + ")" );
        sb.append ( "  java=" + System.getProperty ( "java.version" ) + " (" +  System.getProperty ( "java.vendor" ) + ")" );
        sb.append ( '\n' );

        Runtime rt = Runtime.getRuntime ( );
        sb.append ( "sv: total.mem=" + String.valueOf ( rt.totalMemory ( ) ) );
        sb.append ( "  free.mem=" + String.valueOf ( rt.freeMemory ( ) ) );
        sb.append ( "  cpu=" + String.valueOf ( rt.availableProcessors ( ) ) );
        sb.append ( '\n' );

        log.println ( sb.toString ( ), loglevel, 1 );
      }

      // The listener receives the env and log that init prepared; exceptions from building or
      // running it are turned into exit codes by the catch blocks below.
      SIPsvListener sv = new SIPsvListener ( env, log );
      sv.start ( );

      int startup = sv.getStartCode ( );

      System.out.println ( "sv: start-code=" + startup );

      // main waits here until the listener is done, and only then exits with EXITCODE_NORMAL_EXIT.
      sv.join ( );
      exit ( EXITCODE_NORMAL_EXIT );
    }
    catch ( BindException be ) {
      exit ( EXITCODE_CANNOT_OPEN_PORT );
    }
    catch ( HostTableCanNotOpenException htcno ) {
      exit ( EXITCODE_CANNOT_OPEN_HOSTTBL );
    }
    catch ( RegisteredDBCanNotOpenException reg ) {
      exit ( EXITCODE_CANNOT_OPEN_REG_DB );
    }
    catch ( Throwable e ) {
      // Any other Throwable, errors included, is written to the log at level 8 when a log exists;
      // a failure while logging is swallowed so that the exit code is still reported.
      if ( log != null ) {
        try { log.print ( e, loglevel, 8 ); } catch ( Throwable ee ) {  }
      }
      exit ( EXITCODE_OTHER_ERROR );
    }
  }


}
