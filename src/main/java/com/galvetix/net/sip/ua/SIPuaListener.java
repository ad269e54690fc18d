/*
 * Sets up and runs a UDP SIP user-agent listener. The constructor reads Envrnmt settings into
 * static SIPpacket flags, JVM system properties and log levels. It then opens the main socket,
 * session log, host table, keyring and proxy address, and can start a register client thread.
 * run() receives datagrams: tiny ones are dropped, STUN-looking ones go to STUNclient, and the
 * rest are decoded into SIPpacket and handed to dispatch. dispatch sends a packet whose Call-ID is
 * already in tblSIPthread to that session. Otherwise it answers with an error, handles MESSAGE
 * inline, or creates a management or plugin session, which it registers, starts and feeds.
 * Shutdown stops the register thread before the sessions, and run keeps receiving while on
 * deathbed until the session table is empty.
 */
package com.galvetix.net.sip.ua;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.common.ObjectStat;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.dns.DnsClient;
import com.galvetix.net.ipv6.IPv6Info;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.common.SIPpacketEx;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.ua.handler.HandlerPlugin;
import com.galvetix.net.sip.ua.handler.plugins.InviteHandler;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.net.sip.ua.impl.regmonitor.RegMonitorMain;
import com.galvetix.net.sip.ua.register.registerClientThread;
import com.galvetix.net.sip.util.Util;
import com.galvetix.net.stun.STUNclient;
import com.galvetix.net.stun.STUNexception;
import com.galvetix.secure.keyring.KeyRing;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrID;
import com.galvetix.str.StrUtil;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.Properties;

/**
 * <p> SIP UA 管理用リスナークラスです． </p>
 */
public class SIPuaListener extends SIPlistener {

  /**
   * デフォルトのフォルダ名 : ログ
   */
  public static final String DEFAULT_PATH_LOG        = "log";

  /**
   * デフォルトのファイル名 : セッションログファイル
   */
  public static final String DEFAULT_FNAME_LOG_SESSION   = "call";

  /**
   * デフォルトのファイル名 : ホストテーブル
   */
  public static final String DEFAULT_FNAME_HOST_TABLE   = "/etc/hosts";

  /**
   * デフォルトのファイル名 : 鍵リング
   */
  public static final String DEFAULT_FNAME_KEY_RING   = "etc/keyring";

  /**
   * Default package for management plugins; the constructor writes it into "mng.plugins.pkg" only
   * when that key is unset, so a configured package wins.
   */
  public static final String PLUGIN_PKG_MANAGEMENT = "com.galvetix.net.sip.ua.management.plugins";

  //-----------------------------------------------------------------
  // 設定
  //-----------------------------------------------------------------

  /**
   * 環境設定
   */
  public Envrnmt env = null;

  /**
   * このリスナーで処理する全セッションのログ
   */
  public Logging logSession = null;

  // 呼接続関連
  /**
   * プロキシーサーバー
   */
  public AddrPort    apProxy    = null;

  /**
   * プロキシーサーバーのアドレスの URI
   */
  public String        uriProxy    = null;

  // 登録関連

  public registerClientThread thRegister = null;

  /**
   * 暗号の鍵リング KeyRing
   */
  public KeyRing keyring = null;

  // SIP関連

  boolean bAdjustIfReceived = true;

  /**
   * Read from net.sip.retry-after in the constructor; when it ends up false, tblRetryAfter is
   * never created and isNeedRetryAfter answers false for every host.
   */
  boolean bAwareRetryAfter = true;

  /**
   * Per-host table consulted by isNeedRetryAfter, where a lookup result above zero means that host
   * still has a Retry-After wait pending; it stays null when bAwareRetryAfter is false.
   */
  public RetryAfterTable tblRetryAfter = null;

  /**
   * 未知のメソッドに対し，レスポンス200を返します．
   */
  public boolean bAcceptUnknownRequest = false;

  /**
   * ログ出力時にパケットダンプのログを書き込みます
   */
  public boolean bLoggingDebug = false;

