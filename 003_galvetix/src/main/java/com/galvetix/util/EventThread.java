/*
 * Queues event objects for a consumer thread that waits in waitEvent or waitSpecificEvent until
 * work arrives. Producers post at the tail or at the head, or after a delay through a
 * java.util.Timer that is created only when first needed. All queue access is synchronized on the
 * instance, and each post calls notify to wake a waiter. Delayed events are kept in lstDelay until
 * their timer task posts them, so eventContains counts them as pending. finish sets the flag,
 * drops the queue and the timer, and wakes the waiter, which then returns null.
 */
package com.galvetix.util;

import com.galvetix.lite.LiteThread;
import com.galvetix.lite.Lst;

public abstract class EventThread extends LiteThread {
  public final Lst evQueue = new Lst();

  public boolean bFinish = false;

  private java.util.Timer timer = null;

  // events scheduled with a delay that have not been posted yet
  private Lst lstDelay = null;

  protected EventObj lastevent = null;

  public boolean bWaiting = false;

  public EventThread() {
  }

  /**
   * Cancelling discards every task not yet run; the next delayed post gets a fresh timer from
   * getTimer.
   */
  public void resetTimer() {
    if (timer != null) {
        timer.cancel();
        timer = null;
    }
  }

  private java.util.Timer getTimer() {
    if (timer == null) {
        timer = new java.util.Timer();
    }
    return timer;
  }

  private void schedule(java.util.TimerTask tt, long delay) {
    try {
        getTimer().schedule(tt, delay);
    } catch (Exception e) {
        // A scheduling failure is only logged; the caller gets no exception.
        Dump.out.error("", e);
    }
  }

  public synchronized void finish() {
    bFinish = true;
    resetTimer();
    evQueue.clear();
    notify();
  }

  public boolean isFinished() {
    return bFinish;
  }

  public synchronized void postEvent(EventObj evOb) {
    evOb.posted();
    evQueue.add(evOb);
    notify();
  }

  /**
   * Goes to the head, so the next take returns it before anything queued earlier.
   */
  public synchronized void postFirstPriorityEvent(EventObj evOb) {
    if (Dump.out.isDebugEnabled()) {
        Dump.out.debug(this + ".postFirstPriorityEvent << " + evOb);
    }
    evOb.posted();
    evQueue.addFirst(evOb);
    notify();
  }

  public synchronized void postEventDelay(EventObj evOb, long delay) {
    if (delay < 0) {
        delay = 0;
    }
    // The timer task takes this object's lock to post, so even a zero delay cannot fire before the
    // event is added to lstDelay below.
    schedule(new PostTimerTask(evOb), delay);
    if (lstDelay == null) {
        lstDelay = new Lst(4);
    }
    lstDelay.add(evOb);
  }

  public synchronized void postFirstPriorityEventDelay(
      EventObj evOb, long delay) {
    PostFirstPriorityTimerTask tt = new PostFirstPriorityTimerTask(evOb);
    if (delay < 0) {
        delay = 0;
    }
    schedule(tt, delay);
    if (lstDelay == null) {
        lstDelay = new Lst(4);
    }
    lstDelay.add(evOb);
  }

  class PostTimerTask extends java.util.TimerTask {
    private EventObj evOb;

    public PostTimerTask(EventObj evOb) {
        this.evOb = evOb;
    }

    /**
     * Runs on the timer thread: it posts first, then drops the event from lstDelay, each step
     * under the lock.
     */
    public void run() {
        postEvent(evOb);
        synchronized (EventThread.this) {
            lstDelay.remove(evOb);
        }
    }
  }

  class PostFirstPriorityTimerTask extends java.util.TimerTask {
    private EventObj evOb;

    public PostFirstPriorityTimerTask(EventObj evOb) {
        this.evOb = evOb;
    }

    public void run() {
        if (Dump.out.isDebugEnabled()) {
        Dump.out.debug(this + " << " + evOb);
        }
        postFirstPriorityEvent(evOb);
        synchronized (EventThread.this) {
            lstDelay.remove(evOb);
        }
    }
  }

  protected synchronized EventObj getFirstEvent() {
    if (evQueue.size() == 0) {
        return null;
    } else {
        EventObj evOb = (EventObj) evQueue.get(0);
        return evOb;
    }
  }

