/*
 * Feeds Compose produceState blocks for looping cover videos: .m3u8 URLs are resolved on IO, a
 * Video is built and published, and speed changes are forwarded to it.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

suspend fun artistVideoUrl(name:String): String? = MotionCover.ofArtist(name)
suspend fun loopSpeed(speed: State<Float>, video: Video) = snapshotFlow { speed.value }.collect { video.speed(it) }
suspend fun loopShown(shown:Boolean, onShown: () -> Unit){ if (shown) onShown() }
fun loopPick(url:String, w:Int) : String = Video.pick(url,w)
/**
 * Only .m3u8 URLs go through Video.pick on the IO dispatcher; any other URL is published
 * unchanged.
 */
suspend fun loopPickProducer(scope: ProduceStateScope<String?>,url:String,w:Int){scope.value = if (url.contains(".m3u8")) withContext(Dispatchers.IO) { loopPick(url,w) } else url}
/**
 * Construction failures are logged and yield null, so the producer publishes null instead of
 * throwing.
 */
fun loopStartedBuild(u:String,w:Int,h:Int,crop:Boolean) : Video? = runCatching { Video(u,w,h,crop)}.onFailure{Log.d("moving: $it")}.getOrNull()
// Keeps the built video open until the producer is cancelled, then closes it.
suspend fun loopStartedProducer(scope: ProduceStateScope<Video?>,u:String,w:Int,h:Int,crop:Boolean){
    var made: Video? = null
    // Building runs NonCancellable so cancellation mid-build cannot lose a created Video before
    // made is set for finally to close.
    try { made = withContext(NonCancellable + Dispatchers.IO) { loopStartedBuild(u,w,h,crop)}

        scope.value=made
         awaitCancellation()
    } finally { made?.close() }
}

suspend fun movingCoverUrl(album:String, artist:String, title:String) : String? = if (album.isNotBlank()) MotionCover.of(artist, album) else MotionCover.ofSong(artist, title)
