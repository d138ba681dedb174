package de.renvodor.display.protocol

/**
 * Decides whether a launch takes sole ownership of the running session
 * after a new intent. Only AUTO starts may take ownership, and then only
 * when nothing is running yet or the session is already owned by an auto
 * start; a manual start always relinquishes ownership.
 */
object AutoOwnership {
    /**
     * Manual sessions keep their owner: auto=true, wasAuto=false, started=true yields false.
     */
    fun afterNewIntent(auto: Boolean, wasAuto: Boolean, started: Boolean): Boolean =
        auto && (wasAuto || !started)
}
