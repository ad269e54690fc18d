/*
 * Relays the RTP and RTCP of one media stream through an OpenFlow switch by installing flow
 * entries, instead of moving packets through local sockets. Two instances work as a pair, one
 * facing the UAC and one facing the UAS, linked with setSender. Each side reserves an even relay
 * port (RTP) and uses the next odd port (RTCP). setTarget resolves the far end by ARP and installs
 * forwarding flows once both sides' ports are known. While a side must learn its peer's real
 * source address or wait for it to send first, the flows copy or divert packets to the controller;
 * eventPacketReceive passes them to setPacketData on the other side, and the flows are then
 * reinstalled.
 */
package com.galvetix.net.sip.sv.rtp;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.PortMap;
import com.galvetix.net.content.application.sdp.MediaIndex;
import com.galvetix.net.openflow.OfpPacketInData;
import com.galvetix.net.openflow.OpenFlowException;
import com.galvetix.net.openflow.handler.OpenFlowHandlerPlugin;
import com.galvetix.net.openflow.handler.OpenFlowManager;
import com.galvetix.net.openflow.handler.PortTablePlugin;
import com.galvetix.net.openflow.packet.stat.OpenFlowFlowStats;
import com.galvetix.net.openflow.protocols.ArpCacheRecord;
import com.galvetix.net.openflow.protocols.Ethernet2Frame;
import com.galvetix.net.openflow.protocols.IPv4Header;
import com.galvetix.net.openflow.protocols.RawAddrPort;
import com.galvetix.net.openflow.protocols.RawIpAddr;
import com.galvetix.net.openflow.v1.packet.common.OfpPort;
import com.galvetix.net.rtp.MediaStat;
import com.galvetix.net.rtp.RTPpacketEx;
import com.galvetix.net.rtp.payload.PayloadTypes;
import com.galvetix.net.sip.sv.SessionStat;
import com.galvetix.str.StrUtil;
import com.galvetix.thread.MessageableListener;

import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;

/**
 * Holds one direction of the pair; many fields are read by the partner instance, so the partner's
 * lock guards them where both sides touch them.
 */
public class RTPexOpenFlow implements RTPex, OpenFlowHandlerPlugin, PortTablePlugin {
  /**
   * Per-instance id for log lines, taken from the static counter under the class lock in init.
   */
  public long rid = 0;
  private static long ridLast = 0;
  /**
   * The owning session; init, getName and getStat cast it to SessionStat.
   */
  Object parent = null;
  MessageableListener msglistener = null;
  Logging log = null;
  boolean bLoggingStatus = false;
  boolean bLoggingDebug = false;
  boolean bFaceUAC = true;
  boolean bAtNAT = false;
  boolean bInUse = false;
  boolean bOnHold = false;
  boolean bClosed = false;
  byte modeAdjustPort = 0; //0:auto  1:on  2:off
  boolean flagUseTimer = true;
  boolean bTimedOut = false;
  /**
   * Partner instance set through setSender; its flags decide whether this side's flows forward
   * directly or go to the controller.
   */
  RTPexOpenFlow rtpExOtherSide = null;
  /**
   * Controller interface address used as the match destination of this side's flows; the partner
   * supplies it from its own ARP result, or setTarget copies it from the partner's arpReply.
   */
  byte[] addrInterfaceOtherSide = null;
  /**
   * Cleared the first time setTarget runs with a partner, so createFirstFlows on the partner is
   * triggered only once from this side.
   */
  boolean bWaitRtpExOtherSide = true;
  /**
   * Flow statistics for this side captured by the UAC-faced partner while it closes, so they can
   * still be logged after flows are gone.
   */
  OpenFlowFlowStats statFlowInClode = null;
  /**
   * Stays -1 until the pair is linked; setTarget installs no flows while it is not positive.
   */
  int portOtherSide = -1;
  /**
   * Even relay port reserved by the manager; the RTCP flow uses portAssigned+1.
   */
  int portAssigned = -1;

  /**
   * True while this side waits for the first RTP packet so it can replace the signalled target
   * with the packet's real source address.
   */
  boolean bReadyAdjustRtpPort = false;
  AddrPort apRtpTarget = null; //!!synhronized(RTPexOpenFlow.this)
  boolean bReadyAdjustRtcpPort = false;
  AddrPort apRtcpTarget = null; //!!synhronized(RTPexOpenFlow.this)

  MediaIndex mediaIndex = null;
  MediaStat mediaStat = null;
  /**
   * ARP result for the current RTP target; its switch port and MAC addresses build the forwarding
   * action, and the partner reads it as well.
   */
  ArpCacheRecord arpReply = null; //!!synhronized(RTPexOpenFlow.this)
  /**
   * First captured RTP packet; while non-null, setPacketData ignores further RTP packets.
   * setResponsePort(true) and a port-adjusting setTarget reset it.
   */
  OfpPacketInData dataRTP = null;
  OfpPacketInData dataRTCP = null;
  /**
   * Passed as the packet-in length on controller flows; setPacketData reads the RTP header's
   * second byte after the Ethernet, IP and UDP headers, so the captured bytes must reach that far.
   */
  final int OFPT_PACKET_IN_LEN_FOR_RTP = 44; //unit=bytes

  /**
   * Stays -1 until the first RTP packet is seen, and is then set from that packet's header.
   */
  int typePayload = -1;
  /**
   * When set, the RTP flow also copies packets to the controller; setPacketData clears it once the
   * first RTP packet has been handled.
   */
  boolean flagMonitorPacket = false;

