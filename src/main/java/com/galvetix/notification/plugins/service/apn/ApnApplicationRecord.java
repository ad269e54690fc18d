package com.galvetix.notification.plugins.service.apn;

import javax.net.ssl.SSLSocketFactory;

/**
* ApnApplicationRecord
* <p>the highest entity class of data
**/
public class ApnApplicationRecord
{
	//---------------------------------------------------------------- product

	public final static String GATEWAY_PRODUCTION  = "gateway.push.apple.com";
	public final static String GATEWAY_DEVELOPMENT = "gateway.sandbox.push.apple.com";

	/**
	 * Port of the notification service; the feedback connection uses portRemote + 1, so the
	 * default 2195 gives 2196.
	 */
	final static int  PORT_NOTIFICATION  = 2195;
	final static int  PORT_FEEDBACK      = 2196;

	//---------------------------------------------------------------- var

	public  String  idApp            = null;

	/**
	 * Typed as ApnConnectionHandler, whose connNext field can chain further handlers from this
	 * one.
	 */
	public  ApnConnectionHandler connIndex = null;			//  Index List of Connection in APN-Service of Application
	public  int     maxConnections   = 0;					//  Max. Connections in Connection Pool of APN-Service

	public  static int DEFAULT_SIZE_QUEUE = 128 ;			//  Default Size of Queue of Message
	/**
	 * Capacity of each handler's queue; once it is full, queueNotification drops new messages.
	 */
	public  int     sizeQueue        = ApnApplicationRecord.DEFAULT_SIZE_QUEUE ;

	public  long    cntMessage       = 0;

	public  String  title            = null;				//  Default Title
	public  String  fileSound        = null;				//  Default Filename of Sound
	public  String  fileImage        = null;				//  Default Filename of Image
	public  String  buttonLocKey     = null;				//  Default Button LocKey

	public  long    lenExpires       =   0;				//  Default Term of Expires
	public  short   priority         =  10;					//  Default Priority (10:immediately, 5:with-low-power-saving)

	public  String  gateway          = "gateway.sandbox.push.apple.com";
															//  Host/Addr of computer where APN-Gateway is running
	public  int     portRemote       = 2195;				//  Port of APN-Gateway
	/**
	 * 1 gives a plain Socket; any other value creates the socket through socketfactory, which must
	 * then be set.
	 */
	public  int     transport        =  0;					//  SSL/TCP 0:SSL/TLS  1:TCP-Raw-Socket
	/**
	 * Milliseconds passed to Socket.connect; 0 waits without limit.
	 */
	public  int     timeoutConnect   = 800;					//  Time Out of Connection to APN-Gateway

	/**
	 * For this option and those below, -1 leaves the socket default; buffer sizes apply only when
	 * above 0.
	 */
	public  int     tos              = -1;					//  Traffic Class
	public  boolean flagKeepAlive    = true;				//  KeepAlive ( true / false )
	public  int     modeNoDelay      = -1;					//  TcpNoDelay
	public  int     modeOOBInline    = -1;					//  OOBInline
	public  int     modeReuse        = -1;					//  Setting of Reuse Address
	/**
	 * The feedback monitor depends on this read timeout to check its inactivity window; 0 blocks
	 * reads indefinitely.
	 */
	public  int     lenSoTimeout     = 30000;				//  SO_TIMEOUT (length of timeout)
	public  int     lenSoLinger      = -1;					//  SO_LINGER (length of linger)
	public  int     sizeSendBuffer   = -1;					//  Size of send_buffer
	public  int     sizeRecvBuffer   = -1;					//  Size of recv_buffer
	/**
	 * Base delay in ms before a reopen retry; attempt i waits lenRetryAfterFail * (2 << i), so 10
	 * s, then 20 s, then 40 s, up to the factor 64 from attempt 5 on.
	 */
	public  long    lenRetryAfterFail= 5000;
	/**
	 * The reopen loop runs attempts 0..retryIfFail, so 15 gives 16 tries.
	 */
	public  int     retryIfFail      = 15;					//  Number of Count after Failed Connecting to APN-Gateway

	/**
	 * Messages that waited in the queue longer than this many ms are dropped unsent; 0 turns the
	 * check off.
	 */
	public  long    lenAllowedRemainInQueue  = 3000;

	/**
	 * The feedback monitor stops after this many ms with no data received.
	 */
	public  int     lenFeedbackTimeout = 60000; 			//  Time Out of Connection to APN-Feedback-Service (Inactivity)
	/**
	 * 86400000 ms is 24 hours.
	 */
	public  long    frequencyFeedback = 86400000;			//  APN-Feedback Frequency
	public  String  firsttimeFeedback = "04:00";

	public  SSLSocketFactory socketfactory = null ;			//  the instance of SSLSocketFactory of SSL/TLS Socket
	public  boolean           flagValidatePeer = true ;

	public  boolean flagLogDumpMessage = false;
}
