/*
 * Runs the job that InfocApi.init schedules. onStartJob returns true, so the job stays open until
 * jobFinished is called from a JobTask running off the main thread. If ReportCore has no context,
 * the task ends the job at once and asks for a reschedule. Otherwise it registers a completion
 * callback with ReportCore. From Android N the callback reschedules the job and calls flush; below
 * N it finishes without a reschedule.
 */
package com.cm.base.infoc.base;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;

import com.cm.base.infoc.LogUtils.Logger;
import com.cm.base.infoc.Callback;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService {

  private JobTask jobTask;

  @Override public boolean onStartJob(JobParameters jobParameters) {
    Logger.log("onStartJob");
    jobTask = new JobTask();
    jobTask.execute(jobParameters);
    return true;
  }

  @Override public boolean onStopJob(JobParameters jobParameters) {
    Logger.log("onStopJob");
    if (jobTask != null) {
      jobTask.cancel(true);
    }
    // Returning true asks the system to reschedule a job that was stopped; cancel(true) also
    // interrupts the running task.
    return true;
  }

  final class JobTask extends AsyncTask<JobParameters, Object, Void> {

    @Override protected final Void doInBackground(final JobParameters... params) {
      final ReportCore core = ReportCore.getInstance();
      if (core.context == null) {
        Logger.logError("初始化失败，关闭jobschedule");
        jobFinished(params[0], true);
        return null;
      }

      Logger.log("jobschedule事件检查缓存数据");
      // 开始上报
      core.addCallback(new Callback() {

        @Override public final void onComplete() {

          Logger.log("jobschedule执行上报完成");
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            jobFinished(params[0], true);
            core.flush();
          } else {
            jobFinished(params[0], false);
          }
        }
      });

      return null;
    }
  }
}
