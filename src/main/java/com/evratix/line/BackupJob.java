/*
 * Runs the daily backup when the scheduled job fires, on a worker thread, keeping the job open
 * until jobFinished; a failure records the error and requests a retry, success schedules the next
 * midnight.
 */
package com.evratix.line;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class BackupJob extends JobService {
  @Override
  public boolean onStartJob(JobParameters parameters) {
    new Thread(() -> {
      boolean retry = false;
      try { AutoBackup.create(this, false); }
      catch (Exception error) {
        AutoBackup.failure(this, error);
        retry = true;
      }
      jobFinished(parameters, retry);
      if (!retry) AutoBackup.schedule(this);
    }, "EvraTix-backup-job").start();
    return true;
  }

  @Override public boolean onStopJob(JobParameters parameters) { return true; }
}
