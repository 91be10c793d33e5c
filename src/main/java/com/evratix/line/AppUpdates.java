/*
 * Finds the newest release, either from a JSON manifest fetched over HTTPS or from Google Play,
 * and reports it through Callback on the UI thread. check runs checkWeb on a background thread.
 * checkWeb reads at most 16384 bytes, validates them with parse, and saves the release and check
 * time in the app_updates preferences. checkPlay races Play's answer against a 15 second timeout;
 * an AtomicBoolean lets only the first outcome through. It saves a release built from the Play
 * info in the same preferences. cached runs stored text through the same parse checks.
 */
package com.evratix.line;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AppUpdates {
  static final String ENDPOINT = "https://pos-lite.example/lite/android-release.json";
  interface Callback { void done(JSONObject release, Exception error); }

  /**
   * Throws if the package lookup fails; callers inside a try turn that into a callback error.
   */
  static long installedCode(Context context) throws Exception {
    PackageInfo info =
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    return info.versionCode;
  }

  /**
   * Falls back to a fixed label instead of throwing, so building a release never fails on the name
   * alone.
   */
  static String installedName(Context context) {
    try {
      return context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (Exception e) { return "ไม่ทราบรุ่น"; }
  }

  static JSONObject parse(String text, String packageName) throws Exception {
    JSONObject release = new JSONObject(text);
    if (!packageName.equals(release.getString("packageName")) ||
        release.getLong("versionCode") < 1 ||
        !release.getString("versionName").matches("[0-9]+(?:\\.[0-9]+){1,3}"))
      throw new IOException("ข้อมูลรุ่นไม่ถูกต้อง");
    URI download = new URI(release.getString("downloadUrl"));
    String expected = "/lite/EvraTix-Lite-" +
        release.getString("versionName") + ".apk";
    // Only an https link on the fixed host with the default port and no user info, query or
    // fragment is accepted. The path must be exact: versionName 1.4.2 gives
    // /lite/EvraTix-Lite-1.4.2.apk.
    if (!"https".equals(download.getScheme()) ||
        !"pos-lite.example".equals(download.getHost()) ||
        download.getPort() != -1 || download.getUserInfo() != null ||
        download.getQuery() != null || download.getFragment() != null ||
        !expected.equals(download.getPath()))
      throw new IOException("ลิงก์ดาวน์โหลดไม่ถูกต้อง");
    return release;
  }

  static JSONObject checkWeb(Context context) throws Exception {
    HttpURLConnection connection =
        (HttpURLConnection) new URL(ENDPOINT).openConnection();
    try {
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      // Redirects are not followed, so a 3xx answer fails the 200 check below.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setRequestProperty("Cache-Control", "no-cache");
      connection.setRequestProperty("Accept", "application/json");
      if (connection.getResponseCode() != 200)
        throw new IOException("ตรวจสอบรุ่นไม่สำเร็จ กรุณาลองอีกครั้ง");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[2048];
        for (int read; (read = input.read(buffer)) != -1; ) {
          // Checked before each write: a body of exactly 16384 bytes passes, one more byte fails.
          if (bytes.size() + read > 16384) throw new IOException("ข้อมูลรุ่นไม่ถูกต้อง");
          bytes.write(buffer, 0, read);
        }
      }
      JSONObject release = parse(bytes.toString("UTF-8"), context.getPackageName());
      // Saved only after parse succeeds, so the stored release has passed validation.
      prefs(context).edit().putString("release", release.toString())
          .putLong("checkedAt", System.currentTimeMillis()).apply();
      return release;
    } finally { connection.disconnect(); }
  }

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
  }

  /**
   * Network work runs off the main thread; success or failure is posted back with runOnUiThread,
   * one callback per check.
   */
  static void check(Activity activity, Callback callback) {
    new Thread(() -> {
      try {
        JSONObject release = checkWeb(activity.getApplicationContext());
        activity.runOnUiThread(() -> callback.done(release, null));
      } catch (Exception e) {
        activity.runOnUiThread(() -> callback.done(null, e));
      }
    }, "lite-update-check").start();
  }

  /**
   * Asks Google Play for its release. Whichever of the answer, a failure or the 15 second
   * timeout comes first reaches the callback, on the UI thread.
   */
  static void checkPlay(Activity activity, Callback callback) {
    // Whichever of the timeout, success or failure handler first flips this from false to true
    // calls back; the others return silently.
    AtomicBoolean finished = new AtomicBoolean(false);
    // Main-looper handler, so the timeout callback also runs on the UI thread.
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable timeout = () -> onPlayTimeout(finished, callback);
    handler.postDelayed(timeout, 15000);
    AppUpdateManagerFactory.create(activity).getAppUpdateInfo()
        .addOnSuccessListener(info -> onPlayResult(finished, handler, timeout, activity, callback, info))
        .addOnFailureListener(error -> onPlayFailure(finished, handler, timeout, callback, error));
  }

  private static void onPlayTimeout(AtomicBoolean finished, Callback callback) {
    if (finished.compareAndSet(false, true)) {
      callback.done(null, new IOException("ตรวจสอบ Google Play ไม่สำเร็จ"));
    }
  }

  private static void onPlayResult(AtomicBoolean finished, Handler handler,
      Runnable timeout, Activity activity, Callback callback,
      AppUpdateInfo info) {
    // A Play answer arriving after the timeout already fired is dropped.
    if (!finished.compareAndSet(false, true)) return;
    // Cancels the pending timeout; even if it still ran, finished would stop a second callback.
    handler.removeCallbacks(timeout);
    try {
      int availability = info.updateAvailability();
      // An update in progress or available counts as ready. UPDATE_NOT_AVAILABLE reports the
      // installed version as the newest. Any other state fails.
      boolean ready =
          availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ||
          availability == UpdateAvailability.UPDATE_AVAILABLE;
      if (!ready && availability != UpdateAvailability.UPDATE_NOT_AVAILABLE)
        throw new IOException("ยังตรวจสอบสถานะไม่ได้");
      JSONObject release = new JSONObject();
      release.put("versionCode", ready ? info.availableVersionCode() : installedCode(activity));
      // Play gives only a version code, so the name is a fixed label followed by that code.
      release.put("versionName", ready ? "รหัส " + info.availableVersionCode() : installedName(activity));
      // Play supplies no download link, so downloadUrl is left empty.
      release.put("downloadUrl", "");
      prefs(activity).edit().putString("release", release.toString())
          .putLong("checkedAt", System.currentTimeMillis()).apply();
      callback.done(release, null);
    } catch (Exception e) { callback.done(null, e); }
  }

  private static void onPlayFailure(AtomicBoolean finished, Handler handler,
      Runnable timeout, Callback callback, Exception error) {
    if (finished.compareAndSet(false, true)) {
      handler.removeCallbacks(timeout);
      callback.done(null, error);
    }
  }

  static JSONObject cached(Context context, String text) throws Exception {
    return parse(text, context.getPackageName());
  }

}
