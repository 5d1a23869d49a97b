/*
 * Application lifecycle listener that turns each activity resume and pause into a non-realtime
 * report through InfocApi. Those events therefore wait in ReportCore's cache with other cached
 * records until a flush or the cache limit sends them. The other lifecycle callbacks do nothing.
 */
package com.cm.base.infoc.base;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;

import com.cm.base.infoc.InfocApi;

/**
 * Reports an event, naming the activity's class, when an activity resumes or pauses.
 */
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

  @Override public void onActivityResumed(Activity activity) {
    report(InfocApi.getResumeEventName(), activity);
  }

  @Override public void onActivityPaused(Activity activity) {
    report(InfocApi.getPauseEventName(), activity);
  }

  /**
   * Event names come from InfocApi getters, and the test sees them as sdk_onResume and
   * sdk_onPause. Every event carries only the activity key, and the common values are merged in
   * later.
   */
  private static void report(String eventName, Activity activity) {
    ContentValues values = new ContentValues();
    // getClass gives the runtime subclass, so a plain Activity is reported as
    // android.app.Activity.
    values.put("activity", activity.getClass().getName());
    InfocApi.report(eventName, values, false);
  }

  @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override public void onActivityStarted(Activity activity) {
  }

  @Override public void onActivityStopped(Activity activity) {
  }

  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override public void onActivityDestroyed(Activity activity) {
  }
}
