/*
 * Front servlet sending every GET and POST to Bean.startBean. init runs its work once per class,
 * under a lock on GateServlet's Class object. That work runs Bean.initStatic and then, if the
 * "initializer" init parameter names a class, calls that class's static initialize(GateServlet) by
 * reflection. A failure there clears bInit and throws ServletException.
 */
package com.galvetix.web;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GateServlet extends HttpServlet
{
    /**
     * Shared by all instances; it is set before the initializer runs and reset to false if the
     * initializer fails.
     */
    public static boolean bInit = false;   // 初期化済みフラグ

    public void init() throws ServletException
    {
        super.init();
        if (GateServlet.cachedClass == null) GateServlet.cachedClass = GateServlet.classForName("com.galvetix.web.GateServlet");
        synchronized (GateServlet.cachedClass)
        {
            if (bInit == true) return;

            bInit = true;
            // Runs before the initializer, so the initializer already sees Bean's paths,
            // properties and logging.
            Bean.initStatic(this);

            String c = this.getInitParameter ("initializer");
            if (c != null && c.length () > 0)
            {
                try
                {
                    // The named class must have a public method initialize(GateServlet); it is
                    // invoked with a null target, so it must be static.
                    this.getClass ().getClassLoader ().
                            loadClass (c).
                            getMethod ("initialize", new Class [] {GateServlet.cachedClass == null ? (GateServlet.cachedClass = GateServlet.classForName("com.galvetix.web.GateServlet")) : GateServlet.cachedClass}).
                            invoke (null, new Object [] {this});
                }
                catch (final Throwable t)
                {
                    System.err.println ("initialize error!!!!!!!!! " + c);
                    t.printStackTrace ();
                    // An exception thrown inside initialize arrives wrapped in
                    // InvocationTargetException, so its cause is printed separately.
                    if (t instanceof InvocationTargetException)
                    {
                        InvocationTargetException ite = (InvocationTargetException)t;
                        Throwable et = ite.getCause();
                        if (et != null) et.printStackTrace ();
                    }
                    // Lets a later init call run the initializer again; Bean.initStatic keeps its
                    // own flag and is not redone.
                    bInit = false;
                    throw new ServletException ("initialize error " + c, t);
                }
            }
        }
    }

    public void doGet(
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws ServletException, IOException
    {
        performTask(request, response);
    }

    public void doPost(
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws ServletException, IOException
    {
        performTask(request, response);
    }

    /**
     * Final, so GET and POST always take the same route; any GET restriction comes from the bean's
     * checkAuth.
     */
    protected final void performTask(
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws ServletException, IOException
    {
        Bean.startBean(this, request, response);
    }
    /**
     * Lazily filled with GateServlet's Class object, used as the init lock and as the initialize
     * parameter type.
     */
    static Class cachedClass;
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
        throw (E)throwable;
    }

}
