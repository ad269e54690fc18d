/*
 * Registers apps from numbered configuration properties, starts a pool of delivery handlers for
 * each app and hands each outgoing notification to one of them. init reads the flags, then
 * openConnections builds one record per app and, for http(s) servers, starts a ring of handlers
 * linked through connNext. sendNotification checks sizes and then calls getAvailableHandler, which
 * picks a handler from the ring by round-robin or by shortest queue and advances the app's
 * connIndex. The bInClose flag, set once by closeConnections, makes status, debugInfo and handler
 * lookup return null from then on.
 */
package com.galvetix.notification.plugins.service;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.notification.PushNotificationException;
import com.galvetix.notification.PushNotificationManager;
import com.galvetix.notification.PushNotificationQueueRecord;
import com.galvetix.notification.PushNotificationServicePlugin;
import com.galvetix.notification.plugins.service.gcm.GcmApplicationRecord;
import com.galvetix.notification.plugins.service.gcm.GcmConnectionBase;
import com.galvetix.notification.plugins.service.gcm.GcmContent;
import com.galvetix.notification.plugins.service.gcm.http.GcmHttpConnectionHandler;
import com.galvetix.str.StrUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class Gcm implements PushNotificationServicePlugin
  {

  // Service plug-in classes version
  static final String PLUGIN_VERSION = "1";

  /**
   * Used when an app sets no connection.noc value or one that fails to parse; values of zero or
   * less are raised to 1.
   */
  static final int DEFAULT_NUMBER_CONNECTION = 10;  // Default number of instances to deliver messages for each app.

  private byte idService = 2;

  /**
   * Maps the lowercased, trimmed app ID to its GcmApplicationRecord; filled by openConnections and
   * emptied by closeConnections.
   */
  private HashMap tblApplication = null;

  PushNotificationManager mgr = null;

  private Logging log = null;   // Debug log.

  /**
   * When true, handlers are taken in ring order; when false, the active handler with the fewest
   * queued messages is preferred.
   */
  private boolean flagSimpleAlgorithm = true;

  /**
   * Set once, under the instance lock, by closeConnections; a second close then returns at once.
   */
  private boolean bInClose = false;

  /*
   *    Initialize.
   *
   */

  public void init ( byte idService, Properties prop, PushNotificationManager mgr ) throws Exception
    {
    // Stored before openConnections because every handler is created with this manager.
    this.idService = idService;
    this.mgr = mgr;

    // The log reference must be set before openConnections runs, since each handler is given the
    // log value as it stands at creation.
    if ( StrUtil.detectFlag ( (String) prop.get ( "pn.gcm.log" ), false ) )
      {
      log = SIPsvListener.listener.log;
      if ( log != null )
        {
        log.filewriteln ( "pn: gcm: start:  version=" + PLUGIN_VERSION );
        }
      }

    flagSimpleAlgorithm = StrUtil.detectFlag ( (String) prop.get ( "pn.gcm.algorithm.simple" ), flagSimpleAlgorithm );

    // Throws if no app could be registered, or if an app names a server without an http or xmpp
    // prefix, so init fails as a whole.
    openConnections ( prop );
    }

  /*
   *    Close.
   */
  public void close()
    {
    closeConnections();
    if ( log != null )
      {
      log.filewriteln ( "pn: gcm: close" );
      }
    }

  /*
   *    Returns service ID.
   *
   */

  public byte getServiceID()
    {
    return idService;
    }

  /*
   *    Check application ID is registered.
   *
   */

  public boolean checkApplicationID ( String idApp )
    {
    // Keys are stored lowercased and trimmed, so only an ID in that exact form matches.
    return tblApplication.containsKey ( idApp );
    }

  /*
   *    Send notification.
   *
   */

  public boolean sendNotification ( PushNotificationQueueRecord pnr )
    {
    GcmConnectionBase connAvail;

    if ( log != null )
      {
      String crlf = "\r\npn: gcm: send: idMsg=" + pnr.idMessage;
      StringBuilder buf = new StringBuilder();

      buf.append ( crlf );
      buf.append ( " msg=\"");
      buf.append ( pnr.message );
      buf.append ( "\"" );

      buf.append ( crlf );
      buf.append ( ' ' );
      buf.append ( pnr.recordDevice.toString() );

      if ( pnr.extObject != null )
        {
        buf.append ( crlf );
        buf.append ( " ext: " );
        buf.append ( pnr.extObject.toString() );
        }
      log.filewriteln ( buf.toString() );
      }

    // The checks run in this order: registration ID length, then payload length, then handler
    // lookup. Each failure is written to the debug log and the event log and returns false without
    // queuing.
    int lenOfID = pnr.recordDevice.idDevice.length();

    if ( lenOfID > GcmContent.MAX_SIZE_REG_ID )
      {
      if ( log != null )
        {
        log.filewriteln ( "pn: gcm: send: idMsg=" + pnr.idMessage + " error: Registration ID size over: size=" + lenOfID );
        }
      if ( mgr.logEvent != null )
        {
        mgr.doWriteEventLog ( pnr.recordDevice, ( "Sending Failed: Registration ID size over: size=" + lenOfID ), pnr );
        }
      return false;
      }

    int lenOfMsg = pnr.message.length();
    if ( lenOfMsg > GcmContent.MAX_SIZE_PAYLOAD )
      {
      if ( log != null )
        {
        log.filewriteln ( "pn: gcm: send: idMsg=" + pnr.idMessage + " error: Paylaod Size over: size=" + lenOfMsg );
        }

      if ( mgr.logEvent != null )
        {
        mgr.doWriteEventLog ( pnr.recordDevice, ( "Sending Failed: Paylaod size over: size=" + lenOfMsg ), pnr );
        }
      return false;
      }

    connAvail = getAvailableHandler ( pnr.recordDevice.idApp );
    if ( connAvail == null )
      {
      if ( log != null )
        {
        log.filewriteln ( "pn: gcm: send: idMsg=" + pnr.idMessage + " error: No available handler" );
        }

      if ( mgr.logEvent != null )
        {
        mgr.doWriteEventLog ( pnr.recordDevice, "Sending Failed: No available handler", pnr );
        }

      return false;
      }

    // A true result means the record was queued on the chosen handler; delivery happens later on
    // that handler.
    connAvail.queueNotification ( pnr );

    if ( log != null )
      {
      log.filewriteln ( "pn: gcm: send: idMsg=" + pnr.idMessage + " tid=" + connAvail.tid + ": queued: q-size=" + connAvail.getQueueSize() );
      }

    return true;
    }

  /*
   *    Check feedback service.
   *
   */

  public boolean checkFeedbackService ( String idApp )
    {
    // No feedback service is used for this plugin, so the result is false for every app.
    return false;
    }

  /*
   *    status().
   *
  */

  public synchronized String status()
    {
    // The closed check and the table read are both done under the lock.
    synchronized ( this )
      {
      if ( bInClose )
        {
        return null;
        }
      }
    // Builds one line per app as "appid: count", with " (dry_run)" after the ID when that flag is
    // on, each ending in CRLF.
    Iterator it = tblApplication.entrySet().iterator();
    StringBuilder buf = new StringBuilder();
    Map.Entry mE;
    GcmApplicationRecord recApp;

    while ( it.hasNext() )
      {
      mE = (Map.Entry) it.next();
      recApp = (GcmApplicationRecord) mE.getValue();
      buf.append ( (String) mE.getKey() );

      if ( recApp.flagDryRun )
        {
        buf.append ( " (dry_run)" );
        }

      buf.append ( ": " );
      buf.append ( recApp.cntMessage );

      buf.append ( "\r\n" );
      }
    return buf.toString();
    }

  /*
   *    debugInfo().
   *
   */

  public synchronized String debugInfo()
    {
    String crlf = "\r\n";
    synchronized ( this )
      {
      if ( bInClose )
        {
        return null;
        }
      }
    Iterator it = tblApplication.entrySet().iterator();
    StringBuilder buf = new StringBuilder();
    Map.Entry mE;
    GcmApplicationRecord recApp;
    GcmConnectionBase connHandler;
    int cnt;

    while ( it.hasNext() )
      {
      mE = (Map.Entry) it.next();
      recApp = (GcmApplicationRecord) mE.getValue();
      buf.append ( "ApplicationID=" );
      buf.append ( (String) mE.getKey() );
      buf.append ( "  Count=" );
      buf.append ( recApp.cntMessage );
      buf.append ( "  Server=" );
      buf.append ( recApp.serverConnection );
      buf.append ( crlf );

      buf.append ( "----------------------------------------" );
      buf.append ( crlf );
      buf.append ( "TID, Stat, Que, Sent, ReOpen" );
      buf.append ( crlf );

      // The ring has no null end when it holds more than one handler, so the walk is bounded by
      // maxConnections to print each handler once.
      cnt = recApp.maxConnections;
      for ( connHandler = recApp.connIndex; connHandler != null && cnt > 0; connHandler = connHandler.connNext )
        {

        buf.append ( connHandler.tid );
        buf.append ( ", " );
        buf.append ( connHandler.isActive() ? "OK" : "NG" );
        buf.append ( ", " );
        buf.append ( connHandler.getQueueSize() );
        buf.append ( ", " );
        buf.append ( connHandler.getMessageCounts() );
        buf.append ( ", " );
        buf.append ( connHandler.getReOpenCounts() );
        buf.append ( crlf );

        --cnt;
        }
      buf.append ( "----------------------------------------" );
      buf.append ( crlf );
      buf.append ( crlf );
      }
    return buf.toString();
    }

  /*
   *    Open connections.
   *
   */

  private void openConnections ( Properties prop ) throws Exception
    {
    String key;
    // App sections are numbered from 1 and read until the first missing appid; with app.1 and
    // app.3 set, only app.1 is loaded.
    int cnt = 1;
    GcmApplicationRecord recApp;
    String tmp, opt;
    GcmConnectionBase connWork = null;

    new Envrnmt ( prop );

    tblApplication = new HashMap();

    while ( true )
      {
      opt = "pn.gcm.app." + cnt;
      key = (String) prop.get ( opt + ".appid" );
      if ( key == null )
        {
        break;
        }
      recApp = new GcmApplicationRecord();

      // Lowercased and trimmed so table lookups ignore case and spacing in the configured ID.
      recApp.idApp = (key.toLowerCase()).trim();

      tmp = (String) prop.get ( opt + ".apikey" );
      if ( tmp != null )
        {
        recApp.keyAPI = tmp.trim();
        }
      // Thread priority given to every handler of this app; an unparseable value leaves 8.
      int priority = 8;

      tmp = (String) prop.get ( opt + ".thread.priority" );
      if ( tmp != null )
        {
        try
          {
          priority = Integer.parseInt ( tmp.trim() );
          }
        catch ( Exception e )
          {
          }
        }

      // A per-app value takes precedence; the global pn.gcm.log.message is read only when the
      // per-app key is absent.
      tmp = (String) prop.get ( opt + ".log.message" );    // Message dump flag for logging.
      if ( tmp != null )
        {
        recApp.flagLogDumpMessage = StrUtil.detectFlag ( tmp, recApp.flagLogDumpMessage );
        }
      else
        {
        tmp = (String) prop.get ( "pn.gcm.log.message" );
        if ( tmp != null )
          {
          recApp.flagLogDumpMessage = StrUtil.detectFlag ( tmp, recApp.flagLogDumpMessage );
          }
        }

      int maxConnections = DEFAULT_NUMBER_CONNECTION;
      tmp = (String) prop.get ( opt + ".connection.noc" );
      if ( tmp != null )
        {
        try
          {
          // For example noc=3 starts three handlers; noc=0 or -2 becomes 1, and a non-number keeps
          // the default of 10.
          maxConnections = Integer.parseInt ( tmp.trim() );
          if ( maxConnections <= 0 )
            {
            maxConnections = 1;
            }
          }
        catch ( Exception e )
          {
          }
        }

      // When no server is configured, protocol keeps the record's default value.
      tmp = (String) prop.get ( opt + ".connection.server" );
      if ( tmp != null )
        {
        recApp.serverConnection = tmp.trim();

        // 0: https, 1: http, 2: xmpps, 3: xmpp
        if ( recApp.serverConnection.startsWith ( "http" ) )
          {
          if ( recApp.serverConnection.charAt ( 4 ) == 's' )
            {
            recApp.protocol = 0;
            }
          else
            {
            recApp.protocol = 1;
            }
          }
        else if ( recApp.serverConnection.startsWith ( "xmpp" ) )
          {
          if ( recApp.serverConnection.charAt ( 4 ) == 's' )
            {
            recApp.protocol = 2;
            }
          else
            {
            recApp.protocol = 3;
            }
          }
        else
          {
          // Thrown outside the per-app try block, so it leaves openConnections and aborts init
          // instead of skipping just this app.
          throw new PushNotificationException ( "Unknown protocol or protorol is not defiend: " + recApp.serverConnection );
          }
        }

      tmp = (String) prop.get ( opt + ".connection.queue" );
      if ( tmp != null )
        {
        try
          {
          recApp.sizeQueue = Integer.parseInt ( tmp.trim() );
          if ( recApp.sizeQueue <= 0 )
            {
            // Zero or negative sizes fall back to the record default; an unparseable value keeps
            // whatever value was already set.
            recApp.sizeQueue = GcmApplicationRecord.DEFAULT_SIZE_QUEUE;
            }
          }
        catch ( Exception e )
          {
          }
        }

      tmp = (String) prop.get ( opt + ".allowedlen-in-queue" );
      if ( tmp != null )
        {
        try
          {
          recApp.lenAllowedRemainInQueue = Long.parseLong ( tmp.trim() );
          }
        catch ( Exception e )
          {
          }
        }

      tmp = (String) prop.get ( opt + ".connection.connect.timeout" );
      if ( tmp != null )
        {
        try
          {
          recApp.timeoutConnect = Integer.parseInt ( tmp.trim() );
          }
        catch ( Exception e )
          {
          }
        }

      tmp = (String) prop.get ( opt + ".connection.read.timeout" );
      if ( tmp != null )
        {
        try
          {
          recApp.timeoutRead = Integer.parseInt ( tmp.trim() );
          }
        catch ( Exception e )
          {
          }
        }

      tmp = (String) prop.get ( opt + ".connection.bufsize.recv" );
      if ( tmp != null )
        {
        try
          {
          recApp.sizeRecvBuffer = Integer.parseInt ( tmp.trim() );
          }
        catch ( Exception e )
          {
          }
        }

      tmp = (String) prop.get ( opt + ".reopen.retryafter" );
      if ( tmp != null )
        {
        try
          {
          recApp.lenRetryAfterFail = Long.parseLong ( tmp.trim() );
          }
        catch ( Exception e )
          {
          }
        }

      tmp = (String) prop.get ( opt + ".reopen.retrycnt" );
      if ( tmp != null )
        {
        try
          {
          recApp.retryIfFail = Integer.parseInt ( tmp.trim() );
          }
        catch ( Exception e )
          {
          }
        }

      // Protocols 0 and 1 are the http variants; only they read format and dry_run, while the xmpp
      // variants read the delivery receipt flag instead.
      if ( recApp.protocol <= 1 )
        {
        tmp = (String) prop.get ( opt + ".format" );             // format
        if ( tmp != null )
          {
          // Only the exact trimmed value "1" changes the format; any other value leaves the record
          // default.
          if ( tmp.trim().equals ( "1" ) )
            {
            recApp.format = 1;
            }
          }

        tmp = (String) prop.get ( opt + ".dry_run" );
        if ( tmp != null )
          {
          recApp.flagDryRun = StrUtil.detectFlag ( tmp, recApp.flagDryRun );
          }
        }
      else
        {
        tmp = (String) prop.get ( opt + ".delivery_receipt_requested" ); // delivery_receipt_requested
        if ( tmp != null )
          {
          recApp.flagDeliveryReceiptRequested = StrUtil.detectFlag ( tmp, recApp.flagDeliveryReceiptRequested );
          }
        }

      tmp = (String) prop.get ( opt + ".use-notification-key" );   // Use notification key or not.
      if ( tmp != null )
        {
        recApp.flagUseNotificationKey = StrUtil.detectFlag ( tmp, recApp.flagUseNotificationKey );
        }

      tmp = (String) prop.get ( opt + ".use-data-key" );   // Use data key or not.
      if ( tmp != null )
        {
        recApp.flagUseDataKey = StrUtil.detectFlag ( tmp, recApp.flagUseDataKey );
        }

      tmp = (String) prop.get ( opt + ".keymessage" );  // key name of message text
      if ( tmp != null )
        {
        recApp.nameKeyMessage = tmp.trim();
        }

      tmp = (String) prop.get ( opt + ".title_key" );   // key name of title
      if ( tmp != null )
        {
        recApp.nameTitle = tmp.trim();
        }

      tmp = (String) prop.get ( opt + ".collapse_key" );   // collapse_key
      if ( tmp != null )
        {
        recApp.nameCollapsekey = tmp.trim();
        }

      tmp = (String) prop.get ( opt + ".restricted_package_name" );   // restricted_package_name
      if ( tmp != null )
        {
        recApp.namePackageRestricted = tmp.trim();
        }

      tmp = (String) prop.get ( opt + ".expires" );   // clamped to 0 .. 2419200
      if ( tmp != null )
        {
        try
          {
          // Values are clamped: -5 becomes 0 and 3000000 becomes 2419200; text that fails to parse
          // sets 0.
          recApp.lenExpires = Long.parseLong ( tmp.trim() );
          if ( recApp.lenExpires < 0L )
            {
            recApp.lenExpires = 0L;
            }
          else if ( recApp.lenExpires > 2419200L )
            {
            recApp.lenExpires = 2419200L;
            }
          }
        catch ( Exception e )
          {
          recApp.lenExpires = 0L;
          }
        }

      tmp = (String) prop.get ( opt + ".delay_while_idle" );
      if ( tmp != null )
        {
        recApp.flagDelayWhileIdle = StrUtil.detectFlag ( tmp, recApp.flagDelayWhileIdle );
        }

      try
        {
        // Handlers are created only for http protocols; an xmpp app is still put in the table, but
        // without any handlers built here.
        if ( recApp.protocol <= 1 )
          {
          connWork = new GcmHttpConnectionHandler ( recApp, mgr, log );
          recApp.connIndex = connWork;

          connWork.setPriority ( priority );
          connWork.start();
          // maxConnections is raised by one for each handler started, so it matches the ring
          // length used to bound later walks.
          recApp.maxConnections++;

          for ( int cntHandler = 1; cntHandler < maxConnections; cntHandler++ )
            {
            connWork.connNext = new GcmHttpConnectionHandler ( recApp, mgr, log );
            connWork = connWork.connNext;

            connWork.setPriority ( priority );
            connWork.start();
            recApp.maxConnections++;
            }

          // Link the last handler back to the first to form a ring.
          if ( maxConnections > 1 )
            {
            // For example, with noc=3 this links A to B to C and back to A. With a single handler
            // connNext stays null, and the lookup and close loops stop on that null.
            connWork.connNext = recApp.connIndex;
            }

          }
        // Reached only when every handler started without throwing; otherwise the catch logs the
        // error, the app is left out of the table and the loop goes on to the next number.
        tblApplication.put ( recApp.idApp, recApp );
        }
      catch ( Throwable e )
        {
        if ( log != null )
          {
          log.filewriteln ( "pn: gcm: connection: error: appid=" + recApp.idApp + " server=" + recApp.serverConnection + " exception=" + e.toString() );
          }
        }

      cnt++;
      }

    // An empty table means no app was usable, and init fails with this exception.
    if ( tblApplication.size() == 0 )
      {
      if ( log != null )
        {
        log.filewriteln ( "pn: gcm: connection: error: No valid application" );
        }
      throw new Exception ( "GCM-Plugin: No valid application" );
      }
    }

  /*
   *    Close connections.
   *
   */

  private synchronized void closeConnections()
    {
    if ( bInClose )
      {
      return;
      }
    bInClose = true;

    // Each handler still running is told to stop. Its connNext is cleared before moving on, so the
    // ring walk ends when it comes back to the first handler, whose link is already null; that
    // first handler is checked a second time.
    for ( Iterator it = tblApplication.entrySet().iterator(); it.hasNext(); )
      {
      GcmApplicationRecord recApp = (GcmApplicationRecord) ( (Map.Entry) it.next() ).getValue();
      if ( recApp.connIndex != null )
        {
        GcmConnectionBase connHandler = recApp.connIndex;
        GcmConnectionBase connHandlerNext;

        while ( connHandler != null )
          {
          if ( connHandler.isRunning() )
            {
            connHandler.toDie();
            }
          connHandlerNext = connHandler.connNext;
          connHandler.connNext = null;
          connHandler = connHandlerNext;
          }
        }
      }
    // Emptying the table makes later checkApplicationID calls return false; the bInClose flag
    // already makes lookups return null.
    tblApplication.clear();
    }

  /*
   *    Get available handler.
   *
   */

  private GcmConnectionBase getAvailableHandler ( String idApp )
    {
    GcmConnectionBase connHandler, connAvailable;
    GcmApplicationRecord recApp;
    int cntQueue, qCount;
    int cntConnection;
    boolean flagAllDead = false;

    synchronized ( this )
      {
      if ( bInClose )
        {
        return null;
        }
      }

    // Returns null for an unknown app or for an app whose record has no handler at connIndex.
    recApp = (GcmApplicationRecord) tblApplication.get ( idApp );
    if ( recApp != null && recApp.connIndex != null )
      {
      cntConnection = recApp.maxConnections; // number of maximum connections
      connHandler = recApp.connIndex;
      // Skips inactive handlers starting from connIndex. For example, with three handlers all
      // inactive, the walk goes A to B to C and back to A and stops with the count at 0. With one
      // handler, connNext is null, so the count stays 1 even if that handler is inactive.
      while ( !connHandler.isActive() && connHandler.connNext != null && cntConnection > 0 )
        {
        connHandler = connHandler.connNext;
        --cntConnection;
        }

      if ( cntConnection == 0 )
        {
        // All connections are unavailable
        flagAllDead = true;
        if ( log != null )
          {
          log.filewriteln ( "pn: gcm: connection: error: appid=" + recApp.idApp + " server=" + recApp.serverConnection + " error: all connections are inactive" );
          }
        // The count is reset so that the selection below can still scan the whole ring and return
        // some handler even though none is active.
        cntConnection = recApp.maxConnections;
        }

      // Round-robin: the chosen handler is the first active one found, or the start handler when
      // all are dead, and connIndex moves past it so the next call begins with its neighbour.
      if ( flagSimpleAlgorithm && cntConnection > 0 )
        {
        if ( connHandler.connNext != null )
          {
          recApp.connIndex = connHandler.connNext;
          }
        connAvailable = connHandler;
        }
      else
        {
        connAvailable = connHandler;
        // The starting handler is the baseline whether it is active or not; later handlers replace
        // it only with a strictly smaller queue.
        cntQueue = connAvailable.getQueueSize();

        // Walks up to cntConnection further handlers, which can include the starting one again.
        // For example, with active A=5, active B=2 and inactive C=0 queued, B is chosen because C
        // is ignored while inactive.
        while ( connHandler.connNext != null && cntConnection > 0 )
          {
          connHandler = connHandler.connNext;
          --cntConnection;

          if ( flagAllDead )
            {
            // returns an active connection if available.
            if ( connHandler.isActive() )
              {
              // In the all-dead case the first handler that has become active since the first walk
              // is returned at once, and connIndex is not moved.
              return connHandler;
              }
            // returns the connection has smallest number of queue.
            qCount = connHandler.getQueueSize();
            if ( qCount < cntQueue )
              {
              connAvailable = connHandler;
              cntQueue = qCount;
              }
            continue;
            }

          if ( connHandler.isActive() )
            {
            // returns the connection has smallest number of queue.
            qCount = connHandler.getQueueSize();
            if ( qCount < cntQueue )
              {
              connAvailable = connHandler;
              cntQueue = qCount;
              }
            }
          }

        // connIndex moves to the handler after the chosen one, so the next search starts there.
        if ( connAvailable.connNext != null )
          {
          recApp.connIndex = connAvailable.connNext;
          }
        }

      return connAvailable;
      }
    return null;
    }



}