  //=================================================================
  /**
   * コンストラクタ
   */
  public SIPuaListener(Envrnmt env, Logging log) throws Exception {

    //---------------------------------------------------------------
    // 設定構築
    //---------------------------------------------------------------

    this.env = env;
    // Stored first so every later constructor step, and the thread started by run, can write to
    // it.
    this.log = log;
    // log.categories is applied to env.pr before any log-level key is read further down, so an
    // entry such as "1" has already set net.listener.loglevel.file when the listener's own levels
    // are built.
    String categories = env.getStr("log.categories");
    if (categories != null) {
      setLoggingByCategory(categories, env.pr);
    }

    //---------------------------------------------------------------
    // 基本情報設定
    //---------------------------------------------------------------
    if (ProductInfo.getProductName().length() == 0) {
      // Product identity is filled in only when no product name has been set yet, so a name set
      // earlier in the process is kept.
      UaInfo.set();
    }
    // Changes the default locale for the whole JVM; among other things, the no-argument
    // toLowerCase in loadHandler then lowers method names by US rules.
    Locale.setDefault(Locale.US);

    //---------------------------------------------------------------
    // ネットワーク環境設定
    //---------------------------------------------------------------
    // ネットワークインターフェースの使用
    boolean use_ni = env.getFlag("net.interface.ni.use", true);
    // The flag is mirrored into a galvetix-prefixed system property so it reaches code that reads
    // system properties; the two filter keys below are copied only when interfaces are in use and
    // the key is actually present.
    System.setProperty("galvetix.net.interface.ni.use", use_ni ? "true" : "false");
    if (use_ni) {
      // ネットワークインターフェースのフィルタリング
      String ni_filter_use = env.getStr("net.interface.ni.filter.use");
      if (ni_filter_use != null) {
        System.setProperty("galvetix.net.interface.ni.filter.use", ni_filter_use);
      }
      // ネットワークインターフェースのフィルターパターン
      String ni_filter_pattern = env.getStr("net.interface.ni.filter.pattern");
      if (ni_filter_pattern != null) {
        System.setProperty("galvetix.net.interface.ni.filter.pattern", ni_filter_pattern);
      }
    }

    //---------------------------------------------------------------
    // ロギング・ログ出力文字列の設定
    //---------------------------------------------------------------

    // 標準出力，ログファイルのロギングレベルを設定
    loglevel = new LogLevel(env.getInt("net.listener.loglevel.console", 0),
                            env.getInt("net.listener.loglevel.file", 15));
    // デバグ用ログ出力用フラグ
    bLoggingDebug = loglevel.Require(64);

    //---------------------------------------------------------------
    // ロギング
    //---------------------------------------------------------------

    if (loglevel.Require(1)) {
      // Bit 1 of the level gates the informational lines throughout this class; the banner carries
      // tagListener, the same tag given to each SIPpacket decoded in run.
      StringBuilder buf = new StringBuilder();
      buf.append("ualistener: start at ");
      buf.append(StrDate.dateSimple());
      buf.append(" (");
      buf.append(tagListener);
      buf.append(")");
      log.println(buf.toString(), loglevel, 1);
    }

    // management ログをセット
    ManagementClient.setLogging(log, loglevel);

    //---------------------------------------------------------------
    // 環境設定初期化
    //---------------------------------------------------------------
    // サービス環境用プロパティ

    if (env.getStr("mng.plugins.pkg") == null) {
      // Written back into env so that later readers of mng.plugins.pkg see the default without
      // needing their own fallback.
      env.setStr("mng.plugins.pkg", PLUGIN_PKG_MANAGEMENT);
    }

    // key.*
    StrID.setUniqKey(env.getStr("key.uniq", "galvetix"));
    // These StrID settings are made before makeNewSession can first call StrID.uniqID to issue a
    // Call-ID.
    StrID.setFlagAddIPaddr(env.getFlag("key.add.ipaddr", false));

    // general
    SIPpacket.bResponsePort = env.getFlag("net.sip.responseport", SIPpacket.bResponsePort);
    // These are static fields, so the values hold for every SIPpacket in the JVM; unlike the
    // neighbouring keys, which fall back to the field's current value, net.sip.addrport defaults
    // to true.
    SIPpacket.bAddRport = env.getFlag("net.sip.addrport", true);
    SIPpacket.bAddRportReceived = env.getFlag("net.sip.addrport.recv", SIPpacket.bAddRportReceived);
    SIPpacket.modeInvalidContactBehavior = env.getByte("net.sip.invalid.contact", SIPpacket.modeInvalidContactBehavior);
    SIPpacket.bReceivedForLocalhost = env.getFlag("net.sip.addreceivedforlocalhost", SIPpacket.bReceivedForLocalhost);
    SIPpacket.bResponsePortFromSameBehindNAT = env.getFlag("net.sip.responseport.samebehindnat", SIPpacket.bResponsePortFromSameBehindNAT);

    // Product-name and version hiding are likewise process-wide settings on ProductInfo, each
    // defaulting to false here.
    SIPpacket.bHideServer = env.getFlag("net.sip.hide.server", SIPpacket.bHideServer);
    ProductInfo.setHidden(env.getFlag("net.sip.hidden.productname", false));
    ProductInfo.setHiddenVersion(env.getFlag("net.sip.hidden.version", false));

    // The field initializer (true) is the fallback, so the table is created unless
    // net.sip.retry-after is explicitly false.
    bAwareRetryAfter = env.getFlag("net.sip.retry-after", bAwareRetryAfter);
    if (bAwareRetryAfter) {
      tblRetryAfter = new RetryAfterTable();
    }

    // Decides what eventUnknownRequest answers for a request with no handler plugin: 200 when
    // true, otherwise 405 with an Allow header.
    bAcceptUnknownRequest = env.getFlag("net.sip.accept.unknown.request", bAcceptUnknownRequest);

    //---------------------------------------------------------------
    // DNS
    //---------------------------------------------------------------

    // DNS クライアントを初期化する
    DnsClient.init(env, log);

    //---------------------------------------------------------------
    // IPv6 関連の設定をする
    //---------------------------------------------------------------

    // IPv6 を使用する
    boolean v6 = env.getFlag("net.ipv6.use", false);
    // With IPv6 on, preferIPv4Stack defaults to "false"; with it off the default is "true"; in
    // both cases a java.net.preferIPv4Stack entry in env overrides the default.
    if (v6) {
      IPv6Info.use = true;
      // IPv4 優先か
      String prioritizeIPv4 = env.getStr("java.net.preferIPv4Stack", "false");
      System.setProperty("java.net.preferIPv4Stack", prioritizeIPv4);
    }else {
      IPv6Info.use = false;
      // IPv4 優先か
      String prioritizeIPv4 = env.getStr("java.net.preferIPv4Stack", "true");
      System.setProperty("java.net.preferIPv4Stack", prioritizeIPv4);
    }

    // Set independently of the IPv6 flag, with a default of "false" unless env supplies a value.
    String prioritizeIPv6 = env.getStr("java.net.preferIPv6Addresses", "false");
    System.setProperty("java.net.preferIPv6Addresses", prioritizeIPv6);

    //---------------------------------------------------------------
    // 主要ソケットの開放 (UDPソケットのバインド)
    //---------------------------------------------------------------

    // 主要ローカルポート(このポートがこのサーバーの大元となるポートの意)
    int port = env.getInt("net.sip.port.local", 5060);
    // 主要ソケットの開放
    try {
      // Binds the main UDP port (5060 unless net.sip.port.local says otherwise); the receive
      // timeout (1000 ms by default) makes socket.receive in run return regularly, so the loop
      // condition is re-checked even when no traffic arrives.
      openSocket(port);
      socket.setSoTimeout(env.getInt("net.sip.timeout", 1000));

      // 擬似的転送断の場合
      if (env.getFlag("net.sip.listener-listener", false)
         ){
        // Only registered when net.sip.listener-listener is set, while close removes this listener
        // unconditionally.
        putListenerToListener(this);
      }

    } catch (Exception e) {
      StringBuilder buf = new StringBuilder();
      buf.append("ualistener: error: can not open port=");
      buf.append(port);
      buf.append(".");
      // The failure is logged at level 2 and rethrown, so construction fails and no listener is
      // produced when the port cannot be bound.
      log.println(buf.toString(), loglevel, 2);
      // 開けない場合は立ち止まる
      throw e;
    }

    // Traffic Class Value
    int dscp = env.getHexInt("net.sip.tos", SIPpacketEx.TOS_SIP);
    // net.sip.tos is read as hex, and a value of zero or below leaves the traffic class untouched;
    // if the socket rejects the configured value, TOS_SIP is tried, and a second failure is
    // ignored.
    if (dscp > 0) {
      try {
        socket.setTrafficClass(dscp);
      }catch(Exception ex) {
        try{
          socket.setTrafficClass(SIPpacketEx.TOS_SIP);
        }catch(Exception e){
        }
      }
    }

    // A missing key keeps the operating-system default; a non-numeric value or one the socket
    // rejects is ignored the same way.
    String recvBufferSize = env.getStrTrim("net.sip.udp.recv.bufsize");
    if (recvBufferSize != null) {
      try {
        socket.setReceiveBufferSize(Integer.parseInt(recvBufferSize));
      }catch(Exception e){}
    }

    //---------------------------------------------------------------
    // ログファイルのオープン
    //---------------------------------------------------------------

    // ログ出力をするディレクトリ
    String path_log = env.getFilePath("path.work", "file.log.directory", DEFAULT_PATH_LOG);
    // A null or empty result falls back to the relative "log" folder.
    if (path_log == null || path_log.length() == 0) {
      path_log = DEFAULT_PATH_LOG;
    }
    // このリスナーで処理する全セッションのログ
    String session_log = env.getStr("file.log.session", DEFAULT_FNAME_LOG_SESSION);
    if (session_log == null || session_log.length() == 0) {
      session_log = DEFAULT_FNAME_LOG_SESSION;
    }
    // The name "-" turns the session log off; logSession then stays null and that null is what
    // every session receives in open.
    if (!session_log.equals("-")) {
      try {
        // Goes through the overridable newLogging; if opening fails, only a level-4 warning is
        // written, logSession stays null and startup continues.
        logSession = newLogging(path_log, session_log, true);
        logSession.setSizeLimit(env.getLong("file.log.session.size", Logging.SIZE_LIMIT_FILE));
        log.println("ualistener: open session-log '"+logSession.getCurrentFileName()+"'.", loglevel, 1);
      } catch (Exception e) {
        // セッションログが開けない場合は，
        // セッションログを出力しないだけで処理を続行するようにする
        log.println("ualistener: warning: can not open session-log.", loglevel, 4);
      }
    }

    //---------------------------------------------------------------
    // DNS/ARP クライアント初期化
    //---------------------------------------------------------------

    // ホストテーブルファイルのセット
    String fhosts = env.getFilePath("path.work", "file.hosts.table", DEFAULT_FNAME_HOST_TABLE);
    // A null or empty path falls back to /etc/hosts before the table is handed to AddressCommon.
    if (fhosts == null || fhosts.length() == 0) {
      fhosts = DEFAULT_FNAME_HOST_TABLE;
    }
    AddressCommon.setHosttable(fhosts);

    // SIP ユーティリティクラスの初期化
    util = new Util(this, env);

    // keyring のロードの記録
    String fkeyring = env.getFilePath("path.work", "file.keyring", DEFAULT_FNAME_KEY_RING);
    // Even when load throws, keyring is a non-null KeyRing instance, so getKeyRing never returns
    // null once the constructor has finished.
    if (fkeyring == null || fkeyring.length() == 0) {
      fkeyring = DEFAULT_FNAME_KEY_RING;
    }
    log.println("ualistener: keyring: created", loglevel, 1);
    keyring = new KeyRing();
    try {
      keyring.load(fkeyring);
    }catch(Exception e) {}

    // IPv6 が無効の場合，IPv6 アドレスを「インターフェーステーブル」から削除する
    if (!IPv6Info.use) {
      // Done after Util has been built and the host table set, so IPv6 entries are removed from
      // the shared interface table once IPv6 is disabled.
      AddressCommon.iftable.clearIPv6();
    }

    //---------------------------------------------------------------
    // コンソール用 情報出力
    //---------------------------------------------------------------

    if (loglevel.Require(1)) {
      // Console summary of host name, bound port, address-family mode, the two JVM network
      // properties as actually set, and the interface list from Util.
      StringBuilder buf = new StringBuilder();
      buf.append("ualistener: hostname=");
      buf.append(AddressCommon.nameLocal);
      buf.append("  listen-port=");
      buf.append(getLocalPort());
      buf.append("\r\nsvlistener: ");
      if (IPv6Info.use) {
        buf.append("IPv6/IPv4:");
      }else {
        buf.append("IPv4:");
      }
      buf.append(" preferIPv6Addresses=");
      buf.append(System.getProperty("java.net.preferIPv6Addresses"));
      buf.append("  preferIPv4Stack=");
      buf.append(System.getProperty("java.net.preferIPv4Stack"));
      buf.append("\nlistener: interface={ ");
      buf.append(Util.ifList(this));
      buf.append(" }");
      log.println(buf.toString(), loglevel, 1);
    }

    //---------------------------------------------------------------
    // 通信環境の設定
    //---------------------------------------------------------------
    // SIP通信関連

    // SIPセッションを処理する上限を取得する
    limitSession = env.getInt("net.session.limit", limitSession);

    // -1 means unlimited; any other value is the ceiling that dispatch compares against
    // SIPsession.cntActiveSession before opening a plugin session.
    if (limitSession == -1) {
      log.println("ualistener: session-limit=unlimited", loglevel, 1);
    }else {
      log.println("ualistener: session-limit="+limitSession, loglevel, 1);
    }

    // プロキシーサーバー
    uriProxy =  env.getStr("net.proxy");
      if (uriProxy != null && uriProxy.length() > 0) {
      try {
        // If the proxy URI cannot be parsed, uriProxy is reset to null and apProxy stays null, so
        // the log reports "none" and the register thread is given a null proxy.
        apProxy = new SIPaddrPort(uriProxy);
      }catch(Exception e){
        uriProxy = null;
      }
    } // if

    if (loglevel.Require(1)) {
      if (apProxy != null) {
        StringBuilder buf = new StringBuilder();
        buf.append("ualistener: proxy-sv=");
        buf.append(uriProxy);
        buf.append('(');
        buf.append(apProxy.toString());
        buf.append(')');
        log.println(buf.toString(), loglevel, 1);
      }else {
        log.println("ualistener: proxy-sv=none", loglevel, 1);
      }
    }

    //---------------------------------------------------------------
    // ログファイル出力
    //---------------------------------------------------------------

    if (loglevel.Require(1)) {
      StringBuilder buf = new StringBuilder();
      buf.append("\r\nInterfaces =====================================================\r\n");
      buf.append(util.listInterface());
      buf.append("================================================================\r\n");
      // Written with filewriteln, so this interface table goes to the log file only, not to the
      // console.
      log.filewriteln(buf.toString());
    }

    // Overwrites the field's initial true; unless net.sip.adjustif is set, the received-address
    // adjustment in dispatch is off.
    bAdjustIfReceived = env.getFlag("net.sip.adjustif", false);

    // リスナーの実行優先度
    int priorityListener = env.getInt("net.listener.thread.priority", 5);
    // Defaults to 5, the normal Java thread priority; it must be set before the thread is started.
    this.setPriority(priorityListener);

    //---------------------------------------------------------------
    // REGISTER 自動解除・登録タイマー起動
    //---------------------------------------------------------------
    if (env.getFlag("net.register.allow", true)) {
      // The register thread is started and handed to RegMonitorMain before registering() is
      // called; toDie and toOnDeathbed later stop it and wait for it before sessions are closed.
      thRegister = new registerClientThread((SIPclient)this, apProxy, env, log);
      thRegister.start();
      RegMonitorMain.monitor(thRegister);
      thRegister.registering();
    }

  }