  OpenFlowManager manager = null;
  byte modeUseNetworkGateway = 0; //0:auto  1:on  2:off
  boolean flagReplaceSenderAddr = true;
  /**
   * setPacketData also writes 3 here after a packet has been received, which none of the three
   * configured modes matches.
   */
  byte modeSendBeforeRecv = 0; //0:auto  1:on  2:off
  /**
   * Read by the partner: while false, the partner's flows send packets only to the controller
   * instead of forwarding them.
   */
  boolean bSendBeforeRecv = true;
  int dl_type = Ethernet2Frame.PROTOCOL_IPV4; //or NETWORK PROTOCOL
  int priority_flow = 65500;
  byte nw_tos = (byte)0;
  boolean bAddedFlow = false;
  /**
   * Flow idle and hard timeouts, filled in by init; -1 means init has not run.
   */
  int timeoutIdle = -1;
  int timeoutHard = -1;

  public RTPexOpenFlow(boolean bFaceUAC) {
    this.bFaceUAC = bFaceUAC;
  }

  /**
   * Reserves the relay port before anything else, so a full port table fails early with
   * BindException. parent must be a SessionStat whose listener carries the OpenFlow manager. Any
   * ip_version other than 0 or 1 leaves dl_type at IPv4.
   */
  public void init(Object parent, Envrnmt env, Logging log, MediaIndex mindex, PortMap pm, short ip_version) throws Exception {
    this.manager = ((SessionStat)parent).sipex.listener.mgrOpenFlow;
    if (manager == null) {
      throw new OpenFlowException("OpenFlow Manager is not running.");
    }
    if (! manager.isInitialized()) {
      throw new OpenFlowException("OpenFlow Manager is not initialized yet.");
    }

    this.portAssigned = manager.assignRelayPort(this);
    if (this.portAssigned < 0) {
      throw new BindException("OpenFlow PortTable is full. Expand the range. ");
    }
    synchronized(RTPexOpenFlow.class) {
      this.rid = ++ridLast;
    }
    this.parent = parent;
    this.mediaIndex = mindex;
    this.mediaStat = new MediaStat(mindex.media);

    if (ip_version == 0) {
      this.dl_type = Ethernet2Frame.PROTOCOL_IPV4;
    }
    else if (ip_version == 1) {
      this.dl_type = Ethernet2Frame.PROTOCOL_IPV6;
    }

    // The idle timeout defaults to the session timeout converted from milliseconds to seconds,
    // e.g. 60000 becomes 60; the hard timeout defaults to 0.
    timeoutIdle = env.getInt("net.rtp.openflow.idle.timeout", (int)(env.getLong("net.rtp.session.timeout",RTPpacketEx.TIME_OUT_SESSION_DEFAULT)/1000));
    timeoutHard = env.getInt("net.rtp.openflow.hard.timeout", 0);

    // These global settings only supply defaults for the per-side keys read below.
    boolean flagResponsePort = env.getFlag("net.rtp.responseport", true);
    boolean flagSendBehindNat = env.getFlag("rtp.behindnat.send", false);
    int def_nw_tos = env.getHexInt("net.rtp.tos", 0);

    // Settings are read under a .uac or .uas suffix for the side this instance faces. The TOS
    // value falls back from the media key (e.g. nw_tos.audio.uac) to the side key and then to
    // net.rtp.tos.
    if (bFaceUAC) { // RTP-target is UAC
      this.modeAdjustPort = env.getFlagOrAuto("net.rtp.openflow.adjust.target-port.uac", flagResponsePort ? (byte)0 : (byte)2);
      this.modeSendBeforeRecv = env.getFlagOrAuto("net.rtp.openflow.send-before-recv.uac", flagSendBehindNat ? (byte)1 : (byte)0);
      this.modeUseNetworkGateway = env.getFlagOrAuto("net.rtp.openflow.use-gw.uac", this.modeUseNetworkGateway);
      this.flagReplaceSenderAddr = env.getFlag("net.rtp.openflow.repalce-sender.uac", this.flagReplaceSenderAddr);
      this.flagMonitorPacket = env.getFlag("net.rtp.openflow.monitor-packet.uac", this.flagMonitorPacket);
      int def_nw_tos2 = env.getHexInt("net.rtp.openflow.nw_tos.uac", def_nw_tos);
      this.nw_tos = (byte)env.getHexInt("net.rtp.openflow.nw_tos."+mindex.media+".uac", def_nw_tos2);
      this.priority_flow = env.getInt("net.rtp.openflow.priority.uac", this.priority_flow);
    }
    else {
      this.modeAdjustPort = env.getFlagOrAuto("net.rtp.openflow.adjust.target-port.uas", flagResponsePort ? (byte)0 : (byte)2);
      this.modeSendBeforeRecv = env.getFlagOrAuto("net.rtp.openflow.send-before-recv.uas", flagSendBehindNat ? (byte)1 : (byte)0);
      this.modeUseNetworkGateway = env.getFlagOrAuto("net.rtp.openflow.use-gw.uas", this.modeUseNetworkGateway);
      this.flagReplaceSenderAddr = env.getFlag("net.rtp.openflow.repalce-sender.uas", this.flagReplaceSenderAddr);
      this.flagMonitorPacket = env.getFlag("net.rtp.openflow.monitor-packet.uas", this.flagMonitorPacket);
      int def_nw_tos2 = env.getHexInt("net.rtp.openflow.nw_tos.uas", def_nw_tos);
      this.nw_tos = (byte)env.getHexInt("net.rtp.openflow.nw_tos."+mindex.media+".uas", def_nw_tos2);
      this.priority_flow = env.getInt("net.rtp.openflow.priority.uas", this.priority_flow);
    }

    // The log reference is kept only when one is given, so the logging flags stay false and no log
    // call is reached without a log.
    if (log != null) {
      this.log = log;
      LogLevel loglevelFile = new LogLevel(0, env.getInt("net.rtp.loglevel.file",0x0008));
      this.bLoggingDebug = loglevelFile.Require(64);
      this.bLoggingStatus = loglevelFile.Require(16);

      StringBuilder buf = new StringBuilder();
      buf.append("ofp-rtp.").append(this.rid).append(": start: SID=").append(((SessionStat)parent).getSID());
      buf.append("  faced=").append(bFaceUAC?"UAC":"UAS");
      buf.append("  media=").append(mindex.media);
      buf.append("  ").append(bFaceUAC?"UAS":"UAC").append("-faced-port=").append(this.portAssigned);
      if (ip_version == 0) buf.append(" (IPv4)").append("\r\n");
      else buf.append(" (IPv6)").append("\r\n");

      buf.append("ofp-rtp.").append(this.rid).append(": mediaindex: ").append(mindex.toString()).append("\r\n");
      buf.append("ofp-rtp.").append(this.rid).append(": param: adjprt=").append(this.modeAdjustPort);
      buf.append(" sndbrecv=").append(this.modeSendBeforeRecv);
      buf.append(" usegw=").append(this.modeUseNetworkGateway);
      buf.append(" repsrc=").append(this.flagReplaceSenderAddr);
      buf.append(" moni=").append(this.flagMonitorPacket);
      buf.append(" tos=").append(this.nw_tos);
      buf.append(" pri=").append(this.priority_flow);
      buf.append(" idl=").append(this.timeoutIdle);
      buf.append(" hrd=").append(this.timeoutHard);
      buf.append("\r\n").append("\r\n");

      log.filewrite(buf);
    }
  }

