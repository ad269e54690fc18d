package com.galvetix.net.openflow.v1.handler;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.net.openflow.OpenFlowException;
import com.galvetix.net.openflow.OpenFlowPacket;
import com.galvetix.net.openflow.handler.OpenFlowHandler;
import com.galvetix.net.openflow.handler.OpenFlowHandlerPlugin;
import com.galvetix.net.openflow.handler.SwitchProf;
import com.galvetix.net.openflow.packet.OpenFlowPacketInPacket;
import com.galvetix.net.openflow.protocols.Ethernet2Frame;
import com.galvetix.net.openflow.protocols.IPv4Header;
import com.galvetix.net.openflow.protocols.RawAddrPort;
import com.galvetix.net.openflow.v1.packet.OfpBarrierRequestPacket;
import com.galvetix.net.openflow.v1.packet.OfpEchoRequestPacket;
import com.galvetix.net.openflow.v1.packet.OfpFeaturesReplyPacket;
import com.galvetix.net.openflow.v1.packet.OfpFeaturesRequestPacket;
import com.galvetix.net.openflow.v1.packet.OfpFlowModPacket;
import com.galvetix.net.openflow.v1.packet.OfpFlowRemovedPacket;
import com.galvetix.net.openflow.v1.packet.OfpGetConfigReplyPacket;
import com.galvetix.net.openflow.v1.packet.OfpGetConfigRequestPacket;
import com.galvetix.net.openflow.v1.packet.OfpHelloPacket;
import com.galvetix.net.openflow.v1.packet.OfpPacketOutPacket;
import com.galvetix.net.openflow.v1.packet.OfpStatsReplyPacket;
import com.galvetix.net.openflow.v1.packet.OfpStatsRequestPacket;
import com.galvetix.net.openflow.v1.packet.OfpVendorPacket;
import com.galvetix.net.openflow.v1.packet.action.OfpActionDlDst;
import com.galvetix.net.openflow.v1.packet.action.OfpActionDlSrc;
import com.galvetix.net.openflow.v1.packet.action.OfpActionNwDst;
import com.galvetix.net.openflow.v1.packet.action.OfpActionNwSrc;
import com.galvetix.net.openflow.v1.packet.action.OfpActionNwTos;
import com.galvetix.net.openflow.v1.packet.action.OfpActionOutput;
import com.galvetix.net.openflow.v1.packet.action.OfpActionTpDst;
import com.galvetix.net.openflow.v1.packet.action.OfpActionTpSrc;
import com.galvetix.net.openflow.v1.packet.common.OfpMatch;
import com.galvetix.net.openflow.v1.packet.common.OfpPort;
import com.galvetix.net.openflow.v1.packet.stat.OfpAggregateStatsRequest;
import com.galvetix.net.openflow.v1.packet.stat.OfpDescStats;
import com.galvetix.net.openflow.v1.packet.stat.OfpFlowStats;
import com.galvetix.net.openflow.v1.packet.stat.OfpFlowStatsRequest;
import com.galvetix.net.openflow.v1.packet.stat.OfpPortStats;
import com.galvetix.net.openflow.v1.packet.stat.OfpPortStatsRequest;
import com.galvetix.net.openflow.v1.packet.stat.OfpStat;
import com.galvetix.net.openflow.v1.packet.vendor.OfpVendorHeader;
import com.galvetix.net.openflow.v1.packet.vendor.OfpVendorNx;
import com.galvetix.net.openflow.v1.packet.vendor.OfpVendorPrivate;
import com.galvetix.str.StrDate;

/**
 * <PRE>
 * OpenFlow v1.0 handler.
 * </PRE>
 */
public class OpenFlowV1Handler extends OpenFlowHandler
{
  static int cntHandler=0;

  /**
   * OpenFlowV1Handler constructor
   *
   * @param envInitial  environment
   * @param log       logging device
   * @param prefixDef  log prefix (null is set if not required)
   * @param bLoggingStatusDef  meaning whether or not the system status log is required
   * @param bLoggingDebugDef   meaning whether or not the debug log is require
   * @throws Exception 
   */
  public OpenFlowV1Handler(Envrnmt envInitial,
                           Logging log,
                           String prefixDef,
                           boolean bLoggingStatusDef,
                           boolean bLoggingDebugDef
                           ) throws Exception
  {
    int noHandler;
    synchronized(OpenFlowV1Handler.class)
    {
      // The counter is raised under the class lock and numbers handlers from 1 in the log prefix,
      // for example "ofp-v1-handler.1: ".
      noHandler = ++cntHandler;
    }

    // With a null log, the logging flags and prefixLog stay as the superclass left them.
    if (log!=null)
    {
      this.log=log;
      bLoggingStatus = bLoggingStatusDef;
      bLoggingDebug = bLoggingDebugDef;

      // The prefix is built only when some logging is on; prefixDef goes in front of it when
      // given.
      if (bLoggingStatus || bLoggingDebug)
      {
        StringBuilder sb = new StringBuilder();
        if (prefixDef!=null)
        {
          sb.append(prefixDef);
        }
        sb.append("ofp-v1-handler.");
        sb.append(noHandler);
        sb.append(": ");
        
        prefixLog = sb.toString();
      }
    }

    // init runs last, so it sees the logging fields already set.
    init(envInitial);
  }

  @Override
  public void dispatch(OpenFlowPacket packet) throws Throwable
  {
    // 10: OFPT_PACKET_IN, 2: OFPT_ECHO_REQUEST, 11: OFPT_FLOW_REMOVED
    if ( packet.header.type == 10)
    {
      // Type 10 is cast to OpenFlowPacketInPacket, so the parser must have produced that class for
      // it. Types other than 10, 2 and 11 are ignored.
      procPacketIn((OpenFlowPacketInPacket)packet);
    }
    else
    if ( packet.header.type == 2)
    {
      procEchoRequest(packet);
    }
    else
    if ( packet.header.type == 11)
    {
      procFlowRemoved(packet);
    }
  }

  /**
   * replying to ECHO_REQUEST received
   *
   * @param packet  packet received (OFPT_ECHO_REQUEST)
   * @throws Throwable
   */
  public void procEchoRequest(OpenFlowPacket packet) throws Throwable
  {
    // The reply is built from the request, so it answers that request.
    OpenFlowPacket packetSnd = ((OfpEchoRequestPacket)packet).composeReplyPacket();
    send(packetSnd);
  }

  /**
   * Flow removed packet event
   *
   * @param packet  packet received (OFPT_FLOW_REMOVED)
   * @throws Throwable
   */
  public void procFlowRemoved(OpenFlowPacket packet) throws Throwable
  {
    // A flow removal is only logged, with the packet line and the time; the extra CRLF leaves a
    // blank line between entries.
    if (bLoggingStatus)
    {
      StringBuilder sb = new StringBuilder();
      sb.append(prefixLog);
      sb.append("event: OFPT_FLOW_REMOVED: ");
      ((OfpFlowRemovedPacket)packet).dumpLine(sb);
      sb.append("time=");
      sb.append(StrDate.dateSimple());
      sb.append("\r\n");
      sb.append("\r\n");

      log.filewrite(sb);
    }
  }

