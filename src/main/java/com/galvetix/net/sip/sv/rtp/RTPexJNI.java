/*
 * Binds an RTP/RTCP media endpoint to a native library through JNI, keeping on the Java side a
 * native handle plus settings read from Envrnmt. initStatic must run once first: it finds and
 * loads the native library, passes the environment properties to the native side and starts two
 * worker threads that loop inside native code. Each instance is then opened by init, wired with
 * setSender, setTarget and start, and closed by toDie. The static nativeEvent callback finds an
 * instance by session id, port and address type in a SessionStat's tables, then forwards a timeout
 * to the listener or records a new buffer size. Packet sizes and the next port to try are shared
 * per media name through MediaStat objects in RTPpacketEx.tblMediaStat.
 */
package com.galvetix.net.sip.sv.rtp;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.PortMap;
import com.galvetix.net.content.application.sdp.MediaIndex;
import com.galvetix.net.rtp.MediaStat;
import com.galvetix.net.rtp.RTPpacketEx;
import com.galvetix.net.sip.common.SIPsessionImple;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.thread.MessageableListener;

import java.net.BindException;
import java.util.Properties;

/**
 * <p>
 * Native (JNI) implementation of RTPex and RTCPex.
 * </p>
 * 
 */
public class RTPexJNI implements RTPex, RTCPex {
    /**
     * When true, loadLib skips a load whose JVM-wide loadLibrary.* system property already reads
     * "true"; when false, the library is loaded on every loadLib call.
     */
    public static boolean LOAD_ONCE = false;

    /**
     * Parent object.
     * 
     * @see #getParent
     */
    protected Object parent;

    /**
     * Type of the address. This value is 0:IPv4 or 1:IPv6.
     * 
     * @see #init
     */
    protected short typeAd = 0;

    /**
     * MediaIndex object.
     * 
     * @see #getMediaIndex
     * @see #init
     */
    protected MediaIndex mediaIndex = null;

    /**
     * MediaStat object of the same Media of this object.
     * 
     * @see #getMediaStat
     * @see #init
     */
    protected MediaStat mediaStat = null;

    /**
     * Native handle of this object. Its lower 32 bits are the local port.
     * 
     * @see #getLocalPort
     * @see #getPacketPerSec
     * @see #getCntPacket
     */
    protected long id = 0;

    /**
     * Indicates a close Flag.
     * 
     * @see #toDie
     */
    protected boolean bClosed = false;

    /**
     * SessionStat ID or TransactionID of this object. This is same as that at
     * the time of creating an RTPex.
     * 
     * @see #RTPexJNI
     */
    protected final long sid;

    /**
     * Indicates whether the Cache of the inside is used when calling toDie().
     * 
     * @see #toDie
     * @see #setNeedCache
     */
    protected boolean bCache = false;

    /**
     * Message Listener notified of the RTP timeout.
     * 
     * @see #addListener
     * @see #nativeEvent
     */
    protected MessageableListener ml = null;

    /**
     * Socket object handed out to callers.
     * 
     * @see #getSocketObject
     */
    protected Object socketObject = null;

    /**
     * Hold flag of the direction.
     * 
     * @see #isOnHold
     * @see #setOnHold
     */
    protected boolean bOnHold = false;

    /**
     * Mapped port.
     * 
     * @see #init
     * @see #getPortMapped
     * @see #setPortMapped
     */
    protected int portMapped = 0;

    /**
     * Capacity of the transmission packet. Packet read up to here from Socket.
     * 
     * @see #init
     * @see #getSizePacket
     */
    protected int sizePacket = 0;

    /**
     * Sender's RTPex.
     * 
     * @see #getSender
     * @see #setSender
     */
    protected RTPexJNI rtpSend = null;

    /**
     * Set under the class lock by the first initStatic call, so later calls return at once and the
     * library and worker threads are set up only once per loaded class.
     */
    protected static boolean bInit = false;

    /**
     * Event type(RTPTimeout).
     * 
     * @see #nativeEvent
     */

    public static final int EVENTTYPE_RTP_TIMEOUT = 1;

    /**
     * Event type(RTP Size change)
     * 
     * @see #nativeEvent
     */
    public static final int EVENTTYPE_MEDIA_BUFFER_CHANGED = 2;

    /**
     * Assigned in init and used for the start, target and close log lines.
     */
    Logging log = null;

