/*
 * A FIFO queue whose elements are passed one by one to the consumer set through ConsumerHolder, on
 * a single worker thread. offer ignores null, starts a ConsumerThread when none is running and
 * wakes it. The queue's monitor guards both the list and the worker field.
 */
package com.cm.base.infoc.base;

import java.util.LinkedList;
import java.util.Queue;

public final class ConsumerQueue<E> {

    final Consumer<E> consumer;
    int waitTimeout = 1000 * 17;
    boolean firstRun = true;
    Thread worker = null;

    private ConsumerQueue(ConsumerHolder<E> holder){
        consumer = holder.consumer;
    }

    final Queue<E> queue = new LinkedList<>();

    public interface Consumer<E> {
        void accept(E el);
    }

  static final class ConsumerHolder<E> {
    Consumer<E> consumer = null;

    ConsumerQueue<E> build() {
      return new ConsumerQueue<>(this);
    }
  }

    public void offer(E el){
        if(el == null) return;
        synchronized (queue){
            queue.offer(el);
            if(worker == null){
                worker = new ConsumerThread(this);
                worker.start();
            }
            queue.notify();
        }
    }
}
