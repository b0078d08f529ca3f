package com.cynefen.overlay

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/**
 * Performs the global Back for the floating button and the edge swipe. Android connects it only
 * once the user has enabled it in the accessibility settings.
 */
class BackAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        connected = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        connected = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    companion object {
        @Volatile private var connected: BackAccessibilityService? = null

        /** Goes Back; false, doing nothing, while the user has not enabled the service. */
        fun back(): Boolean = connected?.performGlobalAction(GLOBAL_ACTION_BACK) ?: false
    }
}
