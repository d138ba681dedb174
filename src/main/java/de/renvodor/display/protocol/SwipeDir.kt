package de.renvodor.display.protocol

/** Swipe direction with its wire name. */
enum class SwipeDir(val wire: String) {
    /**
     * The wire strings, not the constant names, are the protocol values.
     */
    LEFT("left"),
    RIGHT("right"),
}
