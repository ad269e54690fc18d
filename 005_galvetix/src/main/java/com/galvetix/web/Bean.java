/*
 * Routes each servlet request to a Bean subclass picked by name, then runs that bean's lifecycle.
 * startBean first runs the static setup once. That setup loads paths, log4j settings,
 * init.properties and the param-to-file names. Then startBean either hands the request to a bean
 * mapped from its content type, or parses the parameters into a map stored under PARAM_KEY and
 * takes the bean name from the "bean" parameter or the default. createBean loads and wires the
 * class; go then calls init, checkAuth and execute, and execute runs exec and forwards to the
 * bean's JSP. All instances share the static properties, paths and class loader set by initStatic.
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

import org.apache.log4j.Category;

/**
 * Base for request handlers: subclasses override init, checkAuth, exec or display, and each
 * instance serves one request because it holds that request's servlet, request, response and
 * parameter map.
 */
public class Bean
{
    /**
     * Guarded by the lock on cachedClass and set before the path and logging setup, so later calls
     * return early even if that setup fails.
     */
    private static boolean bInitStatic = false;
    private static boolean bInit = false;
    /**
     * Replaced by setBeanName in createBean and initJsp, and used as the JSP source name in
     * getResourceName(String).
     */
    protected String strBeanName = "Bean";
    /**
     * Stays null until setJspName runs; display forwards to this path.
     */
    protected String strJspFileName = null;
    /**
     * Read only by checkAuth; init runs before checkAuth on every path, so a subclass that calls
     * setGetMethod(false) in init already affects the same request.
     */
    protected boolean bGetAllowed = true; // GETメソッドを許すか許さないか

    /**
     * Request attribute under which execute stores the bean, so a JSP reached by forward can fetch
     * it through getBean.
     */
    protected static String BEAN_KEY = "^^^BEAN^^KEY^^^^";
    /**
     * Request attribute holding the parsed parameter map, so a later go or initJsp on the same
     * request reuses it instead of parsing again.
     */
    protected static String PARAM_KEY = "^^^^^^PARAM_KEY^^^^^^";
    protected final static String PARAM_NAME_BEAN = "bean";

    /**
     * Request attribute set by go(String) to the calling bean's name and read back by
     * getSourceBeanName in the target bean.
     */
    protected static final String DISPATCH_SOURCE_KEY = "^^^^DISPATCH_SOURCE_KEY^^^^^^^";

    /**
     * Filled once from WEB-INF/work/init.properties and shared by every bean; getProperties hands
     * out a clone, but setProperty writes here directly.
     */
    private static Properties propBean = new Properties();
    private HttpServlet servlet;
    private HttpServletRequest request;
    private HttpServletResponse response;

    /**
     * The getters below accept String[], String or FileData values; any other type makes them log
     * and fall back or send 404.
     */
    private HashMap hashParams; // perform requestParams

    /**
     * Null until initStatic assigns the category from com.galvetix.util.Dump.
     */
    public static Category out = null;

    /**
     * The web application's real path with forward slashes, or "/" when the container reports an
     * empty path.
     */
    private static String strRootAbsolutePath;
    /**
     * Root path plus "/WEB-INF/work"; init.properties and log4j.properties are read from here.
     */
    private static String strWorkAbsolutePath;
    /**
     * The servlet's class; its class loader loads bean classes, resources and the static field
     * settings.
     */
    private static Class loaderClass;

    /**
     * Names from the "param-tofile" init parameter, passed to every ParamUtil.createRequestHashMap
     * call.
     */
    public static Set paramToFile = new HashSet();

    /**
     * Hook for subclasses. In go and initJsp it runs after hashParams is assigned; in
     * actionMimeBean it runs before.
     */
    protected void init()
    {
        // 必要ならばオーバーライド
    }

