package de.renvodor.display.protocol

/**
 * Pure D-pad → nav-swipe mapping, extracted so the key contract is unit
 * testable without pulling Android's KeyEvent class into the JVM test
 * classpath (these constants mirror the Android SDK values).
 *
 * Mapping: LEFT → swipe RIGHT, RIGHT → swipe LEFT. CENTER/ENTER are
 * swallowed without sending a swipe.
 */
object DpadNavigation {
    /**
     * These must equal Android's KeyEvent codes, or the D-pad mapping silently stops matching.
     */
    const val KEYCODE_DPAD_LEFT = 21
    const val KEYCODE_DPAD_RIGHT = 22
    const val KEYCODE_DPAD_CENTER = 23
    const val KEYCODE_ENTER = 66

    /** Swipe direction for D-pad LEFT/RIGHT, else null. */
    fun toSwipe(keyCode: Int): SwipeDir? = when (keyCode) {
        // Inverted per the contract above; swapping these reverses navigation for D-pad users.
        KEYCODE_DPAD_LEFT -> SwipeDir.RIGHT
        KEYCODE_DPAD_RIGHT -> SwipeDir.LEFT
        else -> null
    }

    /** True when the key must be consumed but no action taken. */
    fun isConsumedWithoutAction(keyCode: Int): Boolean =
        keyCode == KEYCODE_DPAD_CENTER || keyCode == KEYCODE_ENTER
}
