package com.galvetix.net.sip.sv.session;

/**
 * Session termination causes for RADIUS accounting<br>
 * <acct-terminate-cause>
 */
public class RadiusAccountStat {

	/**
	 * 1: Session end due to user request
	 */
	public static final int REASON_USER_REQUEST = 1;

	/**
	 * 3: Session end due to loss of service
	 */
	public static final int REASON_LOST_SERVICE = 3;

	/**
	 * 4: Session end due to idle timeout
	 */
	public static final int REASON_IDLE_TIMEOUT = 4;

	/**
	 * 5: Session end due to session timeout
	 */
	public static final int REASON_SESSION_TIMEOUT = 5;

	/**
	 * 6: Session end due to administrative reset
	 */
	public static final int REASON_ADMIN_RESET = 6;

	/**
	 * 7: Session end due to administrative reboot
	 */
	public static final int REASON_ADMIN_REBOOT = 7;

	/**
	 * 8: Session end due to port error
	 */
	public static final int REASON_PORT_ERROR = 8;

	/**
	 * 9: Session end due to NAS error
	 */
	public static final int REASON_NAS_ERROR = 9;

	/**
	 * 10: Session end due to NAS-request
	 */
	public static final int REASON_NAS_REQUEST = 10;

	/**
	 * 11: Session end due to NAS-reboot
	 */
	public static final int REASON_NAS_REBOOT = 11;

	/**
	 * 15: Session end due to service unavailable
	 */
	public static final int REASON_SERVICE_UNAVAILABLE = 15;

	/**
	 * 17: Session end due to user error
	 */
	public static final int REASON_USER_ERROR = 17;

	/**
	 * 18: Session end due to host request
	 */
	public static final int REASON_HOST_REQUEST = 18;

}
