/*
 * Stores SIP registration records in a JDBC table, defaulting to an HSQLDB server on localhost.
 * Connection settings come from Properties entries prefixed with "registered.", which
 * initConnection strips and passes to DriverManager. open also runs a one-time schema check that
 * adds two columns if a probe query fails. Every public data method is synchronized on the
 * instance and shares the single connection in con, reconnecting lazily when it is null. On any
 * failure a method closes the statement and the connection, logs if a log is set, and records the
 * message and a running error count. Expiry is an absolute millisecond time stored at insert and
 * compared with the current clock on every read.
 */
package com.galvetix.net.sip.sv.registrar.plugins;

import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.sv.registrar.RegisteredDB;
import com.galvetix.net.sip.sv.registrar.RegisteredDBCanNotOpenException;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 *  登録済み情報をSQLデータベースに保存
 */
public class RegisteredSqlDB implements RegisteredDB
{
  /**
   *  動作設定
   */
  private Properties env = null;

  /**
   *  ログクラス
   */
  private Logging log = null;
  private LogLevel loglevel = null;

  /**
   *  dbデータベースキー
   */
  private long skey = 0;

  /**
   *  DBコネクション
   */
  private Connection con = null;

  /**
   *  テーブルの調整を一度だけ行う
   */
  private static boolean bTable = false;

  /**
   * JDBC URL resolved by initConnection: the trimmed "registered.url" setting, or the HSQLDB
   * localhost URL when that setting is missing or empty. getConnection reuses it on every
   * reconnect.
   */
  private String url;
  /**
   * JDBC driver class name, resolved the same way and defaulting to the HSQLDB driver. It stays
   * null until initConnection runs, and then getConnection fails into its driver-load error path.
   */
  private String driver;

  /**
   * Message of the most recent failure. Each error path overwrites it and nothing in this class
   * clears it, so it may describe an error from long before.
   */
  private String strError = "";

  /**
   * Running count of failures across connection attempts and data operations; it is only ever
   * incremented.
   */
  private int countError = 0;

  /**
   *  初期化
   *  @param env 動作設定
   *  @param log ログ
   *  @param loglevel ログレベル
   */
  public void init(Properties env, Logging log, LogLevel loglevel) throws Exception {
    // Log and level are stored before open connects. The log is the only way failures in the data
    // methods get printed, and it stays null when the Properties constructor is used instead.
    this.env = env;
    this.log = log;
    this.loglevel = loglevel;

    // open
    open();
  }

  /**
   *  コンストラクタ（パラメータなし）
   */
  public RegisteredSqlDB() throws Exception {
    // do nothing
  }

  /**
   *  コンストラクタ（パラメータをもとにDBをオープンする）
   *  @param env 動作設定
   */
  public RegisteredSqlDB(Properties env) throws Exception {
    // Opens right away but never sets log, so with this constructor failures are only recorded in
    // strError and countError.
    this.env = env;

    // open
    open();
  }

  /**
   * Closes the connection and discards anything close throws, so a failing close does not
   * propagate out of finalization.
   */
  public void finallize()
    throws Throwable
  {
    try { close(); }
    catch (Throwable t) {}
  }

  /**
   * Runs when the collector finalizes the object and delegates to finallize, so a connection left
   * open is released.
   */
  protected void finalize()
    throws Throwable
  {
    finallize();
  }

  /**
   *  データベースをオープン
   */
  synchronized
  private void open() throws Exception
  {
    // Returns early when already connected, so repeated open calls keep the existing connection
    // and do not rerun the table check.
    if (con != null)
      return;

    final Date dt = new Date(System.currentTimeMillis() + 1000 * 60 * 60 * 24);
    final Calendar ca = Calendar.getInstance();
    ca.setTime(dt);
    ca.set(Calendar.HOUR_OF_DAY, 3); // 明日の午前3時
    ca.set(Calendar.MINUTE, 0);
    ca.set(Calendar.SECOND, 0);
    ca.set(Calendar.MILLISECOND, 0);

    // 接続
    con = initConnection("registered");

    //テーブルの調整
    initTable();
  }

  /**
   * Probes the table by selecting the awake column; if the probe throws, it assumes the mappedport
   * and awake columns are missing and adds them. bTable is static and is set before the probe, so
   * the check runs at most once per loaded class across all instances, even when the probe or the
   * ALTER statements fail.
   */
  private void initTable() {
    if (bTable) return;
    if (con == null) return;

    bTable = true;
    String sql = "SELECT " + REGISTERED_TABLE_COL_AWAKE + " "
        + "FROM " + REGISTERED_TABLE_NAME + " "
        + "WHERE " + REGISTERED_TABLE_COL_SKEY + "=0 "
        + "AND " + REGISTERED_TABLE_COL_AWAKE + "=0";

    // Locks the connection object itself, in addition to the instance lock held by open, while the
    // probe and any ALTER statements run on it.
    synchronized (con) {
      Statement st = null;
      ResultSet rs = null;
      try {
        st = con.createStatement();
        rs = st.executeQuery(sql);
      }
      catch (SQLException se) {
        // カラムが足りない場合のみ
        try {
          // mappedport is added before awake; if the first ALTER throws, the second is skipped and
          // the exception is only printed.
          st.execute("ALTER TABLE " + REGISTERED_TABLE_NAME + " "
              + "ADD COLUMN " + REGISTERED_TABLE_COL_MAPPED_PORT + " VARCHAR");
          st.execute("ALTER TABLE " + REGISTERED_TABLE_NAME + " "
              + "ADD COLUMN " + REGISTERED_TABLE_COL_AWAKE + " INT");
          st.execute("");
        }
        catch (Exception e2) {
          e2.printStackTrace();
        }
      }
      finally {
        // Runs whether the probe succeeded or the columns were added, so the statement and result
        // set are released on both paths.
        closeStAndRs(st, rs);
      }
    }
  }