  /**
   * waiting HELLO back from switch after sending OFPT_HELLO
   *
   * @throws Exception
   */
  @Override
  public void doHello() throws Exception
  {
    doHello(super.timeoutRecv);
  }

  /**
   * waiting HELLO back from switch after sending OFPT_HELLO
   *
   * @param timeOutDef  time out (mill sec)
   * @throws Exception
   */
  @Override
  public void doHello(long timeOutDef) throws Exception
  {
    // A HELLO has already been received since this connection started, so the switch only needs
    // ours and there is nothing to wait for.
    if (super.timeHelloReceived>=getTimeConnected())
    {
      send(new OfpHelloPacket());
    }
    else
    {
      // 0 is OFPT_HELLO, the reply type to wait for.
      OpenFlowPacket packet = sendAndWaitPacket(new OfpHelloPacket(),
                              (byte) 0, timeOutDef);
      // The receive time is checked again because a HELLO can be recorded elsewhere while this
      // wait runs out. It counts as a timeout only if it is still older than the connection.
      if ( packet==null && super.timeHelloReceived<getTimeConnected() )
      {
        throw new OpenFlowException("Timeout: receving OFPT_HELLO back");
      }
    }
  }

  /**
   * ECHO test
   *
   * @return roundtrip time (mill sec)
   * @throws Exception
   */
  public long doEcho() throws Exception
  {
    return doEcho(super.timeoutRecv, null);
  }

  /**
   * ECHO test
   *
   * @param dataDef  sending data (can be null)
   * @return roundtrip time (mill sec)
   * @throws Exception
   */
  public long doEcho(byte[] dataDef) throws Exception
  {
    return doEcho(super.timeoutRecv, dataDef);
  }

  /**
   * ECHO test
   *
   * @param timeOutDef  time out (mill sec)
   * @param dataDef  sending data (can be null)
   * @return roundtrip time (mill sec)
   * @throws Exception
   */
  public long doEcho(long timeOutDef, byte[] dataDef) throws Exception
  {
    OfpEchoRequestPacket packetEcho = new OfpEchoRequestPacket();
    packetEcho.data = dataDef;

    // 3 is OFPT_ECHO_REPLY. Its lenReplyProcess is returned as the round-trip time.
    OpenFlowPacket packet = sendAndWaitPacket(packetEcho,
                            (byte) 3, timeOutDef);
    if (packet!=null)
    {
      return packet.lenReplyProcess;
    }
    else
    {
      throw new OpenFlowException("Timeout: receving OFPT_ECHO_REPLY back");
    }
  }

  /**
   * Barrier test
   *
   * @throws Exception
   */
  public void doBarrier() throws Exception
  {
    doBarrier(super.timeoutRecv);
  }

  /**
   * Barrier test
   *
   * @param timeOutDef  time out (mill sec)
   * @throws Exception
   */
  public void doBarrier(long timeOutDef) throws Exception
  {
    // 19 is OFPT_BARRIER_REPLY. It arrives only after the switch has processed every message sent
    // before the barrier.
    OpenFlowPacket packet = sendAndWaitPacket(new OfpBarrierRequestPacket(),
                            (byte) 19, timeOutDef);
    if (packet==null)
    {
      throw new OpenFlowException("Timeout: receving OFPT_BARRIER_REPLY back");
    }
  }

  /**
   * getting the switch configuration
   *
   * @return configuration reply
   * @throws Exception
   */
  public OfpGetConfigReplyPacket doGetConfig() throws Exception
  {
    return doGetConfig(super.timeoutRecv);
  }

  /**
   * getting the switch configuration
   *
   * @param timeOutDef  time out (mill sec)
   * @return configuration reply
   * @throws Exception
   */
  public OfpGetConfigReplyPacket doGetConfig(long timeOutDef) throws Exception
  {
    // 8 is OFPT_GET_CONFIG_REPLY; anything else, including null, throws.
    OpenFlowPacket packet = sendAndWaitPacket(new OfpGetConfigRequestPacket(),
                            (byte) 8, timeOutDef);
    if (packet instanceof OfpGetConfigReplyPacket)
    {
      return (OfpGetConfigReplyPacket)packet;
    }
    else
    {
      throw new OpenFlowException("Timeout: receving OFPT_GET_CONFIG_REPLY back");
    }
  }

  /**
   * getting statstics from switch
   *
   * @param stat  statstics requested
   * @return  statstics reply
   * @throws Exception
   */
  public OfpStat doStats(OpenFlowPacket stat) throws Exception
  {
    return doStats(stat, super.timeoutRecv);
  }

  /**
   * getting statstics from switch
   *
   * @param stat  statstics requested
   * @param timeOutDef  time out (mill sec)
   * @return  statstics reply
   * @throws Exception
   */
  public OfpStat doStats(OpenFlowPacket stat, long timeOutDef) throws Exception
  {
    // 17 is OFPT_STATS_REPLY. A null reply or one of any other class is reported as a timeout. The
    // returned stat itself can still be null.
    OpenFlowPacket packet = sendAndWaitPacket(stat, (byte) 17, timeOutDef);
    if (packet instanceof OfpStatsReplyPacket)
    {
      return ((OfpStatsReplyPacket)packet).stat;
    }
    else
    {
      throw new OpenFlowException("Timeout: receving OFPT_STATS_REPLY back");
    }
  }

  /**
   * dumping flows from switch
   *
   * @return result list (can be null)
   * @throws Exception
   */
  @Override
  public OfpFlowStats doDumpFlows() throws Exception
  {
    return doDumpFlows(super.timeoutRecv);
  }

  /**
   * dumping flows from switch
   *
   * @param timeOutDef  time out (mill sec)
   * @return result list (can be null)
   * @throws Exception
   */
  @Override
  public OfpFlowStats doDumpFlows(long timeOutDef) throws Exception
  {
    OfpStatsRequestPacket stat = new OfpStatsRequestPacket();
    // 1 is OFPST_FLOW.
    stat.type = 1;

    OfpFlowStatsRequest statRequest = new OfpFlowStatsRequest();
    stat.stat = statRequest;

    statRequest.match = new OfpMatch();
    // An all-ones table_id, out_port OFPP_NONE (65535) and a new OfpMatch with no fields set
    // together ask for every flow in every table.
    statRequest.table_id = 0xffffffff;
    statRequest.out_port = OfpPort.OFPP_NONE;

    OfpStat statReply = doStats(stat, timeOutDef);
    if (statReply instanceof OfpFlowStats)
    {
      return (OfpFlowStats)statReply;
    }

    return null;
  }

