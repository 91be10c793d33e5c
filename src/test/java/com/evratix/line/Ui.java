/*
 * Locates views by visible text and drives the main looper, so tests read as a user would act.
 * Looking up dialogs depends on Robolectric's record of the latest AlertDialog, which message()
 * clears after each use.
 */
package com.evratix.line;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/** Finds and taps views by their text, and waits on worker threads, as a user would see them. */
final class Ui {
    static <T extends View> List<T> all(View root, Class<T> type, List<T> out) {
        // Hidden views are skipped, so a button on a screen that is not shown cannot be tapped by
        // mistake.
        if (type.isInstance(root) && root.isShown()) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), type, out);
        return out;
    }

    static <T extends View> List<T> all(Activity activity, Class<T> type) {
        return all(activity.getWindow().getDecorView(), type, new ArrayList<>());
    }

    static <T extends TextView> T text(View root, Class<T> type, String text) {
        // Text is matched by prefix, and the first match in tree order wins. For example "50"
        // would also match a label "500" that came earlier.
        for (T view : all(root, type, new ArrayList<>())) if (view.getText().toString().startsWith(text)) return view;
        return null;
    }

    static TextView text(Activity activity, String text) { return text(activity.getWindow().getDecorView(), TextView.class, text); }

    static void tap(Activity activity, String text) {
        Button view = text(activity.getWindow().getDecorView(), Button.class, text);
        assertNotNull("no view: " + text, view);
        view.performClick();
        // Idling runs the click's posted work before the test goes on.
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Worker threads do not run on the main looper, so the looper is idled repeatedly until the
     * condition holds. The test fails after 20 seconds.
     */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    /** Waits for a new dialog, returns its message and closes it. */
    static String message() {
        await(() -> dialog() != null && dialog().isShowing());
        AlertDialog dialog = dialog();
        String text = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        // Resetting means the next call waits for a dialog shown later instead of returning this
        // one again.
        ShadowAlertDialog.reset();
        return text;
    }

    private Ui() {}
}
