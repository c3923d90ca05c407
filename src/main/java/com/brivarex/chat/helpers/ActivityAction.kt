/*
 * Carries one finish mode to the activity. GO_BACK is the only mode defined.
 */
package com.brivarex.chat.helpers

/**
 * A request from a screen to its activity, such as leaving the current screen.
 */
class ActivityAction(val finishMode: ActivityFinishMode) {

    enum class ActivityFinishMode {
        GO_BACK
    }
}
