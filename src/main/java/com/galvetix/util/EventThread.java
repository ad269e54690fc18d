/*
 * Provides an event queue, evQueue, for one consumer thread, with every access guarded by the
 * evQueue monitor. Producers add events at the back or the front, either at once or after a delay.
 * Delayed events wait in lstDelay until a Timer task moves them into the queue. The consumer
 * blocks in waitEvent() or waitSpecificEvent(). finish() sets bFinish and wakes the waiter, so the
 * waiting call returns null.
 */
package com.galvetix.util;

import com.galvetix.lite.Lst;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Eventの送受信を行う
 */
public abstract class EventThread extends Thread {
	/**
	 * イベントの待ち行列
	 */
	public final Lst evQueue = new Lst();
	/**
	 * This is a cap on the queue length only. When the queue is full, a post is logged and dropped
	 * rather than blocked.
	 */
	protected int queueEventMax = 3000;

	public void setQueueEventMax(int queueEventMax) {
		this.queueEventMax = queueEventMax;
	}

	/**
	 * 終了フラグ
	 */
	public boolean bFinish = false;
	/**
	 * The Timer is created lazily by getTimer(). resetTimer() discards it, so a later delayed post
	 * builds a fresh one.
	 */
	private Timer timer = null;

	/**
	 * 遅延ポスト待ちのイベント一覧
	 */
	public Lst lstDelay = null;

	/**
	 * Written whenever waitEvent() or waitSpecificEvent() removes an event from the queue.
	 */
	protected EventObj lastevent = null;

	public boolean bWaiting = false;

	/**
	 * Cancelling the Timer drops every pending delayed task. Their events stay in lstDelay and
	 * still count in countUnprocessedEvent().
	 */
	public void resetTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private Timer getTimer() {
		if (timer == null) {
			timer = new Timer();
		}
		return timer;
	}

	/**
	 * Scheduling errors are logged, not thrown, so the calling post method still records the event
	 * in lstDelay.
	 */
	private void schedule(TimerTask task, long deley) {
		try {
			getTimer().schedule(task, deley);
		} catch (Exception e) {
			Dump.out.error("", e);
		}
	}

	/**
	 * スレッドを終了させる
	 */
	public void finish() {
		synchronized (evQueue) {
			bFinish = true;
			resetTimer();
			// A thread blocked in waitEvent() wakes, sees bFinish and returns null, which ends the
			// EventRunner loop.
			evQueue.notify(); // loop脱出をしやすくするためWaitの解除
		}
	}

	public boolean isFinished() {
		return bFinish;
	}

	/**
	 * FIFOで待ち行列に処理イベントを入れる。 イベントが処理された順序は、入れられた順序となる。
	 * 
	 * @param ev
	 *            EventObj
	 */
	public void postEvent(EventObj ev) {
		synchronized (evQueue) {
			// The caller is not told when its event is dropped here.
			if (evQueue.size() >= queueEventMax) {
				Dump.out.error("Event queue is full : size=" + evQueue.size());
				return;
			}
			ev.posted();
			evQueue.add(ev);
			evQueue.notify();
		}
	}

	/** 現在処理キューに入っているが、まだ処理が実行されていないイベントのカウント */
	public int countUnprocessedEvent() {
		synchronized (evQueue) {
			int num = evQueue.size();
			// Delayed events are counted even though they are not yet in the queue.
			if (lstDelay != null) {
				num += lstDelay.size();
			}
			return num;
		}
	}

	/**
	 * processing queueの一番先にイベントを入れる。 イベントが処理された順序は、入れられた逆の順序となる。
	 * 
	 * @param ev
	 *            EventObj
	 */
	public void postFirstPriorityEvent(EventObj ev) {
		synchronized (evQueue) {
			if (evQueue.size() >= queueEventMax) {
				Dump.out.error("Event queue is full : size=" + evQueue.size());
				return;
			}
			ev.posted();
			// Posting A and then B through this method puts B ahead of A.
			evQueue.addFirst(ev);
			evQueue.notify();
		}
	}

	/**
	 * イベントを設定時間だけ遅れてキューに入れる
	 * 
	 * @param a_ev
	 *            EventObj
	 * @param a_milisec
	 *            waiting time
	 */
	public void postEventDelay(EventObj a_ev, long a_milisec) {
		synchronized (evQueue) {
			// A negative delay becomes 0, because Timer.schedule rejects negative delays.
			if (a_milisec < 0) {
				a_milisec = 0;
			}
			// The evQueue lock is held here, and the task also locks evQueue. So even a zero-delay
			// task cannot run before the event has been added to lstDelay.
			schedule(new PostTimerTask(a_ev), a_milisec);
			if (lstDelay == null) {
				lstDelay = new Lst(4);
			}
			lstDelay.add(a_ev);
		}
	}

