/*
 * Dispatches servlet requests to Bean subclasses chosen by name, then renders their results by
 * forwarding to a JSP. On first use, one synchronized static setup finds the web app's root and
 * work directories, loads init.properties and the log4j settings, and reads servlet init
 * parameters; later requests reuse that static state. startBean picks the bean from a content-type
 * mapping or from the "bean" request parameter. It parses the parameters into a map stored on the
 * request and hands over to go, which creates the class and runs init, checkAuth and execute in
 * that order. execute stores the bean on the request for getBean and forwards to the JSP path
 * built from the bean name; a bean can chain to another with go, recording its own name as the
 * dispatch source.
 */
package com.galvetix.web;

import com.galvetix.util.IOUtil;
import com.galvetix.util.ReflectUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.Util;

import java.beans.Beans;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 *
 * Beanを含むリクエストを処理する。<br>
 *
 */
public class Bean {
  /* 一度だけ初期化するための変数 */
  private static boolean bInitStatic = false;
  /* 貴方のBean名 */
  protected String strBeanName = "Bean";
  /* 対応するjspファイル名 絶対パス */
  protected String strJspFileName = null;
  /* GETメソッドを許容するかどうか falseにするとGETメソッドの場合403アクセス拒否 */
  protected boolean bGetAllowed = true;
  /* Beanインスタンスを登録する場所のキー */
  protected static String BEAN_KEY = "^^^BEAN^^KEY^^^^";
  /* Request中のParamHashMapを登録する場所のキー */
  protected static String PARAM_KEY = "^^^^^^PARAM_KEY^^^^^^";
  /** beanとして貴方のClassを動作させることを指定するキー **/
  protected final static String PARAM_NAME_BEAN = "bean";
  /** １つ前の処理のBean名をRequestに登録する場所のキー **/
  protected final static String DISPATCH_SOURCE_KEY = "^^^^DISPATCH_SOURCE_KEY^^^^^^^";

  /** WEB-INF/work/init.properties中のプロパティ */
  private static Properties propBean = new Properties();
  /** HttpServlet */
  private HttpServlet servlet;
  /** HttpServletRequest */
  private HttpServletRequest request;
  /** HttpServletResponse */
  private HttpServletResponse response;
  /** パラメーターハッシュ */
  private HashMap hashParams;
  /** ログ出力クラス */
  public static Logger out = null;
  /** 当該アプリのルートへの絶対パス = /usr/local/jakarta/.../webappName/ */
  private static String strRootAbsolutePath;
  /** 当該アプリの名前 (httpからみてルートにあたるディレクトリ名) */
  private static String strAppName;
  /**
   * アプリケーション共通WORKPATH = strRootAbsolutePath + /WEB-INF/work それに対する絶対パスです。
   * /usr/local/jakarta/.../webApp/WEB-INF/work
   */
  private static String strWorkAbsolutePath;
  /** Beanクラスを動作させるためのクラス 通常はBeanがそのWeb-appにアクセスするためのサーブレット */
  private static Class loaderClass;

  /** 引数付き ParamNameなセット */
  public static Set paramToFile = new HashSet();

  /** Beanクラス */
  static Class beanClass = null;

  /**
   * Called right after a bean is wired to its request and before checkAuth; it is empty here, so a
   * subclass can override it, for example to call setGetMethod(false) before the GET check runs.
   */
  protected void init() {
  }

