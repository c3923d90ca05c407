/*
 * Callback that receives the soft keyboard's open or closed state as a boolean.
 */
package ui.keyboard;

/**
 * Told when the soft keyboard opens or closes.
 */
public interface KeyboardListener {
    void onKeyboardVisibilityChanged(boolean isOpen);
}
