/* Stand-in for Google Play Core in-app updates, which no registry here serves: only the members
 * AppUpdates calls. There is no Play store on this host, so Play knows no newer release. */
package com.google.android.play.core.install.model;

public final class UpdateAvailability {
    public static final int UPDATE_NOT_AVAILABLE = 1, UPDATE_AVAILABLE = 2, DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS = 3;
    private UpdateAvailability() {}
}