  /**
   * getting flow specified
   *
   * @param dl_type  dl_type of OpenFlow protocol
   * @param nw_proto  nw_proto of OpenFlow protocol
   * @param nw_dst  nw_dst of OpenFlow protocol
   * @param tp_dst  tp_dst of OpenFlow protocol
   * @param timeOutDef  time out (mill sec)
   * @param searchAll  true is set to search the reply for the flow matching exactly
   * @return result list (can be null)
   * @throws Exception
   */
  @Override
  public OfpFlowStats getFlowStat(int dl_type, byte nw_proto,
                             byte[] nw_dst, int tp_dst,long timeOutDef,
                             boolean searchAll) throws Exception
  {
    // Only dl_type 2048 (0x0800, IPv4) and 34525 (0x86DD, IPv6) are accepted, and only nw_proto 6
    // (TCP) and 17 (UDP). The compose methods apply the same rule.
    if ( dl_type!=Ethernet2Frame.PROTOCOL_IPV4 &&
         dl_type!=Ethernet2Frame.PROTOCOL_IPV6 ) 
    {
      throw new OpenFlowException("dl_type is not valid. dl_type=0x"+Integer.toHexString(dl_type));
    }

    if ( nw_proto!=IPv4Header.PROTOCOL_TCP &&
         nw_proto!=IPv4Header.PROTOCOL_UDP )
    {
      throw new OpenFlowException("nw_proto is not valid. nw_proto=0x"+Integer.toHexString(nw_proto));
    }

    OfpStatsRequestPacket stat = new OfpStatsRequestPacket();
    stat.type = 1;

    OfpFlowStatsRequest statRequest = new OfpFlowStatsRequest();
    stat.stat = statRequest;

    statRequest.match = new OfpMatch();
    // The table and out_port are the same as doDumpFlows; only the fields flipped below narrow the
    // request.
    statRequest.table_id = 0xffffffff;
    statRequest.out_port = OfpPort.OFPP_NONE;
    statRequest.match.dl_type    = dl_type;
    statRequest.match.nw_proto   = nw_proto;
    statRequest.match.nw_dst     = nw_dst;
    statRequest.match.tp_dst     = tp_dst;
    statRequest.match.wildcards ^= 0xfc0b0L;

    OfpStat statReply = doStats(stat, timeOutDef);
    if (statReply instanceof OfpFlowStats)
    {
      // Without searchAll the reply chain is returned exactly as the switch sent it, with no
      // filtering.
      if (!searchAll)
      {
        return (OfpFlowStats)statReply;
      }

      OfpFlowStats list = (OfpFlowStats)statReply;
      // Walks the reply chain through statNext and returns the first entry whose dl_type,
      // nw_proto, tp_dst and nw_dst all equal the request. Returns null when no entry does. Once
      // an entry carries an address, nw_dst must not be null, since its length is read here.
      do
      {
        if ( list.match!=null &&
             list.match.dl_type==dl_type &&
             list.match.nw_proto==nw_proto &&
             list.match.tp_dst==tp_dst &&
             list.match.nw_dst!=null &&
             list.match.nw_dst.length==nw_dst.length  )
        {
          boolean bMatch = true;
          int len = nw_dst.length;
          // The lengths are already equal, so a 4-byte address never equals a 16-byte one; this
          // compares byte by byte.
          for (int i=0; i<len; i++)
          {
            if (list.match.nw_dst[i]!=nw_dst[i])
            {
              bMatch = false;
              break;
            }
          }

          if (bMatch)
          {
            return list;
          }
        }

        list = (OfpFlowStats)list.statNext;
      }
      while (list!=null);
    }

    return null;
  }

  /**
   * dumping ports
   *
   * @return result list (can be null)
   * @throws Exception
   */
  public OfpStat doDumpPorts() throws Exception
  {
    // 65535 (OFPP_NONE) in a port stats request asks for every port.
    return doDumpPorts(OfpPort.OFPP_NONE, super.timeoutRecv);
  }

  /**
   * dumping ports
   *
   * @param portNo  port# to be requested
   * @return result list (can be null)
   * @throws Exception
   */
  public OfpStat doDumpPorts(int portNo) throws Exception
  {
    return doDumpPorts(portNo, super.timeoutRecv);
  }

  /**
   * dumping ports
   *
   * @param portNo  port# to be requested
   * @param timeOutDef  time out (mill sec)
   * @return result list (can be null)
   * @throws Exception
   */
  public OfpStat doDumpPorts(int portNo, long timeOutDef) throws Exception
  {
    OfpStatsRequestPacket stat = new OfpStatsRequestPacket();
    // 4 is OFPST_PORT.
    stat.type = 4;

    OfpPortStatsRequest statRequest = new OfpPortStatsRequest();
    stat.stat = statRequest;
    statRequest.port_no = portNo;

    OfpStat statReply = doStats(stat, timeOutDef);
    if (statReply instanceof OfpPortStats)
    {
      return (OfpPortStats)statReply;
    }

    return null;
  }

  /**
   * dumping aggregates
   *
   * @return result list (can be null)
   * @throws Exception
   */
  public OfpStat doDumpAggregate() throws Exception
  {
    return doDumpAggregate(super.timeoutRecv);
  }

  /**
   * dumping aggregates
   *
   * @param timeOutDef  time out (mill sec)
   * @return result list (can be null)
   * @throws Exception
   */
  public OfpStat doDumpAggregate(long timeOutDef) throws Exception
  {
    OfpStatsRequestPacket stat = new OfpStatsRequestPacket();
    // 2 is OFPST_AGGREGATE; the reply is one summary over all flows, not a list.
    stat.type = 2;

    OfpAggregateStatsRequest statRequest = new OfpAggregateStatsRequest();
    stat.stat = statRequest;

    statRequest.match = new OfpMatch();
    statRequest.table_id = 0xffffffff;
    statRequest.out_port = OfpPort.OFPP_NONE;

    return doStats(stat, timeOutDef);
  }

  /**
   * dumping tables
   *
   * @return result list (can be null)
   * @throws Exception
   */
  public OfpStat doDumpTables() throws Exception
  {
    return doDumpTables(super.timeoutRecv);
  }

  /**
   * dumping tables
   *
   * @param timeOutDef  time out (mill sec)
   * @return result list (can be null)
   * @throws Exception
   */
  public OfpStat doDumpTables(long timeOutDef) throws Exception
  {
    OfpStatsRequestPacket stat = new OfpStatsRequestPacket();
    // 3 is OFPST_TABLE, which has no request body.
    stat.type = 3;

    return doStats(stat, timeOutDef);
  }

  /**
   * dumping descriptions
   *
   * @return result list (can be null)
   * @throws Exception
   */
  public OfpStat doDumpDesc() throws Exception
  {
    return doDumpDesc(super.timeoutRecv);
  }

