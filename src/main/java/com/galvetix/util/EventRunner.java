/*
 * Runs the event-handling loop of a thread. Once initialize() succeeds, it takes each event from
 * waitEvent() and passes it to processEvent(), which subclasses override. The loop ends when
 * waitEvent() returns null, which happens on finish or on a terminator event, or when the thread
 * is interrupted. Any other throwable is logged, and the loop resumes after a five-second pause.
 */
package com.galvetix.util;

/**
 * EventQueueを読み込み、順にハンドリングしていくThread
 */
public class EventRunner extends EventThread {
	public EventRunner() {
	}

	protected boolean bInitialized = false; // キューからデータが読み込み可能に
											// なる前処理が完了して読めるようになった
											// 場合 true になる

	protected boolean initialize() {
		return true; // このメソッドの返り値が false の場合処理は行われない。
			// 初期化に失敗したことを示す
	}

	/**
	 * イベントを順にキューから読み込んで処理する
	 */
	public void run() {
		if (!initialize()) {
			return;
		}
		// Set only after initialize() succeeds, so other threads can check it before they rely on
		// the queue being read.
		bInitialized = true;

		while (true) {
			try {
				EventObj ev;
				ev = waitEvent();
				if (Dump.out.isDebugEnabled())
					Dump.out.debug("EventRunner RUN >>>>>>>>>>>>>> WAIT EVENT "
							+ ev);
				if (ev == null)
					break;
				processEvent(ev);
			} catch (InterruptedException e) {
				Dump.out.error("EventRunner Interrupted!! ", e);
				break;
			} catch (Throwable t) {
				// 予期せぬ例外でスレッドが終了しないよう、
				// スリープしてから再び処理を行う。
				Dump.out.error("", t);
				try {
					// The pause keeps a handler that fails on every event from spinning in a tight
					// error loop.
					Thread.sleep(5000);
				} catch (Throwable t2) {
				}
				continue;
			}
		}
		if (Dump.out.isDebugEnabled())
			Dump.out.debug("EventRunner EXIT <<<<<<<<<<<<<<<<<<< ");
	}

	/**
	 * イベントを処理する (オーバーライドして使う)
	 * 
	 * @param ev
	 *            EventObj
	 */
	public void processEvent(EventObj ev) {
	}
}