  public static void initStatic(HttpServlet servlet) {
    // The Bean Class object is the lock; it is resolved lazily and cached in beanClass, so every
    // caller synchronizes on the same monitor.
    Class _cls = beanClass;
    if (_cls == null) {
      _cls = classForName("com.galvetix.web.Bean");
      beanClass = _cls;
    }
    synchronized (_cls) {
      // The flag is read inside the lock, so concurrent first requests run the setup only once;
      // later calls return at once and ignore the servlet they pass.
      if (bInitStatic) {
        return;
      }

      // Must be set before initPath, which falls back to the Bean class only while loaderClass is
      // null; its class loader is later used to create beans and look up resources.
      loaderClass = servlet.getClass();
      // Set before the loading steps, so if a later step throws, later calls still return early
      // and the setup is not retried.
      bInitStatic = true;

      initPath(servlet);

      // log4j.properties is required; when log4jsys.properties exists, its entries override keys
      // with the same name. Placeholders are replaced after the merge, so both files may use them.
      Properties log4j = Util.loadProperties(workPath() + "/log4j.properties");
      Properties log4jsys = Util.loadPropertiesNullIfNotExist(workPath() + "/log4jsys.properties");
      if (log4jsys != null)
        log4j.putAll(log4jsys);
      Util.replaceValueString(log4j, "%WORK_PATH%", workPath());
      Util.replaceValueString(log4j, "%SYSTEMLOG_APPENDER%", "sysfile");
      com.galvetix.util.Dump.load(log4j, loaderClass.getClassLoader());
      out = com.galvetix.util.Dump.getLogger();

      // A comma-separated, trimmed list of parameter names that is passed to
      // ParamUtil.createRequestHashMap on every request; the set stays empty when the split yields
      // null.
      String fileParams = servlet.getInitParameter("param-tofile");
      String[] paramArray = StringUtil.separateToArrayWithTrim(fileParams, ',');
      if (paramArray != null) {
        for (int i = 0; i < paramArray.length; i++)
          paramToFile.add(paramArray[i]);

      }
    }

  }

  public static String nihongoTest() {
    // Returns a fixed literal of Japanese and full-width characters and reads no state.
    return "日本語テスト―ー－㈱～";
  }

  /** アプリのルートパスの絶対パスを取得する */
  public static String rootPath() {
    // Null until initStatic or initPath has run; after initPath the path holds forward slashes
    // only.
    return strRootAbsolutePath;
  }

  /** アプリ名を取得する */
  public static String getAppName() {
    return strAppName;
  }

  /**
   * アプリのワークパスの絶対パスを取得する
   */
  public static String workPath() {
    // Null before initPath; for the root "/srv/app" it is "/srv/app/WEB-INF/work".
    return strWorkAbsolutePath;
  }

  private static String getEncode(HttpServlet servlet) {
    // Falls back to "UTF8" when the servlet has no request-encode init parameter; this value is
    // the encoding handed to ParamUtil when parameters are parsed.
    String enc = servlet.getInitParameter("request-encode");
    if (enc == null)
      return "UTF8";
    return enc;
  }

  public String getEncode() {
    return getEncode(servlet);
  }

  public void dumpParams() {
    // The parameter dump is built only when debug logging is on, so the string work is skipped
    // otherwise.
    if (Dump.out.isDebugEnabled()) {
      Dump.out.debug(ParamUtil.hashParamToString(getParams(), getEncode()));
    }
  }

  /** mimeTypeに対応するBean名を取得する */
  private static String getMimeBeanName(HttpServlet servlet, String mimeType) {
    if (Dump.out.isDebugEnabled()) {
      Dump.out.debug("mimetype " + mimeType);
    }
    // The whole Content-Type header is the key, so "text/xml; charset=UTF-8" looks up
    // "mime-bean:text/xml; charset=UTF-8", not "mime-bean:text/xml".
    return servlet.getInitParameter("mime-bean:" + mimeType);
  }

  /** ServletConfig から Jspのルートを取得する */
  public static String jspRelativePath(HttpServlet servlet) {
    // Ensures a leading and a trailing slash: unset gives "/jsp/", "views" gives "/views/", and
    // "/views/" is kept as it is.
    String jsp = servlet.getInitParameter("jsp-root");
    if (jsp == null)
      jsp = "/jsp/";
    if (!jsp.startsWith("/"))
      jsp = "/" + jsp;
    if (!jsp.endsWith("/"))
      jsp = jsp + "/";
    return jsp;
  }

  /** ServletConfig から ルートパス・ワークパスをセットする */
  private static void initPath(HttpServlet servlet) {
    // An empty real path becomes "/"; backslashes are then turned into slashes and doubled slashes
    // collapsed, so a Windows path such as C:\app ends as C:/app.
    strRootAbsolutePath = servlet.getServletConfig().getServletContext().getRealPath("");
    if (strRootAbsolutePath.length() == 0) {
      strRootAbsolutePath = "/";
    }
    strRootAbsolutePath = StringUtil.replace(strRootAbsolutePath, "\\", "/");
    strRootAbsolutePath = StringUtil.replace(strRootAbsolutePath, "//", "/");
    initPath(strRootAbsolutePath);
  }

