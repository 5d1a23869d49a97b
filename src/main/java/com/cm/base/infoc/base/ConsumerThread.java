/*
 * Drains a ConsumerQueue. On the queue's first run it sleeps 3 seconds, then polls each element
 * under the queue lock and calls the consumer outside the lock, so offer is not blocked. After an
 * empty wait of waitTimeout (17 s) or an interrupt, it clears owner.worker and exits, so the next
 * offer starts a new thread.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.LogUtils.Logger;

final class ConsumerThread extends Thread {

  final ConsumerQueue owner;

  ConsumerThread(ConsumerQueue consumerQueue) {
    owner = consumerQueue;
  }

  @Override public final void run() {
    Logger.log("创建消费队列线程");
    Object el;
    if (owner.firstRun) {
      owner.firstRun = false;
      try {
        sleep(1000 * 3);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    while (true) {

      synchronized (owner.queue) {

        if (owner.queue.isEmpty()) {
          try {
            owner.queue.wait(owner.waitTimeout);
            if (owner.queue.isEmpty()) {
              owner.worker = null;

              return;
            }
          } catch (InterruptedException e) {
            owner.worker = null;
            return;
          }
        }
        el = owner.queue.poll();
      }
      if (owner.consumer != null) {
        owner.consumer.accept(el);
      }
    }
  }
}
