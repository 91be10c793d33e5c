/* Stand-in for Google Play Core in-app updates, which no registry here serves: only the members
 * AppUpdates calls. There is no Play store on this host, so Play knows no newer release. */
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo {
    private final int availability, versionCode;
    AppUpdateInfo(int availability, int versionCode) { this.availability = availability; this.versionCode = versionCode; }
    public int updateAvailability() { return availability; }
    public int availableVersionCode() { return versionCode; }
}
