package de.renvodor.display.protocol

/**
 * One binary video frame. Header byte 0 is the stream id; only 1 (the video lane) is accepted,
 * and the rest of the message is the payload.
 */
class VideoFrame(val type: Int, val payload: ByteArray) {
    companion object {
        fun parse(data: ByteArray): VideoFrame? {
            // A lone header byte is rejected, so every accepted frame has a non-empty payload.
            if (data.size < 2) return null
            val type = data[0].toInt() and 0xFF
            if (type != Protocol.FRAME_JPEG) return null  // unknown prefix
            // The payload is a copy, so later writes to data don't reach the frame.
            return VideoFrame(type, data.copyOfRange(1, data.size))
        }
    }
}
