/*
 * Robolectric tests that drive InfocApi end to end. setUp re-inits with common values {common=c,
 * a=common-a}, a cache limit of 3, and a callback that records each delivery as "appKey table
 * sortedValues" and returns the accept flag. Tests wait on the ReportCore worker through drain and
 * read deliveries with next. They check value merging, the cache limit, retries, the closed state,
 * string parsing, logging, the hourly alarm, the job service and activity events.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import com.cm.base.infoc.InfocApi;
import com.cm.base.infoc.LogUtils;
import com.cm.base.infoc.ReportState;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs through InfocApi as an app calls them. Static state outlives each test, so every test
 * starts as a new process would: init on the test's own application, with the cache flushed.
 */
@RunWith(RobolectricTestRunner.class)
public class InfocApiTest {

  /**
   * Static, so every callback lambda made by setUp writes to the same queue. Its blocking poll
   * lets next wait for additions made on the worker thread.
   */
  private static final LinkedBlockingQueue<String> delivered = new LinkedBlockingQueue<>();
  /**
   * Volatile because the worker thread reads it inside the callback while test code sets it.
   */
  private static volatile boolean accept = true;
  private Application app;

  @Before public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    accept = true;
    InfocApi.setReportState(app, ReportState.OPEN);
    ContentValues common = new ContentValues();
    common.put("common", "c");
    common.put("a", "common-a");
    ReportCore.getInstance().handler = null;
    InfocApi.init(app, "key", common, 3, (appKey, tableName, values) -> {
      // Sorting the keys keeps the delivered string stable, since ContentValues promises no key
      // order.
      TreeMap<String, Object> sorted = new TreeMap<>();
      for (String k : values.keySet()) {
        sorted.put(k, values.get(k));
      }
      delivered.add(appKey + " " + tableName + " " + sorted);
      return accept;
    });
    // Flushes whatever earlier tests left cached, then clears the queue so each test sees only its
    // own deliveries.
    drain(true);
    delivered.clear();
  }

  /** Waits until the queue has run all that is before this; with flush, flushes first. */
  private static void drain(boolean flush) throws InterruptedException {
    // drain(false) only waits. drain(true) also sends, because the addCallback job calls send
    // before counting down.
    CountDownLatch done = new CountDownLatch(1);
    if (flush) {
      ReportCore.getInstance().addCallback(done::countDown);
    } else {
      ReportCore.getInstance().queue.offer(done::countDown);
    }
    assertTrue(done.await(10, TimeUnit.SECONDS));
  }

  private static String next() throws InterruptedException {
    // Returns null if nothing is delivered within ten seconds, which makes the string assertions
    // fail.
    return delivered.poll(10, TimeUnit.SECONDS);
  }

  private static void report(String table, boolean isRealtime) {
    ContentValues values = new ContentValues();
    values.put("a", "own");
    InfocApi.report(table, values, isRealtime);
  }

  @Test public void realtimeReportReachesCallbackWithMergedValues() throws Exception {
    ContentValues extra = new ContentValues();
    extra.put("extra", "e");
    InfocApi.addCommonValues(app, extra);
    report("t", true);
    // The record's own a=own overrides the common a=common-a, and extra from addCommonValues joins
    // common=c.
    assertEquals("key t {a=own, common=c, extra=e}", next());
  }

  @Test public void reportWaitsForCacheLimit() throws Exception {
    report("t1", false);
    report("t2", false);
    // Two records stay below the limit of 3, so nothing is delivered yet. The third record then
    // sends all three in order.
    drain(false);
    assertTrue(delivered.isEmpty());
    report("t3", false);
    assertTrue(next().startsWith("key t1 "));
    assertTrue(next().startsWith("key t2 "));
    assertTrue(next().startsWith("key t3 "));
  }

  @Test public void failedDeliveryIsRetriedUpToRetryCount() throws Exception {
    accept = false;
    report("t", true);
    // The realtime post makes the first try and each flush adds one, until the record is removed.
    // The two extra drains therefore add no deliveries.
    for (int i = 0; i < InfocApi.getRetryCount() + 2; i++) {
      drain(true);
    }
    assertEquals(InfocApi.getRetryCount(), delivered.size());
  }

  @Test public void closedStateDropsReports() throws Exception {
    InfocApi.setReportState(app, ReportState.CLOSED);
    report("closed", true);
    drain(true);
    assertTrue(delivered.isEmpty());
    InfocApi.setReportState(app, ReportState.OPEN);
    report("open", true);
    drain(true);
    assertEquals("key open {a=own, common=c}", next());
    // Nothing else arrives, so the record reported while closed is not delivered after reopening.
    assertTrue(delivered.isEmpty());
  }

  @Test public void reportStringParsesPairs() throws Exception {
    InfocApi.reportString("t", "x=1&y=2=3&junk", true);
    // "junk" has no '=' and is skipped, and y splits at its first '=' into 2=3. No own a is given,
    // so a stays common-a.
    assertEquals("key t {a=common-a, common=c, x=1, y=2=3}", next());
  }

  @Test public void setLogEnabledSwitchesLogging() throws Exception {
    InfocApi.setLogEnabled(true);
    assertTrue(InfocApi.isEnabled());
    report("logged", false);
    drain(false);
    assertFalse(ShadowLog.getLogsForTag(LogUtils.TAG).isEmpty());
    InfocApi.setLogEnabled(false);
    // Clearing here leaves only logs written while logging is disabled, and those must be none.
    ShadowLog.clear();
    assertFalse(InfocApi.isEnabled());
    report("quiet", false);
    drain(false);
    assertTrue(ShadowLog.getLogsForTag(LogUtils.TAG).isEmpty());
  }

  @Test public void hourlyAlarmBroadcastFlushesCache() throws Exception {
    // init is expected to have scheduled an alarm repeating every hour. Sending its PendingIntent
    // and idling the main looper must make the cached record arrive.
    ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
        .peekNextScheduledAlarm();
    assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
    report("t", false);
    drain(false);
    assertTrue(delivered.isEmpty());
    alarm.operation.send();
    // Idling runs the queued broadcast delivery on the main looper.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(next().startsWith("key t "));
  }

  @Test public void jobServiceFlushesCache() throws Exception {
    List<JobInfo> jobs = ((JobScheduler) app.getSystemService(
        Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    assertEquals(1, jobs.size());
    // After init, exactly one pending job that accepts any network is expected.
    assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());
    report("t", false);
    MyJobService service = Robolectric.buildService(MyJobService.class).create().get();
    // true from onStartJob means the work goes on after the call. The job must then report itself
    // finished with a reschedule requested.
    assertTrue(service.onStartJob(ReflectionHelpers.callConstructor(JobParameters.class)));
    assertTrue(next().startsWith("key t "));
    drain(false);
    assertTrue(shadowOf(service).getIsJobFinished());
    assertTrue(shadowOf(service).getIsRescheduleNeeded());
  }

  @Test public void activityResumeAndPauseAreReported() throws Exception {
    // setup drives create, start and resume, and pause then adds the second event.
    Robolectric.buildActivity(Activity.class).setup().pause();
    drain(true);
    // The copy keeps queue order, which is delivery order: resume before pause.
    List<String> events = new ArrayList<>(delivered);
    assertEquals(2, events.size());
    assertEquals(
        "key sdk_onResume {a=common-a, activity=android.app.Activity, common=c}", events.get(0));
    assertEquals(
        "key sdk_onPause {a=common-a, activity=android.app.Activity, common=c}", events.get(1));
  }
}