    /**
     * Every entry point calls this, but only the first caller does the work. Order matters:
     * loaderClass must be set before initPath, and initPath must run before logging setup because
     * it sets workPath.
     */
    public static void initStatic(final HttpServlet servlet)
    {
        // The lock object is Bean's Class object; concurrent first calls may both assign it, but
        // they resolve the same class.
        if (Bean.cachedClass == null) Bean.cachedClass = Bean.classForName("com.galvetix.web.Bean");
        synchronized (Bean.cachedClass)
        {
            if (Bean.bInitStatic == true) return; // すでに初期化済み
            // Must precede initPath, which passes this class's loader to
            // ReflectUtil.setStaticField.
            Bean.loaderClass = servlet.getClass();

            Bean.bInitStatic = true;

            initPath(servlet);
            // Depends on workPath, which initPath has just computed.
            com.galvetix.util.Dump.load(Bean.workPath() + "/log4j.properties", Bean.workPath(),loaderClass.getClassLoader());
            out = com.galvetix.util.Dump.getCategory();

            final String strParamToFile = servlet.getInitParameter ("param-tofile");
            // The comma-separated list is split with StringUtil.separateToArrayWithTrim, and each
            // element becomes one name in paramToFile.
            final String [] strParamFile = StringUtil.separateToArrayWithTrim
                    (strParamToFile, ",");
            for (int i = 0; i < strParamFile.length; i++)
                paramToFile.add (strParamFile [i]);
        }
    }

    public static String nihongoTest()
    {
        return "日本語テスト\u2015\u30fc\uff0d\u3231\uff5e";
    }

    public static String rootPath()
    {
        return strRootAbsolutePath;
    }

    public static String workPath()
    {
        return strWorkAbsolutePath;
    }


    /**
     * Uses the "request-encode" init parameter, defaulting to Shift_JIS when it is absent.
     */
    private static String getEncode(final HttpServlet servlet)
    {
        String ret = servlet.getInitParameter ("request-encode");
        if (ret == null)
            ret = "Shift_JIS";
        return ret;
    }

    /**
     * Needs the servlet field, so it only works after createBean or initJsp has wired the bean.
     */
    public String getEncode()
    {
        return getEncode(servlet);
    }

    public void dumpParams()
    {
        if (Dump.out.isDebugEnabled())
            Dump.out.debug(ParamUtil.hashParamToString(getParams(), getEncode()));
    }

    /**
     * mimetype -> beanname
     */
    private static String getMimeBeanName(final HttpServlet servlet, final String mimetype)
    {
        if (Dump.out.isDebugEnabled())
            Dump.out.debug("mimetype " + mimetype);
        // The key is built from the full Content-Type header. For example, "multipart/form-data;
        // boundary=xyz" looks up "mime-bean:multipart/form-data; boundary=xyz", so the init
        // parameter must match the header text exactly.
        return servlet.getInitParameter("mime-bean:" + mimetype);
    }

    /**
     * 　jspファイルが存在するルート。ルートは／字で始まり／字で終わる。
     *   context-path から始まりです。  例  "/jsp/" 　（中に封入されるパスは"/"までで終わっています）
     */
    public static String jspRelativePath(final HttpServlet servlet)
    {
        String strJspRoot = servlet.getInitParameter("jsp-root");
        if (strJspRoot == null)
            strJspRoot = "/jsp/";

        // For example, "jsp" becomes "/jsp/" and "pages/x" becomes "/pages/x/" once both slashes
        // are added.
        if (strJspRoot.startsWith("/") == false)
            strJspRoot = "/" + strJspRoot;

        if (strJspRoot.endsWith("/") == false)
            strJspRoot = strJspRoot + "/";

        return strJspRoot;
    }

    private static void initPath(final HttpServlet servlet)
    {
        strRootAbsolutePath = servlet.getServletConfig().getServletContext().getRealPath("");
        // getRealPath("") が空文字を返した場合は "/" として扱う
        if (0 == strRootAbsolutePath.length()) strRootAbsolutePath = "/";
        // For example, C:\web\app becomes C:/web/app, and the work path becomes
        // C:/web/app/WEB-INF/work.
        strRootAbsolutePath = StringUtil.replace(strRootAbsolutePath, "\\", "/"); // for Windows,
        strRootAbsolutePath = StringUtil.replace(strRootAbsolutePath, "//", "/"); // for Windows,

        // work dir
        strWorkAbsolutePath = strRootAbsolutePath + "/WEB-INF/work";

        FileInputStream ifs = null;
        try
        {
            //work ディレクトリ内のinit.propertiesの読み込み
            ifs = new FileInputStream (strWorkAbsolutePath +
                "/init.properties");
            // Loads into the shared propBean, which initStatic reaches only once.
            propBean.load (ifs);

            String strPath = StringUtil.replace(strWorkAbsolutePath, "\\", "/"); // for Windows
            // Runs before putAll and setStaticField, so both receive the values after the
            // %WORK_PATH% handling.
            Util.replaceValueString (propBean, "%WORK_PATH%", strPath);
            // 置換後の値を putAll メソッドにてSystemPropertiesに一括登録
            System.getProperties().putAll (propBean);
			// Passes the same properties and the servlet's class loader to
			// ReflectUtil.setStaticField.
			ReflectUtil.setStaticField(propBean, loaderClass.getClassLoader(), true);
        }
        catch (Exception ex)
        {
            // Any failure, a missing init.properties included, is only printed. The paths stay set
            // and propBean keeps whatever it loaded.
            ex.printStackTrace();
        }
        finally
        {
            // ifs is still null here if the file could not be opened.
            IOUtil.close (ifs);
        }
    }

