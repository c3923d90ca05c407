/*
 * A handle returned for one keyboard watch, whose unregister detaches the layout listener from the
 * content view that KeyboardVisibility.findContentView finds. Nothing is detached unless the
 * activity and the listener are both still reachable when unregister runs. Either way, both
 * references are cleared afterwards.
 */
package ui.keyboard;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Removes the layout listener that watches the keyboard from the activity's content view. Holds
 * both weakly, so a forgotten handle does not keep the activity alive.
 */
public final class KeyboardHandle implements KeyboardRegistration {

    private final WeakReference<Activity> activityRef;
    private final WeakReference<ViewTreeObserver.OnGlobalLayoutListener> listenerRef;

    public KeyboardHandle(Activity activity, ViewTreeObserver.OnGlobalLayoutListener listener) {
        activityRef = new WeakReference<>(activity);
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void unregister() {
        Activity activity = activityRef.get();
        ViewTreeObserver.OnGlobalLayoutListener listener = listenerRef.get();

        // If either object has already been collected, there is no listener left to remove, so the
        // method goes straight to clearing the references.
        if (activity != null && listener != null) {
            // The content view is looked up again at this point instead of being kept in a field.
            // When no content view is found, the listener is not removed.
            View contentView = KeyboardVisibility.findContentView(activity);
            if (contentView != null) {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }
        }

        // After both are cleared, a second unregister call sees null from both get calls and does
        // nothing.
        activityRef.clear();
        listenerRef.clear();
    }
}
