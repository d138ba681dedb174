package de.renvodor.display.protocol

/**
 * Orientation policy: Android TV (10-foot UI) is **always** locked to
 * landscape -- a TV does not rotate -- regardless of the stored
 * orientation setting; otherwise the stored orientation wins.
 */
fun orientationFor(isTv: Boolean, stored: String): String =
    if (isTv) "landscape" else stored