  /**
   * Runs at most once, because bClosed is tested and set under the lock. Statistics are read
   * before the flows are removed, then the ports and flows are released and references dropped.
   */
  void close() {
    OpenFlowFlowStats stat = null;

    synchronized(this) {
      if (bClosed) return;
      bClosed = true;
    }
    if (bLoggingStatus) {
      // The UAC-faced side reads its own statistics and stores the partner's into the partner's
      // statFlowInClode; if the UAS-faced side closes first, that field is still null and no
      // statistics are logged for it.
      if (bFaceUAC) {
        if (rtpExOtherSide != null) {
          rtpExOtherSide.statFlowInClode = rtpExOtherSide.getFlowStat();
        }
        stat = getFlowStat();
      }
      else {
        stat = statFlowInClode;
      }

      StringBuilder buf = new StringBuilder();
      buf.append("ofp-rtp.").append(this.rid);
      buf.append(": close: target=").append(apRtpTarget);
      if (stat != null) {
        buf.append(' ').append(stat.toString());
      }
      if (! bAddedFlow) {
        buf.append(" : No FLow is added");
      }
      buf.append("\r\n").append("\r\n");

      log.filewrite(buf);
    }

    // Releases both the RTP port and the RTCP port next to it; clearAssignedPort returns only the
    // even one to the manager.
    if (portAssigned > 0) {
      clearAssignedPort(portAssigned);
      clearAssignedPort(portAssigned+1);
    }

    // After this, methods that use parent, mediaIndex or manager cannot be called on this instance
    // any more.
    this.parent = null;
    this.msglistener = null;
    this.log = null;
    this.rtpExOtherSide = null;
    this.addrInterfaceOtherSide = null;
    this.statFlowInClode = null;
    this.mediaIndex = null;
    this.mediaStat = null;
    this.arpReply = null;
    this.manager = null;
  }

  public synchronized boolean isClosed() {
    return bClosed;
  }
  public void toDie() {
    this.close();
  }
  public void toOnDeathbed() {
    this.close();
  }

  public Object getParent() {
    return parent;
  }

  public synchronized void addListener(MessageableListener ml) {
    this.msglistener = ml;
  }
  protected void sendMessage(long msgId, Object msgObj)
  {
    MessageableListener ml = null;
    synchronized(this) { ml = msglistener; }
    if (ml != null) {
      ml.messageHandler(this, msgId, msgObj);
    }
  }

  /**
   * The argument must be a RTPexOpenFlow, since the cast fails for any other RTPex.
   */
  public void setSender(RTPex rtp) {
    this.rtpExOtherSide = (RTPexOpenFlow)rtp;

    if (bLoggingStatus) {
      StringBuilder buf = new StringBuilder();
      buf.append("ofp-rtp.").append(this.rid).append(": set: otherside=").append(rtpExOtherSide.rid);
      buf.append("  port=").append(rtpExOtherSide.portAssigned);
      log.filewriteln(buf);
    }
  }
  public RTPex getSender() {
    return this.rtpExOtherSide;
  }

  public void setSessionTimeOutTimer(long tmo) {
    this.flagUseTimer = (tmo == 0);
  }

  public long getSessionTimeOutTimer() {
    // return value : 0(stopped) or 1(running)
    return (bTimedOut ? 0 : 1);
  }

  /**
   * Called by the partner after its ARP lookup, under this instance's lock.
   */
  public synchronized void setInterfaceIPaddr(byte[] addr) {
    this.addrInterfaceOtherSide = addr;
  }

  public synchronized byte[] getInterfaceIPaddr() {
    return this.addrInterfaceOtherSide;
  }

