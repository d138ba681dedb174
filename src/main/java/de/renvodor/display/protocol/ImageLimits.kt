package de.renvodor.display.protocol

/** Shared decode limits: max 4096x4096, 12 Mpx, 2 MiB. */
object ImageLimits {
    const val MAX_DIM = 4096
    const val MAX_PIXELS = 12_000_000L
    /**
     * 2 shl 20 = 2 × 1,048,576 = 2,097,152 bytes.
     */
    const val MAX_BYTES = 2 shl 20 // 2 MiB

    /**
     * Zero or negative sizes fail; the product is taken in Long.
     */
    fun dimsOk(w: Int, h: Int): Boolean =
        w in 1..MAX_DIM && h in 1..MAX_DIM &&
            w.toLong() * h.toLong() <= MAX_PIXELS

    fun bytesOk(size: Int): Boolean = size in 1..MAX_BYTES
}
