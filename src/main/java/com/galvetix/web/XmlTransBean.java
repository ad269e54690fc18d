/*
 * Answers XML requests by calling a method named in the request on a class named in the request.
 * execute parses the body and loads the class named by the root element's cls attribute; the class
 * must implement XmlTransServer, and execute creates and initialises an instance. It then picks a
 * public method whose name equals the act attribute and whose parameter count equals the number of
 * child elements, converting each child with ObjectGenerator. The result is written back as raw
 * bytes or as a transobj document with children p1, p2 and so on. Other failures call sendError
 * with 404 or 500, and IOExceptions propagate. responseParams and the response overloads build the
 * same transobj shape.
 */
package com.galvetix.web;

import com.galvetix.util.GenericException;
import com.galvetix.util.IOUtil;
import com.galvetix.xml.DOMUtil;
import com.galvetix.xml.sds.ObjectGenerator;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlTransBean extends Bean {
    /**
     * Shared by all instances. When true, request and response XML is logged at debug level, and
     * responseDocument also writes a copy under workPath().
     */
    public static boolean DEBUG = false;
    private static boolean bInit = false;

    private static synchronized void initApp() {
        if (bInit) {
            return;
        }
        bInit = true;
    }

    public void init() {
        initApp();

        super.init();
    }


    /**
     * Handles one request; the request input stream goes to IOUtil.close in finally whatever the
     * outcome.
     */
    public void execute() throws IOException {
        HttpServletRequest req = getRequest();
        ServletInputStream is = null;

        try {
            is = req.getInputStream();
            Document doc = DOMUtil.getDocument(is);

            if (DEBUG) {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                DOMUtil.writeToOutputStream(doc, bao, "utf-8", true);

                if (Dump.out.isDebugEnabled()) Dump.out.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                if (Dump.out.isDebugEnabled()) Dump.out.debug("" + new String(bao.toByteArray(), "UTF8"));

            }

            Element transobj = doc.getDocumentElement();
            String cls = transobj.getAttribute("cls");
            ObjectGenerator og = new ObjectGenerator();
            // Passing false loads the class without running its static initialisers; they run at
            // newInstance, after the type check.
            Class serviceCls = Class.forName(cls, false, XmlTransBean.class.getClassLoader());
            XmlTransServer service = null;

            // A class that does not implement XmlTransServer is never instantiated; sendError is
            // called with 404 instead.
            if (XmlTransServer.class.isAssignableFrom(serviceCls)) {
                // Needs an accessible no-argument constructor; otherwise newInstance throws, and
                // the generic handler below calls sendError with 500.
                service = (XmlTransServer)serviceCls.newInstance();
                service.init(this);
            } else {
                if (Dump.out.isDebugEnabled()) Dump.out.debug(new StringBuffer().append(cls).append(" is not a XmlTransServer.").toString());

                sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            String act = transobj.getAttribute("act");

            // DOM getAttribute returns an empty string for a missing attribute, so a request
            // without act selects the method named action.
            if ((act == null) || (act.length() == 0)) {
                act = "action";
            }

            Element[] arr = DOMUtil.getChildElements(transobj);
            // getMethods lists public methods, including inherited ones, and methods declared by
            // Object are skipped. Overloads are told apart only by parameter count, and getMethods
            // returns methods in no particular order.
            Method[] methods = serviceCls.getMethods();
            int cnt = methods.length;
            boolean bHaveMethod = false;

            for (int i = 0; i < cnt; i++) {
                Method method = methods[i];

                if (method.getDeclaringClass() == Object.class) {
                    continue;
                }

                if (method.getName().equals(act)) {
                    bHaveMethod = true;

                    Class[] paramCls = method.getParameterTypes();
                    // For example, act="save" with three child elements matches save(A, B, C), and
                    // the i-th child becomes the i-th argument through fromXML with that
                    // parameter's type.
                    if (paramCls.length == arr.length) {
                        Object[] params = new Object[arr.length];

                        for (int j = 0; j < arr.length; j++) {
                            params[j] = og.fromXML(paramCls[j], arr[j]);
                        }


                        // Exceptions thrown by the service arrive wrapped in
                        // InvocationTargetException and are handled in the first catch below.
                        Object retObj = method.invoke(service, params);

                        // A byte[] result is sent unchanged, and an Object[] becomes p1..pn; any
                        // other result, null included, yields an empty transobj.
                        if (retObj instanceof byte[]) {
                            responseByteArray((byte[])retObj);
                        } else if (retObj instanceof Object[]) {
                            responseParams((Object[])retObj, this);
                        } else {
                            responseParams(new Object[0], this);
                        }

                        return;
                    }
                }
            }

            // Both cases call sendError with 404; the debug log tells a missing method apart from
            // a count mismatch.
            if (bHaveMethod) {
                if (Dump.out.isDebugEnabled()) Dump.out.debug(new StringBuffer().append(cls).append(".").append(act).append(" is found. But param count was not correct").toString());
            } else {
                if (Dump.out.isDebugEnabled()) Dump.out.debug(new StringBuffer().append(cls).append(".").append(act).append(" is not found.").toString());
            }

            sendError(HttpServletResponse.SC_NOT_FOUND);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();

            if (Dump.out.isDebugEnabled()) Dump.out.debug("", cause);

            if (cause instanceof IOException) {
                throw (IOException)cause;
            }

            sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (IOException e) {
            if (Dump.out.isDebugEnabled()) Dump.out.debug("", e);

            throw e;
        } catch (Exception e) {
            if (Dump.out.isDebugEnabled()) Dump.out.debug("", e);

            sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            IOUtil.close(is);
        }
    }

    /**
     * Gives ObjectGenerator a type even for null, which is passed as Object.class.
     */
    private static Class getClass(Object value) {
        if (value == null) {
            return Object.class;
        }

        return value.getClass();
    }


    @SuppressWarnings("unused")
    private void responseString(String str) throws IOException {
        OutputStream os = null;

        try {
            os = getOutputStream();

            os.write(str.getBytes("UTF8"));
        } finally {
            IOUtil.flushAndClose(os);
        }
    }

    /**
     * Writes the bytes unchanged and, in DEBUG mode, also logs them decoded as UTF-8; the stream
     * goes to IOUtil.flushAndClose even if writing fails.
     */
    private void responseByteArray(byte[] bytes) throws IOException {
        OutputStream os = null;

        try {
            os = getOutputStream();
            os.write(bytes);

            if (DEBUG) {
                if (Dump.out.isDebugEnabled()) Dump.out.debug("" + new String(bytes, "UTF8"));
            }
        } finally {
            IOUtil.flushAndClose(os);
        }
    }

    /**
     * Static, so it can reply through any bean passed in. Array elements become children of
     * transobj named p1, p2, … in order; for example, {"ok", null} gives p1 typed String and p2
     * typed Object. An empty array gives an empty transobj.
     */
    public static void responseParams(Object[] params, XmlTransBean response) throws GenericException,
            IOException {
        ObjectGenerator og = new ObjectGenerator();
        Document doc = DOMUtil.createDocument();
        Element root = doc.createElement("transobj");
        doc.appendChild(root);

        for (int i = 0; i < params.length; i++) {
            Element elm = og.toXML(getClass(params[i]), params[i], "p" + (i + 1), doc);
            root.appendChild(elm);
        }

        OutputStream os = null;

        try {
            os = response.getOutputStream();

            if (DEBUG) {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                DOMUtil.writeToOutputStream(doc, bao, "utf-8", true);

                if (Dump.out.isDebugEnabled()) Dump.out.debug("" + new String(bao.toByteArray(), "UTF8"));
            }

            // Written as UTF-8 to the response; finally passes the stream to IOUtil.flushAndClose
            // even if writing fails.
            DOMUtil.writeToOutputStream(doc, os, "utf-8", false);
        } finally {
            IOUtil.flushAndClose(os);
        }
    }

    /**
     * Sends an empty transobj, the same document shape execute sends when a method returns no
     * byte[] or Object[].
     */
    public void response() throws GenericException, IOException {
        Document doc = DOMUtil.createDocument();
        Element root = doc.createElement("transobj");
        doc.appendChild(root);

        responseDocument(doc);
    }

    /**
     * The overloads for one to five values follow the same pattern: each argument becomes child
     * p1..pN of transobj, typed by getClass, and the document goes through responseDocument.
     */
    public void response(Object value) throws GenericException, IOException {
        ObjectGenerator og = new ObjectGenerator();
        Document doc = DOMUtil.createDocument();
        Element root = doc.createElement("transobj");
        doc.appendChild(root);

        Element elm = og.toXML(getClass(value), value, "p1", doc);
        root.appendChild(elm);

        responseDocument(doc);
    }

    public void response(Object param1, Object param2) throws GenericException, IOException {
        ObjectGenerator og = new ObjectGenerator();
        Document doc = DOMUtil.createDocument();
        Element root = doc.createElement("transobj");
        doc.appendChild(root);

        Element elm = og.toXML(getClass(param1), param1, "p1", doc);
        root.appendChild(elm);
        elm = og.toXML(getClass(param2), param2, "p2", doc);
        root.appendChild(elm);

        responseDocument(doc);
    }

    public void response(Object param1, Object param2, Object param3) throws GenericException, IOException {
        ObjectGenerator og = new ObjectGenerator();
        Document doc = DOMUtil.createDocument();
        Element root = doc.createElement("transobj");
        doc.appendChild(root);

        Element elm = og.toXML(getClass(param1), param1, "p1", doc);
        root.appendChild(elm);
        elm = og.toXML(getClass(param2), param2, "p2", doc);
        root.appendChild(elm);
        elm = og.toXML(getClass(param3), param3, "p3", doc);
        root.appendChild(elm);

        responseDocument(doc);
    }

    public void response(Object param1, Object param2, Object param3, Object param4) throws GenericException,
            IOException {
        ObjectGenerator og = new ObjectGenerator();
        Document doc = DOMUtil.createDocument();
        Element root = doc.createElement("transobj");
        doc.appendChild(root);

        Element elm = og.toXML(getClass(param1), param1, "p1", doc);
        root.appendChild(elm);
        elm = og.toXML(getClass(param2), param2, "p2", doc);
        root.appendChild(elm);
        elm = og.toXML(getClass(param3), param3, "p3", doc);
        root.appendChild(elm);
        elm = og.toXML(getClass(param4), param4, "p4", doc);
        root.appendChild(elm);

        responseDocument(doc);
    }

    public void response(Object param1, Object param2, Object param3, Object param4,
                         Object param5) throws GenericException, IOException {
        ObjectGenerator og = new ObjectGenerator();
        Document doc = DOMUtil.createDocument();
        Element root = doc.createElement("transobj");
        doc.appendChild(root);

        Element elm = og.toXML(getClass(param1), param1, "p1", doc);
        root.appendChild(elm);
        elm = og.toXML(getClass(param2), param2, "p2", doc);
        root.appendChild(elm);
        elm = og.toXML(getClass(param3), param3, "p3", doc);
        root.appendChild(elm);
        elm = og.toXML(getClass(param4), param4, "p4", doc);
        root.appendChild(elm);
        elm = og.toXML(getClass(param5), param5, "p5", doc);
        root.appendChild(elm);

        responseDocument(doc);
    }

    /**
     * Protected, so subclasses can change how the document is sent. In DEBUG mode the document is
     * first written to logs/res.xml under workPath(), and FileOutputStream truncates that file, so
     * it holds only the latest response.
     */
    protected void responseDocument(Document doc) throws GenericException, IOException {
        OutputStream os = null;

        try {
            os = getOutputStream();

            if (DEBUG) {
                OutputStream fos = new FileOutputStream(new StringBuffer().append(workPath())
                            .append("/logs/res.xml")
                            .toString());
                try {
                    DOMUtil.writeToOutputStream(doc, fos, "utf-8", true);
                } finally {
                    IOUtil.flushAndClose(fos);
                }
            }

            DOMUtil.writeToOutputStream(doc, os, "utf-8", false);
        } finally {
            IOUtil.flushAndClose(os);
        }
    }
}