  public synchronized EventObj removeFirstEvent() {
    if (evQueue.size() > 0) {
        return (EventObj) evQueue.removeFirst();
    } else {
        return null;
    }
  }

  /**
   * Loops until it takes an event that is not executable. Executable events run here, outside the
   * lock so producers can keep posting, and then the loop waits again. Returns null on finish or
   * when the event taken is a terminator.
   */
  public EventObj waitEvent() throws InterruptedException {
    while (true) {
        EventObj evOb = null;
        synchronized (this) {
            while (evQueue.size() == 0) {
                if (bFinish) {
                    return null;
                }
                wait();
                // Checked again after waking because finish empties the queue and notifies.
                if (bFinish) {
                    return null;
                }
            }
            evOb = (EventObj) evQueue.removeFirst();
            lastevent = evOb;
            if (evOb.isTerminator()) {
                return null;
            }
        }
        evOb.beforeExecute();
        boolean exec = evOb.isExecutable();
        if (exec) {
            if (Dump.out.isDebugEnabled()) {
                Dump.out.debug(this + ".waitEvent execute " + evOb);
            }
            evOb.execute();
            continue;
        }
        if (Dump.out.isDebugEnabled()) {
            Dump.out.debug(this + ".waitEvent run " + evOb);
        }
        return evOb;
    }
  }

  /**
   * Deadline example: a timeout of 500 sets t to the current time plus 500 ms.
   */
  public EventObj waitSpecificEvent(int id, int timeout)
    throws InterruptedException {
    long t = System.currentTimeMillis() + timeout;
    while (true) {
        synchronized (this) {
            while (!eventContains(id)) {
                if (bFinish) {
                    return null;
                }
                wait(timeout);
                if (bFinish) {
                    return null;
                }
                if (System.currentTimeMillis() >= t) {
                    return null;
                }
            }
            // eventContains also counts delayed events, so the loop above can end while no queued
            // event matches yet. The scan then finds nothing and the method waits again below. A
            // terminator ahead of the match yields null.
            for (int i = 0; i < evQueue.size(); i++) {
                EventObj evOb = (EventObj) evQueue.get(i);
                if (evOb.isTerminator()) {
                    return null;
                }
                if (evOb.type == id) {
                    lastevent = evOb;
                    evQueue.remove(evOb);
                    return evOb;
                }
            }
            if (bFinish || System.currentTimeMillis() >= t) {
                return null;
            }
            wait(timeout);
        }
    }
  }

  protected synchronized void removeNonControlEvent() {
    // A removal shifts later events down, so i steps back to check the same index again. With [A,
    // B] and A removed, B moves to index 0 and is examined next.
    for (int i = 0; i < evQueue.size(); i++) {
        EventObj evOb = (EventObj) evQueue.get(i);
        if (!evOb.controlEvent()) {
            evQueue.remove(i);
            i--;
        }
    }
  }

  /**
   * Removes only the earliest event of that type.
   */
  public synchronized EventObj removeEvent(int id) {
    for (int i = 0; i < evQueue.size(); i++) {
        EventObj evOb = (EventObj) evQueue.get(i);
        if (evOb.type == id) {
            return (EventObj) evQueue.remove(i);
        }
    }
    return null;
  }

  public synchronized void removeAllEvents(int id) {
    for (int i = 0; i < evQueue.size(); i++) {
        EventObj evOb = (EventObj) evQueue.get(i);
        if (evOb.type == id) {
            evQueue.remove(i);
            i--;
        }
    }
  }

  public synchronized void removeAllSameObjectEvents(int id, Object obj) {
    for (int i = 0; i < evQueue.size(); i++) {
      EventObj evOb = (EventObj) evQueue.get(i);
      // obj is compared by identity, not by equals.
      if (evOb.type == id && evOb.obj == obj) {
        evQueue.remove(i);
        i--;
      }
    }
  }

  public synchronized boolean eventContains(int id) {
    for (int i = evQueue.size() - 1; i >= 0; i--) {
        if (((EventObj) evQueue.get(i)).type == id) {
            return true;
        }
    }
    if (lstDelay != null) {
        for (int i = lstDelay.size() - 1; i >= 0; i--) {
            if (((EventObj) lstDelay.get(i)).type == id) {
                return true;
            }
        }
    }
    return false;
  }

  public String toString() {
    return getClass().getName() + ":" + super.toString();
  }
}