  /** ルートパスからワークパスをセットし、init.propertiesを読み込む */
  protected static void initPath(String rootDir) {
    // Built from the rootDir argument as given: the root "/" gives "//WEB-INF/work", since no
    // slash is stripped here.
    strWorkAbsolutePath = rootDir + "/WEB-INF/work";

    //プロパティ読み込み
    FileInputStream fisInit = null;
    strAppName = StringUtil.getRightLastOf(StringUtil.removeBack(strRootAbsolutePath, "/"), "/");
    // Any failure, including a missing init.properties, is printed and swallowed, so startup goes
    // on with whatever was loaded; the stream is closed in finally either way.
    try {
      String initPropPath = strWorkAbsolutePath + "/init.properties";
      fisInit = new FileInputStream(initPropPath);
      // 内容を取り出して、セットする。
      propBean.load(fisInit);
      //ワークパス置換
      String workPath = StringUtil.replace(strWorkAbsolutePath, "\\", "/");
      // %WORK_PATH% in property values is resolved before the values are copied into the JVM
      // system properties, so those copies hold the resolved path too.
      Util.replaceValueString(propBean, "%WORK_PATH%", workPath);
      //system にセットする
      System.getProperties().putAll(propBean);
      // When this overload is called directly, without initStatic, no servlet class is known, so
      // the Bean class's loader is used.
      if (loaderClass == null) {
        loaderClass = (beanClass == null) ? (beanClass = classForName("com.galvetix.web.Bean")) : beanClass;
      }
      ReflectUtil.setStaticField(propBean, loaderClass.getClassLoader(), true);
    } catch (Exception ecc) { //ファイルロード失敗時、終わることしかできない。
      ecc.printStackTrace();
    } finally {
      IOUtil.close(fisInit);
    }

  }

  /** Beanの名前をセットする */
  public void setBeanName(String beanName) {
    this.strBeanName = beanName;
  }

  /** jsp名をセットする */
  public void setJspName(String beanName) {
    // The argument is a bean name, not a file name: "user.Login" with the default JSP root gives
    // "/jsp/user/Login.jsp".
    strJspFileName = jspRelativePath(getServlet()) + getResourceName(beanName, "jsp");
  }

  public static void setProperty(String key, String value) {
    // Changes only the shared static table, not the system properties copied during initPath;
    // every bean sees the change.
    propBean.setProperty(key, value);
  }

  public static void setAllProperties(Properties props) {
    propBean.putAll(props);
  }

  public static Properties getProperties() {
    // Returns a copy, so callers can change it without touching the shared table.
    return (Properties) propBean.clone();
  }

  public static String getProperty(String key) {
    return propBean.getProperty(key);
  }

  /** jarの中のリソースファイルを読み込みます。 **/
  public Properties getResourceProperties(String resourceName) throws IOException {
    InputStream is = null;
    try {
      is = loaderClass.getClassLoader().getResourceAsStream(resourceName);
      if (is == null) {
        return null;
      }
      Properties prop = new Properties();
      prop.load(is);
      is.close();
      return prop;
    } catch (IOException e) {
      return null;
    } finally {
      IOUtil.close(is);
    }
  }

  /** エラーを送信する */
  public void sendError(int sc, String msg) throws IOException {
    response.sendError(sc, msg);
  }

  /** エラーを送信する */
  public void sendError(int sc) throws IOException {
    response.sendError(sc);
  }

  /** リダイレクトする */
  public void sendRedirect(String url) throws IOException {
    response.sendRedirect(url);
  }

  /** キュレントのServletを取得する */
  public HttpServlet getServlet() {
    return servlet;
  }

  /** HttpServletRequestを取得する */
  public HttpServletRequest getRequest() {
    return request;
  }

  /** HttpServletResponseを取得する */
  public HttpServletResponse getResponse() {
    return response;
  }

  /** HttpServletResponseからPrintWriterを取得する */
  public PrintWriter getWriter() throws IOException {
    return response.getWriter();
  }