  /**
   * リスナーを終了します． パケット送受信部を閉じます．
   */
  @Override
  public void close() {

    // 擬似的転送断の場合
    removeListenerToListener(this);

    // SIP ユーティリティーの処理を終了する
    try {
      // Errors from Util and, below, from the summary log are swallowed so that DnsClient.close
      // and super.close still run.
      util.close();
    }catch(Throwable e) {}

    // DNS クライアントを終了する
    DnsClient.close();

    // The closing line reports uptime measured from timeStart and InviteHandler.cntHandler, a
    // static count shared by every listener in the JVM.
    try {
      // 起動時刻，終了時刻の表示
      if (loglevel.Require(1)) {
        long t = System.currentTimeMillis();
        StringBuilder buf = new StringBuilder();
        buf.append("ualistener: close: port=");
        buf.append(getLocalPort());
        buf.append("  current=");
        buf.append(StrDate.dateSimple(t));
        buf.append("  life-length=");
        buf.append(StrDate.timeLength(t - timeStart));
        // セッション累計数表示
        buf.append("  total-session=");
        buf.append(InviteHandler.cntHandler);
        buf.append('\n');
        log.println(buf.toString(), loglevel, 1);
      }
    }catch(Throwable e) {}

    // 親クラスの終了処理
    super.close();
  }

