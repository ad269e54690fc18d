/*
 * Queues server-to-client method calls per client id and hands them out to clients that poll over
 * HTTP. action serializes the method name as p1, a per-list sequence number as p2 and the
 * arguments from p3 onward into a "transobj" document, appends it to the id's list, and can wait
 * for a reply. raiseReturnValue is called with the sequence the client last handled. It drops the
 * entries that sequence acknowledges, stores the reply, wakes waiting callers and returns the next
 * pending call's XML, blocking when none is pending. clear wakes every waiter and empties the
 * list. The map lock is always released before a list's lock is taken.
 */
package com.galvetix.web;

import com.galvetix.util.GenericException;
import com.galvetix.xml.DOMUtil;
import com.galvetix.xml.sds.ObjectGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlTransCall extends XmlTransServer {

    public static int EXPIRETIME = 60*1000;
    /**
     * Session attribute holding the client id that keys hashAidListCall. clear and
     * raiseReturnValue answer 403 when it is absent.
     */
    public static String ID_SESSIONKEY = "ID";

    /**
     * One queued call. seq orders calls within one list, and xml is the serialized document sent
     * to the client. waitObj exists only when the caller waits for a reply, and returnValue with
     * retSuccess is filled in by raiseReturnValue when the client acknowledges this seq.
     */
    static class MethodCallInfo {
        public int seq;
        public byte[] xml;
        public long time;
        public Object waitObj;
        public boolean retSuccess = false;
        public String returnValue;
    }

    /**
     * Maps client id strings to LinkedLists of MethodCallInfo in ascending seq order. The map is
     * guarded by its own monitor, and each list by itself.
     */
    public static HashMap hashAidListCall = new HashMap();

    public static void action(String aid, String methodName, Class[] argCls, Object[] args) throws GenericException {
        action(aid, methodName, argCls, args, false);
    }

    public static String actionAndReturn(String aid, String methodName, Class[] argCls, Object[] args) throws GenericException {
        return action(aid, methodName, argCls, args, true);
    }

    /**
     * Arguments are serialized once into a scratch document, named p3, p4 and so on. With a null
     * aid the call is queued for every registered id without waiting, and null is returned.
     */
    private static String action(String aid, String methodName, Class[] argCls, Object[] args, boolean waitReturnVal) throws GenericException {
        ObjectGenerator objGen = new ObjectGenerator();
        Document root = DOMUtil.createDocument();
        Element[] argXml = new Element[argCls.length];
        for (int i=0; i<argXml.length; i++) {
            argXml[i] = objGen.toXML(argCls[i], args[i], "p" + (3+i), root);
        }
        if (aid == null) {
            // all in hashAidListCall
            Object[] aidArry;
            synchronized(hashAidListCall) {
                // The keys are copied under the lock so the broadcast loop runs without holding
                // the map while each call takes list locks.
                aidArry = hashAidListCall.keySet().toArray();
            }
            for (int i=0; i<aidArry.length; i++) {
                action((String)aidArry[i], methodName, argXml, false);
            }
            return null;
        }
        else {
            return action(aid, methodName, argXml, waitReturnVal);
        }
    }

    /**
     * Replaces any list already stored for the id, discarding the calls queued there.
     */
    public static void createNewId(String aid) {
        LinkedList lst;
        synchronized(hashAidListCall) {
            lst = new LinkedList();
            hashAidListCall.put(aid, lst);
        }
    }

    private static Class stringClass;

    private static String action(String aid, String methodName, Element[] argXml, boolean waitReturnVal) throws GenericException {
        Document root = DOMUtil.createDocument();
        Element xml = root.createElement("transobj");
        root.appendChild(xml);

        ObjectGenerator objGen = new ObjectGenerator();
        xml.appendChild(objGen.toXML(stringClass == null?(stringClass=classForName("java.lang.String")):stringClass, methodName, "p1", root));

        LinkedList lst;
        // An unknown id gets a fresh empty list, so calls can be queued before the client first
        // polls.
        synchronized(hashAidListCall) {
            lst = (LinkedList)hashAidListCall.get(aid);
            if (lst == null) {
                lst = new LinkedList();
                hashAidListCall.put(aid, lst);
            }
        }
        try {
            MethodCallInfo info = new MethodCallInfo();
            info.time = System.currentTimeMillis();
            if (waitReturnVal) info.waitObj = new Object();
            synchronized(lst) {
                if (Dump.out.isDebugEnabled()) Dump.out.debug("aaaaaa " + lst.size());
                if (lst.size() > 0) {
                    // The next seq is one past the last queued entry. raiseReturnValue always
                    // leaves the last entry in place, so numbering continues: a last seq of 4
                    // gives 5. Numbering restarts at 0 only on a new list or after clear.
                    info.seq = ((MethodCallInfo)lst.getLast()).seq + 1;
                }
                else {
                    info.seq = 0;
                }
                xml.appendChild(objGen.toXML(int.class, new Integer(info.seq), "p2", root));
                for (int i=0; i<argXml.length; i++) {
                    // Each argument element belongs to the scratch document built by the public
                    // action, so it is cloned and imported. A broadcast reuses the same elements
                    // for every id.
                    xml.appendChild(root.importNode(argXml[i].cloneNode(true), true));
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DOMUtil.writeToOutputStream(root, bos, "utf-8", false);
                info.xml = bos.toByteArray();
                lst.addLast(info);
                if (Dump.out.isDebugEnabled()) Dump.out.debug("********************" + new String(info.xml, "UTF8"));
                if (Dump.out.isDebugEnabled()) Dump.out.debug("notify to event start ");
                // Wakes one poller blocked in raiseReturnValue's lst.wait so it can return this
                // call.
                lst.notify();
            }
            Thread.sleep(10);
            {
                if (waitReturnVal) {
                    synchronized(info.waitObj) {
                        // retSuccess is checked under the same monitor the reply path notifies on,
                        // so a reply that arrived earlier skips the wait. Otherwise the wait ends
                        // on a notify from raiseReturnValue or clear, or after 20 seconds. A call
                        // with no reply returns null.
                        if (!info.retSuccess) {
                            if (Dump.out.isDebugEnabled()) Dump.out.debug("############### wait for return value from flash");
                            info.waitObj.wait(20000);
                        }
                    }
                    if (info.retSuccess) {
                        return info.returnValue;
                    }
                }
                return null;
            }
        }
        catch (Exception e) {
            // Any failure, including interruption or a character-set error, is wrapped in
            // GenericException.
            if (Dump.out.isDebugEnabled()) Dump.out.debug("", e);
            throw new GenericException(e);
        }
    }

    public void clear() throws IOException {
        String aid = (String)getBean().getSessionValue(ID_SESSIONKEY);
        if (aid == null) {
            sendError(403);
            return;
        }

        LinkedList lst;
        synchronized(hashAidListCall) {
            lst = (LinkedList)hashAidListCall.get(aid);
        }

        if (lst == null) {
            return;
        }

        // Every waiting caller is woken before the list is emptied. Their retSuccess stays false,
        // so they return null, and the next call's seq restarts at 0.
        synchronized(lst) {
            Iterator i = lst.iterator();
            while (i.hasNext()) {
                Object waitObj = ((MethodCallInfo)i.next()).waitObj;
                if (waitObj != null) {
                    synchronized(waitObj) {
                        waitObj.notify();
                    }
                }
            }
            lst.clear();
        }
    }

    public byte[] raiseReturnValue(String returnValue, int seq) throws IOException {
        String aid = (String)getBean().getSessionValue(ID_SESSIONKEY);
        if (aid == null) {
            sendError(403);
            return null;
        }

        LinkedList lst;
        synchronized(hashAidListCall) {
            lst = (LinkedList)hashAidListCall.get(aid);
            if (lst == null) {
                lst = new LinkedList();
                hashAidListCall.put(aid, lst);
            }        
        }
if (Dump.out.isDebugEnabled()) Dump.out.debug("seq:" + seq + "; retval:" + returnValue);
        // Up to three rounds, each waiting up to 60 seconds for a new call, before the request is
        // answered with 504.
        for (int count=0; count<3; count++) {
            ArrayList removed = new ArrayList();
            MethodCallInfo info = null;
            synchronized(lst) {
                Iterator i = lst.iterator();
                while (i.hasNext()) {
                    MethodCallInfo cand = (MethodCallInfo)i.next();
                    // Entries are in ascending seq order, so the first one above seq is the next
                    // call to deliver and the scan stops there.
                    if (cand.seq > seq) {
                        info = cand;
                        break;
                    }
                    if (cand.seq <= seq) {
                        removed.add(cand);
                        // Acknowledged entries are removed except the last, which stays so action
                        // can number the next call from it. For example, with a list of 3, 4, 5
                        // and seq 5, entries 3 and 4 go and 5 stays; all three are notified, and
                        // the thread then waits.
                        if (lst.getLast() != cand) {
                            i.remove();
                        }
                    }
                }
                i = removed.iterator();
                while (i.hasNext()) {
                    MethodCallInfo cand = (MethodCallInfo)i.next();
                    // Only the entry matching seq receives the return value. Earlier acknowledged
                    // entries are just woken, so their callers get null.
                    if (cand.seq == seq) {
                        cand.returnValue = returnValue;
                        cand.retSuccess = true;
                    }
                    Object waitObj = cand.waitObj;
                    if (waitObj != null) {
                        synchronized(waitObj) {
                            if (Dump.out.isDebugEnabled()) Dump.out.debug("############### notify for return value ");
                            waitObj.notify();
                        }
                    }
                }
                if (info != null) {
                    return info.xml;
                }
                try {
                    if (Dump.out.isDebugEnabled()) Dump.out.debug("############### wait for event");
                    // lst.wait releases the list lock so action can append and notify. A timeout
                    // or a caught interrupt simply starts the next round.
                    lst.wait(60000);
                }
                catch (Throwable th) {
                }
            }
        }

        sendError(504);
        return null;

    }

    public void run() {
    }

    /**
     * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError with the cause attached,
     * for use inside the lazy-field expressions.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
    }
}
