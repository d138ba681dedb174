package de.renvodor.display.protocol

/** Ein per QR-Code (renvodor://pair?...) gepairtes Gerät. */
data class PairingInfo(
    val host: String,
    val port: Int,
    val fingerprint: String, // normalisiert
    val pin: String,
)