  //=================================================================
  /**
   * Listenerのスレッド本体
   */
  @Override
  public void run() {

    //--------------------------------------------------------------
    // パケットバッファの作成
    //--------------------------------------------------------------
    int size_packet = env.getInt("net.sip.size", 9000);

    // パケットバッファ作成
    byte[] packetbuf = new byte[size_packet];

    // 受信用パケットにパケットバッファとその長さをセットする
    DatagramPacket packet = new DatagramPacket(packetbuf, packetbuf.length);

    // pkt is reset at the top of every iteration, so the generic catch below only dumps or answers
    // a packet decoded in that same iteration. The loop continues while running, or while on
    // deathbed with sessions still in tblSIPthread.
    SIPpacket pkt = null;
    int len;

    //--------------------------------------------------------------
    // パケット受信待ち
    // 停止待ち状態ではセッションが残っている間だけ受信を続ける
    //--------------------------------------------------------------
    while (isRunning() || (isOnDeathbed() && tblSIPthread.size() > 0)) {

      try {
        //-----------------------------
        // 受信パケットの待ち受け．来るまで待つ
        //-----------------------------
        pkt = null;
        // Blocks up to the socket timeout; a timeout lands in the SocketTimeoutException catch,
        // and the loop condition is then re-evaluated.
        socket.receive(packet);

        // Counts every datagram received, including those dropped just below.
        cntPacket++;

        //====================================
        // デコードとディスパッチ
        //====================================
        len = packet.getLength();
        // Payloads of 4 bytes or fewer are discarded before any STUN or SIP parsing.
        if(len <= 4) {
          continue;  // 4バイト以下は捨てる
        }

        // Java bytes are signed, so this routes first bytes 0x00, 0x01 and every byte from 0x80 to
        // 0xFF to STUNclient; SIP text starting with an ASCII letter such as 'I' (0x49) or 'S'
        // (0x53) falls through.
        if (packetbuf[0] <= 1) {
          // STUN protcol のパケットのときの処理
          STUNclient.put(portListen, packet);
          continue;
        }

        // Packets of 5 to 9 bytes that did not go to STUN are too short to be decoded as SIP and
        // are dropped.
        if(len < 10)
          continue;

        // パケットバッファからデコードしてデータを中身に持つパケットに変換する
        try {
          // The sender's address and port come from the datagram; a parse failure is logged at
          // level 8 with a raw dump, and the packet is skipped.
          pkt = new SIPpacket(packetbuf, len ,
                              new AddrPort(packet.getAddress(), packet.getPort()),
                              tagListener);
        }catch(Exception e){
          // 解析に失敗
          log.print(e, loglevel, 8);
          log.println("ualistener: this is an illegal packet: "+SIPpacket.packetDump(packet), loglevel, 8);

          continue;
        }

        // キープアライブパケットの場合は，あとの処理はしない
        if (pkt.bKeepAliveResponse){
          // Keep-alive responses are recognised during decoding and need no dispatch.
          continue;
        }

        //--------------------------------------------------------------
        // Packet dispatch
        //--------------------------------------------------------------

        if (bLoggingDebug
            && pkt.hashrequest != SIPheader.REQ_MANAGEMENT
            && pkt.hashrequest != SIPheader.REQ_MACK) {
// Debug dumps skip MANAGEMENT and MACK traffic to keep internal exchanges out of the file.
log.filewrite("ualistener: debug: "+SIPpacket.packetDump(packet));
        }
        // Calls the one-argument dispatch directly, so parseContent is run only on the path
        // through the two-argument dispatch.
        dispatch(pkt);

      } catch (SocketTimeoutException e) {
        // 何もしない．次の受信待ちにループ

      } catch (STUNexception e) {
        // STUN パケット解析に失敗
        log.print(e, loglevel, 8);

      } catch (Throwable e) {
        // Any other failure is logged at level 8; if the packet had been decoded and is a request
        // (sign 0), a 500 is attempted, and any error while reporting is swallowed so the loop
        // keeps running.
        try {
          log.print(e, loglevel, 8);
          if (pkt != null) {
            StringBuilder buf = new StringBuilder();
            buf.append("warning: exception: ");
            buf.append(e.toString());
            packetDump(pkt, buf.toString(), 4);
            if(pkt.sign == 0) {
              // リクエストの場合はエラーレスポンスを返す
              sendResponse(pkt, 500, null, null, false);
            }
          }
        }catch(Throwable ee) {}
      }

    }

    //---------------------------------
    // 停止待ち状態から抜けたとき
    //---------------------------------
    if (isOnDeathbed()) {
      try {
        // Reached only after the deathbed wait ends, which happens when tblSIPthread is empty; the
        // socket and environment are then closed by close().
        toDie(); // 全セッションの停止
      }catch(Throwable e) {}
    }

    // 通信環境などのクローズ
    //---------------------------------
    close();

  } // run //

