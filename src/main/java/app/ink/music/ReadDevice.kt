/*
 * Turns a discovered device into a Receiver.Said report. Cast devices go straight to
 * Receiver.cast, DLNA devices get their offered formats plus a maker-specific reading, and any
 * other kind yields null.
 */
package app.ink.music

/** Reads what the device reports, chosen by its kind and maker. */
internal fun readDevice(device: Receiver.Device): Receiver.Said? {
    if (device.kind == "cast") {
        return runCatching { Receiver.cast(device) }
            .onFailure { Receiver.log("cast: $it") }
            .getOrNull()
    }
    if (device.kind != "dlna") return null
    val ip = device.address.hostString
    // The formats the renderer's ConnectionManager offers.
    val formats = runCatching {
        // The ConnectionManager URL comes from swapping the service name in the control URL; any
        // failure leaves formats empty.
        Receiver.protocols(device.control.replace("AVTransport", "ConnectionManager"))
    }.getOrDefault(emptyList())
    // Then the maker's own API, picked by maker and model.
    val maker = "${device.maker} ${device.model}".lowercase()
    val heard = runCatching { when {
        "denon" in maker || "marantz" in maker -> Receiver.denon(ip)
        "yamaha" in maker -> Receiver.yamaha(ip)
        "onkyo" in maker || "integra" in maker || "pioneer" in maker -> Receiver.onkyo(ip)
        "sonos" in maker -> Receiver.sonos(device)
        "bluesound" in maker || "nad" in maker.split(' ', ',') ||
            "bluos" in maker -> Receiver.bluos(ip)
        "cambridge" in maker -> Receiver.streamMagic(ip)
        "sony" in maker -> Receiver.sony(ip)
        "wiim" in maker || "linkplay" in maker || "arylic" in maker ||
            "audio pro" in maker -> Receiver.linkplay(ip)
        else -> null
    } }
    heard.exceptionOrNull()?.let { Receiver.log("${device.maker}: $it") }
    // An unknown maker or a failed query still returns an empty Said carrying the formats.
    return (heard.getOrNull() ?: Receiver.Said()).copy(takes = formats)
}