  public String getName() {
    StringBuilder buf = new StringBuilder();
    buf.append("sid:").append(((SessionStat)parent).getSID());
    buf.append('/').append("rid:").append(this.rid);
    buf.append('/').append("faced:").append(bFaceUAC?"UAC":"UAS");
    return buf.toString();
  }

  public int getLocalPort() {
    return this.portAssigned;
  }

  public int getPortMapped() {
    return this.portAssigned;
  }

  public String getTransportName() {
    return this.mediaIndex.transport;
  }

  public synchronized int getTypePayload() {
    return typePayload;
  }

  public void setMediaIndex(MediaIndex mindex) {
    this.mediaIndex = mindex;
  }

  public MediaIndex getMediaIndex() {
    return mediaIndex;
  }

  public MediaStat getMediaStat() {
    return mediaStat;
  }

  public void setOnHold(boolean onhold) {
    this.bOnHold = onhold;
  }

  public boolean isOnHold() {
    return bOnHold;
  }
  public void setFlagInUse() {
    bInUse = true;
  }
  public boolean getFlagInUse() {
    return bInUse;
  }
  public void clearFlagInUse() {
    bInUse = false;
  }

  /**
   * Returns null when the interface address is not known yet or the manager query throws, so the
   * callers below report zero.
   */
  OpenFlowFlowStats getFlowStat() {
    if (addrInterfaceOtherSide != null) {
      try {
        return manager.getFlowStat(dl_type, IPv4Header.PROTOCOL_UDP, addrInterfaceOtherSide, portAssigned, true);
      } catch (Exception e) {
      }
    }
    return null;
  }

  public long getCntPacket() {
    OpenFlowFlowStats stat = getFlowStat();
    if (stat != null) {
      BigInteger count = stat.getPacketCount();
      if (count != null) {
        return count.longValue();
      }
    }
    return 0;
  }

  public int getPacketPerSec() {
    OpenFlowFlowStats stat = getFlowStat();
    if (stat != null) {
      BigInteger psec = stat.getPacketPerSec();
      if (psec != null) {
        return psec.intValue();
      }
    }
    return 0;
  }

  /**
   * Formats as count/rate, e.g. 120/50; a missing part leaves that side empty, and no statistics
   * at all gives 0/0.
   */
  public String getPacketStat() {
    OpenFlowFlowStats stat = getFlowStat();
    if (stat != null) {
      StringBuilder buf = new StringBuilder();
      BigInteger count = stat.getPacketCount();
      if (count != null) {
        buf.append(count.longValue());
      }
      buf.append('/');
      BigInteger psec = stat.getPacketPerSec();
      if (psec != null) {
        buf.append(psec.intValue());
      }
      return buf.toString();
    }
    return "0/0";
  }

  /**
   * Even n means RTP and odd n means RTCP; with payload type 0 known, RTP gives e.g.
   * audio(RTP/pt=0).
   */
  public String getDataName(int n) {
    if ((n&1) == 0) { // RTP
      int typePy;
      synchronized(this) {
        typePy = this.typePayload;
      }
      if (typePy>=0) {
        return mediaIndex.media+"(RTP/pt="+typePy+")";
      }
      else {
        return mediaIndex.media+"(RTP)";
      }
    }
    else { // RTCP
      return mediaIndex.media+"(RTCP)";
    }
  }

  public void getStat(int n, PrintWriter pw) {
    AddrPort apTarget;
    synchronized(this) {
      apTarget = this.apRtpTarget;
    }
    pw.print(((SessionStat)parent).getSID());
    pw.print(',');
    if (apTarget != null) {
      pw.print(apTarget.getInetAddr().getHostAddress());
      pw.print(':');
      pw.print(apTarget.port + (n&1));
    }
    else {
      pw.print('-');
    }
    return;
  }

  /**
   * Switching on re-arms learning for both RTP and RTCP and drops any captured packets, so the
   * next packets that arrive are examined again.
   */
  public void setResponsePort(boolean b) {
    this.modeAdjustPort = (byte)(b ? 1 : 2); //on/off
    synchronized(this) {
      this.bReadyAdjustRtpPort = b;
      this.bReadyAdjustRtcpPort = b;

      if (b) {
        this.dataRTP = null;
        this.dataRTCP = null;
      }
    }
  }

  /**
   * Resolves the next hop for the target: the local gateway when use-gw is on, or in auto mode
   * when behind NAT or the target is global; otherwise the host itself, falling back to the
   * gateway. Throws if neither answers.
   */
  ArpCacheRecord doARPquery(AddrPort apRtpTo) throws Exception {
    ArpCacheRecord arpResult = null;
    if (modeUseNetworkGateway == 1 || (modeUseNetworkGateway==0 && (bAtNAT || apRtpTo.isGlobalAddress()))) {
      arpResult = manager.doARPtoGateway(); //only local-GW|null
    }
    else {
      arpResult = manager.doARP(apRtpTo.getInetAddr());
      if (arpResult == null) {
        arpResult = manager.doARPtoGateway(); //only local-GW|null
      }
    }

    if (arpResult == null) {
      if (bLoggingStatus) {
        StringBuilder buf = new StringBuilder();
        buf.append("ofp-rtp.").append(this.rid);
        buf.append(": ARP: NotFound: target=").append(apRtpTo.toString());
        log.filewriteln(buf);
      }
      throw new OpenFlowException("Unknown host (no ARP reply): "+apRtpTo.szAddr);
    }
    else {
      if (bLoggingStatus) {
        StringBuilder buf = new StringBuilder();
        buf.append("ofp-rtp.").append(this.rid);
        buf.append(": ARP: Resolved: target=").append(apRtpTo.toString());
        buf.append("  ").append(arpResult.toString());
        log.filewriteln(buf);
      }
      return arpResult;
    }
  }