  //=================================================================
  //=================================================================

  /**
   *  <pre>
   *  新しいセッションを生成し，スレッドを開始します．
   *  そのセッションが処理すべきパケットを持たずに生成するときは，
   *  パケットを指定しません．
   *  セッション番号は自動で生成します．
   *  </pre>
   *  @return  ua セッション
   */
  public SIPhandler makeNewSession() throws Exception {

    // Uses the listener's own Envrnmt.
    return makeNewSession(env);

  } // makeNewSession

  /**
   *  <pre>
   *  新しいセッションを生成し，スレッドを開始します．
   *  そのセッションが処理すべきパケットを持たずに生成するときは，
   *  パケットを指定しません．
   *  セッション番号は自動で生成します．
   *  </pre>
   *  @return  ua セッション
   */
  public SIPhandler makeNewSession(Envrnmt env) throws Exception {

    //------------------------------------------------------------------
    // 新セッションID発行
    //------------------------------------------------------------------
    String callid = StrID.uniqID();

    //------------------------------------------------------------------
    // SIPセッション作成
    //------------------------------------------------------------------
    SIPhandler ss = newSIPhandler();

    try {
      // The Call-ID comes from StrID.uniqID and the last argument is 0, whereas dispatch passes 1
      // for sessions opened from a received request.
      ss.open(callid, socket, env, log, logSession, tblSIPthread, (SIPclient)this, 0);
    }catch(Exception e) {
      // On a failed open the session is cancelled and closed, then the error is rethrown; it is
      // never put into tblSIPthread or started.
      ss.cancel(); // save cancel
      ss.close();
      throw e;
    }

    // セッションをデータベースに登録する
    tblSIPthread.put(callid, ss);

    // セッションスレッドをスタートする
    ss.start();

    return ss;

  } // makeNewSession //

  /**
   * SIP MESSAGE ハンドラー
   */
  public boolean handlerMESSAGE(SIPpacket pkt) throws Exception {
    // Answers 200 without creating a session; dispatch ignores the return value and stops
    // processing after this call.
    sendResponse(pkt, 200, null, null, false);
    return true;
  }

  /**
   * SIP MANAGEMENT ハンドラー
   */
  public boolean handlerMANAGEMENT(SIPpacket pkt) throws Exception {
    // Returns true, so dispatch goes on to ManagementThread.load; a false return would make
    // dispatch answer 503 instead.
    return true;
  }

