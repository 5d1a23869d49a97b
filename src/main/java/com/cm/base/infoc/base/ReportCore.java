/*
 * post, flush and addCallback each enqueue a Runnable, and the worker runs these in offer order. A
 * callback added after some posts therefore runs only once those posts have been sent or kept.
 * send merges the common values under each record's values, counts a try, and removes the record
 * when it is delivered or out of tries. A missing callback, an uninitialised config or the CLOSED
 * state leaves the cache untouched. The receiver flushes on any broadcast it gets.
 */
package com.cm.base.infoc.base;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.cm.base.infoc.Callback;
import com.cm.base.infoc.InfocApi;
import com.cm.base.infoc.ReportCallbacks;
import com.cm.base.infoc.ReportRecord;
import com.cm.base.infoc.ReportState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Caches records and hands them to the app's ReportCallbacks. Posts and flushes run in order on
 * the one worker of a ConsumerQueue, so only that worker touches the cache.
 */
public class ReportCore {

  private static final ReportCore instance = new ReportCore();

  public Context context;
  public Handler handler;
  public boolean autoPostEnabled;
  public ReportState reportState = ReportState.OPEN;
  public final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      flush();
    }
  };

  private final List<ReportRecord> cache = new ArrayList<>();
  /**
   * Package-visible; the test offers marker Runnables to it directly.
   */
  final ConsumerQueue<Runnable> queue;

  /**
   * The consumer only runs each Runnable, so all ordering comes from the queue.
   */
  private ReportCore() {
    ConsumerQueue.ConsumerHolder<Runnable> holder = new ConsumerQueue.ConsumerHolder<>();
    holder.consumer = new ConsumerQueue.Consumer<Runnable>() {
      @Override public void accept(Runnable el) {
        el.run();
      }
    };
    queue = holder.build();
  }

  public static ReportCore getInstance() {
    return instance;
  }

  public void post(final ReportRecord record) {
    queue.offer(new Runnable() {
      @Override public void run() {
        cache.add(record);
        // A realtime record sends the whole cache at once. With a limit of 3, adding the third
        // cached record sends all three, oldest first.
        if (record.type == 4 || cache.size() >= InfocApi.getMaxCacheCount()) {
          send();
        }
      }
    });
  }

  public void flush() {
    queue.offer(new Runnable() {
      @Override public void run() {
        send();
      }
    });
  }

  public void addCallback(final Callback callback) {
    queue.offer(new Runnable() {
      @Override public void run() {
        send();
        // This runs after send on the worker, so the callback fires only once every earlier job
        // and this flush are done.
        callback.onComplete();
      }
    });
  }

  private void send() {
    ReportCallbacks callbacks = InfocApi.getCallback();
    if (!ConfigStore.getInstance().initialized || callbacks == null
        || reportState == ReportState.CLOSED) {
      return;
    }
    ContentValues common = ConfigStore.getInstance().commonValues;
    Iterator<ReportRecord> iterator = cache.iterator();
    while (iterator.hasNext()) {
      ReportRecord record = iterator.next();
      // A fresh map per try keeps the record's own values unmerged. Record values go in last and
      // win on shared keys, so a=own beats a=common-a.
      ContentValues values = new ContentValues();
      if (common != null) {
        values.putAll(common);
      }
      if (record.values != null) {
        values.putAll(record.values);
      }
      // The try is counted before the call. With a retry count of 3, a record that always fails is
      // tried three times and then removed.
      record.tries++;
      if (callbacks.report(InfocApi.getAppKey(), record.tableName, values)
          || record.tries >= InfocApi.getRetryCount()) {
        iterator.remove();
      }
    }
  }
}