    // BeanNameは、Java クラスの名前
    public void setBeanName(final String strName)
    {
        strBeanName = strName;
    } // setBeanName

    public void setJspName(final String beanName)
    {
        // For example, bean "admin.Login" with the default jsp-root gives "/jsp/admin/Login.jsp".
        strJspFileName = jspRelativePath(getServlet()) +
                getResourceName(beanName, "jsp");
    } // setJspName

    // Bean プロパティに書き込み
    public static void setProperty(final String strKey, final String strValue)
    {
        // Changes only propBean; the copy already placed in the system properties during initPath
        // is not updated.
        propBean.setProperty(strKey, strValue);
    } // setProperty

	public static Properties getProperties()
	{
		// Callers get a separate table, so their changes do not reach the shared propBean.
		return (Properties)propBean.clone();
	}

    // Bean プロパティから読み込み
    public static String getProperty(final String strKey)
    {
        return propBean.getProperty(strKey);
    } // getProperty

    public Properties getResourceProperties(final String resourceName) throws IOException
    {
        InputStream ins = null;
        try
        {
            // Resolved through the servlet's class loader; a missing resource or a failed load
            // both give null rather than an exception.
            ins = loaderClass.getClassLoader().getResourceAsStream (resourceName);
            if (ins == null) return null;
            final Properties p = new Properties ();
            p.load (ins);
            ins.close ();
            return p;
        }
        catch (final IOException ignored)
        {
            return null;
        }
        finally
        {
            IOUtil.close (ins);
        }
    } // getResourceProperties

    // Error Page を返す。サーブレット内ではこのメソッドを使い Error Page を返ししましょう！
    public void sendError(final int iStatus, final String strMessage) throws IOException
    {
        response.sendError(iStatus, strMessage);
    } // sendError

    public void sendError(final int iStatus) throws IOException
    {
        response.sendError(iStatus);
    }   // sendError

    public HttpServlet getServlet()
    {
        return (this.servlet);
    }

    public HttpServletRequest getRequest()
    {
        return (this.request);
    }

    public HttpServletResponse getResponse()
    {
        return (this.response);
    }

    public PrintWriter getWriter() throws IOException
    {
        return (this.response.getWriter());
    }

    public OutputStream getOutputStream() throws IOException
    {
        return (this.response.getOutputStream());
    }

    // GETメソッドを許すか否か（デフォルトはtrue）
    protected void setGetMethod(final boolean flag)
    {
        this.bGetAllowed = flag;
    }

    public String getBeanName()
    {
        return strBeanName;
    }

    /**
     * The class name is root-package plus "." plus beanName. For example, with no root-package,
     * "admin.Login" becomes com.galvetix.admin.Login. Any Throwable during lookup or creation is
     * logged and turned into null.
     */
    protected static Bean createBean(
            final String beanName,
            final HttpServlet servlet,
            final HttpServletRequest request,
            final HttpServletResponse response)
    {
        try
        {
            final String packageName = getPackage (servlet);
            Bean bean = null;
            if (beanName != null)
            {
                final String className = packageName + "." + beanName;
                // initialize is false, so the class's static initializers do not run before it is
                // confirmed to be a Bean subclass.
                final Class beanClass = Class.forName
                        (className, false, loaderClass.getClassLoader());
                if (false == Bean.class.isAssignableFrom(beanClass))
                {
                    Dump.out.error("not a bean class:" + beanName);
                    return null;
                }
                // Beans.instantiate uses the same class loader as the lookup above.
                bean = (Bean) Beans.instantiate
                        (loaderClass.getClassLoader(), className);
            }

            if (bean != null)
            {
                // The fields are assigned only after construction, so a subclass constructor
                // cannot use them; init is the first hook that can.
                bean.servlet = servlet;
                bean.request = request;
                bean.response = response;
                bean.setBeanName(beanName);
                bean.setJspName(beanName);
            }
            else
            {
                Dump.out.error("initiatiate return  bean:" + beanName + "=null");
            }

            return bean;
        }
        catch (final Throwable e)
        {
            Dump.out.error("bean create failed " + beanName, e);
            return null;
        }
    }