  /**
   * Before the first packet is learned, this may still be the signalled address rather than the
   * real source.
   */
  public synchronized AddrPort getTarget() {
    return apRtpTarget;
  }

  /**
   * Records new RTP and RTCP targets, decides whether to learn the real source from the first
   * packet, and installs or updates flows for any direction that changed. rtt is returned
   * unchanged.
   */
  public long setTarget(AddrPort apRtpTo, AddrPort apRtcpTo, boolean bChanged, long rtt) throws Exception {
    if (bLoggingStatus) {
      StringBuilder buf = new StringBuilder();
      buf.append("ofp-rtp.").append(this.rid);
      buf.append(": set: target=").append(apRtpTo.toString());
      buf.append("  NAT=").append(bChanged);
      log.filewriteln(buf);
    }
    this.bAtNAT = bChanged;
    if (apRtcpTo == null) {
      apRtcpTo = new AddrPort(apRtpTo.getInetAddr(), apRtpTo.port + 1);
    }

    //see if target-change is occured.
    boolean bChangedRtp;
    boolean bChangedRtcp;
    // Both comparisons read the current targets under the lock; an equal target leaves that
    // direction's flows untouched.
    synchronized(this) {
      bChangedRtp = ! apRtpTo.equals(this.apRtpTarget);
      bChangedRtcp = ! apRtcpTo.equals(this.apRtcpTarget);
    }

    if (bChangedRtp) { //RTP-direction
      //do ARP-request at first
      ArpCacheRecord arpReply2 = doARPquery(apRtpTo);

      // The partner's flows match on the interface that reaches this target, so it gets the
      // controller address from this ARP result.
      if (rtpExOtherSide != null) {
        rtpExOtherSide.setInterfaceIPaddr(arpReply2.ctrl_ip_addr);
      }
      synchronized(this) {
        this.arpReply = arpReply2;
        // Port adjusting applies when the mode is on, or auto and behind NAT; the target is then
        // kept only until setPacketData learns the real source.
        if (modeAdjustPort == 1 || (modeAdjustPort==0 && this.bAtNAT)) {
          this.bReadyAdjustRtpPort = true;
          this.dataRTP = null;
          this.apRtpTarget = apRtpTo; //temp-address
        }
        else {
          this.bReadyAdjustRtpPort = false;
          this.apRtpTarget = apRtpTo;
        }

        // Clearing this makes the partner's flows go to the controller only, until setPacketData
        // sees a packet and sets it again.
        if (this.modeSendBeforeRecv == 2 || (this.modeSendBeforeRecv==0 && this.bAtNAT)) {
          this.bSendBeforeRecv = false;
        }
      }
    }
    if (bChangedRtcp) { //RTCP-direction
      if (modeAdjustPort == 1 || (modeAdjustPort==0 && this.bAtNAT)) {
        synchronized(this) {
          this.bReadyAdjustRtcpPort = true;
          this.dataRTCP = null;
          this.apRtcpTarget = apRtcpTo; //temp-address
        }
      }
      else {
        synchronized(this) {
          this.bReadyAdjustRtcpPort = false;
          this.apRtcpTarget = apRtcpTo;
        }
      }
    }

    //flowEntries-add
    if (bWaitRtpExOtherSide && rtpExOtherSide != null) {
      // On first linking, this side takes its interface address and port from the partner and lets
      // the partner install its flows now that it knows this side's port.
      bWaitRtpExOtherSide = false;
      ArpCacheRecord arpReply2 = rtpExOtherSide.arpReply;
      if (arpReply2 != null) {
        addrInterfaceOtherSide = arpReply2.ctrl_ip_addr;
      }
      portOtherSide = rtpExOtherSide.portAssigned;
      rtpExOtherSide.createFirstFlows(portAssigned);
    }
    // Flows are installed only after linking; before that the target is just recorded.
    if (portOtherSide > 0) {
      if (bChangedRtp) {
        doUpdateTargetAddrPort(portAssigned, portOtherSide, apRtpTo);
      }
      if (bChangedRtcp) {
        doUpdateTargetAddrPort(portAssigned+1, portOtherSide+1, apRtcpTo);
      }
    }

    return rtt;
  }

  /**
   * Installs both flows of this side using the targets it already holds; a null target or missing
   * ARP result makes doUpdateTargetAddrPort throw, and that propagates to the partner's setTarget.
   */
  private void createFirstFlows(int portInSideOtherSide) throws Exception {
    if (bLoggingStatus) {
      StringBuilder buf = new StringBuilder();
      buf.append("ofp-rtp.").append(this.rid);
      buf.append(": createFirstFlows: faced=").append(bFaceUAC ? "UAC" : "UAS");
      log.filewriteln(buf);
    }
    portOtherSide = portInSideOtherSide;

    doUpdateTargetAddrPort(portAssigned, portOtherSide, apRtpTarget);
    doUpdateTargetAddrPort(portAssigned+1, portOtherSide+1, apRtcpTarget);
  }

