/*
 * Writes a JSON backup from Store.backup into the app's auto-backups folder, at most once per day
 * unless forced, and schedules BackupJob for the next local midnight. create is synchronized, so
 * launch and the job never write at the same time. It records the day, the latest file name and
 * the time in the backup-local-state preferences, which also hold the last error and the scheduled
 * time. launch runs create off the main thread and always reschedules afterwards.
 */
package com.evratix.line;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class AutoBackup {
  /**
   * A fixed id lets schedule find and replace the same pending job.
   */
  static final int JOB_ID = 31003;

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("backup-local-state", Context.MODE_PRIVATE);
  }

  static File directory(Context context) throws IOException {
    File directory = new File(context.getFilesDir(), "auto-backups");
    if (directory.exists() || directory.mkdirs()) return directory;
    throw new IOException("สร้างโฟลเดอร์สำรองไม่ได้");
  }

  /**
   * Uses the default time zone; e.g. 23:10 gives 00:00 the next day, and exactly midnight gives
   * the following midnight, a full day later.
   */
  public static long nextMidnight(long now) {
    Calendar next = Calendar.getInstance();
    next.setTimeInMillis(now);
    next.add(Calendar.DATE, 1);
    next.set(Calendar.HOUR_OF_DAY, 0);
    next.set(Calendar.MINUTE, 0);
    next.set(Calendar.SECOND, 0);
    next.set(Calendar.MILLISECOND, 0);
    return next.getTimeInMillis();
  }

  public static void schedule(Context context) {
    JobScheduler scheduler = (JobScheduler) context.getSystemService(
        Context.JOB_SCHEDULER_SERVICE);
    if (scheduler == null) return;
    long scheduledFor = nextMidnight(System.currentTimeMillis());
    // Skips when a job is already pending for the same midnight; scheduledFor is saved only on
    // success, so a failed schedule is retried on the next call.
    if (scheduler.getPendingJob(JOB_ID) != null &&
        prefs(context).getLong("scheduledFor", 0) == scheduledFor) return;
    // At least one second, in case the clock passed midnight after scheduledFor was computed.
    long delay = Math.max(1000, scheduledFor - System.currentTimeMillis());
    int result = scheduler.schedule(new JobInfo.Builder(JOB_ID,
        new ComponentName(context, BackupJob.class))
        .setMinimumLatency(delay).setPersisted(true).build());
    if (result == JobScheduler.RESULT_SUCCESS) {
      prefs(context).edit().putLong("scheduledFor", scheduledFor).apply();
    }
  }

  public static synchronized File create(Context appContext, boolean force) throws Exception {
    Context context = appContext.getApplicationContext();
    long created = System.currentTimeMillis();
    String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(created));
    File target = new File(directory(context), "EvraTix-Lite-backup-" + day + ".json");
    // Skips writing when today's file exists, is non-empty and the preferences record today,
    // unless force is set.
    if (!force && target.isFile() && target.length() > 0 && day.equals(prefs(context).getString("day", ""))) return target;
    Store store = new Store(context);
    byte[] data;
    // The data is built before any file is touched, and the store is closed even if backup throws,
    // so a failure leaves the previous file as it was.
    try {
      JSONObject backup = store.backup();
      backup.put("backupCreatedAt", created);
      data = backup.toString().getBytes("UTF-8");
    } finally { store.close(); }
    // AtomicFile writes to a separate file and swaps it in on finishWrite; failWrite discards a
    // partial write.
    AtomicFile atomic = new AtomicFile(target);
    FileOutputStream output = null;
    try {
      output = atomic.startWrite();
      output.write(data);
      atomic.finishWrite(output);
    } catch (Exception e) { atomic.failWrite(output); throw e; }
    // commit is synchronous, so the saved day and cleared error are stored before pruning and
    // return.
    prefs(context).edit().putString("day", day)
        .putString("latest", target.getName()).putLong("last", created)
        .remove("error").commit();
    // list is sorted newest first, so index 7 onward holds the oldest files.
    File[] backups = list(context);
    // Keep only the seven newest backups.
    for (int i = 7; i < backups.length; i++) {
      backups[i].delete();
    }
    return target;
  }

  public static File[] list(Context context) {
    // Only names with eight digits match, so pruning never touches other files; listFiles gives
    // null when the folder is missing.
    File[] backups = new File(context.getFilesDir(), "auto-backups").listFiles(
        file -> file.isFile() && file.getName().matches("EvraTix-Lite-backup-[0-9]{8}\\.json"));
    if (backups == null) return new File[0];
    Arrays.sort(backups, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
    return backups;
  }

  public static File latest(Context context) {
    File[] backups = list(context);
    return backups.length == 0 ? null : backups[0];
  }

  public static void failure(Context context, Exception error) {
    // A null message falls back to fixed text; the next successful create removes the entry.
    prefs(context).edit().putString("error", error.getMessage() == null
        ? "สำรองไม่สำเร็จ" : error.getMessage()).apply();
  }

  public static void launch(Context context, Runnable onFinished) {
    Context appContext = context.getApplicationContext();
    new Thread(() -> {
      try {
        create(appContext, false);
      } catch (Exception error) {
        failure(appContext, error);
      } finally {
        // Runs whether create succeeded or failed; onFinished then runs on this background thread.
        schedule(appContext);
        if (onFinished != null) onFinished.run();
      }
    }, "EvraTix-daily-backup").start();
  }
}