  /**
   * dumping descriptions
   *
   * @param timeOutDef  time out (mill sec)
   * @return result list (can be null)
   * @throws Exception
   */
  public OfpStat doDumpDesc(long timeOutDef) throws Exception
  {
    OfpStatsRequestPacket stat = new OfpStatsRequestPacket();
    // 0 is OFPST_DESC, which has no request body.
    stat.type = 0;

    return doStats(stat, timeOutDef);
  }

  /**
   * features
   *
   * @return result
   * @throws Exception
   */
  public OfpFeaturesReplyPacket doFeatures() throws Exception
  {
    return doFeatures(super.timeoutRecv);
  }

  /**
   * features
   *
   * @param timeOutDef  time out (mill sec)
   * @return result
   * @throws Exception
   */
  public OfpFeaturesReplyPacket doFeatures(long timeOutDef) throws Exception
  {
    // 6 is OFPT_FEATURES_REPLY; anything else, including null, throws.
    OpenFlowPacket packet = sendAndWaitPacket(new OfpFeaturesRequestPacket(),
                                              (byte) 6, timeOutDef);
    if (packet instanceof OfpFeaturesReplyPacket)
    {
      return (OfpFeaturesReplyPacket)packet;
    }
    
    throw new OpenFlowException("Timeout: receving OFPT_FEATURES_REPLY back");
  }

  /**
   * vendor specified (Nicira vendor id)
   *
   * @return vendor header replied
   * @throws Exception
   */
  @Override
  public OfpVendorHeader doVendor() throws Exception
  {
    return doVendor(super.timeoutRecv, 8992L);
  }

  /**
   * vendor specified
   *
   * @param vendorId  vendor id
   * @return vendor header replied
   * @throws Exception
   */
  @Override
  public OfpVendorHeader doVendor(long vendorId) throws Exception
  {
    return doVendor(super.timeoutRecv, vendorId);
  }

  /**
   * vendor specified
   *
   * @param timeOutDef  time out (mill sec)
   * @param VendorId  vendor id
   * @return vendor header replied
   * @throws Exception
   */
  @Override
  public OfpVendorHeader doVendor(long timeOutDef, long VendorId) throws Exception
  {
    OfpVendorPacket stat = new OfpVendorPacket();
    stat.vendorheader = new OfpVendorHeader();
    stat.vendorheader.vendor_id = VendorId;

    // 8992 is the Nicira id that doVendor() defaults to; the request carries a four-byte subtype
    // of all zeros.
    if (VendorId == 8992L)
    {
      OfpVendorNx vn = new OfpVendorNx();
      stat.vendorheader.ext = vn;

      vn.subtype = new byte[4];
      vn.subtype[0]=0;
      vn.subtype[1]=0;
      vn.subtype[2]=0;
      vn.subtype[3]=0;
    }
    else
    if (VendorId == 11329096L)
    {
      OfpVendorPrivate vp = new OfpVendorPrivate();
      stat.vendorheader.ext = vp;

      vp.pvo_type = 1;
      vp.pvo_len = (byte)0;
    }

    // 4 is OFPT_VENDOR. The reply's vendor header is returned whatever vendor id it carries.
    OpenFlowPacket packetReply = sendAndWaitPacket(stat, (byte) 4, timeOutDef);
    if (packetReply!=null && packetReply instanceof OfpVendorPacket)
    {
      return ((OfpVendorPacket)packetReply).vendorheader;
    }
    else
    {
      throw new OpenFlowException("Timeout: receving OFPT_VENDOR back");
    }
  }

  /**
   * adding a blocking rule for IP address specified
   *
   * @param nw_src  IPv4 address (other lengths are rejected)
   * @param idle_timeout this blocking terminates after the seconds
   *                of INACTIVE given here. (-1 sets is no timeout)
   * @throws Exception
   */
  @Override
  public void doAddBLockIPaddress(byte[] nw_src, int idle_timeout) throws Exception
  {
    // A null nw_src throws NullPointerException here instead of OpenFlowException.
    if ( nw_src.length != 4 )
    {
      throw new OpenFlowException("IP address is not IPv4: length="+nw_src.length);
    }

    OfpFlowModPacket stat = new OfpFlowModPacket();
    // 0 is OFPFC_ADD. Priority 0xFFFF is the highest, so the block wins over any overlapping
    // forwarding rule.
    stat.command = OfpFlowModPacket.OFPFC_ADD;
    stat.priority = PRIORITY_HIGHEST;
    if (idle_timeout>=0)
    {
      stat.idle_timeout = idle_timeout;
    }

    stat.match = new OfpMatch();
    stat.match.dl_type    = Ethernet2Frame.PROTOCOL_IPV4;
    // 0x10 flips the DL_TYPE wildcard so the match is limited to IPv4 (0x0800 = 2048).
    stat.match.wildcards ^= 0x10L;

    stat.match.nw_src = nw_src;
    // 0x3f00 flips the six-bit NW_SRC mask field (bits 8 to 13). From a fully wildcarded match
    // this leaves 0, which is an exact 32-bit source match.
    stat.match.wildcards ^= 0x3f00L;

    // No action is added. In OpenFlow 1.0 a flow with an empty action list drops matching packets.
    // hard_timeout is left as the new packet holds it.
    send(stat);
  }

  /**
   * removing the blocking rule set by using doAddBLockIPaddress()
   *
   * @param nw_src  IPv4 address (other lengths are rejected)
   * @throws Exception
   */
  @Override
  public void doRemoveBLockedIPaddress(byte[] nw_src) throws Exception
  {
    if ( nw_src.length != 4 )
    {
      throw new OpenFlowException("IP address is not IPv4: length="+nw_src.length);
    }

    OfpFlowModPacket stat = new OfpFlowModPacket();
    // 3 is OFPFC_DELETE (non-strict), and out_port 65535 (OFPP_NONE) turns off the output-port
    // filter. Every flow matching this IPv4 source is removed; a non-strict delete ignores
    // priority.
    stat.command = OfpFlowModPacket.OFPFC_DELETE;
    stat.priority = PRIORITY_HIGHEST;
    stat.out_port = OfpPort.OFPP_NONE;

    stat.match = new OfpMatch();
    stat.match.dl_type    = Ethernet2Frame.PROTOCOL_IPV4;
    stat.match.wildcards ^= 0x10L;

    stat.match.nw_src = nw_src;
    stat.match.wildcards ^= 0x3f00L;

    send(stat);
  }