  /**
   *  データベースの場所初期化
   * @param dbname String DBプレフィックス
   */
  private Connection initConnection(String dbname) throws RegisteredDBCanNotOpenException
  {
    // プロパティ生成
    final Properties prop = new Properties();
    // Copies each env entry whose key starts with the prefix into prop, with the prefix removed
    // and the value trimmed. For example, "registered.user= admin " becomes user=admin. The url
    // and driver entries are copied too, and reach the driver as plain "url" and "driver"
    // properties.
    final Iterator it = env.entrySet().iterator();
    final String sub_header = dbname + '.';
    final int len = sub_header.length();
    while (it.hasNext())
    {
      final Map.Entry entry = (Map.Entry) it.next();
      final String envkey = (String)entry.getKey();
      if (envkey.startsWith(sub_header))
        prop.setProperty(envkey.substring(len), ((String)entry.getValue()).trim());
    }

    // データベース設定
    driver = env.getProperty(dbname + ".driver", "");
    // An empty or missing URL falls back to the HSQLDB server on localhost. A configured URL is
    // trimmed first so the prefix test below sees no leading spaces.
    url = env.getProperty(dbname + ".url", "");
    if (url == null || url.length() == 0)
      url = "jdbc:hsqldb:hsql://localhost";
    else
      url = url.trim();

    //localhost以外ではテーブルの調整を行わない
    if (!url.startsWith("jdbc:hsqldb:hsql://localhost"))
      bTable = true;

    // The driver falls back to the HSQLDB JDBC driver in the same way when not configured.
    if (driver == null || driver.length() == 0)
      driver = "org.hsqldb.jdbcDriver";
    else
      driver = driver.trim();

    // Filled only when absent, so a user or password that arrived through the prefixed settings is
    // kept as given.
    if (null == prop.getProperty("user"))
      prop.setProperty("user", "sa");
    if (null == prop.getProperty("password"))
      prop.setProperty("password", "");
    // From here on env holds only the stripped connection settings. getConnection() passes them to
    // the driver.
    this.env = prop;

    // 接続
    return getConnection();
  }

  /**
   *  データベースのコネクションを取得
   */
  @SuppressWarnings("unchecked")
  protected Connection getConnection() throws RegisteredDBCanNotOpenException
  {
    try
    {
      // Driver names starting with "interbase" are also instantiated after loading. Every other
      // driver is only loaded, relying on its class initialization to register it with
      // DriverManager.
      if (driver.startsWith("interbase"))
      {
        final Class cls = Class.forName(driver);
        cls.newInstance();
      }
      else
        Class.forName(driver);
    }
    catch (Throwable t)
    {
      // Load failures, including a null driver when initConnection never ran, are recorded and
      // rethrown as the class's open exception.
      strError = "JDBC Driver load error ." + t.getMessage();
      countError++;
      throw new RegisteredDBCanNotOpenException("JDBC Driver load error ." + t.getMessage());
    }

    try {
      // Connects with the stripped settings now held in env: user, password and any other prefixed
      // keys.
      return DriverManager.getConnection(url, env);
    }
    catch (Throwable t)
    {
      // The recorded message includes the driver's detail text, while the thrown exception carries
      // only the URL.
      strError = "Connection error:" + url + ":" + t.getMessage();
      countError++;
      throw new RegisteredDBCanNotOpenException("Connection error " + url);
    }
  }

  /**
   *  データベースをクローズ
   */
  synchronized
  public void close()
  {
    // A no-op when already disconnected.
    if (con == null)
      return;

    try
    {
      con.close();
      // con is cleared on success and on failure alike, so the next data call takes the reconnect
      // path instead of reusing a broken connection.
      con = null;
    }
    catch (Throwable t)
    {
      con = null;
    }
  }


  /**
   *  全データを削除
   */
  synchronized
  public void clear()
  {
    // Deletes every row, expired or not, since there is no WHERE clause.
    final String sql = "DELETE FROM " + REGISTERED_TABLE_NAME;
    Statement st = null;
    try
    {
      if (con == null)
      {
        // Reconnects lazily after an earlier failure closed the connection. This path does not
        // rerun initTable, which only open calls.
        con = getConnection();
        if (con == null)
          return;
      }
      st = con.createStatement();
      st.executeUpdate(sql);
      closeStAndRs(st, null);
    }
    catch (Throwable t)
    {
      closeStAndRs(st, null);
      // Closing here makes the next call reconnect. The error is recorded rather than thrown, so
      // callers see no exception.
      close();
      if (log != null)
        log.println("RegisteredSqlDB.clear failed " + t.getMessage() + '\n' + getStackString(t));

      strError = "RegisteredSqlDB.clear failed " + t.getMessage();
      countError++;
    }
  }