  /**
   * ハンドラーを取得する
   */
  public HandlerPlugin getHandler(long hashCallId) {
    // A null session passes through the cast, but a session that is not a HandlerPlugin raises
    // ClassCastException.
    return (HandlerPlugin)super.getSession(hashCallId);
  }

  /**
   * Register client を取得する
   */
  public registerClientThread getRegisterClient() {
    return thRegister;
  }

  /**
   * 暗号の鍵リング を取得する
   */
  public KeyRing getKeyRing() {
    return keyring;
  }

  /**
   * パケットダンプする
   * @param pkt  処理すべきパケット
   * @param message メッセージ
   */
  public void packetDump(SIPpacket pkt, String message, int reqloglevel) {

    // At level 32 the full packet is dumped and logged at level 32, whatever reqloglevel is.
    // Otherwise, at reqloglevel, a one-line summary is logged with the From and To URIs (shown as
    // "" when missing) and the remote address.
    if (loglevel.Require(32)) {
      StringBuilder buf = new StringBuilder("ualistener: ");
      buf.append(message);
      buf.append('\n');
      buf.append(pkt.packetDump());
      log.println(buf.toString(), loglevel, 32);

    }else if (loglevel.Require(reqloglevel)) {
      StringBuilder buf = new StringBuilder("ualistener: ");
      buf.append(message);
      buf.append(": from=<");
      String from   = SIPprotocol.getUri(pkt.header.get("From", "from"));
      if (from != null) {
        buf.append(from);
      }else {
        buf.append("\"\"");
      }
      buf.append("> to=<");
      String to     = SIPprotocol.getUri(pkt.header.get("To", "to"));
      if (to != null) {
        buf.append(to);
      }else {
        buf.append("\"\"");
      }
      buf.append("> remote=");
      buf.append('(');
      buf.append(pkt.getAddrPortRemote().toString());
      buf.append(")");
      buf.append('\n');
      log.println(buf.toString(), loglevel, reqloglevel);
    }

  } // packetDump //

  //===============================================================
  //===============================================================
  /**
   * リスナーに強制終了の命令を出し，全セッションを終了します．
   */
  @Override
  public void toDie() {

    // The register thread is told to stop and waited on, for at most TIMEOUT_DESTROY_THREAD,
    // before the superclass stops and every session is closed.
    if (thRegister != null) {
      thRegister.toOnDeathbed();
      try {
        thRegister.join(registerClientThread.TIMEOUT_DESTROY_THREAD);
      } catch (Exception e) {}
    }

    super.toDie();
    closeAllSession();

  }

  /**
   * リスナーに死にたい旨の意思表示をします．
   * 全セッションが消滅後自動的に死にます．
   */
  @Override
  public void toOnDeathbed() {

    // The register thread is stopped here as in toDie; the sessions are then closed, which lets
    // run leave its deathbed loop once tblSIPthread empties.
    if (thRegister != null) {
      thRegister.toOnDeathbed();
      try {
        thRegister.join(registerClientThread.TIMEOUT_DESTROY_THREAD);
      } catch (Exception e) {}
    }

    super.toOnDeathbed();
    closeAllSession();

  } // toOnDeathbed //

  /**
   * ハンドラーを持たないメイン処理されるリクエストを処理するためのメソッドです．
   * デフォルトではエラーレスポンス（405）を返しますが，オーバーライドすることにより
   * 動作を変えることが可能です．
   * @param request    リクエスト
   */
  public void handlerUnknownRequest(SIPpacket request) throws Exception {

    // リクエストイベントメソッドを通す
    SIPpacket response = eventUnknownRequest(null, request);

    // レスポンスがnullの場合は何もしない
    if (response != null) {
      // レスポンスを送信
      sendSipPacket(response, request.apResponsable);
    }

  }

  /**
   * ハンドラーを持たないメイン処理されるリクエストを処理するためのイベントです．
   * デフォルトではエラーレスポンス（405）を返します．
   * @param ss        ハンドラーインスタンス（またはnull）
   * @param request   リクエストパケット
   * @return レスポンスパケット（作成できない場合はnull）
   */
  public SIPpacket eventUnknownRequest(HandlerPlugin ss, SIPpacket request) {

    try {
      SIPpacket response = null;
      // A 200 when unknown requests are accepted; otherwise a 405 whose Allow header comes from
      // net.sip.allow or the built-in method list.
      if (bAcceptUnknownRequest) {
        response = composeResponsePacket(request, 200, null, null);
      }else {
        response = composeResponsePacket(request, 405, null, null);
        response.header.add("Allow", "allow", env.getStr("net.sip.allow", "INVITE,ACK,BYE,CANCEL,INFO,MESSAGE,REFER,NOTIFY,SUBSCRIBE,UPDATE,PRACK"));
      }

      return response;

    }catch(Exception e) {
      // Any failure while composing yields null, and handlerUnknownRequest then sends nothing.
      return null;
    }

  } // eventUnknownRequest //

  //---------------------------------------------------------------
  /**
   * SIPhandler を生成する。
   * SIPS サービス継承のときなどにオーバーライドする
   */
  protected SIPhandler newSIPhandler() {
    // Used only by makeNewSession; dispatch builds its sessions through loadHandler instead.
    return new InviteHandler();
  }

