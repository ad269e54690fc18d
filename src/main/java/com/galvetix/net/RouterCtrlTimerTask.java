package com.galvetix.net;

import com.galvetix.thread.MessageableThread;

import java.net.InetAddress;
import java.util.TimerTask;

/**
 * HGW に対して自タスクの状態チェックを行いタスクに通知するクラス。<br>
 * 
 */
public class RouterCtrlTimerTask extends TimerTask {

	/**
	 * 外部 IP アドレス取得不能時のメッセージを表します。<br>
	 *
	 */
	public static final long MSG_NO_EXTERNAL_IP = 6001;

	/**
	 * 外部 IP アドレス変更時のメッセージを表します。<br>
	 * 
	 */
	public static final long MSG_CHG_EXTERNAL_IP = 6002;

	/**
	 * ポートマッピング情報変更時のメッセージを表します。<br>
	 * 
	 */
	public static final long MSG_CHG_PORTMAP = 6003;

	/**
	 * ポート状態異常時のメッセージを表します。<br>
	 * 
	 */
	public static final long MSG_NO_FOCUS_PORT = 6004;

	/**
	 * SSDP 初期化失敗時のメッセージを表します。<br>
	 * 
	 */
	public static final long MSG_INIT_FAILED = 6005;

	/**
	 * ポートマッピング情報の競合が発生している通知するメッセージを表します。<br>
	 * 
	 */
	public static final long MSG_COLLISION = 6006;

	/**
	 * ポートマッピング情報の上位ルータからの割り当てを示すメッセージを表します。<br>
	 * 
	 */
	public static final long MSG_PORTMAP_ASSIGNED = 6007;

	/**
	 * ポートマッピング情報の設定不能時のメッセージを表します。<br>
	 * 
	 */
	public static final long MSG_PORTMAP_FAILED = 6008;

	/**
	 * 状態監視の周期(msec)を表します。<br>
	 * 
	 */
	public static final long PERIOD_TIMER = 30000L;

	private RouterCtrl routerCtrl = null;
	private MessageableThread listenerMsg = null;

	private InetAddress iaExternal = null;
	private int portFocus = 0;
	/**
	 * Starts true so that the first failed discovery sends MSG_INIT_FAILED. After that it is sent
	 * only once per run of failures, until a success sets this back to true.
	 */
	private boolean bInitialized = true;

	/**
	 * Holds the isTCP given to this instance's constructor.
	 */
	boolean bTCP = false;

	/**
	 * インスタンスを構築します。<br>
	 * portFocus で指定したポートの状態を監視します。<br>
	 * 
	 * @param routerCtrl
	 *            RouterCtrl のインスタンス
	 * @param listener
	 *            状態通知先のオブジェクト
	 * @param portFocus
	 *            監視対象ポート番号
	 * @param isTCP
	 *            TCP も監視する場合は true、UDP のみの場合は false
	 * @throws NullPointerException
	 *             引数のいずれかが null の場合
	 * @throws Exception
	 */
	public RouterCtrlTimerTask(RouterCtrl routerCtrl, MessageableThread listener,
			int portFocus, boolean isTCP) throws Exception {
		if (routerCtrl == null || listener == null)
			throw new NullPointerException();

		this.routerCtrl = routerCtrl;
		listenerMsg = listener;
		this.portFocus = portFocus;
		bTCP = isTCP;

		iaExternal = this.routerCtrl.getExternalAddress(); // 取得できる場合もある
	}

	/**
	 * 監視対象のポート番号を変更します。<br>
	 * 
	 * @param portFocus
	 *            監視対象ポート番号
	 */
	public void setFocusPort(int portFocus) {
		this.portFocus = portFocus;
	}

	/**
	 * 状態をチェックします。
	 */
	@Override
	public void run() {
		// Everything is caught because an exception escaping a TimerTask cancels its
		// java.util.Timer, which would stop all later checks.
		try {
			doCheckAvailability();
		} catch (Throwable e) {
		}
	}

	/**
	 * 状態をチェックします。<br>
	 * 以下をチェックし、アライン対象となれば listener にメッセージを送信します。<br>
	 * <br>
	 * ・HGW の発見と初期化が済んでいるか<br>
	 * ・外部アドレスを取得できるか<br>
	 * ・外部アドレスが変更されているか<br>
	 * ・監視対象ポートの状態<br>
	 */
	public void doCheckAvailability() {

		boolean succeedDiscover;
		InetAddress addrExtCurrent;

		if (!listenerMsg.isRunning())
			return;

		if (!routerCtrl.isActive())
			return;

		// HGW を発見済みか
		succeedDiscover = routerCtrl.upnpClient.ctrlpoint
				.isDescriptionSucceed();
		// If the description has not been fetched yet, initialization is retried on every period
		// until it succeeds.
		if (!succeedDiscover)
			succeedDiscover = routerCtrl.initSub();

		if (!succeedDiscover) {
			if (bInitialized) {
				// HGW からルートデスクリプションを未取得
				listenerMsg.messageHandler(listenerMsg, MSG_INIT_FAILED, null);
				bInitialized = false;
			}
			return;
		}
		bInitialized = true;

		// 現在の外部 IP アドレスを取得
		addrExtCurrent = routerCtrl.getExternalAddress(false);

		AddrPort apRet = null;
		// ポートマッピングを確認（UDP、TCP 監視時は TCP も必要）
		if (routerCtrl.tablePortMapping != null) {
			apRet = routerCtrl.tablePortMapping.get("UDP", portFocus);
			// With bTCP set, apRet is replaced by the TCP table entry, so it is null if either
			// protocol has no entry.
			if (apRet != null && bTCP)
				apRet = routerCtrl.tablePortMapping.get("TCP", portFocus);
		}
		// At most one of the first three messages is sent per run. The router is queried for its
		// entries only when the table entry exists and the external address has not changed.
		if (apRet == null) {
			// ポートマッピングが無い
			listenerMsg.messageHandler(listenerMsg, MSG_NO_FOCUS_PORT,
					addrExtCurrent);
		} else if (iaExternal != null && addrExtCurrent == null) {
			// 外部 IP アドレスが取得不可能になっている
			listenerMsg.messageHandler(listenerMsg, MSG_NO_EXTERNAL_IP, null);
		} else if (addrExtCurrent != null && !addrExtCurrent.equals(iaExternal)) {
			// 外部 IP アドレスが変更されている
			listenerMsg.messageHandler(listenerMsg, MSG_CHG_EXTERNAL_IP,
					addrExtCurrent);
		} else {
			// ルータ上のポートマッピングを確認
			AddrPort addrPort;

			addrPort = routerCtrl.getPortMapEntry("UDP", portFocus);
			if (addrPort == null) {
				// ポートマッピングが無い
				listenerMsg.messageHandler(listenerMsg, MSG_CHG_PORTMAP,
						addrExtCurrent);
			} else if (!addrPort.equals(apRet)) {
				listenerMsg.messageHandler(listenerMsg, MSG_COLLISION,
						addrExtCurrent);
			}

			if (bTCP) {
				addrPort = routerCtrl.getPortMapEntry("TCP", portFocus);
				if (addrPort == null) {
					// ポートマッピングが無い
					listenerMsg.messageHandler(listenerMsg, MSG_CHG_PORTMAP,
							addrExtCurrent);
				} else if (!addrPort.equals(apRet)) {
					listenerMsg.messageHandler(listenerMsg, MSG_COLLISION,
							addrExtCurrent);
				}
			}
		}

		// Stored on every run that gets past discovery, so a change is compared only with the
		// previous run and is reported at most once.
		iaExternal = addrExtCurrent;
	}
}
