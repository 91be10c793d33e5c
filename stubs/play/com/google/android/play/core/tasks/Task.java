/* Stand-in for Google Play Core in-app updates, which no registry here serves: only the members
 * AppUpdates calls. There is no Play store on this host, so Play knows no newer release. */
package com.google.android.play.core.tasks;

/** A task that has already succeeded; its listeners are told at once. */
public final class Task<T> {
    private final T result;
    public Task(T result) { this.result = result; }
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) { listener.onSuccess(result); return this; }
    public Task<T> addOnFailureListener(OnFailureListener listener) { return this; }
}
