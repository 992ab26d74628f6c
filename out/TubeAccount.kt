/*
 * Holds the signed-in account and runs all background work on one shared IO scope, so every call
 * returns at once. start and sync both read the shared auth field, and stop closes mDNS responders
 * on the same scope.
 */
package app.ink.music

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import javax.jmdns.JmDNS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The signed-in YouTube account and the background reads of its follows. */
object TubeAccount {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var auth: GoogleSignInAccount? = null

    /** Re-syncs every half hour while an account is signed in. It does not stop on its own. */
    fun start() {
        scope.launch {
            while (true) {
                delay(1_800_000L)
                if (auth != null) sync()
            }
        }
    }

    /** Unregisters and closes the given mDNS responders, ignoring any failure. */
    fun stop(d: List<JmDNS>) {
        scope.launch {
            d.forEach {
                runCatching {
                    it.unregisterAllServices()
                    it.close()
                }
            }
        }
    }

    /**
     * Reads the follows: one try at once, then after a minute, five and fifteen, until a read
     * succeeds. Only the first try is fresh when [fresh] is asked for.
     */
    fun sync(fresh: Boolean = false) {
        scope.launch {
            for (wait in listOf(0L, 60_000L, 300_000L, 900_000L)) {
                if (wait > 0L) delay(wait)
                // auth is read again on every try, so signing out between retries ends the loop.
                val t = tube() ?: return@launch
                // The waits add up: a read that keeps failing is tried at 0, 1, 6 and 21 minutes,
                // and only the 0-minute try can be fresh.
                if (read(t, fresh && wait == 0L)) return@launch
            }
        }
    }

    /** The engine for the signed-in account; null while signed out. */
    fun tube(): InnerTube? = auth?.let { InnerTube(it) }

    /** Reads the account's follows; true once the read went through. */
    fun read(tube: InnerTube, fresh: Boolean): Boolean = runCatching { tube.follows(fresh) }.isSuccess
}
