package ui.keyboard;

/**
 * Handle of one keyboard watch started by KeyboardVisibility.startWatching.
 */
public interface KeyboardRegistration {
    /**
     * Stops the watch; further calls do nothing.
     */
    void unregister();
}
