/*
 * Detects the soft keyboard opening or closing by comparing, on every global layout pass, the
 * content view's visible window frame with the root view height. startWatching attaches that
 * layout listener and returns a handle for detaching it. watchKeyboard builds on it and calls
 * unregister from an Application lifecycle callback's onDestroy. The listener hears only state
 * changes, not every layout.
 */
package ui.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import ui.keyboard.visibility.event.util.DensityHelper;

public class KeyboardVisibility {

    /**
     * Set keyboard visibility change event listener.
     * This automatically remove the listener when the {@param activity} is destroyed
     *
     * @param activity Activity
     * @param listener KeyboardListener
     */
    public static void watchKeyboard(final Activity activity, KeyboardListener listener) {
        final KeyboardRegistration registration = startWatching(activity, listener);

        // Registration is captured by the callback so onDestroy can detach the layout listener
        // later.
        activity.getApplication()
                .registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter(activity) {
                    @Override
                    protected void onDestroy() {
                        registration.unregister();
                    }
                });
    }

    /**
     * Start listening keyboard visibility change events
     *
     * @param activity Activity
     * @param listener KeyboardListener
     * @return handle to manually unregister the listener
     */
    public static KeyboardRegistration startWatching(final Activity activity, final KeyboardListener listener) {
        // Both checks run before any view lookup, so bad arguments fail before a listener is
        // attached.
        if (activity == null) throw new NullPointerException("Parameter:activity must not be null");
        if (listener == null)
            throw new NullPointerException("Parameter:listener must not be null");

        final View contentView = findContentView(activity);
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // One Rect is reused across all layout passes instead of allocating one per callback.
            private final Rect r = new Rect();
            // The 100 dp threshold is converted once, when the listener is created.
            private final int visibleThreshold = Math.round(DensityHelper.convertDpToPixel(activity, 100.0F));
            // Starts false, so attaching while the keyboard is closed reports nothing, and the
            // first open reports true.
            private boolean wasOpened = false;

            @Override
            public void onGlobalLayout() {
                contentView.getWindowVisibleDisplayFrame(r);

                // Example: root height 1920 and visible frame height 1100 give a difference of
                // 820, which counts as open if the threshold came to 300 px.
                final int heightDiff = contentView.getRootView().getHeight() - r.height();
                boolean isOpen = heightDiff > visibleThreshold;

                if (isOpen == wasOpened) {
                    // Keyboard state has not changed
                    return;
                }

                wasOpened = isOpen;

                listener.onKeyboardVisibilityChanged(isOpen);
            }
        };

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        return new KeyboardHandle(activity, layoutListener);
    }

    static View findContentView(final Activity activity) {
        // The first child of the framework content container is the layout the activity supplied.
        final ViewGroup contentViewGroup = (ViewGroup) activity.findViewById(android.R.id.content);

        return contentViewGroup.getChildAt(0);
    }
}