    /**
     * Built in init from net.rtp.loglevel.console (default 0) and net.rtp.loglevel.file (default
     * 0x08); setTarget and toDie call Require on it, so init must have run before them.
     */
    LogLevel loglevel = null;
    /**
     * Marker for RTPexTable: clearFlagInUse resets it across a table, and removeNotInUse closes
     * and drops entries whose flag, and whose sender's flag, is still false.
     */
    boolean flagInUse = false;

    /**
     * Runs one native work loop; initStatic starts two of these with indices 0 and 1.
     */
    static class NativeWorkThread extends Thread {
        private final int index;

        public NativeWorkThread(int idx) {

            this.index = idx;

        }

        /**
         * Calls workthread0 repeatedly and stops only when it returns false; an exception from one
         * call is discarded and the loop goes on.
         */
        public void run() {
            for (;;) {
                try {

                    if (!workthread0(this.index))
                        break;

                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Must be called before any instance is opened, because the native methods used by init need
     * the library loaded and initStatic0 called.
     */
    public static void initStatic() throws IllegalStateException {
        synchronized (RTPexJNI.class) {
            if (bInit) {
                return;
            }
            bInit = true;

        }

        // Reads SIPsvListener.listener.env, so the listener must already exist.
        Envrnmt env = SIPsvListener.listener.env;

        // The directory comes from the system property first, then the same key in the
        // environment, and finally is derived from path.work.
        String libraryPath = System.getProperty("brproxy.jnilib.path");
        if (libraryPath == null) {
            libraryPath = env.getStr("brproxy.jnilib.path");
            if (libraryPath == null) {
                libraryPath = env.getStr("path.work");
                if (libraryPath != null) {
                    // Example: path.work "/opt/app/sv/" loses the trailing slash, then the "/sv"
                    // suffix, giving "/opt/app", which the next step turns into
                    // "/opt/app/nativelib".
                    if (libraryPath.endsWith("/")) {
                        libraryPath = libraryPath.substring(0, libraryPath
                                .length() - 1);
                    }
                    if (libraryPath.endsWith("/sv")) {
                        libraryPath = libraryPath.substring(0, libraryPath
                                .length() - 3);
                    }
                    libraryPath = libraryPath + "/nativelib";
                }
            }
        }
        // If none of the three sources is set, libraryPath is null and loadLib loads by name from
        // java.library.path.
        loadLib(libraryPath, env);
        // Worker threads start only after loadLib returns; if loading or initStatic0 throws, no
        // threads are started.
        NativeWorkThread workthread1 = new NativeWorkThread(0);
        workthread1.start();

        NativeWorkThread workthread2 = new NativeWorkThread(1);
        workthread2.start();
    }

    /**
     * Loads the optional jsig library and the native library, then hands the environment
     * properties to initStatic0.
     */
    private static void loadLib(String libraryPath, Envrnmt env)
            throws IllegalStateException {

        // jsig is loaded only when this environment flag is set, and never on Windows.
        boolean bJsigInstall = env.getFlag("brproxy.jsig.load", false);

        // The literal "library.path" is treated like no path, so the library is resolved by name
        // from java.library.path.
        if (libraryPath == null || libraryPath.equals("library.path")) {

            String osName = System.getProperty("os.name");
            // Only the first five characters of os.name are compared, e.g. "Windows 10" gives
            // "Windo" and "Linux" stays "Linux".
            String osName2 = osName.substring(0, Math.min(osName.length(), 5));

            if (osName2.equalsIgnoreCase("Windo") == false && bJsigInstall) {
                if ("true".equals(System
                        .getProperty("loadLibrary.jsig", "false")) == false) {
                    System.loadLibrary("jsig");
                    System.setProperty("loadLibrary.jsig", "true");
                }
            }
            if (!LOAD_ONCE
                    || "true".equals(System.getProperty("loadLibrary.brproxy",
                            "false")) == false) {
                // No explicit path: load from java.library.path
                System.loadLibrary("brproxy");
            }

        } else {

            String osName = System.getProperty("os.name");
            String osName2 = osName.substring(0, Math.min(osName.length(), 5));

            String osArch = System.getProperty("os.arch");
            // On x86 and i386 the library sits directly in the directory; other architectures use
            // a subdirectory named after os.arch, e.g. "/opt/app/nativelib/amd64".
            if (("x86".equals(osArch) || "i386".equals(osArch)) == false) {
                libraryPath = libraryPath + "/" + osArch;
            }

            // The final directory, including any architecture suffix, is published in the
            // environment as nativepath.
            env.setStr("nativepath", libraryPath);

            if (osName2.equalsIgnoreCase("Windo") == false && bJsigInstall) {
                if (!LOAD_ONCE
                        || "true".equals(System
                                .getProperty("loadLibrary.jsig", "false")) == false) {
                    System.loadLibrary("jsig");
                    System.setProperty("loadLibrary.jsig", "true");
                }
            }
            if (!LOAD_ONCE
                    || "true".equals(System.getProperty("loadLibrary.brproxy",
                            "false")) == false) {
                // Loads by full file name, e.g. "/opt/app/nativelib/amd64/lib" + name + ".so" on
                // Linux, and records the load in the property that LOAD_ONCE checks.
                System.load(toLibName(libraryPath, osName2, "brproxy"));
                System.setProperty("loadLibrary.brproxy", "true");
            }

        }
        // Runs on every loadLib call, even when the library load itself was skipped, handing
        // env.pr to the native side.
        initStatic0(env.pr);
    }

    /**
     * Builds a platform file name from the five-character OS prefix: "Windo" gives path/name.dll,
     * anything else gives path/libname.so.
     */
    public static String toLibName(String path, String os, String name) {
        if (os.equalsIgnoreCase("Windo")) {
            return path + '/' + name + ".dll";
        } else {
            return path + "/lib" + name + ".so";
        }
    }

    /**
     * Used to notify the event from outside.
     * 
     * @param id
     *            :SessionStat ID or TransactionID
     * @param rtpP
     *            :port number
     * @param evType
     *            :event type
     * @param value
     *            :buffer size
     * @param typeAd
     *            :type of the Address
     */
    public static void nativeEvent(long id, long rtpP, int evType, int value,
            short typeAd, String dummy) {
        // Any Throwable is caught and discarded, so this callback never throws back to its caller.
        try {
            SessionStat ss = null;
            SIPsessionImple siple = null;
            RTPexJNI re = null;

            switch (evType) {

            case EVENTTYPE_RTP_TIMEOUT:
                // Only SessionStat sessions carry the source and destination tables searched
                // below; an unknown id or another session type ends the call.
                siple = SIPsvListener.listener.getSession(id);
                if (!(siple instanceof SessionStat)) {
                    return;
                }

                ss = (SessionStat) siple;
                // The source side is searched first, so if both tables hold a match the source
                // entry wins.
                re = getRTPex(ss.csSrc.tblRtpex, id, rtpP, typeAd);
                if (re == null) {
                    re = getRTPex(ss.csDst.tblRtpex, id, rtpP, typeAd);
                }
                if (re != null && re.ml != null) {

                    // The matched RTPexJNI is passed as both the first and the last argument.
                    re.ml.messageHandler(re, RTPpacketEx.MSG_TIMEOUT_SESSION, re);
                }
                break;

            case EVENTTYPE_MEDIA_BUFFER_CHANGED:
                siple = SIPsvListener.listener.getSession(id);
                if (!(siple instanceof SessionStat)) {
                    break;
                }

                ss = (SessionStat) siple;
                re = getRTPex(ss.csSrc.tblRtpex, id, rtpP, typeAd);
                if (re == null) {
                    re = getRTPex(ss.csDst.tblRtpex, id, rtpP, typeAd);
                }
                if (re == null) {
                    return;
                }

                // Updating the shared MediaStat makes later init calls for the same media start
                // with this size, while sizePacket changes what getSizePacket and
                // getSizePacketCurrent report for this instance.
                re.mediaStat.sizeBuffer = value;
                re.sizePacket = value;
                break;
            }

        } catch (Throwable e) {
        }
    }

    /**
     * Compares only the lower 32 bits of rtpP with getLocalPort, together with sid and typeAd;
     * scanning from the end returns the most recently added match, and the table lock is held for
     * the whole scan.
     */
    public static RTPexJNI getRTPex(RTPexTable rtTable, long id, long rtpP,
            short typeAd) {
        int rtpPort = (int) rtpP;
        synchronized (rtTable) {
            for (int i = rtTable.size() - 1; i >= 0; i--) {
                Object ex = rtTable.get(i);
                if (!(ex instanceof RTPexJNI)) {
                    continue;
                }

                RTPexJNI re = (RTPexJNI) ex;
                if (re.getLocalPort() == rtpPort && re.sid == id
                        && re.typeAd == typeAd) {
                    return re;
                }
            }
        }
        return null;
    }

    /**
     * sid is fixed here and used by getRTPex to match events; the native socket is created later
     * by init.
     */
    public RTPexJNI(long sid) {
        this.sid = sid;
    }

    public void init(Object parent, Envrnmt env, Logging log,
            MediaIndex mediaIndex, PortMap pmp, short typeAd) throws Exception {
        // A toDie before init makes init do nothing, leaving id at 0.
        synchronized (this) {
            if (bClosed) {
                return;
            }

        }

        this.log = log;
        this.parent = parent;
        this.typeAd = typeAd;
        this.mediaIndex = mediaIndex;

        // The TOS value is read as hexadecimal, with RTPpacketEx.TOS_RTP as the default.
        int nTOS = env.getHexInt("net.rtp.tos", RTPpacketEx.TOS_RTP);
        long ltTimeOut = env.getLong("net.rtp.session.timeout", RTPpacketEx.TIME_OUT_SESSION_DEFAULT);
        boolean bResponsePort = env.getFlag("net.rtp.responseport", true);

        // One MediaStat per media name is shared by all instances through the static table; the
        // lock keeps two first-time callers from creating two objects for the same media.
        synchronized (RTPpacketEx.tblMediaStat) {
            mediaStat = (MediaStat) RTPpacketEx.tblMediaStat.get(this.mediaIndex.media);
            if (mediaStat == null) {
                mediaStat = new MediaStat(this.mediaIndex.media);
                RTPpacketEx.tblMediaStat.put(this.mediaIndex.media, mediaStat);

            }

        }
        sizePacket = 1200;
        // A size recorded earlier, by a previous init or a buffer-changed event, wins over
        // defaults and configuration.
        if (mediaStat.sizeBuffer > 0) {
            sizePacket = mediaStat.sizeBuffer;
        } else {
            // Example: media "audio" with no net.rtp.audio.size gets 260, while a media other than
            // audio or video keeps 1200 unless configured; the result is then stored back into
            // mediaStat.
            if (this.mediaIndex.media != null) {
                if (this.mediaIndex.media.equals("audio")) {
                    sizePacket = 260;
                } else if (this.mediaIndex.media.equals("video")) {
                    sizePacket = 6400;
                }
                sizePacket = env.getInt("net.rtp."
                        + this.mediaIndex.media + ".size", sizePacket);
            } else {
                sizePacket = env.getInt("net.rtp.size", sizePacket);
            }

            this.mediaStat.sizeBuffer = sizePacket;
        }
        int rtcpSize = env.getInt("net.rtcp.size", 200);

        if (pmp == null || pmp.socket == null) {

            int portFrom = 0, portTo = 0;
            if (this.mediaIndex.media != null) {
                portFrom = env.getInt("net.rtp." + this.mediaIndex.media
                        + ".port.min", portFrom);
                portTo = env.getInt("net.rtp." + this.mediaIndex.media
                        + ".port.max", portTo);
            }
            // Both per-media bounds must be set; if either is 0 the global range is used, e.g.
            // with only net.rtp.video.port.min set, video still gets 10000 to 39999 by default.
            if (portFrom == 0 || portTo == 0) {
                portFrom = env.getInt("net.rtp.port.min", 10000);
                portTo = env.getInt("net.rtp.port.max", 39999);
            }

            // mediaStat.portLastUse is passed as where to resume the port search for this media.
            id = openSocket0(sid, portFrom, portTo, mediaStat.portLastUse,
                    nTOS, ltTimeOut, this.mediaIndex.media, sizePacket,
                    rtcpSize, bResponsePort, typeAd);

            // The cast keeps the lower 32 bits, the local port; zero or a negative value means no
            // port could be bound.
            int Ilp = (int) id;
            if (Ilp <= 0) {
                throw new BindException(
                        "Address already in use: Cannot bind an RTP port.");
            }
            // The next open for this media resumes two ports higher, e.g. port 10000 leaves 10002.
            mediaStat.portLastUse = Ilp + 2;
            portMapped = (int) id;
        } else {
            // The cached socket must be a Long native handle, the type getSocketObject returns;
            // the port range settings and typeAd are not passed here.
            Long Lcsock = (Long) pmp.socket;
            id = openSocketFromCache0(sid, Lcsock.longValue(), nTOS, ltTimeOut,
                    this.mediaIndex.media, sizePacket, rtcpSize, bResponsePort);
            // Unlike the other branch, this checks the whole 64-bit handle.
            if (id <= 0L) {
                throw new BindException(
                        "Address already in use: Cannot bind an RTP port.");
            }
            portMapped = (int) id;
        }

        loglevel = new LogLevel(env.getInt("net.rtp.loglevel.console", 0),
                env.getInt("net.rtp.loglevel.file", 0x08));
        // Start lines are written only when the log level admits level 1.
        if (loglevel.Require(1)) {
            StringBuilder sbLog = new StringBuilder();
            sbLog.append("rtp.");
            sbLog.append(id);
            sbLog.append(": start: media=");
            sbLog.append(this.mediaIndex.media);
            sbLog.append(" port=");
            sbLog.append(id);
            if (typeAd == 0)
                sbLog.append(" (IPv4)");
            else
                sbLog.append(" (IPv6)");
            sbLog.append("\r\n");
            log.println(sbLog.toString(), loglevel, 1);
            sbLog.setLength(0);
            sbLog.append("rtp.");
            sbLog.append(id);
            sbLog.append(": mediaindex: ");
            sbLog.append(this.mediaIndex.toString());
            sbLog.append("\r\n");
            log.println(sbLog.toString(), loglevel, 1);
        }

    }

    private static native long openSocket0(long sid, int portFrom, int portTo,
            int lastUsed, int nTOS, long ltTimeOut, String media, int sizePacket,
            int rtcpBufSize, boolean responseport, short typeAd);

    private static native long openSocketFromCache0(long sid, long csock,
            int nTOS, long ltTimeOut, String media, int sizePacket, int rtcpBufSize,
            boolean responseport);

    // ----------------------------------------------------------------
    // Fundamental method implementation for RTPex
    // ----------------------------------------------------------------
    /**
     * Registers a listener for RTP Timeout.
     * 
     * @param listener
     *            : Listener
     * @see #nativeEvent
     */
    public void addListener(MessageableListener listener) {
        this.ml = listener;
    }

    /**
     * It acquires the number of the packets received until now.
     * 
     * @return :The number of the packets received until now.
     * @see #getPacketPerSec0
     */
    public long getCntPacket() {
        return getCntPacket0(id);
    }

    /**
     * Example: id 0x0000000100002710 gives 10000.
     */
    public int getLocalPort() {
        return (int) id;
    }

    private static native int getPacketPerSec0(long id);

    private static native long getCntPacket0(long id);

    public void setMediaIndex(MediaIndex mediaIndex) {
        this.mediaIndex = mediaIndex;
    }

    public MediaIndex getMediaIndex() {
        return mediaIndex;
    }

    public MediaStat getMediaStat() {
        return mediaStat;
    }

    public int getPacketPerSec() {
        return getPacketPerSec0(id);
    }

    public Object getParent() {
        return parent;
    }

    public RTCPex getRTCPex() {

        return this;
    }

    public RTPex getSender() {
        return rtpSend;
    }

    /**
     * This method is not supported.
     */
    public long getSessionTimeOutTimer() {
        // Always 0; a value given to setSessionTimeOutTimer goes only to the native side.
        return 0;
    }

    public int getSizePacket() {
        return sizePacket;
    }

    public int getSizePacketCurrent() {
        // Same field as getSizePacket, so a buffer-changed event updates both.
        return sizePacket;
    }

    public Object getSocketObject() {
        // Created lazily and then reused, so every caller gets the same Long; calling this before
        // init caches a Long of 0.
        if (socketObject != null) {
            return socketObject;
        }

        socketObject = new Long(id);

        return socketObject;
    }

    public AddrPort getTarget() {
        // The native side returns the target as a string; if AddrPort cannot parse it, the
        // exception is dropped and null is returned.
        String sValue = getTarget0(id);
        try {
            return new AddrPort(sValue);
        } catch (Exception e) {

        }
        return null;
    }

    public String getTransportName() {
        // Reads mediaIndex directly, so init or setMediaIndex must have set it.
        return mediaIndex.transport;
    }

    private static native String getTarget0(long id);

    public int getTypePayload() {
        return getTypePayload0(id);
    }

    private static native int getTypePayload0(long id);

    public boolean isOnHold() {
        return bOnHold;
    }

    public void join(long timeout) throws InterruptedException {
        // RTPexTable.doClose calls this after toDie, with RTPpacketEx.TIMEOUT_DESTROY_RTP_SESSION
        // as the timeout.
        join0(id, timeout);
    }

    /**
     * This method is not supported.
     */
    public void muteOff() {
    }

    /**
     * This method is not supported.
     */
    public void muteOn() {
    }

    /**
     * Read by toDie, which passes it to toDie0, so it must be set before closing.
     */
    public void setNeedCache(boolean bCache) {
        this.bCache = bCache;
    }

    public void setOnHold(boolean bHold) {
        // Stored only for isOnHold; nothing here passes it to the native side.
        bOnHold = bHold;
    }

    public void setResponsePort(boolean bEnabled) {
        setResponsePort0(id, bEnabled);
    }

    public void setSender(RTPex rtpSend) {
        synchronized (this) {
            if (bClosed) {
                return;
            }

        }

        // The cast means the sender must be an RTPexJNI; setSender0 links its native handle to
        // this one.
        this.rtpSend = (RTPexJNI) rtpSend;

        setSender0(id, this.rtpSend.id);
    }

    private static native void setSender0(long id, long senderId);

    public void setSessionTimeOutTimer(long timeout) {
        synchronized (this) {
            if (bClosed) {
                return;
            }

        }

        setSessionTimeOutTimer0(id, timeout);
    }

    private static native void setSessionTimeOutTimer0(long id, long timeout);

    public long setTarget(AddrPort addrTarget, AddrPort addrTarget2,
            boolean bSymmetric, long timeout) throws Exception {
        synchronized (this) {
            if (bClosed) {
                // After toDie the given timeout is returned unchanged and no target is set.
                return timeout;
            }

        }

        if (loglevel.Require(1)) {
            StringBuilder sbLog = new StringBuilder();
            sbLog.append("rtp.");
            sbLog.append(id);
            sbLog.append(": target=");
            sbLog.append(addrTarget.toString());
            log.println(sbLog.toString(), loglevel, 1);
        }
        long lrtn;

        // Without a second target, null, -1 and -1 are passed for its address, port and scope id.
        if (addrTarget2 != null)
            lrtn = setTarget0(id, addrTarget.szAddr, addrTarget.port,
                    addrTarget.scopeId, addrTarget2.szAddr, addrTarget2.port,
                    addrTarget2.scopeId, bSymmetric, timeout);
        else
            lrtn = setTarget0(id, addrTarget.szAddr, addrTarget.port,
                    addrTarget.scopeId, null, -1, -1, bSymmetric, timeout);

        return lrtn;
    }

    private static native long setTarget0(long id, String szAddr, int port,
            int scopeId, String szAddr2, int port2, int scopeId2,
            boolean bSymmetric, long timeout);

    private static native void setResponsePort0(long id, boolean bEnabled);

    public void start() {
        synchronized (this) {
            if (bClosed) {
                return;
            }

        }

        // Does nothing once toDie has run.
        start0(id);
    }

    private static native void start0(long id);

    public void toDie() {
        // Setting bClosed under the lock lets only the first call proceed; init, setSender,
        // setSessionTimeOutTimer, setTarget and start then return early.
        synchronized (this) {
            if (bClosed) {
                return;
            }
            bClosed = true;

        }
        // Counters are read before toDie0, so the close line reports values taken before the
        // native close.
        long lcp = getCntPacket();
        long lpps = getPacketPerSec();
        toDie0(id, bCache);
        try {
            // Failures while logging are swallowed, so closing never throws from here.
            if (loglevel.Require(1)) {
                StringBuilder sbLog = new StringBuilder();
                sbLog.append("rtp.");
                sbLog.append(id);
                sbLog.append(": close: total.pkt=");
                sbLog.append(lcp);
                sbLog.append(" packet/sec=");
                sbLog.append(lpps);
                sbLog.append("\r\n");
                log.println(sbLog.toString(), loglevel, 1);
            }
        } catch (Throwable t) {
        }
    }

    public void toOnDeathbed() {
        // Closes at once, exactly as toDie does.
        toDie();
    }

    private static native void toDie0(long id, boolean bCache);

    private static native void join0(long id, long timeout);

    /**
     * After init this holds the local port (id cast to int) unless setPortMapped changed it.
     */
    public int getPortMapped() {
        return this.portMapped;
    }

    public void setPortMapped(int port) {
        this.portMapped = port;
    }

    public static String getNativeInfo(String key) {
        // Queries the native side by key, so the library must already be loaded by initStatic.
        return getNativeInfo0(key);
    }

    private static native void initStatic0(Properties prop);

    private static native boolean workthread0(int idx);

    private static native String getNativeInfo0(String key);

    public void clearFlagInUse() {
        flagInUse = false;
    }

    public void setFlagInUse() {
        flagInUse = true;
    }

    public boolean getFlagInUse() {
        return flagInUse;
    }
}
