/*
 * Configures a reporting pipeline through static settings and hands records to ReportCore. init
 * copies the app key, common fields and cache limit into the ConfigStore singleton and gives
 * ReportCore the application's base context. When a callback is given, init also sets up
 * auto-posting: a main-looper handler, one receiver for connectivity, locale and a private timer
 * action, an hourly timer alarm, and on Lollipop and later a job served by MyJobService. report
 * wraps a table name and its values in a ReportRecord and posts it unless the state is CLOSED.
 * MyJobService treats a null ReportCore context as a failed init, so init has to run before that
 * job fires.
 */
package com.cm.base.infoc;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;

import com.cm.base.infoc.base.ConfigStore;
import com.cm.base.infoc.base.LifecycleCallbacks;
import com.cm.base.infoc.base.MyJobService;
import com.cm.base.infoc.base.ReportCore;
import com.cm.base.infoc.LogUtils.ContextHolder;
import com.cm.base.infoc.LogUtils.Logger;
import com.cm.base.infoc.LogUtils.ValueParser;

/**
 * init stores the key in ConfigStore and in the field that getAppKey reads; setAppKey changes
 * only that field.
 */
public class InfocApi {

  private static String appKey;
  private static boolean enabled;
  private static ReportType reportType = ReportType.All;//默认都发
  /**
   * Private and never reassigned in this class, so getRetryCount always returns 7; reportType,
   * version and both event names are fixed in the same way, and only maxCacheCount is changed, by
   * init.
   */
  private static int retryCount = 7;
  private static int maxCacheCount = 30;
  private static ReportCallbacks callback;
  /**
   * Only init changes this flag, and only to false when the callback is null; a later init with a
   * callback does not turn it back on.
   */
  private static boolean autoPost = true;
  private static String version = "3.0.1";
  private static String resumeEventName = "sdk_onResume";
  private static String pauseEventName = "sdk_onPause";
  private static int jobId = 0x1f0c;

  public static String getVersion(){
    return version;
  }
  /**
   *
   * @param enabled true 表示打开log
   */
  public static void setLogEnabled(boolean enabled){
    Logger.enabled = enabled;
    InfocApi.enabled = enabled;
  }

  /**
   * init assigns commonFields by reference to ConfigStore.commonValues. Values added before init
   * are therefore replaced, and values added after init are written into the caller's own
   * ContentValues object.
   */
  public static void addCommonValues(Context ctx, ContentValues values){
    if (values == null){
      return;
    }
    ConfigStore.getInstance().commonValues.putAll(values);
  }

  public static void init(Application application, String appKey, ContentValues commonFields,
      int maxCacheCount, ReportCallbacks callback){
    if (callback == null) {
      autoPost = false;
    } else {
      InfocApi.callback = callback;
    }
    ConfigStore config = ConfigStore.getInstance();
    config.appKey = appKey;
    InfocApi.appKey = appKey;
    config.commonValues = commonFields;
    config.maxCacheCount = maxCacheCount;
    InfocApi.maxCacheCount = maxCacheCount;
    config.initialized = true;
    ReportCore core = ReportCore.getInstance();
    core.context = application.getBaseContext();
    core.autoPostEnabled = autoPost;
    ContextHolder.init(application.getBaseContext());
    // Because of the handler null check, the receiver, alarm and job setup runs only once, even if
    // init is called again.
    if (core.context != null && core.handler == null && core.autoPostEnabled) {
      core.handler = new Handler(core.context.getMainLooper());
      try {
        Logger.log("initAutoPoster");
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        core.context.registerReceiver(core.receiver, connectivityFilter);
        IntentFilter localeFilter = new IntentFilter();
        localeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        core.context.registerReceiver(core.receiver, localeFilter);
        IntentFilter timerFilter = new IntentFilter();
        // This action matches the timer intent built below, so each alarm broadcast reaches
        // core.receiver.
        timerFilter.addAction("com.cm.base.infoc.kinfoc.ActivityTimer");
        core.context.registerReceiver(core.receiver, timerFilter);
        // 12秒后开始，每小时发送一次定时广播
        Intent timerIntent = new Intent();
        timerIntent.setAction("com.cm.base.infoc.kinfoc.ActivityTimer");
        // The request code and flags are always 0, so a repeated setup yields a matching
        // PendingIntent, and setRepeating replaces the earlier alarm rather than adding a second
        // one.
        PendingIntent broadcast = PendingIntent.getBroadcast(core.context, 0, timerIntent, 0);
        AlarmManager alarmManager = (AlarmManager) core.context.getSystemService(
            Context.ALARM_SERVICE);
        if (alarmManager != null) {
          // RTC does not wake the device; a due broadcast waits until the device is awake.
          alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 12000L,
              AlarmManager.INTERVAL_HOUR, broadcast);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          JobScheduler jobScheduler = (JobScheduler) core.context.getSystemService(
              Context.JOB_SCHEDULER_SERVICE);
          // The job is one-shot with only an any-network requirement, and the fixed jobId makes a
          // new schedule replace a pending one. It repeats only when MyJobService asks for a
          // reschedule.
          jobScheduler.schedule(new JobInfo.Builder(jobId,
              new ComponentName(core.context, MyJobService.class))
              .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        }
        core.flush();
      } catch (Exception e) {
        Logger.log(e);
      }
    }

    // This runs on every init call, so calling init twice registers two LifecycleCallbacks
    // instances.
    application.registerActivityLifecycleCallbacks(new LifecycleCallbacks());


  }

  /**
   * 调用此方法提交数据
   * @param tableName 表名
   * @param values 上报字段
   * @param isRealtime 实时或非实时
   */
  public static void report(String tableName, ContentValues values, boolean isRealtime){
    ReportCore core = ReportCore.getInstance();
    if (core.reportState == ReportState.CLOSED){
      Logger.log("上报被关闭");
      return;
    }
    Logger.log("上报数据：tableName:"+tableName);
    final ReportRecord record = new ReportRecord();
    // A realtime report gets record type 4, and any other report gets type 1.
    if (isRealtime) {
      record.type = 4;
    } else {
      record.type = 1;
    }
    record.values = values;
    record.tableName = tableName;
    core.post(record);
  }

  /**
   *
   * @deprecated 请使用具体字段
   */
  @Deprecated
  public static void reportString(String tableName, String values, boolean isRealtime){
    report(tableName, ValueParser.parse(values), isRealtime);
  }



  public static String getAppKey(){
    return appKey;
  }

  public static void setAppKey(String appKey){
    InfocApi.appKey = appKey;
  }

  public static ReportType getReportType(){
    return reportType;
  }

  public static int getRetryCount(){
    return retryCount;
  }

  public static int getMaxCacheCount(){
    return maxCacheCount;
  }

  public static String getResumeEventName(){
    return resumeEventName;
  }

  public static String getPauseEventName(){
    return pauseEventName;
  }


  public static ReportState getReportState(){
    return ReportCore.getInstance().reportState;
  }

  /**
   * 设置上报状态
   */
  public static void setReportState(Context context, ReportState state){
    Logger.log("setReportState:"+state.toString());
    // Setting the current state again returns early, without the second log line.
    if (state == ReportCore.getInstance().reportState){
      return;
    }
    ReportCore.getInstance().reportState = state;
    Logger.log("KinfocClient 开关状态："+state.toString());
  }

  public static ReportCallbacks getCallback(){
    return callback;
  }

  public static boolean isAutoPost(){
    return autoPost;
  }



  public static boolean isEnabled() {
    return enabled;
  }
}
