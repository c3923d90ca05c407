/*
 * Subclasses implement onDestroy, and an instance hears nothing until it is registered through
 * Application.registerActivityLifecycleCallbacks. The application reports lifecycle events for
 * every activity. All of them except destruction are ignored, and destruction is acted on only for
 * the activity given to the constructor.
 */
package ui.keyboard;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Lifecycle callbacks for one activity: onDestroy runs when that activity is destroyed, after
 * which these callbacks unregister themselves.
 */
public abstract class ActivityLifecycleAdapter implements Application.ActivityLifecycleCallbacks {

    private final Activity activity;

    public ActivityLifecycleAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * The watched activity is being destroyed.
     */
    protected abstract void onDestroy();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The identity comparison filters out every other activity's destruction, because the
        // application sends all of them to each registered callback.
        if (activity == this.activity) {
            onDestroy();
            // Unregistering right after onDestroy means the subclass hook runs at most once per
            // registration. It also drops the application's reference to this object, and with it
            // the reference to the activity.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }
}