	/**
	 * イベントを設定時間だけ遅れてキューの一番先に入れる
	 * 
	 * @param a_ev
	 *            EventObj
	 * @param a_milisec
	 *            waiting time
	 */
	public void postFirstPriorityEventDelay(EventObj a_ev, long a_milisec) {
		synchronized (evQueue) {
			PostFirstPriorityTimerTask task = new PostFirstPriorityTimerTask(
					a_ev);
			if (a_milisec < 0) {
				a_milisec = 0;
			}
			schedule(task, a_milisec);
			if (lstDelay == null) {
				lstDelay = new Lst(4);
			}
			lstDelay.add(a_ev);
		}
	}

	/**
	 * 待ち行列の一番先頭のイベントを取り出す
	 * 
	 * @return EventObj 待ち行列の一番先頭のイベント
	 * 
	 */
	protected EventObj getFirstEvent() {
		synchronized (evQueue) {
			if (evQueue.size() == 0) {
				return null;
			}
			return (EventObj) evQueue.get(0);
		}
	}

	/**
	 * 待ち行列の一番先頭のイベントを取出（取り除く）
	 * 
	 * @return EventObj 待ち行列の一番先頭のイベント
	 */
	public EventObj removeFirstEvent() {
		synchronized (evQueue) {
			if (evQueue.size() > 0) {
				return (EventObj) evQueue.removeFirst();
			}
			return null;
		}
	}

	/**
	 * 待ち行列の一番先頭のイベントを取り出す。 もし待ち行列にイベントが無い場合は、新しくイベントが投入されるまで
	 * スレッドはブロックする。
	 * 
	 * @return EventObj
	 * @throws InterruptedException
	 * 
	 */
	public EventObj waitEvent() throws InterruptedException {
		EventObj ev = null;
		while (true) {
			synchronized (evQueue) {
				if (evQueue.size() == 0) {
					if (bFinish) {
						return null;
					}
					// Every wake-up goes back through the loop and checks bFinish and the queue
					// size again.
					evQueue.wait();
					if (bFinish) {
						return null; // 待ちwaitの実行が継続されるために足す
					}
					continue;
				}
				ev = (EventObj) evQueue.removeFirst();
				lastevent = ev;
				// A terminator event makes waitEvent() return null, which stops the consumer.
				if (ev.isTerminator()) {
					return null;
				}
			}

			// 実行可能なイベントはここで実行し、それ以外は呼び出し元に返す
			ev.beforeExecute();
			if (!ev.isExecutable()) {
				return ev;
			}
			ev.execute();
		}
	}

	/**
	 * 特定のtype値を持ったイベントを待ち行列から取り出す。 無ければ timeout ミリ秒まで待つ
	 * 
	 * @param a_type
	 * @return
	 * @throws InterruptedException
	 */
	public EventObj waitSpecificEvent(int a_type, int timeout)
			throws InterruptedException {

		EventObj ev = null;
		// This is an absolute deadline; each wake-up is checked against it.
		long time = System.currentTimeMillis() + timeout;
		LOOP: while (true) {
			synchronized (evQueue) {
				// eventContains() also searches lstDelay, so a matching delayed event also leads
				// to the scan-and-wait path.
				if (eventContains(a_type)) {
					for (int i = 0; i < evQueue.size(); i++) {
						ev = (EventObj) evQueue.get(i);
						// The scan gives up, returning null, at a terminator that comes before any
						// match.
						if (ev.isTerminator()) {
							return null;
						}
						if (ev.type == a_type) {
							lastevent = ev;
							evQueue.remove(ev);
							return ev;
						}
					}
					if (bFinish) {
						return null;
					}
					evQueue.wait(timeout);
					if (bFinish) {
						return null;
					} else if (System.currentTimeMillis() < time) {
						// Before the deadline, a wake-up rescans. Once the deadline has passed,
						// control reaches the break below and null is returned.
						continue LOOP;
					}
				} else {
					if (bFinish) {
						return null;
					}
					evQueue.wait(timeout);
					if (bFinish) {
						return null; // 待ちwaitの実行が継続されるために足す
					} else if (System.currentTimeMillis() < time) {
						continue LOOP;
					}
				}
				break;
			}
		}
		return null;
	}