  /**
   *  Throwableをすべてテキストに
   */
  public static String getStackString(Throwable t)
  {
    // A null throwable yields the fixed text "[null]" instead of an exception.
    if (t == null)
      return "[null]";

    // Prints the full trace, including causes, into an in-memory buffer and returns it as one
    // string.
    final StringWriter sw = new StringWriter();
    final PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);

    return sw.toString();
  }

  /**
   *  レコードのカウント
   */
  synchronized
  public int getCount()
      throws Exception
  {
    // Stays 0 when the query returns no row, and the catch below also returns 0.
    int total = 0;

    final StringBuffer sb = new StringBuffer(60);
    sb.append("SELECT count(*) FROM ");
    sb.append(REGISTERED_TABLE_NAME);
    sb.append(" WHERE ");
    sb.append(REGISTERED_TABLE_COL_EXIPRESTIME);
    sb.append(">=");
    // Only unexpired rows are counted, using the clock at the moment the SQL is built. Expired
    // rows are left out of the count but are not deleted here.
    sb.append(System.currentTimeMillis());

    Statement s = null;
    ResultSet rs = null;
    try
    {
      // connection
      if (con == null)
      {
        con = getConnection();
        if (con == null)
          return 0;
      }

      // select
      s = con.createStatement();
      rs = s.executeQuery(sb.toString());
      if (rs.next())
        total = rs.getInt(1);

      closeStAndRs(s, rs);
    }
    catch (Throwable t)
    {
      closeStAndRs(s, rs);
      close();
      if (log != null)
        log.println("RegisteredSqlDB.getCount failed " + t.getMessage() + '\n' + getStackString(t));

      strError = "RegisteredSqlDB.getCount failed " + t.getMessage();
      countError++;
      // A failure returns 0 just like an empty table; getError and getErrorCount show whether this
      // zero came from an error.
      return 0;
    }

    return total;
  }

  /**
   *  全データの読み取り
   *  @param v 登録済みデータを登録するvector
   */
  synchronized
  public void readAll(Vector v) throws Exception
  {
    // タイムアウトしたデータを削除
    removeExpires();

    int idx = 0;

    // readAll first deletes expired rows through removeExpires, then still filters on expirestime,
    // so rows that expire between the two statements are excluded. Rows come back in ascending
    // skey order.
    final StringBuffer sb = new StringBuffer(130);
    sb.append("SELECT ");
    sb.append(REGISTERED_TABLE_COL_SKEY);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_NAMEALIAS);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_NAMEORIGINAL);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_URLALIAS);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_URLORIGINAL);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_ACCEPTPATTERN);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_REQUESTER);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_EXPIRES);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_PRIORITY);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_TIMEUPDATE);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_EXIPRESTIME);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_MAPPED_PORT);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_AWAKE);
    sb.append(" FROM ");
    sb.append(REGISTERED_TABLE_NAME);
    sb.append(" WHERE ");
    sb.append(REGISTERED_TABLE_COL_EXIPRESTIME);
    sb.append(">=");
    sb.append(System.currentTimeMillis());
    sb.append(" ORDER BY ");
    sb.append(REGISTERED_TABLE_COL_SKEY);

    Statement s = null;
    ResultSet rs = null;
    try
    {
      // connection
      if (con == null)
      {
        con = getConnection();
        if (con == null)
          return;
      }

      s = con.createStatement();
      rs = s.executeQuery(sb.toString());
      while (rs.next())
      {
        final RegisteredRecord r = new RegisteredRecord();
        // Raises skey to the largest key read so far. append increments this value to pick the key
        // of the next inserted row.
        skey = Math.max(skey, rs.getLong(REGISTERED_TABLE_COL_SKEY));
        r.nameAlias = rs.getString(REGISTERED_TABLE_COL_NAMEALIAS);
        r.nameOriginal = rs.getString(REGISTERED_TABLE_COL_NAMEORIGINAL);
        r.urlAlias = rs.getString(REGISTERED_TABLE_COL_URLALIAS);
        r.urlOriginal = rs.getString(REGISTERED_TABLE_COL_URLORIGINAL);
        r.acceptpattern = rs.getString(REGISTERED_TABLE_COL_ACCEPTPATTERN);
        // A null accept pattern is normalized to an empty string, so callers need not null-check
        // it.
        r.acceptpattern = (r.acceptpattern == null) ? "" : r.acceptpattern;
        r.requester = rs.getString(REGISTERED_TABLE_COL_REQUESTER);
        r.expires = rs.getLong(REGISTERED_TABLE_COL_EXPIRES);
        r.priority = rs.getInt(REGISTERED_TABLE_COL_PRIORITY);
        r.timeUpdate = rs.getLong(REGISTERED_TABLE_COL_TIMEUPDATE);
        try {
          // If SIPaddrPort's constructor throws on the stored value, the record gets apMapped null
          // instead of aborting the whole read.
          r.apMapped = new SIPaddrPort(rs.getString(REGISTERED_TABLE_COL_MAPPED_PORT));
        }
        catch (Exception e) {
          r.apMapped = null;
        }
        try {
          // awake is stored as 1 or 0. Only exactly 1 reads as true, and a failed column read
          // falls back to false.
          r.bAwake = (rs.getInt(REGISTERED_TABLE_COL_AWAKE) == 1);
        }
        catch (Exception e) {
          r.bAwake = false;
        }
        v.addElement(r);
      }
      closeStAndRs(s, rs);
    }
    catch (Throwable t)
    {
      // Records appended before a failure stay in v, so after an error the vector may hold a
      // partial result.
      closeStAndRs(s, rs);
      close();
      if (log != null)
        log.println("RegisteredSqlDB.readAll failed " + t.getMessage() + '\n' + getStackString(t));

      countError++;
      strError = "RegisteredSqlDB.readAll failed " + t.getMessage();
    }
  }

  /**
   *  データ範囲を指定して読み出し
   *  @param v 登録済みデータを保存するvector
   *  @param offset 読み出し開始行
   *  @param limit 読み出し行数
   */
  synchronized
  public void read(Vector v, int offset, int limit)
      throws Exception
  {
    // Unlike readAll, this does not delete expired rows first; the expirestime filter alone hides
    // them. Paging is done in Java by skipping rows, not in SQL.
    final StringBuffer sb = new StringBuffer(130);
    sb.append("SELECT ");
    sb.append(REGISTERED_TABLE_COL_SKEY);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_NAMEALIAS);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_NAMEORIGINAL);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_URLALIAS);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_URLORIGINAL);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_ACCEPTPATTERN);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_REQUESTER);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_EXPIRES);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_PRIORITY);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_TIMEUPDATE);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_EXIPRESTIME);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_MAPPED_PORT);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_AWAKE);
    sb.append(" FROM ");
    sb.append(REGISTERED_TABLE_NAME);
    sb.append(" WHERE ");
    sb.append(REGISTERED_TABLE_COL_EXIPRESTIME);
    sb.append(">=");
    sb.append(System.currentTimeMillis());
    sb.append(" ORDER BY ");
    sb.append(REGISTERED_TABLE_COL_SKEY);

    Statement s = null;
    ResultSet rs = null;

    try {
      int idx = 0;
      // limit2 is the last zero-based row index to return. With offset 10 and limit 5 it is 14, so
      // rows 0 to 9 are skipped, rows 10 to 14 are added, and the loop ends when idx reaches 15. A
      // limit of 0 makes limit2 equal offset minus 1, so no row is added.
      final int limit2 = offset + limit - 1;

      if (con == null) {
        con = getConnection();
        if (con == null) {
          return;
        }
      }

      s = con.createStatement();
      rs = s.executeQuery(sb.toString());

      // rs.next() is evaluated before the index test, so the cursor may move one row past the last
      // returned one; that row is not read.
      while (rs.next() && idx <= limit2) {
        // Rows before offset are skipped without reading their columns, so their keys do not raise
        // skey.
        if (idx < offset) {
          idx++;
          continue;
        }
        final RegisteredRecord r = new RegisteredRecord();
        skey = Math.max(skey, rs.getLong(REGISTERED_TABLE_COL_SKEY));
        r.nameAlias = rs.getString(REGISTERED_TABLE_COL_NAMEALIAS);
        r.nameOriginal = rs.getString(REGISTERED_TABLE_COL_NAMEORIGINAL);
        r.urlAlias = rs.getString(REGISTERED_TABLE_COL_URLALIAS);
        r.urlOriginal = rs.getString(REGISTERED_TABLE_COL_URLORIGINAL);
        r.acceptpattern = rs.getString(REGISTERED_TABLE_COL_ACCEPTPATTERN);
        r.acceptpattern = (r.acceptpattern == null) ? "" : r.acceptpattern;
        r.requester = rs.getString(REGISTERED_TABLE_COL_REQUESTER);
        r.expires = rs.getLong(REGISTERED_TABLE_COL_EXPIRES);
        r.priority = rs.getInt(REGISTERED_TABLE_COL_PRIORITY);
        r.timeUpdate = rs.getLong(REGISTERED_TABLE_COL_TIMEUPDATE);
        try {
          r.apMapped = new SIPaddrPort(rs.getString(REGISTERED_TABLE_COL_MAPPED_PORT));
        }
        catch (Exception e) {
          r.apMapped = null;
        }
        try {
          r.bAwake = (rs.getInt(REGISTERED_TABLE_COL_AWAKE) == 1);
        }
        catch (Exception e) {
          r.bAwake = false;
        }
        v.addElement(r);
        idx++;
      }
      closeStAndRs(s, rs);
    }
    catch (Throwable t) {
      // As in readAll, rows already added to v stay there after a failure.
      closeStAndRs(s, rs);
      close();
      if (log != null) {
        log.println("RegisteredSqlDB.read failed " + t.getMessage() + '\n' +
                    getStackString(t));
      }
      strError = "RegisteredSqlDB.read failed " + t.getMessage();
      countError++;
    }
  }

  /**
   *  登録データを参照（ContactURLをキーとしてデータを参照）
   *  @param urlOriginal Contact
   *  @return RegisteredRecord 登録されていたら、そのデータ。なければnull。
   */
  synchronized
  public RegisteredRecord lookupByContact(String urlOriginal)
      throws Exception
  {
    // Matches the contact URL exactly. ORDER BY timeupdate DESC means only the most recently
    // updated unexpired row is returned when several share the contact.
    final StringBuffer sb = new StringBuffer(130);
    sb.append("SELECT ");
    sb.append(REGISTERED_TABLE_COL_SKEY);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_NAMEALIAS);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_NAMEORIGINAL);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_URLALIAS);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_URLORIGINAL);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_ACCEPTPATTERN);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_REQUESTER);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_EXPIRES);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_PRIORITY);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_TIMEUPDATE);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_EXIPRESTIME);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_MAPPED_PORT);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_AWAKE);
    sb.append(" FROM ");
    sb.append(REGISTERED_TABLE_NAME);
    sb.append(" WHERE ");
    sb.append(REGISTERED_TABLE_COL_URLORIGINAL);
    sb.append("=? AND ");
    sb.append(REGISTERED_TABLE_COL_EXIPRESTIME);
    sb.append(">=");
    sb.append(System.currentTimeMillis());
    sb.append(" ORDER BY ");
    sb.append(REGISTERED_TABLE_COL_TIMEUPDATE + " DESC");

    PreparedStatement s = null;
    ResultSet rs = null;

    try
    {
      int idx = 0;

      if (con == null)
      {
        con = getConnection();
        if (con == null)
          return null;
      }

      s = con.prepareStatement(sb.toString());
      // A null contact is bound as an empty string, because toParam maps null that way.
      s.setString(1, toParam(urlOriginal));
      rs = s.executeQuery();

      if (rs.next())
      {
        final RegisteredRecord r = new RegisteredRecord();
        skey = Math.max(skey, rs.getLong(REGISTERED_TABLE_COL_SKEY));
        r.nameAlias = rs.getString(REGISTERED_TABLE_COL_NAMEALIAS);
        r.nameOriginal = rs.getString(REGISTERED_TABLE_COL_NAMEORIGINAL);
        r.urlAlias = rs.getString(REGISTERED_TABLE_COL_URLALIAS);
        r.urlOriginal = rs.getString(REGISTERED_TABLE_COL_URLORIGINAL);
        r.acceptpattern = rs.getString(REGISTERED_TABLE_COL_ACCEPTPATTERN);
        r.acceptpattern = (r.acceptpattern == null) ? "" : r.acceptpattern;
        r.requester = rs.getString(REGISTERED_TABLE_COL_REQUESTER);
        r.expires = rs.getLong(REGISTERED_TABLE_COL_EXPIRES);
        r.priority = rs.getInt(REGISTERED_TABLE_COL_PRIORITY);
        r.timeUpdate = rs.getLong(REGISTERED_TABLE_COL_TIMEUPDATE);
        try {
          r.apMapped = new SIPaddrPort(rs.getString(REGISTERED_TABLE_COL_MAPPED_PORT));
        }
        catch (Exception e) {
          r.apMapped = null;
        }
        try {
          r.bAwake = (rs.getInt(REGISTERED_TABLE_COL_AWAKE) == 1);
        }
        catch (Exception e) {
          r.bAwake = false;
        }
        // The statement and result set are closed before returning the record, since this early
        // return skips the close below.
        closeStAndRs(s, rs);
        return r;
      }
      closeStAndRs(s, rs);
    }
    catch (Throwable t)
    {
      closeStAndRs(s, rs);
      close();
      if (log != null)
        log.println("RegisteredSqlDB.lookupByContact failed " + t.getMessage() + '\n' + getStackString(t));

      strError = "RegisteredSqlDB.lookupByContact failed " + t.getMessage();
      countError++;
    }
    // Reached when no row matched or after an error, so null means either not registered or a
    // failed lookup.
    return null;
  }


  /**
   *  登録データを参照
   *  @param urlAlias Address Of Record
   *  @return 登録されていたら、そのデータ。なければnull。
   */
  synchronized
  public RegisteredRecord lookup(String urlAlias)
      throws Exception
  {
    // Same query as lookupByContact but keyed on the alias URL, the address of record; the newest
    // unexpired registration wins.
    final StringBuffer sb = new StringBuffer(130);
    sb.append("SELECT ");
    sb.append(REGISTERED_TABLE_COL_SKEY);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_NAMEALIAS);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_NAMEORIGINAL);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_URLALIAS);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_URLORIGINAL);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_ACCEPTPATTERN);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_REQUESTER);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_EXPIRES);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_PRIORITY);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_TIMEUPDATE);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_EXIPRESTIME);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_MAPPED_PORT);
    sb.append(", ");
    sb.append(REGISTERED_TABLE_COL_AWAKE);
    sb.append(" FROM ");
    sb.append(REGISTERED_TABLE_NAME);
    sb.append(" WHERE ");
    sb.append(REGISTERED_TABLE_COL_URLALIAS);
    sb.append("=? AND ");
    sb.append(REGISTERED_TABLE_COL_EXIPRESTIME);
    sb.append(">=");
    sb.append(System.currentTimeMillis());
    sb.append(" ORDER BY ");
    sb.append(REGISTERED_TABLE_COL_TIMEUPDATE + " DESC");

    PreparedStatement s = null;
    ResultSet rs = null;

    try
    {
      int idx = 0;

      if (con == null)
      {
        con = getConnection();
        if (con == null)
          return null;
      }

      s = con.prepareStatement(sb.toString());
      s.setString(1, toParam(urlAlias));
      rs = s.executeQuery();

      if (rs.next())
      {
        final RegisteredRecord r = new RegisteredRecord();
        skey = Math.max(skey, rs.getLong(REGISTERED_TABLE_COL_SKEY));
        r.nameAlias = rs.getString(REGISTERED_TABLE_COL_NAMEALIAS);
        r.nameOriginal = rs.getString(REGISTERED_TABLE_COL_NAMEORIGINAL);
        r.urlAlias = rs.getString(REGISTERED_TABLE_COL_URLALIAS);
        r.urlOriginal = rs.getString(REGISTERED_TABLE_COL_URLORIGINAL);
        r.acceptpattern = rs.getString(REGISTERED_TABLE_COL_ACCEPTPATTERN);
        r.acceptpattern = (r.acceptpattern == null) ? "" : r.acceptpattern;
        r.requester = rs.getString(REGISTERED_TABLE_COL_REQUESTER);
        r.expires = rs.getLong(REGISTERED_TABLE_COL_EXPIRES);
        r.priority = rs.getInt(REGISTERED_TABLE_COL_PRIORITY);
        r.timeUpdate = rs.getLong(REGISTERED_TABLE_COL_TIMEUPDATE);
        try {
          r.apMapped = new SIPaddrPort(rs.getString(REGISTERED_TABLE_COL_MAPPED_PORT));
        }
        catch (Exception e) {
          r.apMapped = null;
        }
        try {
          r.bAwake = (rs.getInt(REGISTERED_TABLE_COL_AWAKE) == 1);
        }
        catch (Exception e) {
          r.bAwake = false;
        }
        closeStAndRs(s, rs);
        return r;
      }
      closeStAndRs(s, rs);
    }
    catch (Throwable t)
    {
      closeStAndRs(s, rs);
      close();
      if (log != null)
        log.println("RegisteredSqlDB.lookup failed " + t.getMessage() + '\n' + getStackString(t));

      strError = "RegisteredSqlDB.lookup failed " + t.getMessage();
      countError++;
    }
    return null;
  }


  /**
   *  登録
   *  @param r RegisteredRecord
   */
  synchronized
  public boolean append(RegisteredRecord r)
      throws Exception
  {
    // skey is advanced before the insert is attempted, so a failed insert still uses up a key.
    skey++;
    final StringBuffer sb = new StringBuffer(220);
    sb.append("INSERT INTO ");
    sb.append(REGISTERED_TABLE_NAME);
    sb.append("( ");
    sb.append(REGISTERED_TABLE_COL_SKEY);
    sb.append(",");
    sb.append(REGISTERED_TABLE_COL_NAMEALIAS);
    sb.append(",");
    sb.append(REGISTERED_TABLE_COL_NAMEORIGINAL);
    sb.append(",");
    sb.append(REGISTERED_TABLE_COL_URLALIAS);
    sb.append(",");
    sb.append(REGISTERED_TABLE_COL_URLORIGINAL);
    sb.append(",");
    sb.append(REGISTERED_TABLE_COL_ACCEPTPATTERN);
    sb.append(",");
    sb.append(REGISTERED_TABLE_COL_REQUESTER);
    sb.append(",");
    sb.append(REGISTERED_TABLE_COL_EXPIRES);
    sb.append(",");
    sb.append(REGISTERED_TABLE_COL_PRIORITY);
    sb.append(",");
    sb.append(REGISTERED_TABLE_COL_TIMEUPDATE);
    sb.append(",");
    sb.append(REGISTERED_TABLE_COL_EXIPRESTIME);
    sb.append(",");
    sb.append(REGISTERED_TABLE_COL_MAPPED_PORT);
    sb.append(",");
    sb.append(REGISTERED_TABLE_COL_AWAKE);
    sb.append(")VALUES(");
    sb.append(skey);
    sb.append(",?,?,?,?,?,?,");
    // Numeric columns are written directly into the SQL text, while all string columns are bound
    // as parameters 1 to 7.
    sb.append(r.expires);
    sb.append(',');
    sb.append(r.priority);
    sb.append(',');
    sb.append(r.timeUpdate);
    sb.append(',');
    // expirestime is expires times 1000 plus timeUpdate, so the formula treats expires as seconds
    // and timeUpdate as epoch milliseconds. For example, expires 3600 with timeUpdate 1000000
    // stores 4600000, and the row stops being read once currentTimeMillis passes that value.
    sb.append(r.expires * 1000L + r.timeUpdate);
    sb.append(",?,");
    // awake is written as 1 or 0, matching the == 1 test used when rows are read back.
    sb.append(r.bAwake ? '1' : '0');
    sb.append(')');

    PreparedStatement s = null;
    try
    {
      // connection
      if (con == null)
      {
        con = getConnection();
        if (con == null)
          return false;
      }

      s = con.prepareStatement(sb.toString());
      // Each null string field is stored as an empty string through toParam.
      s.setString(1, toParam(r.nameAlias));
      s.setString(2, toParam(r.nameOriginal));
      s.setString(3, toParam(r.urlAlias));
      s.setString(4, toParam(r.urlOriginal));
      s.setString(5, toParam(r.acceptpattern));
      s.setString(6, toParam(r.requester));
      // A null apMapped is stored as an empty string. On read it becomes a SIPaddrPort again, or
      // null if that constructor throws.
      s.setString(7, (r.apMapped != null) ? toParam(r.apMapped.toString()) : "");
      s.executeUpdate();
      closeStAndRs(s, null);
    }
    catch (Throwable t)
    {
      if (log != null)
        log.println("RegisteredSqlDB.add failed " + t.getMessage() + '\n' + getStackString(t));

      strError = "RegisteredSqlDB.add failed " + t.getMessage();
      countError++;
      closeStAndRs(s, null);
      close();
      // Unlike the read methods, this method reports a failure to the caller by returning false.
      return false;
    }
    return true;
  }

  /**
   *  期限切れのデータを削除
   */
  synchronized
  public void removeExpires()
      throws Exception
  {
    // Deletes rows whose expirestime is strictly before now. The reads use >=, so a row expiring
    // at exactly the current millisecond is still returned and not yet deleted.
    final String sql = "DELETE FROM " + REGISTERED_TABLE_NAME + " WHERE " + REGISTERED_TABLE_COL_EXIPRESTIME + "<" + System.currentTimeMillis();
    Statement s = null;
    try
    {
      // connection
      if (con == null)
      {
        con = getConnection();
        if (con == null)
          return;
      }

      // delete
      s = con.createStatement();
      s.executeUpdate(sql);
      closeStAndRs(s, null);
    }
    catch (Throwable t)
    {
      if (log != null)
        log.println("RegisteredSqlDB.removeExpires failed " + t.getMessage() + '\n' + getStackString(t));

      strError = "RegisteredSqlDB.removeExpires failed " + t.getMessage();
      countError++;
      closeStAndRs(s, null);
      close();
    }
  }
  
  /**
   * Issues the HSQLDB CHECKPOINT DEFRAG statement on the shared connection. If the database
   * rejects it, the usual error path runs, which also closes the connection.
   */
  synchronized
  public void defragHsql() throws Exception
  {
    Statement s = null;
    try
    {
      // connection
      if (con == null)
      {
        con = getConnection();
        if (con == null)
          return;
      }

      // defrag
      s = con.createStatement();
      s.executeUpdate("CHECKPOINT DEFRAG");
      closeStAndRs(s, null);
    }
    catch (Throwable t)
    {
      if (log != null)
        log.println("RegisteredSqlDB.defragHsql failed " + t.getMessage() + '\n' + getStackString(t));

      strError = "RegisteredSqlDB.defragHsql failed " + t.getMessage();
      countError++;
      closeStAndRs(s, null);
      close();
    }
  }

  /**
   *  データを削除
   *  @param r RegisteredRecord
   *  @return true 削除成功
   */
  synchronized
  public boolean remove(RegisteredRecord r)
      throws Exception
  {
    // Builds the WHERE clause from whichever of urlAlias and urlOriginal are non-null, joined with
    // AND. If both are null, no WHERE is added and every row in the table is deleted.
    final StringBuffer sb = new StringBuffer(60);
    sb.append("DELETE FROM ");
    sb.append(REGISTERED_TABLE_NAME);

    if (r.urlAlias != null)
    {
      sb.append(" WHERE ");
      sb.append(REGISTERED_TABLE_COL_URLALIAS);
      sb.append("=?");
    }

    if (r.urlOriginal != null)
    {
      if (r.urlAlias == null)
      {
        sb.append(" WHERE ");
        sb.append(REGISTERED_TABLE_COL_URLORIGINAL);
        sb.append("=?");
      }
      else
      {
        sb.append(" AND ");
        sb.append(REGISTERED_TABLE_COL_URLORIGINAL);
        sb.append("=?");
      }
    }

    PreparedStatement s = null;
    try
    {
      // connection
      if (con == null)
      {
        con = getConnection();
        if (con == null)
          return false;
      }

      s = con.prepareStatement(sb.toString());
      // Parameters are bound in the same order the conditions were appended, so idx walks exactly
      // the placeholders that exist: one, two, or none when both keys are null.
      int idx = 1;
      if (r.urlAlias != null)
        s.setString(idx++, r.urlAlias);
      if (r.urlOriginal != null)
        s.setString(idx++, r.urlOriginal);
      int num = s.executeUpdate();
      closeStAndRs(s, null);
      // True when at least one row was deleted. Expired rows matching the keys count too, since no
      // expiry filter is applied.
      return (num > 0);
    }
    catch (Throwable t)
    {
      if (log != null)
        log.println("RegisteredSqlDB.remove failed " + t.getMessage() + '\n' + getStackString(t));

      strError = "RegisteredSqlDB.remove failed " + t.getMessage();
      countError++;
      closeStAndRs(s, null);
      close();
    }
    return false;
  }

  /**
   *  データベースのstatementとresulsetをクローズ
   */
  private static final void closeStAndRs(Statement s, ResultSet rs)
  {
    // The result set is closed before its statement, each in its own try, so a failure closing one
    // does not skip the other.
    try { if (rs != null) rs.close(); } catch (Throwable t) {}
    try { if (s != null) s.close(); } catch (Throwable t) {}
  }

  /**
   *  データベースのコネクションをクローズ
   */
  private static final void closeConnection(Connection con)
  {
    // A null-tolerant close that discards any error; unlike close, it does not touch the con
    // field.
    if (con == null)
      return;

    try
    {
      con.close();
    }
    catch (Throwable t)
    {
    }
  }

  /**
   *  データ引用符抑制
   */
  public static final String toDbString(String s)
  {
    // Doubles every single quote so the text can sit inside an SQL literal; for example, a'b
    // becomes a''b. Null becomes an empty string.
    if (s == null)
      return "";

    final StringBuffer sb = new StringBuffer(s);
    replace(sb, "'", "''");
    return sb.toString();
  }

  /**
   *  null を空文字列に
   */
  private static String toParam(String s)
  {
    // Used only for bound parameters, so no quote escaping is needed here, only the null mapping.
    return (s == null) ? "" : s;
  }

  /**
   *  置換
   */
  public static void replace(StringBuffer sb, String oldstr, String newstr)
  {
    if (sb == null)
      return;
    int from = 0;
    while (true)
    {
      final int p = sb.indexOf(oldstr, from);
      if (p < 0)
        return;
      sb.replace(p, p + oldstr.length(), newstr);
      // Searching resumes after the inserted text, so a replacement containing oldstr is not
      // rescanned. For a'b with ' replaced by '', the match at index 1 gives a''b and the search
      // restarts at 3, finding nothing more.
      from = p + newstr.length();
    }
  }

  /**
   *  アップデートStatementの実行
   */
  synchronized
  public int execUpdate(String sql)
      throws Exception
  {
    // Runs the given SQL text as is and returns the affected row count. It returns 0 on failure,
    // which is also the result of an update that matched no rows.
    Statement s = null;
    try
    {
      // connection
      if (con == null)
      {
        con = getConnection();
        if (con == null)
          return 0;
      }

      // update
      s = con.createStatement();
      int num = s.executeUpdate(sql);
      closeStAndRs(s, null);
      return num;
    }
    catch (Throwable t)
    {
      if (log != null)
        log.println("RegisteredSqlDB.execUpdate failed " + t.getMessage() + '\n' + getStackString(t));
      strError = "RegisteredSqlDB.execUpdate failed " + t.getMessage();
      countError++;
      closeStAndRs(s, null);
      close();
    }
    return 0;
  }

  /**
   *  最後のエラー文字列を取得します。
   *  @return 最後のエラー文字列
   */
  public String getError()
  {
    return strError;
  }

  /**
   *  エラーが発生した回数を取得します。
   *  @return エラーが発生した回数
   */
  public int getErrorCount()
  {
    return countError;
  }

  /**
   *  動作して良いなら
   *  @return boolean 動作して良いならばtrue
   */
  synchronized
  public boolean isRunnig()
  {
    // A held connection counts as running without being tested. Otherwise one reconnect is tried,
    // and a failure, already recorded by getConnection, yields false.
    if (con != null)
      return true;

    try
    {
      con = getConnection();
      if (con != null)
      {
        return true;
      }
    }
    catch (Exception ex)
    {
    }
    return false;
  }

  /**
   *  JDBCドライバクラス名を返します。
   * @return String
   */
  public String getDriver()
  {
    // Null until initConnection has run; afterwards it holds the trimmed or default driver class
    // name.
    return driver;
  }

  /**
   *  JDBCドライバのURLを返します。
   * @return String
   */
  public String getURL()
  {
    return url;
  }

  /**
   * Table and column names shared by every query. The expirestime column holds the absolute expiry
   * in milliseconds computed in append.
   */
  private static final String REGISTERED_TABLE_NAME = "t_registered";
  private static final String REGISTERED_TABLE_COL_SKEY = "skey";
  private static final String REGISTERED_TABLE_COL_NAMEALIAS = "namealias";
  private static final String REGISTERED_TABLE_COL_NAMEORIGINAL = "nameoriginal";
  private static final String REGISTERED_TABLE_COL_URLALIAS = "urlalias";
  private static final String REGISTERED_TABLE_COL_URLORIGINAL = "urloriginal";
  private static final String REGISTERED_TABLE_COL_ACCEPTPATTERN = "acceptpattern";
  private static final String REGISTERED_TABLE_COL_REQUESTER = "requester";
  private static final String REGISTERED_TABLE_COL_EXPIRES = "expires";
  private static final String REGISTERED_TABLE_COL_PRIORITY = "priority";
  private static final String REGISTERED_TABLE_COL_TIMEUPDATE = "timeupdate";
  private static final String REGISTERED_TABLE_COL_EXIPRESTIME = "expirestime";
  private static final String REGISTERED_TABLE_COL_MAPPED_PORT = "mappedport";
  private static final String REGISTERED_TABLE_COL_AWAKE = "awake";

}