  /**
   * Called through the plugin interface for packets that a controller flow of this side passed up.
   * The packet teaches the partner its target, and this side then reinstalls its own flow.
   */
  public void eventPacketReceive(OfpPacketInData data) {
    //remove the controller flowEntry
    try {
      // The controller-matching entry is cancelled first, even if this instance is closed, so no
      // more packets come up for that match.
      data.handler.doCancelPlugin(data.rapDst);
    } catch (Exception e) {
      if (bLoggingDebug) log.filewrite(e);
    }

    if (this.bClosed || (rtpExOtherSide != null && rtpExOtherSide.isClosed())) {
      return;
    }

    // The destination port's parity tells RTP (even) from RTCP (odd).
    boolean bPacketTypeRTP = ((data.rapDst.port&1) == 0);

    // Returns false when the partner already holds a packet of that kind, so the flow is rebuilt
    // only once per capture.
    if (! rtpExOtherSide.setPacketData(bPacketTypeRTP, data)) {
      return;
    }

    try {
      if (bLoggingStatus) {
        StringBuilder buf = new StringBuilder();
        buf.append("ofp-rtp.").append(this.rid);
        buf.append(": Remove Controler Flow: match=").append(data.rapDst.toString());
        log.filewriteln(buf);
      }

      // Rebuilds the flow from this side's current target; with the partner's flags now changed,
      // doUpdateTargetAddrPort can choose direct forwarding.
      if (bPacketTypeRTP) {
        AddrPort apNew;
        synchronized(this) {
          apNew = this.apRtpTarget;
        }
        doUpdateTargetAddrPort(portAssigned, portOtherSide, apNew);
      }
      else {
        AddrPort apNew;
        synchronized(this) {
          apNew = this.apRtcpTarget;
        }
        doUpdateTargetAddrPort(portAssigned+1, portOtherSide+1, apNew);
      }
    } catch (Exception e) {
      if (bLoggingDebug) log.filewrite(e);
    }

  }

  /**
   * Stores only the first packet of each kind; it learns the payload type and, when armed,
   * replaces the target with the packet's source. Returns false for a packet that was not stored.
   */
  public boolean setPacketData(boolean bRtp, OfpPacketInData data) {
    AddrPort apRtpTo = null;
    if (bRtp) {
      boolean bUpdateTargetRtp = false;
      synchronized(this) {
        if (this.dataRTP != null) {
          return false;
        }
        this.dataRTP = data;
        // Receiving a packet turns sending on, so later flows toward this side use direct
        // forwarding.
        modeSendBeforeRecv = 3;
        this.bSendBeforeRecv = true; //guarantee to use fastpath

        // The payload type is read only once, from the first RTP packet; monitoring is turned off
        // at that point.
        if (typePayload == -1) {
          flagMonitorPacket = false;
          int iOffsetApp = Ethernet2Frame.getIndexApplicationLayer(data.data, 0, data.data.length);
          // The first RTP byte must have its top bit set; the payload type is the low seven bits
          // of the second byte, e.g. bytes 0x80 0x08 give type 8.
          if (iOffsetApp+1 < data.data.length && (data.data[iOffsetApp] & ~0x7f) != 0) {
            typePayload = (data.data[iOffsetApp+1] & 0x7f);

            if (bLoggingStatus) {
              StringBuilder buf = new StringBuilder();
              buf.append("ofp-rtp.").append(rid);
              buf.append(": PayloadType=").append(typePayload);
              String aliasname = PayloadTypes.getPayloadTypeName(typePayload);
              if (aliasname != null) {
                buf.append(" (").append(aliasname).append(')');
              }
              log.filewriteln(buf);
            }
          }
          else {
            if (bLoggingStatus) {
              int lenData = data.data.length - iOffsetApp;
              StringBuilder buf = new StringBuilder();
              buf.append("ofp-rtp.").append(rid);
              buf.append(": UnkownPacket is received:  idxData=").append(iOffsetApp);
              buf.append("  lenData=").append(lenData);
              buf.append("  data=");
              if (lenData > 8) lenData = 8;
              buf.append(StrUtil.bytes2String(data.data, iOffsetApp, lenData, ':'));
              log.filewriteln(buf);
            }
          }
        }

        // Learning happens once per arming; when the source equals the current target, nothing
        // changes.
        if (bReadyAdjustRtpPort) {
          bReadyAdjustRtpPort = false;
          try {
            RawAddrPort rapRtpFrom = Ethernet2Frame.getSourceAddressPort(data.data, 0, data.data.length);
            if (rapRtpFrom.equals(apRtpTarget)) {
              if (bLoggingStatus) {
                StringBuilder buf = new StringBuilder();
                buf.append("ofp-rtp.").append(rid);
                buf.append(": RTP-adjust: same=").append(apRtpTarget.toString());
                log.filewriteln(buf);
              }
            }
            else {
              apRtpTarget = rapRtpFrom.toAddrPort();
              apRtpTo = apRtpTarget;
              bUpdateTargetRtp = true;
            }
          } catch (Exception e) {
            if (bLoggingDebug) log.filewrite(e);
          }
        }
      }
      // A new RTP source needs a fresh ARP lookup before the flow is rewritten, and the partner
      // receives the new interface address. RTCP below reuses the existing ARP result.
      if (bUpdateTargetRtp) {
        if (bLoggingStatus) {
          StringBuilder buf = new StringBuilder();
          buf.append("ofp-rtp.").append(rid);
          buf.append(": RTP-adjust: new=").append(apRtpTo.toString());
          log.filewriteln(buf);
        }
        try {
          ArpCacheRecord arpReply2 = doARPquery(apRtpTo);
          rtpExOtherSide.setInterfaceIPaddr(arpReply2.ctrl_ip_addr);
          synchronized(this) { arpReply = arpReply2; }
          doUpdateTargetAddrPort(portAssigned, portOtherSide, apRtpTo);
        } catch (Exception e) {
          if (bLoggingDebug) log.filewrite(e);
        }
      }
    } 
    else { // RTCP
      boolean bUpdateTargetRtcp = false;
      AddrPort apRtcpTo = null;
      synchronized(this) {
        if (this.dataRTCP != null) {
          return false;
        }
        this.dataRTCP = data;

        if (bReadyAdjustRtcpPort) {
          bReadyAdjustRtcpPort = false;
          try {
            RawAddrPort rapRtpFrom = Ethernet2Frame.getSourceAddressPort(data.data, 0, data.data.length);
            if (rapRtpFrom.equals(apRtcpTarget)) {
              if (bLoggingStatus) {
                StringBuilder buf = new StringBuilder();
                buf.append("ofp-rtp.").append(rid);
                buf.append(": RTCP-adjust: same=").append(apRtcpTarget.toString());
                log.filewriteln(buf);
              }
            }
            else {
              apRtcpTarget = rapRtpFrom.toAddrPort();
              apRtcpTo = apRtcpTarget;
              bUpdateTargetRtcp = true;
            }
          } catch (Exception e) {
            if (bLoggingDebug) log.filewrite(e);
          }
        }
      }
      if (bUpdateTargetRtcp) {
        if (bLoggingStatus) {
          StringBuilder buf = new StringBuilder();
          buf.append("ofp-rtp.").append(rid);
          buf.append(": RTCP-adjust: new=").append(apRtcpTo.toString());
          log.filewriteln(buf);
        }
        try {
          doUpdateTargetAddrPort(portAssigned+1, portOtherSide+1, apRtcpTo);
        } catch (Exception e) {
          if (bLoggingDebug) log.filewrite(e);
        }
      }
    }

    return true;
  }

