/* Stand-in for Google Play Core in-app updates, which no registry here serves: only the members
 * AppUpdates calls. There is no Play store on this host, so Play knows no newer release. */
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {}
    public static AppUpdateManager create(Context context) { return new AppUpdateManager(); }
}
