/*
 * Called from removeSheet with the layout whose sheet went away.
 */
package com.brivarex.chat.helpers.bottomsheet;

/**
 * Told when the sheet of a BottomSheetLayout is dismissed.
 */
public interface BottomSheetListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
