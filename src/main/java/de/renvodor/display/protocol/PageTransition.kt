package de.renvodor.display.protocol

/**
 * Optional capability advertised in the caps list of the client->server
 * hello message.
 */
const val CAP_XFADE1 = "xfade1"