  /**
   * Installs one flow matching UDP to addrInterfaceOtherSide:ofp_port_in. If the partner has not
   * started sending, it installs a flow to the controller only. Otherwise it installs a forward
   * flow toward apRtcp, which may also copy packets to the controller while the partner is still
   * learning or monitoring. ofp_port_out is used only when the sender address is replaced. Any
   * failure is logged and rethrown.
   */
  public void doUpdateTargetAddrPort(int ofp_port_in, int ofp_port_out, AddrPort apRtcp) throws Exception {
    boolean bCon = false;
    boolean bConOut = false;

    try {
      InetAddress destaddr = apRtcp.getInetAddr();
      // A loopback target installs no flow; only the log line follows.
      if (! destaddr.isLoopbackAddress()) {
        int oport = 0;
        boolean bFastPathBypass = true;
        // The partner's switch port and flags are read under its lock, because setPacketData
        // changes them there.
        synchronized(rtpExOtherSide) {
          oport = rtpExOtherSide.arpReply.port;
          if (! rtpExOtherSide.bSendBeforeRecv) {
            bFastPathBypass = false;
          }
          else if ((ofp_port_in&1) == 0) {
            if (rtpExOtherSide.bReadyAdjustRtpPort) {
              bCon = true;
            }
            else if (rtpExOtherSide.flagMonitorPacket) {
              bCon = true;
            }
          }
          else {
            if (rtpExOtherSide.bReadyAdjustRtcpPort) {
              bCon = true;
            }
          }
        }
        if (! bFastPathBypass) {
          bConOut = true; //packetin_to_controller!

          byte[] addrInterfaceOtherSide;
          synchronized(this) {
            addrInterfaceOtherSide = this.addrInterfaceOtherSide;
          }
          this.bAddedFlow = true;
          // Every matching packet goes to this instance's eventPacketReceive, which removes this
          // flow and rebuilds it.
          this.manager.queueAddControllerIn(this.dl_type, IPv4Header.PROTOCOL_UDP, addrInterfaceOtherSide, ofp_port_in, this.timeoutIdle, this.timeoutHard, this.priority_flow, this, OFPT_PACKET_IN_LEN_FOR_RTP, false);
        }
        else {
          int oport2;
          byte[] macDstDest;
          byte[] macSelf;
          byte[] addrSelf;
          byte[] addrInterfaceOtherSide;
          synchronized(this) {
            // When the target sits behind the same switch port as the partner's, the output must
            // be the input port, because the switch does not send a packet back out of its ingress
            // port for a plain port number.
            if (this.arpReply.port == oport) {
              oport2 = OfpPort.OFPP_IN_PORT; //same switch port as the input side
            }
            else {
              oport2 = this.arpReply.port; //port on OpenFlow-switch
            }
            macDstDest = this.arpReply.hw_addr;
            macSelf = this.arpReply.ctrl_hw_addr;
            addrSelf = this.arpReply.ctrl_ip_addr;
            addrInterfaceOtherSide = this.addrInterfaceOtherSide;
          }
          this.bAddedFlow = true;
          // With replacement, the packet leaves with the controller's MAC and IP and ofp_port_out
          // as its source; without it, only the destination is rewritten.
          if (flagReplaceSenderAddr) {
            this.manager.queueAddForward(this.dl_type, IPv4Header.PROTOCOL_UDP, addrInterfaceOtherSide, ofp_port_in, macSelf, addrSelf, ofp_port_out, macDstDest, destaddr.getAddress(), apRtcp.port, this.nw_tos, oport2, this.timeoutIdle, this.timeoutHard, this.priority_flow, bCon?this:null, bCon?OFPT_PACKET_IN_LEN_FOR_RTP:0);
          }
          else {
            this.manager.queueAddForward(this.dl_type, IPv4Header.PROTOCOL_UDP, addrInterfaceOtherSide, ofp_port_in, macDstDest, destaddr.getAddress(), apRtcp.port, this.nw_tos, oport2, this.timeoutIdle, this.timeoutHard, this.priority_flow, bCon?this:null, bCon?OFPT_PACKET_IN_LEN_FOR_RTP:0);
          }
        }
      }

      if (bLoggingStatus) {
        StringBuilder buf = new StringBuilder();
        buf.append("ofp-rtp.").append(this.rid);
        if ((ofp_port_in&1) == 0) {
          buf.append(": RTP-flow: added: ");
        }
        else {
          buf.append(": RTCP-flow: added: ");
        }
        buf.append(bFaceUAC ? "UAS" : "UAC").append(" --> ");
        // A null interface address is logged as unknown.
        buf.append("IN=").append(addrInterfaceOtherSide!=null? RawIpAddr.getStringIPaddr(addrInterfaceOtherSide):"unknown");
        buf.append(':').append(ofp_port_in);
        if (bCon | bConOut) {
          buf.append('|').append("CONTROLLER");
        }
        if (! bConOut) {
          if (flagReplaceSenderAddr) {
            buf.append("|OUT=");
            synchronized(this) {
              buf.append(RawIpAddr.getStringIPaddr(arpReply.ctrl_ip_addr));
            }
            buf.append(':').append(ofp_port_out);
          }
          buf.append(" --> ").append(bFaceUAC ? "UAC=" : "UAS=");
          buf.append(apRtcp.toString());
        }
        buf.append("\r\n").append("\r\n");
        log.filewrite(buf);
      }
    } catch (Exception e) {
      if (bLoggingStatus) {
        StringBuilder buf = new StringBuilder();
        buf.append("ofp-rtp.").append(this.rid);
        if ((ofp_port_in&1) == 0) {
          buf.append(": RTP-flow: add-failed: ");
        }
        else {
          buf.append(": RTCP-flow: add-failed: ");
        }
        buf.append(bFaceUAC ? "UAS" : "UAC").append(" --> ");
        buf.append("IN=").append(addrInterfaceOtherSide!=null? RawIpAddr.getStringIPaddr(addrInterfaceOtherSide):"unknown");
        buf.append(':').append(ofp_port_in);
        if (bCon | bConOut) {
          buf.append('|').append("CONTROLLER");
        }
        if (! bConOut) {
          if (flagReplaceSenderAddr) {
            buf.append("|OUT=");
            synchronized(this) {
              buf.append(RawIpAddr.getStringIPaddr(arpReply.ctrl_ip_addr));
            }
            buf.append(':').append(ofp_port_out);
          }
          buf.append(" --> ").append(bFaceUAC ? "UAC=" : "UAS=");
          buf.append(apRtcp.toString());
          buf.append("  exception=").append(e.toString());
        }
        buf.append("\r\n").append("\r\n");
        log.filewrite(buf);
        if (bLoggingDebug) log.filewrite(e);
      }
      // The exception is rethrown after logging, so createFirstFlows and setTarget callers see it;
      // eventPacketReceive and setPacketData catch it themselves.
      throw e;
    }
  }

