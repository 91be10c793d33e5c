/* Stand-in for Google Play Core in-app updates, which no registry here serves: only the members
 * AppUpdates calls. There is no Play store on this host, so Play knows no newer release. */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<T> { void onSuccess(T result); }