  /**
   * adding a forwarding rule between src and dst specified. The output
   * to the controller port is put before the forwarding output, unless
   * flagAddControlerLast is set, in which case it is put after it.
   * If a plugin is given, it is registered for this flow.
   *
   * @param dl_type  dl_type of OpenFlow protocol
   * @param nw_proto  nw_proto of OpenFlow protocol
   * @param nw_dst  nw_dst of OpenFlow protocol (source)
   * @param tp_dst  tp_dst of OpenFlow protocol (source)
   * @param dlSrc  destination's dl_src after this forwarding
   * @param nwSrc  destination's nw_src after this forwarding
   * @param tpSrc  destination's tp_src after this forwarding
   * @param dlDst  destination's dl_dst after this forwarding
   * @param nwDstAction  destination's nw_dst after this forwarding
   * @param tpDstAction  destination's tp_dst after this forwarding
   * @param tos  destination's ip_tos after this forwarding
   * @param outPort  destination's port# after this forwarding
   * @param idle_timeout  this forwarding terminates after the seconds
   *                of INACTIVE given here. (-1 sets is no timeout)
   * @param hard_timeout  this forwarding terminates after the seconds
   *                of simply given here. (-1 sets is no timeout)
   * @param priority     OpenFlow's matching priority
   * @param plugin   OpenFlow's handler plugin (can be null)
   * @param controllerPort    controller's port# set
   *                by OFPP_CONTROLLER of OpenFlow protocol
   * @throws Exception
   */
  @Override
  public void doAddForward(int dl_type, byte nw_proto,
                           byte[] nw_dst, int tp_dst,
                           byte[] dlSrc, byte[] nwSrc, int tpSrc,
                           byte[] dlDst, byte[] nwDstAction, int tpDstAction,
                           byte tos, int outPort,
                           int idle_timeout, int hard_timeout,
                           int priority,
                           OpenFlowHandlerPlugin plugin,
                           int controllerPort) throws Exception
  {
    OpenFlowPacket packet =
      composeAddForward(dl_type, nw_proto, nw_dst, tp_dst,
                        dlSrc, nwSrc, tpSrc,
                        dlDst, nwDstAction, tpDstAction, tos,
                        outPort,
                        idle_timeout, hard_timeout,
                        priority,
                        plugin, controllerPort);

    if (plugin!=null)
    {
      synchronized(tblHandlerPlugin)
      {
        // The plugin is registered before sending, so it is already in the table when the switch
        // can apply the flow. The key is the RawAddrPort of (nw_proto, nw_dst, tp_dst); compose
        // sets it only when a plugin is given.
        tblHandlerPlugin.put(packet.rapPlugin, plugin);
      }
    }

    send(packet);
  }

  /**
   * adding a forwarding rule between src and dst specified. The output
   * to the controller port is put before the forwarding output, unless
   * flagAddControlerLast is set, in which case it is put after it.
   * If a plugin is given, it is registered for this flow.
   *
   * @param dl_type  dl_type of OpenFlow protocol
   * @param nw_proto  nw_proto of OpenFlow protocol
   * @param nw_dst  nw_dst of OpenFlow protocol (source)
   * @param tp_dst  tp_dst of OpenFlow protocol (source)
   * @param dlDst  destination's dl_dst after this forwarding
   * @param nwDstAction  destination's nw_dst after this forwarding
   * @param tpDstAction  destination's tp_dst after this forwarding
   * @param tos  destination's ip_tos after this forwarding
   * @param outPort  destination's port# after this forwarding
   * @param idle_timeout  this forwarding terminates after the seconds
   *                of INACTIVE given here. (-1 sets is no timeout)
   * @param hard_timeout  this forwarding terminates after the seconds
   *                of simply given here. (-1 sets is no timeout)
   * @param priority     OpenFlow's matching priority
   * @param plugin   OpenFlow's handler plugin (can be null)
   * @param controllerPort    controller's port# set
   *                by OFPP_CONTROLLER of OpenFlow protocol
   * @throws Exception
   */
  @Override
  public void doAddForward(int dl_type, byte nw_proto,
                           byte[] nw_dst, int tp_dst,
                           byte[] dlDst, byte[] nwDstAction, int tpDstAction,
                           byte tos, int outPort,
                           int idle_timeout, int hard_timeout,
                           int priority,
                           OpenFlowHandlerPlugin plugin,
                           int controllerPort) throws Exception
  {
    OpenFlowPacket packet =
      composeAddForward(dl_type, nw_proto, nw_dst, tp_dst,
                        dlDst, nwDstAction, tpDstAction, tos,
                        outPort,
                        idle_timeout, hard_timeout,
                        priority,
                        plugin, controllerPort);

    if (plugin!=null)
    {
      synchronized(tblHandlerPlugin)
      {
        // The plugin is registered before sending, keyed by the RawAddrPort that compose sets only
        // when a plugin is given.
        tblHandlerPlugin.put(packet.rapPlugin, plugin);
      }
    }

    send(packet);
  }

  /**
   * removing a forwarding rule set by composeAddForward() or doAddForward().
   * There can be options selected, cancel doAddForward's
   * timeout mechanism or not.
   *
   * @param dl_type  dl_type of OpenFlow protocol
   * @param nw_proto  nw_proto of OpenFlow protocol
   * @param nw_dst  nw_dst of OpenFlow protocol
   * @param tp_dst  tp_dst of OpenFlow protocol
   * @param cancelPlugin true is set if closing doAddForward's timeout mechanism.
   * @throws Exception
   */
  @Override
  public void doRemoveForward(int dl_type, byte nw_proto,
                              byte[] nw_dst, int tp_dst,
                              boolean cancelPlugin) throws Exception
  {
    send(composeRemoveForward(dl_type, nw_proto, nw_dst, tp_dst, cancelPlugin));
  }

  /**
   * adding a rule for sending to controller
   *
   * @param dl_type  dl_type of OpenFlow protocol
   * @param nw_proto  nw_proto of OpenFlow protocol
   * @param nw_dst  nw_dst of OpenFlow protocol
   * @param tp_dst  tp_dst of OpenFlow protocol
   * @param idle_timeout  this rule terminates after the seconds
   *                of INACTIVE given here. (-1 sets is no timeout)
   * @param hard_timeout  this rule terminates after the seconds
   *                of simply given here. (-1 sets is no timeout)
   * @param priority     OpenFlow's matching priority
   * @param plugin   OpenFlow's handler plugin (can be null)
   * @param controllerPort    controller's port# set
   *                by OFPP_CONTROLLER of OpenFlow protocol
   * @param addExtraOutput   true is set to also flood the packet
   *
   * @throws Exception
   */
  @Override
  public void doAddControllerIn(int dl_type, byte nw_proto,
                                byte[] nw_dst, int tp_dst,
                                int idle_timeout, int hard_timeout,
                                int priority,
                                OpenFlowHandlerPlugin plugin,
                                int controllerPort,
                                boolean addExtraOutput) throws Exception
  {
    OpenFlowPacket packet
      = composeAddControllerIn(dl_type, nw_proto, nw_dst, tp_dst,
                               idle_timeout, hard_timeout,
                               priority,
                               plugin, controllerPort, addExtraOutput);

    if (plugin!=null)
    {
      synchronized(tblHandlerPlugin)
      {
        // The plugin is registered before sending, keyed by the RawAddrPort that compose sets only
        // when a plugin is given.
        tblHandlerPlugin.put(packet.rapPlugin, plugin);
      }
    }

    send(packet);
  }