  /** HttpServletResponseからOutputStreamを取得する */
  public OutputStream getOutputStream() throws IOException {
    return response.getOutputStream();
  }

  /** getメソッドを許可するかを指定する */
  protected void setGetMethod(boolean bGet) {
    bGetAllowed = bGet;
  }

  public String getBeanName() {
    return strBeanName;
  }

  /** 名前をもとにBeanを作成する */
  protected static Bean createBean(String beanName, HttpServlet servlet, HttpServletRequest request,
      HttpServletResponse response) {
    try {
      // The class name is the root package plus the bean name: with no init parameter,
      // "user.Login" loads com.galvetix.user.Login.
      String pkg = getPackage(servlet);
      Bean b = null;
      if (beanName != null) {
        b = (Bean) Beans.instantiate(loaderClass.getClassLoader(), pkg + "." + beanName);
      }
      // The servlet objects are assigned before the name and JSP path, because setJspName reads
      // the servlet through getServlet.
      if (b != null) {
        b.servlet = servlet;
        b.request = request;
        b.response = response;
        b.setBeanName(beanName);
        b.setJspName(beanName);
      } else
        Dump.out.error("initiatiate return  bean:" + beanName + "=null");
      return b;
    } catch (Throwable sexc) {
      Dump.out.error("bean create failed " + beanName, sexc);
      return null;
    }
  }

  /**
   * 次のbeanを動作させます。
   */
  protected void go(String beanName) throws IOException {
    // Records the current bean name so the next bean can read it with getSourceBeanName; the
    // request, the response and the parameter map are shared with that bean.
    request.setAttribute(DISPATCH_SOURCE_KEY, strBeanName);
    go(beanName, servlet, request, response);
  }

  protected String getSourceBeanName() {
    return (String) request.getAttribute(DISPATCH_SOURCE_KEY);
  }