  /**
   * Only the even RTP port is returned to the manager, and the flow is removed only if one was
   * added and an ARP result exists.
   */
  void clearAssignedPort(int ofp_port_in) {
    if ((ofp_port_in&1) == 0) {
      manager.releaseRelayPort(ofp_port_in);
    }
    if (arpReply != null && this.bAddedFlow) {
      try {
        // The in-port plus the interface address identify the flow entry to remove.
        manager.queueRemoveForward(this.dl_type, IPv4Header.PROTOCOL_UDP, addrInterfaceOtherSide, ofp_port_in, true);

        if (bLoggingStatus) {
          StringBuilder buf = new StringBuilder();
          buf.append("ofp-rtp.").append(this.rid);
          if ((ofp_port_in&1) == 0) {
            buf.append(": RTP-flow: removed: ");
          }
          else {
            buf.append(": RTCP-flow: removed: ");
          }
          buf.append(RawIpAddr.getStringIPaddr(addrInterfaceOtherSide));
          buf.append(':').append(ofp_port_in);
          buf.append("\r\n").append("\r\n");
          log.filewrite(buf);
        }
      } catch (Exception e) {
        if (bLoggingStatus) {
          StringBuilder buf = new StringBuilder();
          buf.append("ofp-rtp.").append(this.rid);
          if ((ofp_port_in&1) == 0) {
            buf.append(": RTP-flow: remove-failed: ");
          }
          else {
            buf.append(": RTCP-flow: remove-failed: ");
          }
          buf.append(RawIpAddr.getStringIPaddr(arpReply.ctrl_ip_addr));
          buf.append(':').append(ofp_port_in);
          buf.append("  exception=").append(e.toString());
          buf.append("\r\n").append("\r\n");
          log.filewrite(buf);
          if (bLoggingDebug) log.filewrite(e);
        }
      }
    }
  }

  /**
   * The socket-oriented RTPex members do nothing here, because packets are carried by switch flows
   * rather than by a thread or socket.
   */
  public void start() {}
  public void join(long mls) throws InterruptedException {}
  public RTCPex getRTCPex() { return null; }
  public Object getSocketObject() { return null; }
  public void setPortMapped(int pmapped) {}
  public int getSizePacketCurrent() { return 0; }
  public int getSizePacket() { return 0; }
  public void muteOn() {}
  public void muteOff() {}
  public void setNeedCache(boolean bNeedCache) {}
}