  /**
   * removing a control rule set by using doAddControllerIn()
   *
   * @param dl_type  dl_type of OpenFlow protocol
   * @param nw_proto  nw_proto of OpenFlow protocol
   * @param nw_dst  nw_dst of OpenFlow protocol
   * @param tp_dst  tp_dst of OpenFlow protocol
   */
  @Override
  public void doRemoveControllerIn(int dl_type, byte nw_proto,
                                   byte[] nw_dst, int tp_dst)
                                   throws Exception
  {
    // Unlike the dl_dst variant, this also cancels the plugin registered for (nw_proto, nw_dst,
    // tp_dst).
    doRemoveForward(dl_type, nw_proto, nw_dst, tp_dst, true);
  }

  /**
   * adding a control rule for MAC address specified. All packets arrived
   * for this host will go to the controller port.
   *
   * @param dl_type  dl_type of OpenFlow protocol
   * @param dl_dst  dl_dst of OpenFlow protocol
   * @param idle_timeout  this rule terminates after the seconds
   *                of INACTIVE given here. (-1 sets is no timeout)
   * @param hard_timeout  this rule terminates after the seconds
   *                of simply given here. (-1 sets is no timeout)
   * @param priority     OpenFlow's matching priority
   * @param controllerPort    controller's port# set
   *                by OFPP_CONTROLLER of OpenFlow protocol
   * @param addExtraOutput   true is set to also flood the packet
   *
   */
  @Override
  public void doAddControllerIn(int dl_type, byte[] dl_dst,
                                int idle_timeout,
                                int hard_timeout,
                                int priority,
                                int controllerPort,
                                boolean addExtraOutput) throws Exception
  {
    OfpFlowModPacket stat = new OfpFlowModPacket();
    stat.command = OfpFlowModPacket.OFPFC_ADD;
    stat.priority = priority;
    if (idle_timeout>=0)
    {
      stat.idle_timeout = idle_timeout;
    }
    if (hard_timeout>=0)
    {
      stat.hard_timeout = hard_timeout;
    }

    stat.match = new OfpMatch();
    stat.match.dl_type    = dl_type;
    stat.match.dl_dst   = dl_dst;
    // 0x18 flips the DL_DST (0x8) and DL_TYPE (0x10) wildcards; every other field stays
    // wildcarded.
    stat.match.wildcards ^= 0x18L;

    // The controller output goes first or last depending on flagAddControlerLast, and the optional
    // flood sits between. Unlike composeAddForward, a controllerPort of zero is not skipped here.
    if (!flagAddControlerLast)
    {
      // 65533 is OFPP_CONTROLLER; controllerPort is passed along with it.
      stat.addAction(new OfpActionOutput(OfpPort.OFPP_CONTROLLER, controllerPort));
    }

    if (addExtraOutput)
    {
      // also flood the packet
      stat.addAction(new OfpActionOutput(OfpPort.OFPP_FLOOD));
    }

    if (flagAddControlerLast)
    {
      stat.addAction(new OfpActionOutput(OfpPort.OFPP_CONTROLLER, controllerPort));
    }

    send(stat);
  }

  /**
   * removing a control rule set by using doAddControllerIn()
   *
   * @param dl_type  dl_type of OpenFlow protocol
   * @param dl_dst  dl_dst of OpenFlow protocol
   * @throws Exception
   */
  @Override
  public void doRemoveControllerIn(int dl_type, byte[] dl_dst) throws Exception
  {
    OfpFlowModPacket stat = new OfpFlowModPacket();
    // 3 is OFPFC_DELETE with no output-port filter, matching the same dl_type and dl_dst that
    // doAddControllerIn installed.
    stat.command = OfpFlowModPacket.OFPFC_DELETE;
    stat.priority = PRIORITY_HIGHEST;
    stat.out_port = OfpPort.OFPP_NONE;

    stat.match = new OfpMatch();
    stat.match.dl_type    = dl_type;
    stat.match.dl_dst   = dl_dst;
    // Same 0x18 mask as doAddControllerIn, so the delete matches the added rule.
    stat.match.wildcards ^= 0x18L;

    send(stat);
  }

  /**
   * flooding packet data specified from the controller.
   *
   * @param dataPacket packet data
   * @throws Exception
   */
  @Override
  public void doSendPacketOut(byte[] dataPacket) throws Exception
  {
    // 65531 is OFPP_FLOOD.
    doSendPacketOut(dataPacket, 65531);
  }

  /**
   * output packet data specified into a port specified.
   *
   * @param dataPacket packet data
   * @param portOut port to be output
   * @throws Exception
   */
  @Override
  public void doSendPacketOut(byte[] dataPacket, int portOut) throws Exception
  {
    OfpPacketOutPacket packetPacketOut = new OfpPacketOutPacket();
    packetPacketOut.data = dataPacket;
    // The packet goes out through a single output action to portOut.
    packetPacketOut.addAction(new OfpActionOutput(portOut));
    send(packetPacketOut);
  }

  /**
   * getting the switch profile
   */
  @Override
  public SwitchProf getSwitchProfile() throws Exception
  {
    OfpStatsRequestPacket stat = new OfpStatsRequestPacket();
    // 0 is OFPST_DESC. A timeout throws from doStats; a reply whose body is not OfpDescStats gives
    // null.
    stat.type = 0;
    
    OfpStat statReply = doStats(stat, timeoutRecv);
    if (statReply instanceof OfpDescStats)
    {
      return ((OfpDescStats)statReply).getProfile();
    }

    return null;
  }

