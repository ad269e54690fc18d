/*
 * A first-in first-out queue whose methods lock the instance. dequeue returns null when the queue
 * is empty.
 */
package com.galvetix.util;

import com.galvetix.lite.Lst;

public class SimpleQ extends Lst {
  public synchronized Object enqueue(Object data) {
    add(data);
    return data;
  }
  public synchronized Object dequeue() {
    if(this.size() == 0) {
      return null;
    }
    return this.removeFirst();
  }
  public synchronized boolean removeItem(Object obj) {
    return this.remove(obj);
  }
}