  /**
   * リクエストメソッド名からハンドラープラグインをロードする。
   * 設定されたパッケージで見つからない場合は標準パッケージから探す
   */
  protected HandlerPlugin loadHandler(SIPpacket pkt) {

    // The class name comes from the request method with its first character kept and the rest
    // lowered: "SUBSCRIBE" becomes "SubscribeHandler", so the lookup is
    // com.galvetix.net.sip.ua.handler.plugins.SubscribeHandler when no package is configured.
    String impl_plugin_pkg = env.getStr("net.sip.handler.plugins.pkg", "com.galvetix.net.sip.ua.handler.plugins");
    StringBuilder buf = new StringBuilder(pkt.requestmethod.length()+7);
    buf.append(pkt.requestmethod.charAt(0));
    buf.append(pkt.requestmethod.substring(1).toLowerCase());
    buf.append("Handler");
    String impl_plugin = buf.toString();

    // When the configured package is null, the bare class name is looked up instead.
    String classnm = null;
    if (impl_plugin_pkg != null) {
      StringBuilder buf2 = new StringBuilder(impl_plugin_pkg.length()+impl_plugin.length()+1);
      buf2.append(impl_plugin_pkg);
      buf2.append('.');
      buf2.append(impl_plugin);
      classnm = buf2.toString();
    }else {
      classnm = impl_plugin;
    }
    HandlerPlugin handler = null;
    try {
      // A missing class, a failed instantiation or a class that is not a HandlerPlugin all leave
      // handler null, because every Throwable is swallowed.
      handler = (HandlerPlugin)Class.forName(classnm).newInstance();
    }catch(Throwable t) {
    }
    // The standard package is tried a second time only when the configured package is a different
    // one, which avoids repeating the same lookup.
    if (handler == null && !"com.galvetix.net.sip.ua.handler.plugins".equals(impl_plugin_pkg)) {
      try {
        StringBuilder buf2 = new StringBuilder("com.galvetix.net.sip.ua.handler.plugins".length()+impl_plugin.length()+1);
        buf2.append("com.galvetix.net.sip.ua.handler.plugins");
        buf2.append('.');
        buf2.append(impl_plugin);
        handler = (HandlerPlugin)Class.forName(buf2.toString()).newInstance();
      }catch(Throwable t) {
      }
    }
    // Null makes dispatch fall back to handlerUnknownRequest.
    return handler;
  }

  //---------------------------------------------------------------
  /**
   * その host に Retry-After による再接続待ちが必要か
   */
  public boolean isNeedRetryAfter(String host) {
    // Without a table every host answers false; with one, only a lookup greater than zero counts
    // as a pending wait.
    if (tblRetryAfter != null) {
      if (tblRetryAfter.lookup(host)>0) {
        return true;
      }else {
        return false;
      }
    }else{
      return false;
    }
  }

  //---------------------------------------------------------------
  /**
   * ロギングシステムのインスタンスを作成する。
   * セッションログ用のシステムを独自に実装したい場合にオーバーライドする。
   */
  public Logging newLogging(String path_log, String session_log, boolean bUseLogDate)
    throws Exception {

    // The third argument is passed as true by the constructor when it opens the session log.
    return new Logging(path_log, session_log, bUseLogDate);

  }

  //-----------------------------------------------------------------------
  /**
   * SIPuaListener では SIPpacketEx の場合は処理しないので，単に SIPpacket に戻して処理する．
   * Packet 提供とディスパッチ．
   *
   * @param packet  SIPpacket
   * @param orig    元の拡張パケット
   * @exception Exception  処理中の例外
   */
  @Override
  public void dispatch(SIPpacket packet, SIPpacketEx orig) throws Exception {

    //-----------------------------------------------------------------------
    // デバグパケットダンプ
    //-----------------------------------------------------------------------
    if (bLoggingDebug
        && packet.hashrequest != SIPheader.REQ_MANAGEMENT && packet.hashrequest != SIPheader.REQ_MACK) {
      // Debug dump of an extended packet, tagged with the remote address and the class name of the
      // original; MANAGEMENT and MACK are skipped as in run.
      StringBuilder buf = new StringBuilder();
      buf.append("ualistener: debug: ");
      buf.append("remote=");
      buf.append(packet.apRemote.toString());
      buf.append(" [");
      buf.append(ObjectStat.getClassName(orig));
      buf.append(']');
      buf.append(packet.packetDump());
      log.filewrite(buf.toString());
    }

    // コンテントを解析する
    packet.parseContent();
    // 呼び出す
    dispatch(packet);
  }