  /**
   * composing a control packet to the controller port
   *
   * @param dl_type  dl_type of OpenFlow protocol
   * @param nw_proto  nw_proto of OpenFlow protocol
   * @param nw_dst  nw_dst of OpenFlow protocol
   * @param tp_dst  tp_dst of OpenFlow protocol
   * @param idle_timeout  this rule terminates after the seconds
   *                of INACTIVE given here. (-1 sets is no timeout)
   * @param hard_timeout  this rule terminates after the seconds
   *                of simply given here. (-1 sets is no timeout)
   * @param priority     OpenFlow's matching priority
   * @param plgHandler   OpenFlow's handler plugin (can be null)
   * @param controllerPort    controller's port# set
   *                by OFPP_CONTROLLER of OpenFlow protocol
   * @param addExtraOutput    true is set to also flood the packet
   * @return composed Packet
   *
   * @throws Exception
   */
  @Override
  public OpenFlowPacket composeAddControllerIn(int dl_type, byte nw_proto,
                                byte[] nw_dst, int tp_dst,
                                int idle_timeout, int hard_timeout,
                                int priority,
                                OpenFlowHandlerPlugin plgHandler,
                                int controllerPort,
                                boolean addExtraOutput)
                                throws Exception
  {
    if ( dl_type!=Ethernet2Frame.PROTOCOL_IPV4 &&
         dl_type!=Ethernet2Frame.PROTOCOL_IPV6 ) 
    {
      throw new OpenFlowException("dl_type is not valid. dl_type=0x"+Integer.toHexString(dl_type));
    }

    if ( nw_proto!=IPv4Header.PROTOCOL_TCP &&
         nw_proto!=IPv4Header.PROTOCOL_UDP )
    {
      throw new OpenFlowException("nw_proto is not valid. nw_proto=0x"+Integer.toHexString(nw_proto));
    }

    OfpFlowModPacket stat = new OfpFlowModPacket();
    stat.command = OfpFlowModPacket.OFPFC_ADD;
    stat.priority = priority;
    if (idle_timeout>=0)
    {
      stat.idle_timeout = idle_timeout;
    }
    if (hard_timeout>=0)
    {
      stat.hard_timeout = hard_timeout;
    }

    stat.match = new OfpMatch();
    stat.match.dl_type    = dl_type;
    stat.match.nw_proto   = nw_proto;
    stat.match.nw_dst     = nw_dst;
    stat.match.tp_dst     = tp_dst;
    // Same mask as composeRemoveForward and getFlowStat, so removal and lookup address the flow
    // installed here.
    stat.match.wildcards ^= 0xfc0b0L;

    if (!flagAddControlerLast)
    {
      // 65533 is OFPP_CONTROLLER. This output is always added, whatever controllerPort holds.
      stat.addAction(new OfpActionOutput(OfpPort.OFPP_CONTROLLER, controllerPort));
    }

    if (addExtraOutput)
    {
      // also flood the packet
      stat.addAction(new OfpActionOutput(OfpPort.OFPP_FLOOD));
    }

    if (flagAddControlerLast)
    {
      stat.addAction(new OfpActionOutput(OfpPort.OFPP_CONTROLLER, controllerPort));
    }

    if (plgHandler!=null)
    {
      stat.plgHandler = plgHandler;
      // This is the same (nw_proto, nw_dst, tp_dst) triple that composeRemoveForward passes to
      // doCancelPlugin.
      stat.rapPlugin = new RawAddrPort(nw_proto, nw_dst, tp_dst);
    }

    return stat;
  }

  /**
   * composing forwarding data from src to dst
   *
   * @param dl_type  dl_type of OpenFlow protocol
   * @param nw_proto  nw_proto of OpenFlow protocol
   * @param nw_dst  nw_dst of OpenFlow protocol (source)
   * @param tp_dst  tp_dst of OpenFlow protocol (source)
   * @param dlSrc  destination's dl_src after this forwarding
   * @param nwSrc  destination's nw_src after this forwarding
   * @param tpSrc  destination's tp_src after this forwarding
   * @param dlDst  destination's dl_dst after this forwarding
   * @param nwDstAction  destination's nw_dst after this forwarding
   * @param tpDstAction  destination's tp_dst after this forwarding
   * @param tos  destination's ip_tos after this forwarding
   * @param outPort  destination's port# after this forwarding
   * @param idle_timeout  this forwarding terminates after the seconds
   *                of INACTIVE given here. (-1 sets is no timeout)
   * @param hard_timeout  this forwarding terminates after the seconds
   *                of simply given here. (-1 sets is no timeout)
   * @param priority     OpenFlow's matching priority
   * @param plgHandler   OpenFlow's handler plugin (can be null)
   * @param controllerPort    controller's port# set
   *                by OFPP_CONTROLLER of OpenFlow protocol
   * @return composed Packet
   *
   * @throws Exception
   */
  @Override
  public OpenFlowPacket composeAddForward(int dl_type, byte nw_proto,
                                byte[] nw_dst, int tp_dst,
                                byte[] dlSrc, byte[] nwSrc, int tpSrc,
                                byte[] dlDst, byte[] nwDstAction, int tpDstAction,
                                byte tos,
                                int outPort, int idle_timeout, int hard_timeout,
                                int priority,
                                OpenFlowHandlerPlugin plgHandler,
                                int controllerPort)
                                throws Exception
  {
    if ( dl_type!=Ethernet2Frame.PROTOCOL_IPV4 &&
         dl_type!=Ethernet2Frame.PROTOCOL_IPV6 ) 
    {
      throw new OpenFlowException("dl_type is not valid. dl_type=0x"+Integer.toHexString(dl_type));
    }

    if ( nw_proto!=IPv4Header.PROTOCOL_TCP &&
         nw_proto!=IPv4Header.PROTOCOL_UDP )
    {
      throw new OpenFlowException("nw_proto is not valid. nw_proto=0x"+Integer.toHexString(nw_proto));
    }

    OfpFlowModPacket stat = new OfpFlowModPacket();
    stat.command = OfpFlowModPacket.OFPFC_ADD;
    stat.priority = priority;
    if (idle_timeout>=0)
    {
      stat.idle_timeout = idle_timeout;
    }
    if (hard_timeout>=0)
    {
      stat.hard_timeout = hard_timeout;
    }

    stat.match = new OfpMatch();
    stat.match.dl_type    = dl_type;
    stat.match.nw_proto   = nw_proto;
    stat.match.nw_dst     = nw_dst;
    stat.match.tp_dst     = tp_dst;
    // Same 0xfc0b0 mask as composeRemoveForward, which is what lets that method delete this flow.
    stat.match.wildcards ^= 0xfc0b0L;

    // Actions run in list order. With flagAddControlerLast clear, the controller copy goes out
    // before any rewrite, so the controller sees the packet as it arrived. With the flag set, it
    // sees the rewritten packet. A controllerPort of zero or less adds no controller output at
    // all.
    if (!flagAddControlerLast && controllerPort>0)
    {
      stat.addAction(new OfpActionOutput(OfpPort.OFPP_CONTROLLER, controllerPort));
    }

    // A tos of 0 means "leave TOS unchanged", so this method can never rewrite TOS to 0.
    if (tos!=0)
    {
      stat.addAction(new OfpActionNwTos(tos));
    }
    stat.addAction(new OfpActionDlSrc(dlSrc));
    stat.addAction(new OfpActionNwSrc(nwSrc));
    stat.addAction(new OfpActionTpSrc(tpSrc));
    stat.addAction(new OfpActionDlDst(dlDst));
    stat.addAction(new OfpActionNwDst(nwDstAction));
    stat.addAction(new OfpActionTpDst(tpDstAction));
    // A negative outPort adds no forwarding output. The rewrite actions then reach only a later
    // controller output, if one is added.
    if (outPort>=0)
    {
      stat.addAction(new OfpActionOutput(outPort));
    }

    // This controller output comes after the set-field actions, so it carries the headers those
    // actions already rewrote.
    if (flagAddControlerLast && controllerPort>0)
    {
      stat.addAction(new OfpActionOutput(OfpPort.OFPP_CONTROLLER, controllerPort));
    }

    if (plgHandler!=null)
    {
      stat.plgHandler = plgHandler;
      // This is the same (nw_proto, nw_dst, tp_dst) triple that composeRemoveForward passes to
      // doCancelPlugin.
      stat.rapPlugin = new RawAddrPort(nw_proto, nw_dst, tp_dst);
    }

    return stat;
  }

