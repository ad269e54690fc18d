package com.galvetix.net.usrdir.plugins;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.sip.sv.management.plugins.dbinfo;
import com.galvetix.net.usrdir.UserDir;
import com.galvetix.net.usrdir.UserDirException;
import com.galvetix.net.usrdir.UserRecord;
import com.galvetix.secure.Crypt;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * One instance owns one connection, and callers on different threads share it, so all SQL work is
 * serialized through the lock on env rather than on this.
 */
public class SqlUserDir
    implements dbinfo.UserDir2
{
    /**
     * Holds the full configuration until initConnection runs, then only the prefix-stripped
     * connection settings (user, password, url, driver and so on) that go to DriverManager. It is
     * also the lock object for every SQL method, so the object locked on changes when
     * initConnection replaces it.
     */
    private Properties env      = null;
    /**
     * Stays null when the Properties constructor is used; every log call checks for null first.
     */
    Logging            log      = null;
    /**
     * Console and file log levels from init; messages here use level 1 for start-up and 8 for
     * failures.
     */
    LogLevel           loglevel = null;

    // instance variables
    private Connection con       = null;
    /**
     * True once table setup is done or not wanted. initTable sets it before doing any work, and
     * initConnection sets it for every URL that does not begin with jdbc:hsqldb:hsql:, so table
     * creation runs at most once and only for HSQLDB server URLs.
     */
    private boolean    bTable    = false;
    /**
     * Decides whether crypt and decrypt go through Crypt; initConnection turns it off only for
     * net.userdir.cryptpw values false or off, in any case.
     */
    private boolean    cryptpw   = true;
    /**
     * Driver class name in effect after initConnection applies its default; getConnection loads it
     * before each connect.
     */
    private String     driver    = "";
    /**
     * JDBC URL in effect after initConnection applies its default; getConnection and isOutprocess
     * read it.
     */
    private String     url       = "";
    /**
     * Message of the latest failure, overwritten by each new one and returned by getError.
     */
    private String     strError  = "";
    /**
     * Running count of failures; nothing in this class resets it.
     */
    private int        countError= 0;
    /**
     * Set when the driver name contains oracle; SQL that names the uid column then writes it in
     * double quotes.
     */
    private boolean    q_uid     = false;

    /**
     * Shared by all instances in the JVM; zero means getId has not seeded it yet.
     */
    private static int lastid    = 0;

    /**
     * Allowed column names for the caller-supplied field in readByUserLike2 and readByUserLike3.
     */
    private static final String[] COLUMNS = {
        "uid", "username", "longname", "password", "email",
        "description", "gid", "timeexpire", "timemake"
    };

    /**
     * Leaves env null, so init must run before any SQL method; they all lock on env.
     */
    public SqlUserDir()
        throws Exception
    {
    }

    /**
     * Crypt.init comes before open because initConnection may have to decrypt a stored password.
     * log stays null, so this path logs nothing.
     */
    public SqlUserDir( Properties env )
        throws Exception
    {
        this.env = env;
        Crypt.init();
        open();
    }

    /**
     * Takes the configuration from e.pr, builds the log levels with defaults 0 for console and 8
     * for file, and then connects. Crypt.init comes before open for the same reason as in the
     * Properties constructor.
     */
    @Override
    public void init( Envrnmt e, Logging l )
        throws Exception
    {
        env      = e.pr;
        log      = l;
        loglevel = new LogLevel( e.getInt( "net.userdir.loglevel.console",0 ),
                                 e.getInt( "net.userdir.loglevel.file",8 ));
        log.println( "sqlud: start",loglevel,1 );
        Crypt.init();
        open();
    }

    /**
     * Calls close and swallows anything it throws, so a failing close cannot escape from here.
     */
    public void finallize()
        throws Throwable
    {
        try {
            close();
        } catch( Throwable e ) {
            //close failure
        }
    }

    /**
     * Synchronized on this and skipped when con is already set, so repeated calls do not open a
     * second connection.
     */
    private synchronized void open()
        throws Exception
    {
        if ( con != null )
          return;
        // initTable must follow initConnection: it needs the connection, and bTable has by then
        // been set for non-HSQLDB-server URLs.
        con = initConnection( "userdir" );
        initTable();
    }

    /**
     * Does nothing when there is no connection. Close errors are discarded, and con is set to null
     * in finally, so the next SQL method reconnects through getConnection even if close failed.
     */
    @Override
    public void close()
        throws Exception
    {
        if ( con == null ) {
            return;
        }
        try {
            con.close();
        } catch( Throwable e ) {
            // discard
        } finally {
            con = null;
        }
    }

    /**
     * Uses a row count as a probe for whether t_userdir exists. If the count fails, it reconnects
     * and counts again; if that count also fails with an SQLException, it treats the table as
     * missing and creates it.
     */
    private void initTable()
    {
      if ( bTable || con == null )
        return;
      // Set before the work, so a failed creation is not tried again on later calls.
      bTable = true;
      String sql = "SELECT count(*) FROM t_userdir";
      synchronized( env ) {
        Statement st = null;
        ResultSet rs = null;
        try {
            st = con.createStatement();
            // The pattern used throughout this class: any SQLException, not only a lost
            // connection, triggers one reconnect and one retry of the same SQL. If reconnecting
            // fails, con still holds the old connection and the retry runs on it; a second failure
            // reaches the outer catch.
            try {
              rs = st.executeQuery( sql );
            } catch ( SQLException e ) {
              try {
                con = getConnection();
              } catch( Throwable e1 ) {
                if ( log != null )
                  log.println( "failed to re-establish db connection "
                    +e1.getMessage()+"\n"+getStackString(e1),loglevel,8 );
              }
              st = con.createStatement();
              rs = st.executeQuery( sql );
            }
        } catch( SQLException count_e ) {
          // st here is the statement of the failed retry. The CREATE cached TABLE syntax is
          // HSQLDB's, which matches bTable allowing this path only for HSQLDB server URLs.
          try {
          //no table
          //create t_userdir
          st.execute( "CREATE cached TABLE t_userdir("
                    + "\tuid BIGINT,"
                    + "\tusername VARCHAR,"
                    + "\tlongname VARCHAR,"
                    + "\tpassword VARCHAR,"
                    + "\temail VARCHAR,"
                    + "\tdescription VARCHAR,"
                    + "\tgid BIGINT,"
                    + "\ttimeexpire BIGINT,"
                    + "\ttimemake BIGINT);"
                     );
          //create indexes
          st.execute( "CREATE UNIQUE INDEX idx_userdir_uid ON t_userdir( uid )" );
          // Only uid gets a unique index, so several rows may share a username. remove(String)
          // deletes all of them, and lookup by name returns the first row the database gives back.
          st.execute( "CREATE INDEX idx_userdir_username ON t_userdir( username )" );
          st.execute( "CREATE INDEX idx_userdir_timeexpire ON t_userdir( timeexpire )" );
        } catch( Exception e ) {
          if ( log != null )
            log.println( e,loglevel,8 );
        }

        } finally {
          // Closes whatever statement and result set were set last, whether the probe worked,
          // creation worked or creation failed.
          closeStAndRs( st, rs );
        }
      }
    }

    /**
     * Reduces the configuration to the connection settings under prefix, fills in embedded HSQLDB
     * defaults, stores driver, url and q_uid, and then connects. On return, this.env has been
     * replaced by the reduced set.
     */
    private Connection initConnection( String prefix )
        throws UserDirException
    {
        Properties env = new Properties();
        Properties pr = this.env;

        // Read first, because after this.env is replaced further down the net.userdir.cryptpw key
        // is no longer available.
        String str = this.env.getProperty( "net.userdir.cryptpw" );
        if( "false".equalsIgnoreCase( str ) || "off".equalsIgnoreCase( str ) ) {
            cryptpw = false;
        } else {
            cryptpw = true;
        }

        String name = null;
        String value = null;
        // Copies each key that starts with prefix and a dot, without that prefix and with a
        // trimmed value. For prefix userdir, a key "userdir.user" with value " admin " becomes
        // "user" = "admin".
        Iterator i = pr.entrySet().iterator();
        String key = prefix + '.';
        int pos = key.length();
        while( i.hasNext() ) {
            Map.Entry entry = (Map.Entry)i.next();
            name = (String)entry.getKey();
            if( name.startsWith( key ) ) {
                name = name.substring( pos );
                value = (String)entry.getValue();
                env.setProperty( name, value.trim() );
            }
        }

        // set password decripted value
        if( env.getProperty( "password" ) == null ) {
            String crypt = pr.getProperty( "crypt." + prefix + ".password" );
            if( crypt != null ) {
                try {
                    env.setProperty( "password", Crypt.decrypt( crypt ) );
                } catch( Exception e ) {
                    throw new UserDirException
                        ( "Password error ." + crypt + " " + e.getMessage() );
                }
            }
        }

        // Only the value on enables, in any case; a missing key counts as on, and any other value
        // such as yes or true disables it.
        boolean enabled
            = this.env.getProperty( prefix + ".enabled", "on" ).equalsIgnoreCase("on");

        if( enabled ) {
            driver = this.env.getProperty( prefix + ".driver", "" );
            url    = this.env.getProperty( prefix + ".url", "" );
        } else {
            driver = "";
            url     = "";
        }

        // embedded if url is empty
        if( url == null || url.length() == 0 ) {
            String htmp = this.env.getProperty( "embedded.port", "" ).trim();
            if ( htmp.length() > 0 )
                htmp = ":" + htmp;
            String dtmp = this.env.getProperty( "embedded.host" , "" ).trim();
            if ( dtmp.length() > 0 )
              url = "jdbc:hsqldb:hsql://" + dtmp + htmp + "/userdir";
            else
              url = "jdbc:hsqldb:hsql://127.0.0.1" + htmp + "/userdir";
        } else {
            url  = url.trim();
        }

        // Table creation is kept only for HSQLDB server URLs, including the default built above.
        if ( !url.startsWith( "jdbc:hsqldb:hsql:" ) )
            this.bTable = true;

        // embedded if driver is empty
        if( driver == null || driver.length() == 0 ) {
            driver = "org.hsqldb.jdbcDriver";
        } else {
            driver = driver.trim();
        }

        // embedded if user is empty
        if( !enabled || null == env.getProperty( "user" ) || env.getProperty( "user" ).length() == 0 )
        {
            env.setProperty( "user", "sa" );
        }

        // embedded if password is empty
        if( !enabled || null == env.getProperty( "password" ) || env.getProperty( "password" ).length() == 0 )
        {
            env.setProperty( "password", "" );
        }

        //for special treatment for ORACLE
        if ( driver.toLowerCase().indexOf( "oracle" ) >= 0 )
            q_uid = true;

        // From here on, getConnection passes only these stripped settings to DriverManager, and
        // later SQL methods lock on this new object.
        this.env = env;

        return getConnection();
    }

    /**
     * Either returns a new auto-commit connection from DriverManager or throws UserDirException
     * after recording strError and countError. It does not assign con; callers do that.
     */
    private Connection getConnection()
        throws UserDirException
    {
        //check driver class
        try {
            // For driver names starting with interbase the class is also instantiated; for the
            // others, loading the class is taken to be enough to register the driver.
            if( driver.startsWith( "interbase" ) ) {
                Class.forName( driver ).newInstance();
            } else {
                Class.forName( driver );
            }
        } catch( Throwable e ) {
            this.strError = "JDBC Driver load error ." + e.getMessage();
            countError++;
            throw new UserDirException( "JDBC Driver load error ."
                                        + e.getMessage() );
        }

        //check url
        try {
            Connection con = DriverManager.getConnection( url, env );
            // With auto-commit on, each INSERT, UPDATE or DELETE here is committed by its own
            // statement, and no method uses transactions.
            con.setAutoCommit( true );
            // The old connection is closed only after the new one is open, so a failed reconnect
            // leaves con unchanged for the caller's retry.
            if ( this.con != null ) {
              try {
                this.con.close();
              } catch( Throwable e ) {
                // discard
              }
            }
            return con;
        } catch( Throwable e ) {
            this.strError = "Connection error " + url + ":"+e.getMessage();
            countError++;
            if ( log != null ) {
              log.println( e,loglevel,8 );
            }
            throw new UserDirException( "Connection error " + url );
        }
    }

    /**
     * Closes the result set before its statement. Each close is tried separately and its errors
     * are swallowed, and either argument may be null.
     */
    private static final void closeStAndRs( Statement st, ResultSet rs )
    {
        try {
            if ( rs != null )
                rs.close();
        } catch( Throwable e ) {
            //nop
        }
        try {
            if ( st != null )
                st.close();
        } catch( Throwable e2 ) {
            //nop
        }
    }

    /**
     * Doubles single quotes so the value can sit inside a '...' SQL literal: O'Brien becomes
     * O''Brien. null becomes an empty string, so null fields are stored as '' and not as SQL NULL.
     */
    public static final String toDbString( String val )
    {
        if( val == null ) return "";
        StringBuilder buffer = new StringBuilder( val );
        replace( buffer, "'", "''" );
        return buffer.toString();
    }

    /**
     * Replaces every match in place and does nothing for a null builder. oldVal must be non-empty,
     * because an empty one matches at every index and the loop would not end.
     */
    public static void replace( StringBuilder msg, String oldVal, String newVal )
    {
        if( msg == null ) return;
        int index = 0;
        while( true ) {
            index = msg.indexOf( oldVal, index );
            if( index < 0 ) return;
            msg.replace( index, index + oldVal.length(), newVal );
            // Moving past the inserted text keeps it from being scanned again. For a'b' with ' to
            // '', matches are found at 1 and then 4, giving a''b'', where the loop ends.
            index += newVal.length();
        }
    }

    /**
     * Accepts a name that, after trimming and removing one pair of surrounding double quotes,
     * equals one of COLUMNS in any case. It returns the argument unchanged, so " \"Email\" "
     * passes and is written into the SQL with its spaces and quotes.
     */
    private static String toColumnName( String field )
    {
        if ( field != null ) {
            String name = field.trim();
            if ( name.length() > 1 && name.startsWith( "\"" ) && name.endsWith( "\"" ) )
                name = name.substring( 1, name.length() - 1 );
            for ( String column : COLUMNS ) {
                if ( column.equalsIgnoreCase( name ) )
                    return field;
            }
        }
        // Also reached for null. The callers call this before their try blocks, so this exception
        // goes to their caller without being logged or counted.
        throw new IllegalArgumentException( "unknown column: " + field );
    }

    /**
     * Returns the text printStackTrace would print, for the log messages; null gives [null].
     */
    public static String getStackString( Throwable e )
    {
        if ( e == null )
            return "[null]";
        StringWriter sw = new StringWriter();
        e.printStackTrace( new PrintWriter( sw ) );
        return sw.toString();
    }

    /**
     * The first call seeds the counter from the current time in seconds minus a fixed offset, and
     * each call returns the current value and then increments it. If seeding gives 700000000,
     * calls return 700000000, 700000001 and so on. It is static and synchronized, so all instances
     * share one sequence and concurrent callers get different values.
     */
    public static synchronized long getId()
    {
        if ( lastid == 0 )
            lastid = (int)(System.currentTimeMillis()/1000-946652400);
        return lastid++;
    }

    // ----------------------------------------------------------------
    // implement the interfaces for UserDir
    //

    @Override
    public UserRecord lookup( String user
                            , String base_dn
                            , String indentifier
                            , String nameformat )
        throws Exception
    {
        // Only user is used; base_dn, indentifier and nameformat play no part in the query.
        StringBuilder sqlstr = new StringBuilder(130);
        sqlstr.append( q_uid ? "SELECT \"uid\",username,longname, password,email,description,gid,timeexpire,timemake FROM t_userdir WHERE username='"
                             : "SELECT uid,username,longname, password,email,description,gid,timeexpire,timemake FROM t_userdir WHERE username='" );

        sqlstr.append( toDbString( user ) ).append( "'" );

        UserRecord entry = null;

        synchronized( env ) {
          Statement st = null;
          ResultSet rs = null;
          try {
            if ( con == null ) {
                con = getConnection();
                if ( con == null )
                    return null;
            }
            st = con.createStatement();
            try {
              rs = st.executeQuery( sqlstr.toString() );
            } catch ( SQLException e ) {
              try {
                con = getConnection();
              } catch( Throwable e1 ) {
                if ( log != null )
                  log.println( "failed to re-establish db connection "
                    +e1.getMessage()+"\n"+getStackString(e1),loglevel,8 );
              }
              st = con.createStatement();
              rs = st.executeQuery( sqlstr.toString() );
            }
            // Only the first row is read, since username is not unique.
            if ( rs.next() ) {
              entry = new UserRecord();
              entry.uid = rs.getLong( 1 );
              entry.username = rs.getString( 2 );
              entry.longname = rs.getString( 3 );
              // decrypt turns a value it cannot decrypt into a fixed mask string rather than
              // failing the lookup.
              entry.password = decrypt( rs.getString( 4 ) );
              entry.email = rs.getString( 5 );
              entry.desc = rs.getString( 6 );
              entry.gid = rs.getLong( 7 );
              entry.timeexpire = rs.getLong( 8 );
              entry.timemake = rs.getLong( 9 );
            }
            closeStAndRs( st, rs);
          } catch ( Throwable e ) {
            if ( log != null ) {
              log.println( "SqlUserDir.lookup failed "+e.getMessage()+"\n"+getStackString(e), loglevel,8 );
            }
            this.closeStAndRs( st, rs );
            close();
            this.strError = "SqlUserDir.lookup failed "+e.getMessage();
            countError++;
            throw e;
          }
        }
        if ( entry == null )
          return null;
 
        // timeexpire is compared with the current time in milliseconds, and 0 means no expiry. An
        // expired row is deleted here, through removeByUid, which takes the env lock itself, and
        // the caller sees null as if the user did not exist.
        long exp = entry.timeexpire;
        if ( exp != 0 && exp < System.currentTimeMillis() ) {
          //expired
          this.removeByUid( entry.uid );
          return null;
        } else {
          return entry;
        }
    }

    /**
     * Exports every unexpired user, with no domain filter.
     */
    public int export( PrintStream ps )
        throws Exception
    {
        return export( ps, null );
    }

    /**
     * Prints one line per unexpired user, as username,password,longname,email,description with the
     * password decrypted, and returns the number of lines. Values are joined as they are, so a
     * null column prints as null.
     */
    public int export( PrintStream ps, String realm )
        throws Exception
    {
        StringBuilder sqlstr = new StringBuilder( "SELECT username,password,longname, email,description FROM t_userdir WHERE ( timeexpire=0 or timeexpire >= " );
        sqlstr.append( System.currentTimeMillis() ).append( " )" );
        // The realm keeps only usernames ending in @realm.
        if ( realm != null ) {
            sqlstr.append( " AND username like '%@" )
            .append( toDbString( realm ) ).append( "'" );
        }

        int count = 0;
        String userName;

        synchronized( env ) {
          Statement st = null;
          ResultSet rs = null;
          try {
            if ( con == null ) {
                con = getConnection();
                if ( con == null )
                    throw new Exception( "Failed to get connection." );
            }
            st = con.createStatement();
            try {
              rs = st.executeQuery( sqlstr.toString() );
            } catch ( SQLException e ) {
              try {
                con = getConnection();
              } catch( Throwable e1 ) {
                if ( log != null )
                  log.println( "failed to re-establish db connection "
                    +e1.getMessage()+"\n"+getStackString(e1),loglevel,8 );
              }
              st = con.createStatement();
              rs = st.executeQuery( sqlstr.toString() );
            }
            while ( rs.next() ) {
              ++count;
              StringBuilder buf = new StringBuilder();
              userName = rs.getString( 1 );
              if ( realm != null )
                  userName = userName.substring( 0, userName.length() - 
                                                    ( realm.length() + 1 ) );
              buf.append( userName ).append( ',' )
                 .append( decrypt( rs.getString( 2 ) ) ).append( ',' )
                 .append( rs.getString( 3 ) ).append( ',' )
                 .append( rs.getString( 4 ) ).append( ',' )
                 .append( rs.getString( 5 ) );
              ps.println( buf.toString() );
            }
            closeStAndRs( st, rs);
          } catch ( Throwable e ) {
            if ( log != null ) {
              log.println( "SqlUserDir.lookup failed "+e.getMessage()+"\n"+getStackString(e), loglevel,8 );
            }
            this.closeStAndRs( st, rs );
            close();
            this.strError = "SqlUserDir.lookup failed "+e.getMessage();
            countError++;
            // Failures are rethrown after the connection has been closed and the error recorded.
            throw e;
          }
        }
        return count;
    }

    /**
     * Like the lookup by name, but matches on uid and swallows failures. After a failure it goes
     * on with whatever entry was built, which is null when the failure came before a row was read,
     * and then applies the same expiry deletion.
     */
    public UserRecord lookup( long uid ) throws Exception
    {
      StringBuilder sqlstr = new StringBuilder(130);
      sqlstr.append( q_uid ? "SELECT \"uid\",username,longname, password,email,description,gid,timeexpire,timemake FROM t_userdir WHERE \"uid\"="
                           : "SELECT uid,username,longname, password,email,description,gid,timeexpire,timemake FROM t_userdir WHERE uid=" );

      sqlstr.append( uid );
      UserRecord entry = null;
      synchronized( env ) {
        Statement st = null;
        ResultSet rs = null;
        try {
          if ( con == null ){
            con = getConnection();
            if ( con == null )
              return null;
          }
          st = con.createStatement();
          try {
            rs = st.executeQuery( sqlstr.toString() );
          } catch ( SQLException e ) {
            try {
              con = getConnection();
            } catch( Throwable e1 ) {
              if ( log != null )
                log.println( "failed to re-establish db connection "
                  +e1.getMessage()+"\n"+getStackString(e1),loglevel,8 );
            }
            st = con.createStatement();
            rs = st.executeQuery( sqlstr.toString() );
          }
          if ( rs.next() ) {
            entry = new UserRecord();
            entry.uid = rs.getLong( 1 );
            entry.username = rs.getString( 2 );
            entry.longname = rs.getString( 3 );
            entry.password = decrypt( rs.getString( 4 ) );
            entry.email = rs.getString( 5 );
            entry.desc = rs.getString( 6 );
            entry.gid = rs.getLong( 7 );
            entry.timeexpire = rs.getLong( 8 );
            entry.timemake = rs.getLong( 9 );
          }
          closeStAndRs( st, rs);
        } catch ( Throwable e ) {
          if ( log != null ) {
            log.println( "SqlUserDir.lookup failed "+e.getMessage()+"\n"+getStackString(e), loglevel,8 );
          }
          this.closeStAndRs( st, rs );
          close();
          this.strError = "SqlUserDir.lookup failed "+e.getMessage();
          countError++;
        }
      }
      if ( entry == null )
        return null;
      long exp = entry.timeexpire;
      if ( exp != 0 && exp < System.currentTimeMillis() ) {
        //expired
        this.removeByUid( entry.uid );
        return null;
      } else {
        return entry;
      }
    }

    /**
     * Adds up to limit unexpired users whose username matches pattern, sorted by username, to v.
     * The caller supplies the LIKE wildcards, so "a%" matches all names starting with a.
     */
    public void readByUserLike( ArrayList v, String pattern, int limit )
        throws Exception
    {
      StringBuilder sqlstr = new StringBuilder(130);
      sqlstr.append( q_uid ? "SELECT \"uid\",username,longname, password,email,description,gid,timeexpire,timemake FROM t_userdir WHERE (timeexpire=0 OR timeexpire>="
                           : "SELECT uid,username,longname, password,email,description,gid,timeexpire,timemake FROM t_userdir WHERE (timeexpire=0 OR timeexpire>="
                   ).append( System.currentTimeMillis() ).append( ") AND username like '" )
                    .append( toDbString( pattern ) ).append( "' ORDER BY username" );
      UserRecord entry = null;

      Statement st = null;
      ResultSet rs = null;
      synchronized( env ) {
      try {
        if ( con == null ) {
          con = getConnection();
          if ( con == null )
            return;
        }
        st = con.createStatement();
        try {
          rs = st.executeQuery( sqlstr.toString() );
        } catch ( SQLException e ) {
          try {
            con = getConnection();
          } catch( Throwable e1 ) {
            if ( log != null )
              log.println( "failed to re-establish db connection "
                +e1.getMessage()+"\n"+getStackString(e1),loglevel,8 );
          }
          st = con.createStatement();
          rs = st.executeQuery( sqlstr.toString() );
        }
        int pos = 0;
        // pos < limit is tested before rs.next, so no row beyond the limit is fetched, and a limit
        // of 0 or less adds nothing.
        while ( pos < limit && rs.next() ) {
          entry = new UserRecord();
          entry.uid = rs.getLong( 1 );
          entry.username = rs.getString( 2 );
          entry.longname = rs.getString( 3 );
          entry.password = decrypt( rs.getString( 4 ) );
          entry.email = rs.getString( 5 );
          entry.desc = rs.getString( 6 );
          entry.gid = rs.getLong( 7 );
          entry.timeexpire = rs.getLong( 8 );
          entry.timemake = rs.getLong( 9 );
          v.add( entry );
          ++pos;
        }
        closeStAndRs( st, rs);
        } catch ( Throwable e ) {
            if ( log != null ) {
              log.println( "SqlUserDir.readByUserLike failed "+e.getMessage()+"\n"+getStackString(e), loglevel,8 );
            }
            this.closeStAndRs( st, rs );
            close();
            this.strError = "SqlUserDir.readByUserLike failed "+e.getMessage();
            countError++;
        }
      }
    }

    /**
     * Same as readByUserLike, but matches pattern against the column named by field. toColumnName
     * rejects unknown names before any SQL runs.
     */
    public void readByUserLike2( ArrayList v, String pattern, String field, int limit )
        throws Exception
    {
      StringBuilder sqlstr = new StringBuilder(130);
      sqlstr.append( q_uid ? "SELECT \"uid\",username,longname, password,email,description,gid,timeexpire,timemake FROM t_userdir WHERE (timeexpire=0 OR timeexpire>="
                           : "SELECT uid,username,longname, password,email,description,gid,timeexpire,timemake FROM t_userdir WHERE (timeexpire=0 OR timeexpire>="
                   ).append( System.currentTimeMillis() )            
                    .append( ") AND " ).append( toColumnName( field ) ).append( " like '" )
                    .append( toDbString( pattern ) ).append( "' ORDER BY username" );
      UserRecord entry = null;

      Statement st = null;
      ResultSet rs = null;
      synchronized( env ) {
      try {
        if ( con == null ){
          con = getConnection();
          if ( con == null )
            return;
        }
        st = con.createStatement();
        try {
          rs = st.executeQuery( sqlstr.toString() );
        } catch ( SQLException e ) {
          try {
            con = getConnection();
          } catch( Throwable e1 ) {
            if ( log != null )
              log.println( "failed to re-establish db connection "
                +e1.getMessage()+"\n"+getStackString(e1),loglevel,8 );
          }
          st = con.createStatement();
          rs = st.executeQuery( sqlstr.toString() );
        }
        int pos = 0;
        while ( pos < limit && rs.next() ) {
          entry = new UserRecord();
          entry.uid = rs.getLong( 1 );
          entry.username = rs.getString( 2 );
          entry.longname = rs.getString( 3 );
          entry.password = decrypt( rs.getString( 4 ) );
          entry.email = rs.getString( 5 );
          entry.desc = rs.getString( 6 );
          entry.gid = rs.getLong( 7 );
          entry.timeexpire = rs.getLong( 8 );
          entry.timemake = rs.getLong( 9 );
          v.add( entry );
          ++pos;
        }
        closeStAndRs( st, rs);
        } catch ( Throwable e ) {
            if ( log != null ) {
              log.println( "SqlUserDir.readByUserLike failed "+e.getMessage()+"\n"+getStackString(e), loglevel,8 );
            }
            this.closeStAndRs( st, rs );
            close();
            this.strError = "SqlUserDir.readByUserLike failed "+e.getMessage();
            countError++;
        }
      }
    }

    
    /**
     * Same as the six-argument form, starting at the first match.
     */
    public int readByUserLike3( ArrayList v, String str, String by, String domain, int limit )
        throws Exception
    {
      return readByUserLike3( v, str, by, domain, 0, limit );
    }

    public int readByUserLike3( ArrayList v, String str, String by, String domain, int start, int limit )
        throws Exception
    {
      StringBuilder sqlstr = new StringBuilder(130);
      sqlstr.append( q_uid ? "SELECT \"uid\",username,longname, password,email,description,gid,timeexpire,timemake FROM t_userdir WHERE (timeexpire=0 OR timeexpire>="
                           : "SELECT uid,username,longname, password,email,description,gid,timeexpire,timemake FROM t_userdir WHERE (timeexpire=0 OR timeexpire>="
                   ).append( System.currentTimeMillis() ).append( ") AND " )
                    .append( toColumnName( by ) ).append( " like '" ) 
                    .append( toDbString( str ) ).append( "'" );
      if ( domain != null )
        sqlstr.append( " AND username like '%@" ).append( toDbString( domain ) ).append( "'" );
      sqlstr.append( " ORDER BY username" );

      UserRecord entry = null;

      Statement st = null;
      ResultSet rs = null;
      synchronized( env ) {
      try {
          if ( con == null ) {
            con = getConnection();
            if ( con == null )
              return -1;
          }
          st = con.createStatement();
          try {
            rs = st.executeQuery( sqlstr.toString() );
          } catch ( SQLException e ) {
            try {
              con = getConnection();
            } catch( Throwable e1 ) {
              if ( log != null )
                log.println( "failed to re-establish db connection "
                  +e1.getMessage()+"\n"+getStackString(e1),loglevel,8 );
            }
            st = con.createStatement();
            rs = st.executeQuery( sqlstr.toString() );
          }
          
          // Paging is done here rather than in SQL: every row is read so that pos ends as the
          // total. For 25 matches, start 10 and limit 5, rows 11 to 15 are added and 25 is
          // returned.
          int pos = 0;
          int count = 0;
          while ( rs.next() ) {
            ++pos;
            if ( pos > start ) {
              ++count;
              // Rows past the page are skipped but still counted in pos.
              if ( count > limit )
                continue;
              entry = new UserRecord();
              entry.uid = rs.getLong( 1 );
              entry.username = rs.getString( 2 );
              entry.longname = rs.getString( 3 );
              entry.password = decrypt( rs.getString( 4 ) );
              entry.email = rs.getString( 5 );
              entry.desc = rs.getString( 6 );
              entry.gid = rs.getLong( 7 );
              entry.timeexpire = rs.getLong( 8 );
              entry.timemake = rs.getLong( 9 );
              v.add( entry );
            }
          }
          closeStAndRs( st, rs);
          return pos;
        } catch ( Throwable e ) {
            if ( log != null ) {
              log.println( "SqlUserDir.readByUserLike failed "+e.getMessage()+"\n"+getStackString(e), loglevel,8 );
            }
            this.closeStAndRs( st, rs );
            close();
            this.strError = "SqlUserDir.readByUserLike failed "+e.getMessage();
            countError++;
            return -1;
        }
      }
    }
    
    
    /**
     * Inserts the record with the uid the caller gives (getId can supply one). Strings are quoted
     * with toDbString and the password goes through crypt first. Returns true when a row was
     * inserted, and false on any failure.
     */
    @Override
    public boolean append( UserRecord e )
        throws Exception
    {
        StringBuilder sqlstr = new StringBuilder(220);
        sqlstr
      .append( q_uid ? "INSERT INTO t_userdir( \"uid\",username,longname,password,email,description,gid,timeexpire,timemake)VALUES("
                     : "INSERT INTO t_userdir( uid,username,longname,password,email,description,gid,timeexpire,timemake)VALUES("
             ).append( e.uid )
      .append( ",'" ).append( toDbString( e.username ) )
      .append( "','" ).append( toDbString( e.longname ) )
      .append( "','" ).append( toDbString( crypt( e.password ) ) )
      .append( "','" ).append( toDbString( e.email ) )
      .append( "','" ).append( toDbString( e.desc ) )
      .append( "'," ).append( e.gid )
      .append( ',' ).append( e.timeexpire )
      .append( ',' ).append( e.timemake )
      .append( ')' );
        int count = 0;
        Statement st = null;
        synchronized( env ) {
          try {
            if ( con == null ) {
              con = getConnection();
              if ( con == null )
                return false;
            }
            st = con.createStatement();
            try {
              // A duplicate uid under the unique index also raises an SQLException, so it too
              // causes a reconnect and a second attempt before ending in the catch below.
              count = st.executeUpdate( sqlstr.toString() );
            } catch ( SQLException ee ) {
              try {
                con = getConnection();
              } catch( Throwable e1 ) {
                if ( log != null )
                  log.println( "failed to re-establish db connection "
                    +e1.getMessage()+"\n"+getStackString(e1),loglevel,8 );
              }
              st = con.createStatement();
              count = st.executeUpdate( sqlstr.toString() );
            }
          closeStAndRs( st, null);
        } catch ( Throwable ee ) {
          if ( log != null ) {
            log.println( "SqlUserDir.append failed "+ee.getMessage()+"\n"+getStackString(ee), loglevel,8 );
          }
          closeStAndRs( st, null );
          close();
          this.strError = "SqlUserDir.append failed "+ee.getMessage();
          countError++;
          return false;
        }
      }
        return ( count > 0 );
    }

    /**
     * Deletes every row. Returns true only when at least one row was removed, so an empty table
     * gives false, as does a failure.
     */
    public boolean removeAll()
        throws Exception
    {
        StringBuilder sqlstr = new StringBuilder(60);
        sqlstr.append( "DELETE FROM t_userdir" );
        int count = 0;
        Statement st = null;
        synchronized( env ) {
          try {
            if ( con == null ) {
              con = getConnection();
              if ( con == null )
                return false;
            }
            st = con.createStatement();
            try {
              count = st.executeUpdate( sqlstr.toString() );
            } catch ( SQLException e ) {
              try {
                con = getConnection();
              } catch( Throwable e1 ) {
                if ( log != null )
                  log.println( "failed to re-establish db connection "
                    +e1.getMessage()+"\n"+getStackString(e1),loglevel,8 );
              }
              st = con.createStatement();
              count = st.executeUpdate( sqlstr.toString() );
            }
          closeStAndRs( st, null);
        } catch ( Throwable e ) {
          if ( log != null ) {
            log.println( "SqlUserDir.removeAll failed "+e.getMessage()+"\n"+getStackString(e), loglevel,8 );
          }
          closeStAndRs( st, null );
          close();
          this.strError = "SqlUserDir.removeAll failed "+e.getMessage();
          countError++;
          return false;
        }
      }
        return ( count > 0 );
    }

    public boolean removeAll( String domain )
        throws Exception
    {
        StringBuilder sqlstr = new StringBuilder(60);
        // Deletes users whose name ends in @domain. A null domain becomes empty, so the pattern %@
        // removes every username ending in @.
        sqlstr.append( "DELETE FROM t_userdir WHERE username like '%@" + toDbString( domain ) + "'" );
        int count = 0;
        Statement st = null;
        synchronized( env ) {
          try {
            if ( con == null ) {
              con = getConnection();
              if ( con == null )
                return false;
            }
            st = con.createStatement();
            try {
              count = st.executeUpdate( sqlstr.toString() );
            } catch ( SQLException e ) {
              try {
                con = getConnection();
              } catch( Throwable e1 ) {
                if ( log != null )
                  log.println( "failed to re-establish db connection "
                    +e1.getMessage()+"\n"+getStackString(e1),loglevel,8 );
              }
              st = con.createStatement();
              count = st.executeUpdate( sqlstr.toString() );
            }
          closeStAndRs( st, null);
        } catch ( Throwable e ) {
          if ( log != null ) {
            log.println( "SqlUserDir.removeAll failed "+e.getMessage()+"\n"+getStackString(e), loglevel,8 );
          }
          closeStAndRs( st, null );
          close();
          this.strError = "SqlUserDir.removeAll failed "+e.getMessage();
          countError++;
          return false;
        }
      }
        return ( count > 0 );
    }

    /**
     * Deletes by username only; the record's uid is not used.
     */
    @Override
    public boolean remove( UserRecord e )
        throws Exception
    {
        return( remove( e.username ) );
    }

    /**
     * Deletes every row with exactly this username and returns true when any row was removed.
     */
    @Override
    public boolean remove( String user )
        throws Exception
    {
        StringBuilder sqlstr = new StringBuilder(60);
        sqlstr.append( "DELETE FROM t_userdir WHERE " )
        .append( "username='" ).append( toDbString( user ) )
        .append( "'" );
        int count = 0;
        Statement st = null;
        synchronized( env ) {
        try {
            if ( con == null ) {
              con = getConnection();
              if ( con == null )
                return false;
            }
            st = con.createStatement();
            try {
              count = st.executeUpdate( sqlstr.toString() );
            } catch ( SQLException e ) {
              try {
                con = getConnection();
              } catch( Throwable e1 ) {
                if ( log != null )
                  log.println( "failed to re-establish db connection "
                    +e1.getMessage()+"\n"+getStackString(e1),loglevel,8 );
              }
              st = con.createStatement();
              count = st.executeUpdate( sqlstr.toString() );
            }
            closeStAndRs( st, null);
          } catch ( Throwable e ) {
            if ( log != null ) {
              log.println( "SqlUserDir.remove failed "+e.getMessage()+"\n"+getStackString(e), loglevel,8 );
            }
            closeStAndRs( st, null );
            close();
            this.strError = "SqlUserDir.remove failed "+e.getMessage();
            countError++;
            return false;
          }
        }
        return ( count > 0 );
    }

    /**
     * Encrypts with Crypt unless cryptpw is off, in which case the value is stored as given.
     */
    public String crypt( String org )
        throws Exception
    {
        if ( cryptpw ) {
          return Crypt.crypt( org );
        } else {
          return org;
        }
    }

    /**
     * Mirror of crypt. When Crypt.decrypt throws, a fixed mask string is returned instead, so a
     * row with a value it cannot read still loads.
     */
    public String decrypt( String org )
        throws Exception
    {
        if ( cryptpw ) {
          try {
            return Crypt.decrypt( org );
          } catch( Exception e ) {
            return "##########";
          }
        } else {
          return org;
        }
    }

    /**
     * Rewrites longname, email, description, gid and timeexpire, and the password only when
     * b_password is set; username, uid and timemake stay as they are. Returns the number of rows
     * changed, or 0 on failure.
     */
    public int update( UserRecord e, boolean b_password )
        throws Exception
    {
        StringBuilder sqlstr = new StringBuilder(220);
        sqlstr.append( "UPDATE t_userdir SET longname='" )
        .append( toDbString( e.longname ) );
        // Each segment opens with the quote that closes the previous string value, so the optional
        // password slots in between without breaking the quoting.
        if( b_password ) {
            sqlstr.append( "',password='" ).append( toDbString( crypt( e.password ) ) );
        }

        sqlstr.append( "',email='" ).append( toDbString( e.email ) )
        .append( "',description='" ).append( toDbString( e.desc ) )
        .append( "',gid=" ).append( e.gid )
        .append( ",timeexpire=" ).append( e.timeexpire );
        if ( q_uid )
          sqlstr.append( " WHERE \"uid\"=" );
        else
          sqlstr.append( " WHERE uid=" );
        // The row must match both uid and username, so a record whose username differs from the
        // stored one updates nothing and returns 0.
        sqlstr.append( e.uid )
        .append( " AND username='" ).append( toDbString( e.username ) ).append( "'" );
        int count = 0;
        Statement st = null;
        synchronized( env ) {
        try {
            if ( con == null ) {
              con = getConnection();
              if ( con == null )
                return 0;
            }
            st = con.createStatement();
            try {
              count = st.executeUpdate( sqlstr.toString() );
            } catch ( SQLException ee ) {
              try {
                con = getConnection();
              } catch( Throwable e1 ) {
                if ( log != null )
                  log.println( "failed to re-establish db connection "
                    +e1.getMessage()+"\n"+getStackString(e1),loglevel,8 );
              }
              st = con.createStatement();
              count = st.executeUpdate( sqlstr.toString() );
            }
          closeStAndRs( st, null);
        } catch ( Throwable ee ) {
          if ( log != null ) {
            log.println( "SqlUserDir.update failed "+ee.getMessage()+"\n"+getStackString(ee), loglevel,8 );
          }
          closeStAndRs( st, null );
          close();
          this.strError = "SqlUserDir.update failed "+ee.getMessage();
          countError++;
          return 0;
        }
      }
        // Usually 1, or 0 when no row matched uid and username together.
        return count;
    }

    /**
     * Deletes the row with this uid, quoting the column name when q_uid is set; lookup also uses
     * this to drop expired users.
     */
    public boolean removeByUid( long uid )
        throws Exception
    {
        StringBuilder sqlstr = new StringBuilder(60);
        sqlstr.append( "DELETE FROM t_userdir WHERE " );
        if ( q_uid )
          sqlstr.append( "\"uid\"=" );
        else
          sqlstr.append( "uid=" );
        sqlstr.append( uid );
        int count = 0;
        Statement st = null;
        synchronized( env ) {
        try {
            if ( con == null ) {
              con = getConnection();
              if ( con == null )
                return false;
            }
            st = con.createStatement();
            try {
              count = st.executeUpdate( sqlstr.toString() );
            } catch ( SQLException e ) {
              try {
                con = getConnection();
              } catch( Throwable e1 ) {
                if ( log != null )
                  log.println( "failed to re-establish db connection "
                    +e1.getMessage()+"\n"+getStackString(e1),loglevel,8 );
              }
              st = con.createStatement();
              count = st.executeUpdate( sqlstr.toString() );
            }
            closeStAndRs( st, null);
        } catch ( Throwable e ) {
          if ( log != null ) {
            log.println( "SqlUserDir.removeByUid failed "+e.getMessage()+"\n"+getStackString(e), loglevel,8 );
          }
          closeStAndRs( st, null );
          close();
          this.strError = "SqlUserDir.removeByUid failed "+e.getMessage();
          countError++;
          return false;
        }
      }
        return ( count > 0 );
    }

    /**
     * get number of user
     * @return number of user
     */
    @Override
    public int getCount()
        throws Exception
    {
        int count = 0;
        StringBuilder sqlstr = new StringBuilder(60);
        // Expired rows are not counted; a failure also gives 0, so 0 does not by itself mean the
        // table is empty.
        sqlstr.append( "SELECT count(*) FROM t_userdir WHERE timeexpire=0 or timeexpire>=" ).append( System.currentTimeMillis() );
        Statement st = null;
        ResultSet rs = null;
        synchronized( env ) {
        try {
            if ( con == null ) {
              con = getConnection();
              if ( con == null )
                return 0;
            }
            st = con.createStatement();
            try {
              rs = st.executeQuery( sqlstr.toString() );
            } catch ( SQLException e ) {
              try {
                con = getConnection();
              } catch( Throwable e1 ) {
                if ( log != null )
                  log.println( "failed to re-establish db connection "
                    +e1.getMessage()+"\n"+getStackString(e1),loglevel,8 );
              }
              st = con.createStatement();
              rs = st.executeQuery( sqlstr.toString() );
            }
            if ( rs.next() ) {
                count = rs.getInt( 1 );
                closeStAndRs( st, rs);
            } else {
                count = 0;
                closeStAndRs( st, rs);
            }
        } catch ( Throwable e ) {
          if ( log != null ) {
            log.println( "SqlUserDir.getCount failed "+e.getMessage()+"\n"+getStackString(e), loglevel,8 );
          }
          closeStAndRs( st, rs );
          close();
          this.strError = "SqlUserDir.getCount failed "+e.getMessage();
          countError++;
          return 0;
        }
      }
        return count;
    }

    /**
     * Runs the caller's SQL exactly as given, with the same single reconnect and retry, and
     * returns the affected row count, or 0 on failure.
     */
    public int execUpdate( String sqlstr )
        throws Exception
    {
        int count = 0;
        Statement st = null;
        synchronized( env ) {

        try {
            if ( con == null ) {
              con = getConnection();
              if ( con == null )
                return 0;
            }
            st = con.createStatement();
            try {
              count = st.executeUpdate( sqlstr );
            } catch ( SQLException e ) {
              try {
                  con = getConnection();
              } catch( Throwable e1 ) {
                if ( log != null )
                  log.println( "failed to re-establish db connection "
                    +e1.getMessage()+"\n"+getStackString(e1),loglevel,8 );
              }
              st = con.createStatement();
              count = st.executeUpdate( sqlstr );
            }
            closeStAndRs( st, null);
          } catch ( Throwable e ) {
            if ( log != null ) {
              log.println( "SqlUserDir.execUpdate failed "+e.getMessage()+"\n"+getStackString(e), loglevel,8 );
            }
            closeStAndRs( st, null );
            close();
            this.strError = "SqlUserDir.execUpdate failed "+e.getMessage();
            countError++;
            return 0;
        }
        }
        return count;
    }
    
    /**
     * Last failure message, or an empty string if there has been none.
     */
    public String getError()
    {
      return strError;
    }

    /**
     * Total failures counted since this instance was created.
     */
    public int getErrorCount()
    {
      return countError;
    }

    /**
     * Delegates to isRunnig, which may open a connection.
     */
    public boolean isRunning()
    {
        return isRunnig();
    }

    /**
     * True when the database runs in another process (an HSQLDB server or another DBMS), false for
     * an in-process HSQLDB (mem: or file:).
     */
    public boolean isOutprocess()
    {
        return !url.startsWith( "jdbc:hsqldb:mem:" ) && !url.startsWith( "jdbc:hsqldb:file:" );
    }

    /**
     * check runnig
     */
    public boolean isRunnig()
    {
        // Holding the env lock keeps this reconnect from racing with a SQL method that replaces
        // con.
        synchronized( env ) {
            if ( con != null ) {
              return true;
            }
            // A successful reconnect is kept in con, so this check can also re-establish the
            // connection after close.
            try {
              con = getConnection();
              if ( con != null ) {
                return true;
              } else {
                return false;
              }
            } catch( Exception e ) {
              return false;
            }
        }
    }

    /**
     * Issues the HSQLDB statement CHECKPOINT DEFRAG with the usual single retry. Failures are
     * logged and recorded but not rethrown.
     */
    public void defragHsql() throws Exception
    {
        String str_sql = "CHECKPOINT DEFRAG";
        synchronized( env ) {
     	Statement st = null;
     	try {
			if ( con == null ) {
				con = getConnection();
				if ( con == null )
					return;
			}
			st = con.createStatement();
			try {
			    st.executeUpdate( str_sql );
			} catch ( SQLException e ) {
			    try {
			        con = getConnection();
			    } catch( Throwable e1 ) {
			        if ( log != null )
			            log.println( "failed to re-establish db connection "
			                +e1.getMessage()+"\n"+getStackString(e1),loglevel,8 );
			    }
			    st = con.createStatement();
			    st.executeUpdate( str_sql );
			}
			closeStAndRs( st, null);
     	} catch ( Throwable e ) {
     	    if ( log != null ) {
                log.println( "SqlUserDir.defragHsql failed " + e.getMessage() + '\n' + getStackString(e), loglevel, 8 );
            }
            this.strError = "SqlUserDir.defragHsql failed "+ e.getMessage();
        	countError++;
     	    closeStAndRs( st, null );
     	    close();
     	}
        }
    }

	/**
	 * Driver class name after initConnection's defaults, or an empty string before the first
	 * connect.
	 */
	public String getDriver() {
		return driver;
	}
	
	public String getURL() {
		return url;
	}

}