  private static void go(String beanName, HttpServlet servlet, HttpServletRequest request,
      HttpServletResponse response) throws IOException {

    if (beanName == null) {
      // With no bean parameter, the default-bean init parameter decides; it may also be null.
      beanName = getDefaultBean(servlet);
    }

    Bean b = createBean(beanName, servlet, request, response);
    if (b != null) {
      // request からHashParams を取得する
      b.hashParams = (HashMap) request.getAttribute(PARAM_KEY);

      // default init
      b.init();
      // Failed auth answers 403 and execute is skipped.
      if (false == b.checkAuth()) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug("■■■■■ execBean Bean Created. beanname=" + beanName);
      }

      // bean実行
      b.execute();
    } else {
      // jspフォーワード
      Dump.out.error(" can not create bean " + beanName);
      // When creation fails, the request still goes to the JSP that bean name would have used,
      // e.g. "/jsp/user/Login.jsp".
      forward(servlet, request, response, jspRelativePath(servlet) + getResourceName(beanName, "jsp"));
    }
  }

  /**
   * リクエストに応じてBeanクラスを実行する
   */
  public static void startBean(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    initStatic(servlet);

    // mimeType を取得する
    String mimeType = request.getContentType();
    // A content type with a non-empty mime-bean mapping takes precedence over the bean parameter,
    // and no parameter map is built here on that path.
    if (mimeType != null) {
      String bean = getMimeBeanName(servlet, mimeType);
      if (bean != null && bean.length() > 0) {
        //BEANがマイムタイプに対応している場合 返す。
        actionMimeBean(bean, servlet, request, response);
        return;
      }
    }

    HashMap m = ParamUtil.createRequestHashMap(request, getEncode(servlet), paramToFile);
    // Map values are arrays; only the first "bean" value counts, so "?bean=A&bean=B" runs A.
    Object[] beanKeySrc = (Object[]) m.get(PARAM_NAME_BEAN);
    String beanName = null;
    if (beanKeySrc != null && beanKeySrc.length > 0) {
      beanName = ((String[]) beanKeySrc)[0];
    }
    // パラメーターをセットする
    request.setAttribute(PARAM_KEY, m);
    go(beanName, servlet, request, response);
  }

  /** このメソッドはMimeにとって返すためのbeanを動かすために存在します。 */
  public static void actionMimeBean(String beanName, HttpServlet servlet, HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {

    Bean b = null;
    if (beanName != null)
      b = createBean(beanName, servlet, request, response);

    // A null name and a failed creation both answer 404 here, whereas go falls back to a JSP.
    if (b == null) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // default init
    b.init();
    if (false == b.checkAuth()) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    if (Dump.out.isDebugEnabled()) {
      Dump.out.debug("■■■■■ execBean Bean Created. beanname=" + beanName);
    }

    // request からHashParams を取得する
    b.hashParams = (HashMap) request.getAttribute(PARAM_KEY);

    // bean実行
    b.execute();
  }

  private static String getDefaultBean(HttpServlet servlet) {
    return servlet.getInitParameter("default-bean");
  }

  private static String getPackage(HttpServlet servlet) {
    String pkg = servlet.getInitParameter("root-package");
    // Used as the prefix of every bean class name.
    if (pkg == null)
      return "com.galvetix";
    return pkg;
  }

  /**
   * 初期化関数。指定のBeanを用いて処理を行う。
   */
  public boolean initJsp(String beanName, HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // Entry point for code that already holds a Bean instance instead of having createBean make
    // one; static setup runs first if needed.
    initStatic(servlet);

    // 自分自身を初期化する
    setBeanName(beanName);
    this.servlet = servlet;
    this.request = request;
    this.response = response;
    // Reuses the map left by startBean when there is one; otherwise it parses the request and
    // stores the result, so later beans on the same request share it.
    hashParams = (HashMap) this.request.getAttribute(PARAM_KEY);
    if (hashParams == null) {
      hashParams = ParamUtil.createRequestHashMap(request, getEncode(servlet), paramToFile);
      request.setAttribute(PARAM_KEY, hashParams);
    }

    // default init
    init();
    if (false == checkAuth()) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return false;
    }

    // Runs execMain only: unlike execute, it neither stores this bean under BEAN_KEY nor forwards
    // to a JSP, and the boolean goes back to the caller.
    return execMain();
  }

  public static String getResourceName(String fullPackageName, String ext) {
    // Dots become slashes and the extension is added: ("user.Login", "jsp") gives
    // "user/Login.jsp"; a null or empty extension returns the name unchanged.
    if (ext != null && ext.length() > 0)
      return StringUtil.replace(fullPackageName, ".", "/") + "." + ext;
    return fullPackageName;
  }

  public String getResourceName(String ext) {
    return getResourceName(strBeanName, ext);
  }

  public void setSessionValue(String key, Object value) {
    // getSession creates a session when none exists, so these calls can start one; they do nothing
    // only when there is no request.
    HttpSession sess = getSession();
    if (sess == null)
      return;
    sess.setAttribute(key, value);
  }

  public Object getSessionValue(String key) {
    HttpSession sess = getSession();
    if (sess == null)
      return null;
    Object value = null;
    return sess.getAttribute(key);
  }

  public void removeSessionValue(String key) {
    HttpSession sess = getSession();
    if (sess == null)
      return;
    sess.removeAttribute(key);
  }

  /** セッションをスタートする */
  public void startSession() throws IOException {
    // A session is created if absent; the returned reference is not used.
    HttpSession sess = request.getSession(true);
  }

  /**
   * 認証をおこなう。このクラスではGETメソッドが許可されていない限り、GETメソッドの認証はNGになる。<br>
   * それ以外の場合はOK。サブクラスで詳細な認証を行う。
   */
  public boolean checkAuth() throws IOException {
    //getメソッドは許可しない
    if (!bGetAllowed && "get".equalsIgnoreCase(request.getMethod())) {
      // Reached only when GET has been turned off with setGetMethod(false); the method name is
      // compared ignoring case, and an override that skips this method loses the check.
      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug("checkAuth() GET ACTION NOT ALLOW!! AUTH ERROR.");
      }
      return false;
    }
    return true;
  }

  /** セッションを取得 */
  protected HttpSession getSession() {
    HttpServletRequest req = getRequest();
    if (req == null)
      return null;
    // Passing true creates a session when none exists.
    return req.getSession(true);
  }

  /** Beanを取得する。 **/
  public static Bean getBean(HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException {
    // execute stores the bean here before forwarding, so a JSP reached any other way gets a 403
    // and null.
    Bean bean = (Bean) request.getAttribute(BEAN_KEY);
    if (bean == null) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return null;
    }
    return bean;
  }

  public FileData getFileDataParam(String paramName, FileData defValue) {
    // Returns the default both when the parameter is absent and when it holds something other than
    // FileData, such as a String[] value.
    Object fd = hashParams.get(paramName);
    if (fd == null)
      return defValue;
    if (fd instanceof FileData)
      return (FileData) fd;
    if (Dump.out.isDebugEnabled()) {
      Dump.out.debug("param " + paramName + " is not FileData");
    }
    return defValue;
  }

  /** getFileParam */
  public FileData getFileDataParam(String paramName) throws IOException {
    // Unlike the overload with a default, a missing or non-FileData value sends 404 and returns
    // null, after which the response is already committed to the error.
    Object val = hashParams.get(paramName);
    if (val == null) {
      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug("param " + paramName + " not found");
      }
      this.sendError(response.SC_NOT_FOUND);
      return null;
    }
    if (val instanceof FileData) {
      return (FileData) val;
    }
    if (Dump.out.isDebugEnabled()) {
      Dump.out.debug("param " + paramName + " is not FileData");
    }
    this.sendError(response.SC_NOT_FOUND);
    return null;
  }

  /** ParamのString ハッシュを取得する */
  public HashMap getParams() {
    return hashParams;
  }
  
  /** オブジェクトパラメーターをセットする */
  public void setParam(String key, Object val) {
    // Writes into the map shared through the request attribute, so a bean reached later through go
    // sees the change.
    hashParams.put(key, val);
  }
  
  /** パラメーターを削除 */
  public void removeParam(String key) {
    hashParams.remove(key);
  }

  /** getParam */
  public String getParam(String paramName) throws IOException {
    Object val = hashParams.get(paramName);
    // When the value is missing, a 404 is sent and IllegalStateException stops the caller's flow
    // instead of handing it null.
    if (val == null) {
      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug("param " + paramName + " not found");
      }
      this.sendError(response.SC_NOT_FOUND);
      throw new IllegalStateException();
    }
    // A repeated parameter arrives as String[]; the first value wins, so a=1&a=2 gives "1", and
    // the repeat is only logged.
    if (val instanceof String[]) {
      String[] arrParams = (String[]) val;
      if (arrParams.length > 1) {
        if (Dump.out.isDebugEnabled()) {
          Dump.out.debug("!!!!parameter " + paramName + " is duplicated !! " + StringUtil.join(arrParams, ","));
        }
      }
      return arrParams[0];
    } else if (val instanceof String) {
      return (String) val;
    }
    // Any other type, FileData for example, is answered with a 404 and the same exception.
    if (Dump.out.isDebugEnabled()) {
      Dump.out.debug("param " + paramName + " is not string " + ((val != null) ? val.getClass().getName() : "null"));
    }
    this.sendError(response.SC_NOT_FOUND);
    throw new IllegalStateException();
  }

  /** getParam */
  public String getParam(String paramName, String defvalue) {
    // Same conversion as the one-argument version, but absence or a non-string value returns
    // defvalue and nothing is sent.
    Object val = hashParams.get(paramName);
    if (val == null) {
      return defvalue;
    }
    if (val instanceof String[]) {
      String[] arrParams = (String[]) val;
      if (arrParams.length > 1) {
        if (Dump.out.isDebugEnabled()) {
          Dump.out.debug("!!!!parameter " + paramName + " is duplicated !! " + StringUtil.join(arrParams, ","));
        }
      }
      return arrParams[0];
    } else if (val instanceof String) {
      return (String) val;
    }
    if (Dump.out.isDebugEnabled()) {
      Dump.out.debug("param " + paramName + " is not string " + ((val != null) ? val.getClass().getName() : "null"));
    }
    return defvalue;
  }

  /** getParamArray */
  public String[] getArrayParam(String paramName) throws IOException {
    Object val = hashParams.get(paramName);
    if (val == null) {
      if (Dump.out.isDebugEnabled()) {
        Dump.out.debug("param " + paramName + " not found");
      }
      this.sendError(response.SC_NOT_FOUND);
      return null;
    }
    if (val instanceof String[]) {

      // Returns the map's own array, so changes to it show up in the shared parameter map.
      return (String[]) val;
    } else if (val instanceof String) {
      // A single String is wrapped into a one-element array.
      String[] ret = new String[1];
      ret[0] = (String) val;
      return ret;
    }
    if (Dump.out.isDebugEnabled()) {
      Dump.out.debug("param " + paramName + " is not string array " + ((val != null) ? val.getClass().getName() : "null"));
    }
    this.sendError(response.SC_NOT_FOUND);
    return null;
  }

  /** getParamArray */
  public String[] getArrayParam(String paramName, String[] defvalue) {
    // Same rules as the overload above, with defvalue in place of the 404.
    Object val = hashParams.get(paramName);
    if (val == null) {
      return defvalue;
    }
    if (val instanceof String[]) {
      return (String[]) val;
    } else if (val instanceof String) {
      String[] ret = new String[1];
      ret[0] = (String) val;
      return ret;
    }
    if (Dump.out.isDebugEnabled()) {
      Dump.out.debug("param " + paramName + " is not string array " + ((val != null) ? val.getClass().getName() : "null"));
    }
    return defvalue;
  }

  /** Beanを実行する */
  public void execute() throws IOException {

    // Only when execMain returns true is the bean published under BEAN_KEY and the JSP rendered;
    // false leaves the response to the bean, e.g. after sendRedirect.
    if (true == execMain()) {
      request.setAttribute(BEAN_KEY, this);
      display();
    }
  }

  /** 処理の本体。返り値=後に自動でjspによるレンダリングをするかどうか。 */
  protected boolean execMain() throws IOException {
    // Both execute and initJsp call this, so overriding it affects both paths while exec stays the
    // per-bean body.
    return exec();
  }

  /** 処理の本体。返り値=後に自動でjspによるレンダリングをするかどうか。 */
  protected boolean exec() throws IOException {
    // By default no work is done and the JSP is rendered.
    return true;
  }

  /** 処理が正常に終わったときに呼ばれる。 */
  public void display() throws IOException {
    // strJspFileName is set through setJspName in createBean; initJsp sets only the bean name, so
    // there it keeps whatever value it already had.
    forward(servlet, request, response, strJspFileName);
  }

  /** フォーワードする */
  public static void forward(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response,
      String strJspFileName) throws IOException {
    try {
      // next time to jsp
      RequestDispatcher rd = servlet.getServletContext().getRequestDispatcher(strJspFileName);
      // When no dispatcher can be made for the path, the answer is a 404 whose message names the
      // path.
      if (rd == null) {
        Dump.out.error(" jsp ファイルがみつかりません。" + strJspFileName);
        response.sendError(HttpServletResponse.SC_NOT_FOUND,
            "jsp file not found. (" + strJspFileName + ")");
        return;
      }
      rd.forward(request, response);

    } catch (ServletException sexc) {
      Throwable rootCause = sexc;

      // Walks nested ServletExceptions down to the innermost root cause; the loop stops at the
      // first cause that is not a ServletException, which may be null.
      do {
        rootCause = ((ServletException) rootCause).getRootCause();
      } while (rootCause instanceof ServletException);

      Dump.out.error("servlet exception root cause: " + rootCause, rootCause);
      Dump.out.error("servlet exception : " + sexc, sexc);
      // A failed forward is answered as 404, not 500.
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "forward failed (" + strJspFileName + ")");
    } catch (IOException ioexc) {
      Dump.out.error("IO exception : ", ioexc);
      // IO errors are logged and rethrown to the caller.
      throw ioexc;
    }
  }

  /**
   * リクエスト中にクッキーを取得する。
   */
  public Cookie[] getCookies() {
    // The servlet API returns null when the request carries no cookies.
    return getRequest().getCookies();
  }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      // Turns the checked exception into an Error that keeps it as the cause, so static setup does
      // not have to declare it.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }

  /**
   * Declares no members of its own; it only inherits the constants and methods of
   * HttpServletResponse.
   */
  public interface Err extends HttpServletResponse {
  };

}