	/**
	 * 制御イベント以外のイベントを待ち行列から削除する
	 * 
	 */
	protected void removeNonControlEvent() {
		synchronized (evQueue) {
			for (int i = 0; i < evQueue.size(); i++) {
				EventObj obj = (EventObj) evQueue.get(i);
				if (!obj.controlEvent()) {
					evQueue.remove(i);
					// Stepping i back makes up for the shift after a removal, so the next element
					// is not skipped.
					i--;
				}
			}
		}
	}

	/**
	 * 待ち行列（無ければ遅延ポスト待ち）の中の特定のtypeを持ったイベントを1件排除して返す。
	 * 
	 * @param a_type
	 */
	public EventObj removeEvent(int a_type) {
		synchronized (evQueue) {
			for (int i = 0; i < evQueue.size(); i++) {
				EventObj obj = (EventObj) evQueue.get(i);
				if (obj.type == a_type) {
					return (EventObj) evQueue.remove(i);
				}
			}

			// The delayed list is searched from the end, so the most recently delayed match is
			// removed. Its timer task then finds nothing to post.
			if (lstDelay != null) {
				for (int i = lstDelay.size() - 1; i >= 0; i--) {
					EventObj obj = (EventObj) lstDelay.get(i);
					if (obj.type == a_type) {
						return (EventObj) lstDelay.remove(i);
					}
				}
			}
		}
		return null;
	}

	/**
	 * 現在のキューの中の特定のtypeを持った全てのイベントを削除する
	 * 
	 * @param type
	 */
	public void removeAllEventsFromCurrentQueue(int type) {
		synchronized (evQueue) {
			for (int i = 0; i < evQueue.size(); i++) {
				EventObj obj = (EventObj) evQueue.get(i);
				if (obj.type == type) {
					evQueue.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * 特定のオブジェクトに対して、特定のタイプを持ったイベントは、全てイベントキューから削除する
	 * 
	 * @param type
	 * @param a_obj
	 */
	public void removeAllSameObjectEvents(int type, Object a_obj) {
		synchronized (evQueue) {
			for (int i = 0; i < evQueue.size(); i++) {
				EventObj obj = (EventObj) evQueue.get(i);
				// Objects are matched by identity, not by equals().
				if (obj.type == type && obj.obj == a_obj) {
					evQueue.remove(i);
					i--;
				}
			}
			if (lstDelay != null) {
				for (int i = lstDelay.size() - 1; i >= 0; i--) {
					EventObj obj = (EventObj) lstDelay.get(i);
					if (obj.type == type && obj.obj == a_obj) {
						// Taking the event out of lstDelay means its pending timer task will not
						// post it.
						lstDelay.remove(i);
					}
				}
			}
		}
	}

	/**
	 * 待ち行列の中に特定のtype値を持ったイベントがあるか調べる
	 * 
	 * @param a_type
	 * @return
	 */
	public boolean eventContains(int a_type) {
		synchronized (evQueue) {
			for (int i = evQueue.size() - 1; i >= 0; i--) {
				EventObj obj = (EventObj) evQueue.get(i);
				if (obj.type == a_type) {
					return true;
				}
			}
			if (lstDelay != null) {
				for (int i = lstDelay.size() - 1; i >= 0; i--) {
					EventObj obj = (EventObj) lstDelay.get(i);
					if (obj.type == a_type) {
						return true;
					}
				}
			}
			return false;
		}
	}

	public String toString() {
		return getClass().getName() + ":" + super.toString();
	}

	/**
	 * 遅延時間経過後、遅延ポスト待ちに残っていればイベントを待ち行列に入れるタスク
	 */
	class PostTimerTask extends TimerTask {
		private EventObj event = null;

		public PostTimerTask(EventObj a_event) {
			event = a_event;
		}

		/**
		 * The event is posted only if it is still in lstDelay, so removing it from there
		 * beforehand cancels the post. Calling postEvent here is fine because monitors are
		 * reentrant.
		 */
		public void run() {
			synchronized (evQueue) {
				if (lstDelay.remove(event)) {
					postEvent(event);
				}
			}
			;
		}
	}

	/**
	 * Works like PostTimerTask, but the event goes to the front of the queue.
	 */
	class PostFirstPriorityTimerTask extends TimerTask {
		private EventObj event = null;

		public PostFirstPriorityTimerTask(EventObj a_event) {
			event = a_event;
		}

		public void run() {
			if (Dump.out.isDebugEnabled())
				Dump.out.debug(this + " << " + event);
			synchronized (evQueue) {
				if (lstDelay.remove(event)) {
					postFirstPriorityEvent(event);
				}
			}
			;
		}
	}
}