    /**
     * Dispatches to another bean on the same request and response; the target reloads the
     * parameter map from PARAM_KEY and can read this bean's name through getSourceBeanName.
     */
    protected void go(final String beanName) throws IOException
    {
        this.request.setAttribute (DISPATCH_SOURCE_KEY, this.strBeanName);
        go(beanName, this.servlet, this.request, this.response);
    }

    protected String getSourceBeanName()
    {
        return (String)this.request.getAttribute (DISPATCH_SOURCE_KEY);
    }

    private static void go(
            String beanName,
            final HttpServlet servlet,
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws IOException
    {
        // beanNameがなければデフォルトのBeanを使う
        if (beanName == null)
        {
            // Uses the "default-bean" init parameter when the request named no bean.
            beanName = getDefaultBean(servlet);
        }

        final Bean bean = createBean(beanName, servlet, request, response);
        if (bean != null)
        {
            // startBean sets this attribute before calling go, so the same map is shared with the
            // bean that called go(String).
            bean.hashParams = (HashMap) request.getAttribute(PARAM_KEY);
            bean.init();
            // A false result sends 403, and exec never runs.
            if (false == bean.checkAuth())
            {
                response.sendError(403);
                return;
            }
            if (Dump.out.isDebugEnabled())
                Dump.out.debug("■■■■■ execBean Bean Created. beanname=" + beanName);

            bean.execute();
        }
        else
        {
            Dump.out.error(" can not create bean " + beanName);
            // When the bean cannot be created, the JSP derived from the name is forwarded to
            // directly, with no bean stored under BEAN_KEY.
            forward(servlet, request, response,
                    jspRelativePath(servlet) + getResourceName(beanName, "jsp"));
        }
    }

    /**
     * Entry point for every request coming through the servlet.
     */
    public static void startBean(
        final HttpServlet servlet,
        final HttpServletRequest request,
        final HttpServletResponse response)
        throws IOException, ServletException
    {
        initStatic(servlet);

        String mimetype = request.getContentType();

        if (null != mimetype)
        {
            String mimeBeanName = getMimeBeanName(servlet, mimetype);
            // An empty mapping counts as no mapping, and the request falls through to normal
            // parameter parsing.
            if (null != mimeBeanName && mimeBeanName.length() > 0)
            {
                /* 一応チェックしておく */
                actionMimeBean(mimeBeanName, servlet, request, response);
                // On this path the parameters are never parsed, and PARAM_KEY is not set by
                // startBean.
                return;
            }
            /* else normal access */
        }

        final HashMap hashParams =
            ParamUtil.createRequestHashMap (request, getEncode(servlet), paramToFile);

        String beanName = null;

        Object objBean = hashParams.get(PARAM_NAME_BEAN);
        if (null != objBean)
        {
            // The map value is read as a String[], and only the first element names the bean; for
            // example, ?bean=a&bean=b selects "a".
            String [] names = (String [])objBean;
            if (names.length > 0)
                beanName = names [0];
        }

        // Stored before go so the bean and any JSP or bean reached later on this request share one
        // map.
        request.setAttribute(PARAM_KEY, hashParams);
        go(beanName, servlet, request, response);
    }

    /**
     * Unlike go, a bean that cannot be created gives 404 rather than a forward to a JSP, and
     * hashParams is read only after init and checkAuth.
     */
    public static void actionMimeBean
        (final String beanName,
        final HttpServlet servlet,
        final HttpServletRequest request,
        final HttpServletResponse response)
        throws IOException, ServletException
    {
        Bean bean = null;
        if (beanName != null)
            bean = createBean(beanName, servlet, request, response);
        if (null == bean)
        {
            response.sendError(404);
            return;
        }

        bean.init();
        if (false == bean.checkAuth())
        {
            response.sendError(403);
            return;
        }
        if (Dump.out.isDebugEnabled())
            Dump.out.debug("■■■■■ execBean Bean Created. beanname=" + beanName);
        bean.hashParams = (HashMap)
            request.getAttribute(PARAM_KEY);

        bean.execute();
    }

    private static String getDefaultBean(final HttpServlet servlet)
    {
        return servlet.getInitParameter ("default-bean");
    }

    private static String getPackage(final HttpServlet servlet)
    {
        final String packageName = servlet.getInitParameter("root-package");
        if (packageName == null)
        {
            // Used when no "root-package" init parameter is set.
            return "com.galvetix";
        }
        return packageName;
    }

    /**
     * Entry point for a JSP that acts as its own bean. It parses the parameters only if no map is
     * stored yet, and it does not set the JSP name or call display. It returns exec's result, or
     * false after sending 403.
     */
    public boolean initJsp(final String beanName,
              final HttpServlet servlet,
              final HttpServletRequest request,
              final HttpServletResponse response)
        throws IOException, ServletException
    {
        initStatic(servlet);

        setBeanName(beanName);

        this.servlet = servlet;
        this.request = request;
        this.response = response;

        hashParams = (HashMap) this.request.getAttribute (PARAM_KEY);
        if (hashParams == null)
        {
            hashParams = ParamUtil.createRequestHashMap
                    (this.request, getEncode (servlet), paramToFile);
            this.request.setAttribute (PARAM_KEY, hashParams);
        }

        init();
        if (false == checkAuth())
        {
            response.sendError(403);
            return false;
        }

        return exec();
    }

    public static String getResourceName(
            final String beanName,
            final String suffix)
    {
        // For example, ("admin.Login", "jsp") gives "admin/Login.jsp"; a null or empty suffix
        // returns the name unchanged.
        if (suffix != null && suffix.length() > 0)
            return StringUtil.replace (beanName, ".", "/") + "." + suffix;
        else
            return beanName;
    } // getResourceName

    public String getResourceName(final String suffix)
    {
        return getResourceName (strBeanName, suffix);
    }

    // Sessionにバインドする
    public void setSessionValue(final String strKey, final Object val)
    {
        getSession().setAttribute(strKey, val);
    }

    public Object getSessionValue(final String strKey)
    {
        Object obj = null;
        obj = getSession().getAttribute(strKey);
        return (obj);
    }

    public void removeSessionValue(final String strKey)
    {
        getSession().removeAttribute(strKey);
    }

    /**
     * セッションをはじめるようにするメソッド
     * @exception IOException
     */
    public void startSession() throws IOException
    {
        // Creates a session if none exists; an existing one is kept.
        request.getSession(true);
    }

    /**
     * この関数をオーバーライドすれば認証ができるようになります
     * @return 認証okならtrue
     * @exception IOException
     */
    public boolean checkAuth() throws IOException
    {
        // The only rule here is the GET check, so an override that skips calling this method also
        // drops that check.
        if (bGetAllowed == false)
        {
            if ("get".equalsIgnoreCase(request.getMethod()))
            {
                // getからのアクセスだと
                if (Dump.out.isDebugEnabled())
                    Dump.out.debug("checkAuth() GET ACTION NOT ALLOW!! AUTH ERROR.");
                return false;
            }
        }
        return (true);
    }

    /**
     * サーブレットセッションを取得します。
     * @return サーブレットセッション
     */
    protected HttpSession getSession()
    {
        // Passing true creates a session on first use, so even reading or removing a session value
        // starts one.
        return (getRequest().getSession(true));
    }


    // Bean からほかのBeanを参照する場合の呼び方。
    // execute() で setAttribute で保存してから display() -> forward() へ
    // jsp からは forward 後にこのメソッドで Bean を取得する
    public static Bean getBean(
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws ServletException, IOException
    {
        // execute sets this attribute only when exec returned true.
        final Bean bean = (Bean)request.getAttribute (Bean.BEAN_KEY);

        // 見つからなかったらエラーを返す
        if (bean == null)
        {
            // The 403 is already sent when null is returned, so the caller must stop without
            // writing more output.
            response.sendError(403);
            return (null);
        }
        else
        {
            return bean;
        }
    }

    public FileData getFileDataParam
        (final String paramName, final FileData def)
    {
        Object obj = hashParams.get(paramName);
        // Never sends an error: an absent value or one of another type gives def.
        if (obj == null) return def;
        if (obj instanceof FileData)
            return (FileData)obj;
        else
            if (Dump.out.isDebugEnabled())
                Dump.out.debug("param " + paramName + " is not FileData");
        return def;
    } // getFileDataParam


    public FileData getFileDataParam(final String paramName)
            throws IOException
    {
        Object obj = hashParams.get(paramName);
        if (obj == null)
        {
            if (Dump.out.isDebugEnabled())
                Dump.out.debug("param " + paramName + " not found");
            // Sends 404 and returns null, so the caller must stop handling the request.
            sendError(404);
            return null;
        }
        else if (obj instanceof FileData)
        {
            return (FileData)obj;
        }
        else
        {
            if (Dump.out.isDebugEnabled())
                Dump.out.debug("param " + paramName + " is not FileData");
            sendError(404);
            return null;
        }
    } // getFileDataParam

    // メソッドにフォワードするパラメータ類のインターフェイス
    // すべてここに入っている tokenも!!
    public HashMap getParams()
    {
        // Returns the shared map itself, so changes made through setParam or removeParam are seen
        // by every later bean and JSP on this request.
        return this.hashParams;
    }

    public void setParam(final String key, final Object val)
    {
        this.hashParams.put(key, val);
    }

    public void removeParam(final String key)
    {
        this.hashParams.remove(key);
    }

    /**
     * Strict variant: an absent or non-string value sends 404 and returns null. For String[]
     * values the first element wins; for example, ["a", "b"] returns "a" and logs the duplicate at
     * debug level.
     */
    public String getParam(final String paramName)
            throws IOException
    {
        final Object obj = hashParams.get(paramName);
        if (obj == null)
        {
            if (Dump.out.isDebugEnabled())
                Dump.out.debug("param " + paramName + " not found");
            sendError(404);
            return null;
        }
        else if (obj instanceof String[])
        {
            final String[] s = (String[])obj;
            if (s.length > 1 && Dump.out.isDebugEnabled())
                Dump.out.debug("!!!!parameter " +
                                   paramName + " is duplicated !! " +
                                   StringUtil.join (s, ","));

            return s[0];
        }
        else if (obj instanceof String)
        {
            return (String)obj;
        }
        else
        {
            if (Dump.out.isDebugEnabled())
                Dump.out.debug("param " + paramName + " is not string " +
                               ((obj != null) ? obj.getClass().getName() :
                                    "null"));
            sendError(404);
            return null;
        }
    } // getParam

    /**
     * Lenient variant: behaves like the strict one for strings but returns def instead of sending
     * an error.
     */
    public String getParam(
            final String paramName, final String def)
    {
        final Object obj = hashParams.get(paramName);
        if (obj == null)
        {
            return def;
        }
        else if (obj instanceof String[])
        {
            final String[] s = (String[])obj;
            if (s.length > 1 && Dump.out.isDebugEnabled())
                Dump.out.debug("!!!!parameter " +
                                   paramName + " is duplicated !! " +
                                   StringUtil.join (s, ","));

            return s[0];
        }
        else if (obj instanceof String)
        {
            return (String)obj;
        }
        else
        {
            if (Dump.out.isDebugEnabled())
                Dump.out.debug("param " + paramName + " is not string " +
                               ((obj != null) ? obj.getClass().getName() :
                                    "null"));
        }
        return def;
    } // getParam

    // for param array
    public String[] getArrayParam(final String paramName)
            throws IOException
    {
        final Object obj = hashParams.get(paramName);
        if (obj == null)
        {
            if (Dump.out.isDebugEnabled())
                Dump.out.debug("param " + paramName + " not found");
            sendError(404);
            return null;
        }
        else if (obj instanceof String[])
        {
            return (String[])obj;
        }
        else if (obj instanceof String)
        {
            return new String[] {(String)obj};
        }
        else
        {
            if (Dump.out.isDebugEnabled())
                Dump.out.debug("param " + paramName + " is not string array " +
                               ((obj != null) ? obj.getClass().getName() :
                                    "null"));
            sendError(404);
            return null;
        }
    } // getArrayParam

    /**
     * Lenient variant of getArrayParam: returns def where the strict one sends 404.
     */
    public String[] getArrayParam
            (final String paramName, final String[] def)
    {
        final Object obj = hashParams.get(paramName);
        if (obj == null)
        {
            return def;
        }
        else if (obj instanceof String[])
        {
            return (String[])obj;
        }
        else if (obj instanceof String)
        {
            return new String[] {(String)obj};
        }
        else
        {
            if (Dump.out.isDebugEnabled())
                Dump.out.debug("param " + paramName + " is not string array " +
                               ((obj != null) ? obj.getClass().getName() :
                                    "null"));
        }
        return def;
    } // getArrayParam

    public void execute() throws IOException
    {
        // When exec returns false, nothing more is done here, so the response is whatever exec
        // produced.
        if (true == exec())
        {
            // Stored before display so the forwarded JSP can fetch this bean through getBean.
            request.setAttribute(BEAN_KEY, this);
            display();
        }
    }

    // メインのロジックを組むところとか
    protected boolean exec() throws IOException
    {
        // オーバーライドする
        return true;
    }

    public void display() throws IOException
    {
        // Forwards to strJspFileName, which createBean set from the bean name; subclasses may
        // override to send output elsewhere.
        forward(servlet, request, response, strJspFileName);
    }
    /**
     * Declares no members of its own beyond HttpServletResponse.
     */
    public interface Err extends HttpServletResponse
    {

    }

    // servlet.forwardを安全にするためのメソッド。（例外処理をしっかりする）
    public static void forward (
            final HttpServlet servlet,
            final HttpServletRequest request,
            final HttpServletResponse response,
            final String strJsp)
            throws IOException
    {
        try
        {

            final RequestDispatcher rd = servlet.getServletContext().getRequestDispatcher(strJsp);

            // A path the context cannot resolve gives 404 with the path in the message rather than
            // an exception.
            if (rd == null)
            {
                Dump.out.error(" jspファイルがみつかりません。" + strJsp);
                response.sendError
                    (HttpServletResponse.SC_NOT_FOUND, "jsp file not found. (" + strJsp + ")");
                return;
            }
            rd.forward (request, response);
        }
        catch (final ServletException e)
        {
            Throwable cause = e;
            // Follows getRootCause while the cause is still a ServletException. For example,
            // ServletException(ServletException(NullPointerException)) ends at the
            // NullPointerException; a null root cause also ends the loop.
            do
                cause = ((ServletException)cause).getRootCause ();
            while (cause instanceof ServletException);
            Dump.out.error("servlet exception root cause: " + cause, cause);
            Dump.out.error("servlet exception : " + e, e);
            // Failures inside the forwarded JSP are reported to the client as 404, with the
            // details only in the log.
            response.sendError (
                HttpServletResponse.SC_NOT_FOUND,
                "forward failed (" + strJsp + ")");
        }
        catch (final IOException e)
        {
            Dump.out.error("IO exception : ", e);
            // IOExceptions are logged and passed on unchanged to the caller.
            throw e;
        }
    } // forward

    public Cookie[] getCookies()
    {
        return getRequest().getCookies();
    } // getCookies

    /**
     * Lazily filled with Bean's Class object and used as the lock in initStatic.
     */
    static Class cachedClass;
    /**
     * Turns ClassNotFoundException into a NoClassDefFoundError carrying it as the cause; any other
     * Throwable is rethrown as is through rethrow.
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException e) {
            NoClassDefFoundError target = new NoClassDefFoundError();
            target.initCause(e);
            throw target;
        }
        catch (final Throwable t) {
            throw rethrow(t);
        }
    }
    private static <E extends Throwable> RuntimeException rethrow(final Throwable throwable)
        throws E 
    {
        // The cast to the erased type variable E is not checked at run time, so the original
        // throwable, even a checked one, is thrown unchanged. The RuntimeException return type
        // only lets callers write "throw rethrow(t)".
        throw (E)throwable;
    }
    

} // Bean