  //-----------------------------------------------------------------------
  /**
   * Packet 提供とディスパッチ．
   *
   * @param pkt  SIPpacket
   * @exception Exception  処理中の例外
   */
  public void dispatch(SIPpacket pkt) throws Exception {

    //-----------------------------------------------------------------------
    // SIPパケットのディスパッチ
    //-----------------------------------------------------------------------
    // From, To ヘッダがないパケットは処理しない
    if (pkt.header.get("From", "from") == null
        || pkt.header.get("To", "to") == null) {

      // Packets lacking From or To cannot be placed in a session: requests other than ACK and MACK
      // get 603, and responses and ACKs are dropped silently.
      if (pkt.sign == 0 &&
          pkt.hashrequest != SIPheader.REQ_ACK &&
          pkt.hashrequest != SIPheader.REQ_MACK) {
        // セッションが生成できないパケットに対して返答する
        packetDump(pkt, "warning: illegal SIP packet", 4);
        sendResponse(pkt, 603, null, null, false);
      }
      return;
    }

    // セッションを取り出す
    SIPthread th = tblSIPthread.get(pkt.callid);

    // A known Call-ID routes the packet, request or response, to its existing session thread.
    if (th != null) {

      //------------------
      // レスポンスパケット
      //------------------
      if (bAdjustIfReceived && pkt.sign == 1 && Util.stunClient != null && pkt.apSentBy != null) {
        // Applies to responses only, when adjustment is on and a STUN client exists. If the Via
        // sent-by is this host and the received parameter names an address that is neither
        // restricted nor one of the local interfaces, that address is cached against portListen in
        // the STUN client.
        if (util.isLocalHost(pkt.apSentBy, this)) {
          String via = pkt.header.get("Via", "via");
          String recv = SIPprotocol.getParam(via, "received");
          if (recv != null) {
            if (!util.isRestrictInterface(recv)) {
              AddrPort apRecv = SIPpacket.analyzeViaAddress(via);
              if (AddressCommon.iftable.get(apRecv.getInetAddr()) == null) {
                Util.stunClient.cachePut(portListen, apRecv);
              }
            }
          }
        }
      }

      // Handed to the session's queue; the session thread does the rest of the processing.
      th.put(pkt);

    } else {

      //------------------
      // リクエストパケット
      //------------------
      // ACK に対しては例外とし何もしないようにする
      if (pkt.hashrequest == SIPheader.REQ_ACK ||
          pkt.hashrequest == SIPheader.REQ_MACK) {
        // ACK and MACK without a session are ignored, because no response may be sent for them.
        return;
      }else if (pkt.sign != 0){
        // Responses (nonzero sign) with no matching session are dropped.
        return;
      }else if (isOnDeathbed()
        ||        pkt.hashrequest == SIPheader.REQ_CANCEL
        ||      pkt.hashrequest == SIPheader.REQ_BYE
        ||      pkt.hashrequest == SIPheader.REQ_NOTIFY
        ||      pkt.hashrequest == SIPheader.REQ_PRACK
      ) {
        // セッションが生成できないパケットに対して返答する
        sendResponse(pkt, 481, null, null, false);
        // While dying, and for CANCEL, BYE, NOTIFY or PRACK with no session, the answer is 481,
        // because these cannot start a new session.
        return;

      }else {

        // セッションが生成できるパケットをディスパッチする

        // 100 Trying を送る
        sendResponse(pkt, 100, null, null, false);

        // マネージメントコマンド
        if (pkt.hashrequest == SIPheader.REQ_MANAGEMENT) {
          // A 100 has already been sent before the request type is examined, so MESSAGE requests
          // receive 100 followed by 200.
          if (handlerMANAGEMENT(pkt)) {
            // MANAGEMENTハンドラー
            try {
              // Load errors are swallowed; a null result leads to 503 just below.
              th = ManagementThread.load(pkt.callid, pkt, this, env, null);
            }catch(Exception e){
            }
          }
          if (th == null) {
            packetDump(pkt, "warning: Unkown management command.", 4);
            sendResponse(pkt, 503, null, null, false);
            return;
          }

        }else if (pkt.hashrequest == SIPheader.REQ_MESSAGE) {

          // MESSAGE ハンドラー
          handlerMESSAGE(pkt);
          // MESSAGE is handled without creating a session or adding anything to tblSIPthread.
          return;

        }else {
          // セッション数が制限値を超えたときはエラーにする
          if (!isRunning() || (limitSession != -1 && SIPsession.cntActiveSession >= limitSession)) {
// Example: with limitSession 10 and 10 active sessions, 10 >= 10 gives 486; with -1, only a
// listener that is no longer running is refused.
packetDump(pkt, "warning: session limit over flow", 4);
            sendResponse(pkt, 486, null, null, false);
            return;
          }

          // 通常ハンドラー
          th = loadHandler(pkt);

          // No plugin class was found, so eventUnknownRequest chooses the 200 or 405 reply.
          if (th == null) {
            handlerUnknownRequest(pkt);
            return;
          }else {
            try {
              ((HandlerPlugin)th).open(pkt.callid, socket, env, log, logSession, tblSIPthread, (SIPclient)this, 1);
            }catch(Exception e) {
              // A failed open is cancelled and closed before 603 is sent, and the session is never
              // registered in the table.
              th.cancel(); // save cancel
              th.close();
packetDump(pkt, "warning: session making error", 4);
              sendResponse(pkt, 603, null, null, false);
              return;
            }
          }
        }

        // Past this point the session is registered under its Call-ID before its thread starts and
        // before the first packet is queued, so later packets with that Call-ID take the
        // existing-session branch instead of creating a second session.
        if (th == null) {
          // ハンドラー作成失敗
  packetDump(pkt, "warning: SIP session is invalid", 4);
          sendResponse(pkt, 603, null, null, false);
          return;
        }

        // セッションをデータベースに登録する
        tblSIPthread.put(pkt.callid, th);

        // セッションのスレッドを開始する
        th.start();

        // スレッドキューに最初の packet を置く
        th.put(pkt);
      }
    }

  } // dispatch //

  //-----------------------------------------------------------------------
  //            private routine
  //-----------------------------------------------------------------------

  /// logMessage の ロギングレベル別設定
  private void setLoggingByCategory(String categories, Properties pr) {
    // Only the first character of each space-separated entry matters and unknown characters are
    // ignored: "1 4" sets the listener and register file levels to 255, and "12" acts like "1".
    String[] categoryArray = StrUtil.split(categories, ' ');
    for (String category : categoryArray) {
      switch (category.charAt(0)) {
      case '1':
        // core
        pr.setProperty("net.listener.loglevel.file", "255");
        break;
      case '2':
        // sip
        pr.setProperty("net.sip.loglevel.file", "255");
        // SIP category also turns on net.sip.log.dump.stat as well as raising the SIP file level.
        pr.setProperty("net.sip.log.dump.stat", "true");
        break;
      case '3':
        // sip-subscribe
        pr.setProperty("net.sip.subscribe.loglevel.file", "255");
        break;
      case '4':
        // register
        pr.setProperty("net.register.loglevel.file", "255");
        break;
      case '5':
        // management, refer, ua
        pr.setProperty("mng.loglevel.file", "255");
        pr.setProperty("net.sip.refer.loglevel.file", "255");
        pr.setProperty("ua.loglevel.file", "255");
        break;
      }
    }
  }

} // SIPuaListener //
