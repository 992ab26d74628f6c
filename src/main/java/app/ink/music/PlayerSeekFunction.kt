/*
 * Wraps Player.seek as a one-argument function reference bound to a receiver, usable wherever a
 * (Long) -> Unit is expected.
 */
package app.ink.music

import kotlin.jvm.internal.FunctionReferenceImpl

/** A bound reference, not a capturing lambda — `seek(pos)` forwarded verbatim. */
private class PlayerSeekFunction(boundReceiver: Any) :
    FunctionReferenceImpl(1, boundReceiver, Player::class.java, "seek", "seek(J)V", 0),
    (Long) -> Any? {
    /**
     * The cast fails unless the bound receiver is a Player.
     */
    override fun invoke(p0: Long) {
        (receiver as Player).seek(p0)
    }
}
