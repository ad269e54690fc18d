/*
 * Keeps user accounts in a text file, one line per user: a quoted name and a quoted encrypted
 * password separated by a comma, with text cut off at the '#' position that StrEscape.seek
 * reports. init must run first, because it sets env, log and loglevel, initializes Crypt and fixes
 * the file path. lookup, remove and getCount each reopen and scan the whole file; append adds a
 * line at the end, and remove rewrites the file without the matching lines. stringRecord and
 * parseRecord convert between UserRecord and this line format.
 */
package com.galvetix.net.usrdir.plugins;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.usrdir.UserDir;
import com.galvetix.net.usrdir.UserRecord;
import com.galvetix.secure.Crypt;
import com.galvetix.str.StrEscape;
import com.galvetix.str.StrUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;

/**
 * read and write user table
 */
public class TextUserDir implements UserDir
{
  /**
   * Used when file.userdir.db is missing or resolves to an empty path.
   */
  public static final String DEFAULT_FILENAME = "etc/userdir.csv";

  Envrnmt env = null;
  Logging log = null;
  LogLevel loglevel = null;

  /**
   * Set by init; the other methods read and rewrite this file, so none of them can work before
   * init.
   */
  File file = null;

  public void init ( Envrnmt _env, Logging _log ) throws Exception
  {
    env = _env;
    log = _log;

    loglevel = new LogLevel ( env.getInt ( "net.userdir.loglevel.console", 0 ),
                              env.getInt ( "net.userdir.loglevel.file"   , 8 )
                              );
    log.println ( "textud: start", loglevel, 1 );

    // Must run before parseRecord and stringRecord call Crypt.decrypt and Crypt.crypt.
    Crypt.init ( );

    String s = env.getFilePath ( "path.work", "file.userdir.db", DEFAULT_FILENAME );
    if ( s == null || s.length ( ) == 0 ) s = DEFAULT_FILENAME;

    log.println ( "textud: open userdir-db '" + s + "'.", loglevel, 1 );
    file = new File ( s );
  }


  public void close ( ) throws Exception
  {
  }


  /**
   * Returns the first record whose line begins with the quoted username, or null when nothing
   * matches or reading or parsing fails; a failure is logged at level 8.
   */
  public UserRecord lookup ( String username, String realm, String password, String nonce ) throws Exception
  {
    UserRecord out = null;
    try {
      FileReader fr = new FileReader ( file );
      LineNumberReader rd = new LineNumberReader ( fr );
      try {
      String line = null;
      while ( ( line = rd.readLine ( ) ) != null ) {
        int pos = 0;
        if ( ( pos = StrEscape.seek ( line, '#' ) ) >= 0 ) {
          line = line.substring ( 0, pos );
        }
        String wk = line.trim ( );
        // Quotes on both sides make this an exact name match: "bob" matches a line starting "bob"
        // in quotes, but not one starting "bobby" in quotes.
        if ( wk.length ( ) > 0 && wk.startsWith ( '"' + username + '"' ) ) {
          out = parseRecord ( wk );
          break;
        }
      }
      }
      finally {
        // Closing in finally releases the file even when parseRecord throws.
        rd.close ( );
        fr.close ( );
      }
    }
    catch ( Exception e ) {
      log.println ( e, loglevel, 8 );
    }

    return out;
  }


  // line must be trim()
  UserRecord parseRecord ( String line ) throws Exception
  {
    // The line needs at least two comma-separated fields; a shorter line throws, and lookup
    // catches it, logs it and returns null.
    String[] s = StrEscape.split ( line, ',' );
    UserRecord rec = new UserRecord ( );
    rec.username = StrUtil.leaveOut ( '"', s[0].trim ( ) );
    rec.password = Crypt.decrypt ( StrUtil.leaveOut ( '"', s[1].trim ( ) ) );

    return rec;
  }

  
  /**
   * Builds the line format that parseRecord reads back: quoted name, comma, quoted encrypted
   * password, newline.
   */
  String stringRecord ( UserRecord rec ) throws Exception
  {
    StringBuffer sb = new StringBuffer ( );
    sb.append ( '"' );
    sb.append ( rec.username );
    sb.append ( "\",\"" );
    sb.append ( Crypt.crypt ( rec.password ));
    sb.append ( "\"\n" );
    return sb.toString ( );
  }


  /**
   * Opens the file in append mode and writes one line with no check for an existing user of the
   * same name, so lookup keeps returning the earlier line for a duplicate. Returns false and logs
   * when opening or writing fails.
   */
  public boolean append ( UserRecord rec ) throws Exception
  {
    boolean out = false;
    try {
      FileOutputStream os = new FileOutputStream ( file, true );

      os.write ( stringRecord ( rec ).getBytes ( ) );

      os.close ( );
      out = true;
    }
    catch ( Exception e ) {
      log.println ( e, loglevel, 8 );
    }
    return out;
  }


  public boolean remove ( UserRecord rec ) throws Exception
  {
    return remove ( rec.username );
  }


  /**
   * Removes every line that matches the quoted name, not only the first, and leaves the file
   * untouched when nothing matched.
   */
  public boolean remove ( String usrnam ) throws Exception
  {
    boolean out = false;
    try {
      FileReader fr = new FileReader ( file );
      LineNumberReader rd = new LineNumberReader ( fr );
      String line;
      ArrayList buffer = new ArrayList ( );
      while ( ( line = rd.readLine ( ) ) != null ) {
        String wk = line;
        int pos = 0;
        if ( ( pos = StrEscape.seek ( wk, '#' ) ) >= 0 ) {
          wk = wk.substring ( 0, pos );
        }
        wk = wk.trim ( );
        if ( wk.length ( ) > 0 && wk.startsWith ( '"' + usrnam + '"' ) ) {
          out = true;
        }
        else {
          // The original line is kept, comments and spacing included, rather than the stripped
          // text used for matching.
          buffer.add ( line );
        }
      }
      rd.close ( );
      fr.close ( );

      if ( out ) {
        String[] s = new String[buffer.size ( )];
        buffer.toArray ( s );
        // The file is deleted and recreated, and each kept line is written with a '\n' added.
        file.delete ( );
        FileOutputStream os = new FileOutputStream ( file );

        for ( int i = 0; i < s.length; i++ ) {
          os.write ( ( s[i] + '\n' ).getBytes ( ) );
        }

        os.close ( );
      }
    }
    catch ( Exception e ) {
      log.println ( e, loglevel, 8 );
    }
    return out;
  }


  /**
   * Counts lines that still contain text after the comment part is cut off and the rest is
   * trimmed; unlike the other methods, read errors propagate to the caller.
   */
  public int getCount() throws Exception {
    int out = 0;
    FileReader fr = new FileReader(file);
    LineNumberReader rd = new LineNumberReader(fr);
    String line;
    UserRecord rec = null;
    while ((line = rd.readLine()) != null) {
      int pos = 0;
      if ((pos = StrEscape.seek(line, '#')) >= 0) {
        line = line.substring(0, pos);
      }
      String wk = line.trim();
      if (wk.length() > 0) {
        out++;
      }
    }
    rd.close();
    fr.close();
    return out;

  }
}