  /**
   * composing forwarding data from src to dst
   *
   * @param dl_type  dl_type of OpenFlow protocol
   * @param nw_proto  nw_proto of OpenFlow protocol
   * @param nw_dst  nw_dst of OpenFlow protocol
   * @param tp_dst  tp_dst of OpenFlow protocol
   * @param dlDst  destination's dl_dst after this forwarding
   * @param nwDstAction  destination's nw_dst after this forwarding
   * @param tpDstAction  destination's tp_dst after this forwarding
   * @param tos  destination's ip_tos after this forwarding
   * @param outPort  destination's port# after this forwarding
   * @param idle_timeout  this forwarding terminates after the seconds
   *                of INACTIVE given here. (-1 sets is no timeout)
   * @param hard_timeout  this forwarding terminates after the seconds
   *                of simply given here. (-1 sets is no timeout)
   * @param priority     OpenFlow's matching priority
   * @param plgHandler   OpenFlow's handler plugin (can be null)
   * @param controllerPort    controller's port# set
   *                by OFPP_CONTROLLER of OpenFlow protocol
   * @return composed Packet
   *
   * @throws Exception
   */
  @Override
  public OpenFlowPacket composeAddForward(int dl_type, byte nw_proto,
                                byte[] nw_dst, int tp_dst,
                                byte[] dlDst, byte[] nwDstAction, int tpDstAction,
                                byte tos,
                                int outPort, int idle_timeout, int hard_timeout,
                                int priority,
                                OpenFlowHandlerPlugin plgHandler,
                                int controllerPort)
                                throws Exception
  {
    if ( dl_type!=Ethernet2Frame.PROTOCOL_IPV4 &&
         dl_type!=Ethernet2Frame.PROTOCOL_IPV6 ) 
    {
      throw new OpenFlowException("dl_type is not valid. dl_type=0x"+Integer.toHexString(dl_type));
    }

    if ( nw_proto!=IPv4Header.PROTOCOL_TCP &&
         nw_proto!=IPv4Header.PROTOCOL_UDP )
    {
      throw new OpenFlowException("nw_proto is not valid. nw_proto=0x"+Integer.toHexString(nw_proto));
    }

    OfpFlowModPacket stat = new OfpFlowModPacket();
    stat.command = OfpFlowModPacket.OFPFC_ADD;
    stat.priority = priority;
    if (idle_timeout>=0)
    {
      stat.idle_timeout = idle_timeout;
    }
    if (hard_timeout>=0)
    {
      stat.hard_timeout = hard_timeout;
    }

    stat.match = new OfpMatch();
    stat.match.dl_type    = dl_type;
    stat.match.nw_proto   = nw_proto;
    stat.match.nw_dst     = nw_dst;
    stat.match.tp_dst     = tp_dst;
    // Same 0xfc0b0 mask as composeRemoveForward, which is what lets that method delete this flow.
    stat.match.wildcards ^= 0xfc0b0L;

    if (!flagAddControlerLast && controllerPort>0)
    {
      stat.addAction(new OfpActionOutput(OfpPort.OFPP_CONTROLLER, controllerPort));
    }

    if (tos!=0)
    {
      stat.addAction(new OfpActionNwTos(tos));
    }
    stat.addAction(new OfpActionDlDst(dlDst));
    stat.addAction(new OfpActionNwDst(nwDstAction));
    stat.addAction(new OfpActionTpDst(tpDstAction));
    if (outPort>=0)
    {
      stat.addAction(new OfpActionOutput(outPort));
    }

    if (flagAddControlerLast && controllerPort>0)
    {
      stat.addAction(new OfpActionOutput(OfpPort.OFPP_CONTROLLER, controllerPort));
    }

    if (plgHandler!=null)
    {
      stat.plgHandler = plgHandler;
      // This is the same (nw_proto, nw_dst, tp_dst) triple that composeRemoveForward passes to
      // doCancelPlugin.
      stat.rapPlugin = new RawAddrPort(nw_proto, nw_dst, tp_dst);
    }

    return stat;
  }

  /**
   * composing remove forwarding data from src to dst
   *
   * @param dl_type  dl_type of OpenFlow protocol
   * @param nw_proto  nw_proto of OpenFlow protocol
   * @param nw_dst  nw_dst of OpenFlow protocol
   * @param tp_dst  tp_dst of OpenFlow protocol
   * @param cancelPlugin true is set if closing
   *          doAddForward's timeout mechanism.
   * @return composed Packet
   *
   * @throws Exception
   */
  @Override
  public OpenFlowPacket composeRemoveForward(
                              int dl_type, byte nw_proto,
                              byte[] nw_dst, int tp_dst,
                              boolean cancelPlugin) throws Exception
  {
    // The plugin is cancelled before dl_type and nw_proto are checked. A call with an invalid
    // dl_type or nw_proto still drops the plugin for (nw_proto, nw_dst, tp_dst) before the
    // exception is thrown.
    if (cancelPlugin)
    {
      doCancelPlugin(nw_proto, nw_dst, tp_dst);
    }

    if ( dl_type!=Ethernet2Frame.PROTOCOL_IPV4 &&
         dl_type!=Ethernet2Frame.PROTOCOL_IPV6 ) 
    {
      throw new OpenFlowException("dl_type is not valid. dl_type=0x"+Integer.toHexString(dl_type));
    }

    if ( nw_proto!=IPv4Header.PROTOCOL_TCP &&
         nw_proto!=IPv4Header.PROTOCOL_UDP )
    {
      throw new OpenFlowException("nw_proto is not valid. nw_proto=0x"+Integer.toHexString(nw_proto));
    }

    OfpFlowModPacket stat = new OfpFlowModPacket();
    // 3 is OFPFC_DELETE (non-strict) with no output-port filter (OFPP_NONE). Every flow covered by
    // this match is removed, whatever its priority or actions.
    stat.command = OfpFlowModPacket.OFPFC_DELETE;
    stat.priority = PRIORITY_HIGHEST;
    stat.out_port = OfpPort.OFPP_NONE;

    stat.match = new OfpMatch();
    stat.match.dl_type    = dl_type;
    stat.match.nw_proto   = nw_proto;
    stat.match.nw_dst     = nw_dst;
    stat.match.tp_dst     = tp_dst;
    // XOR flips the OpenFlow 1.0 wildcard bits for DL_TYPE (0x10), NW_PROTO (0x20), TP_DST (0x80)
    // and the six-bit NW_DST mask (0x3f<<14): 0x10|0x20|0x80|0xfc000 = 0xfc0b0. It must be applied
    // exactly once to a new OfpMatch, because a second XOR would wildcard these fields again.
    stat.match.wildcards ^= 0xfc0b0L;

    return stat;
  }
}
