package com.zenmerex.app.ui.assistants

import androidx.compose.ui.graphics.ImageBitmap
import com.zenmerex.app.core.assistants.AssistantAvatars
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive

/**
 * Reference-counted bitmap cache for avatar sprite sheets.
 *
 * No pack is loaded twice while it is in use, and a pack's load is cancelled
 * and dropped once its last consumer closes its [Lease].
 *
 * A [Lease] counts only once; closing it again has no effect.
 */
class AvatarSpriteCache(
  private val read: ((String) -> ByteArray?)? = null,
  private val decode: (ByteArray) -> ImageBitmap? = { bytes ->
    decodePixels(bytes, 1024)?.toImageBitmap()
  },
) {
  private val lock = Any()
  // With SupervisorJob, one pack's failed load does not cancel the other packs' loads.
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val entries = mutableMapOf<String, Entry>()

  internal val activePacks: Int
    get() = synchronized(lock) { entries.size }

  /**
   * Acquire one shared preparation for [pack]. The constructor's [read], when
   * set, takes precedence over [platform].
   */
  fun acquire(pack: AssistantAvatars.Pack, platform: (String) -> ByteArray? = { null }): Lease =
    synchronized(lock) {
      val reader = read ?: platform
      // The lock makes concurrent acquires of one pack share a single load, which starts right
      // away. A later acquire's platform reader is ignored while the entry exists.
      val entry = entries.getOrPut(pack.id) { Entry(scope.async { load(pack, reader) }) }
      entry.users++
      Lease(pack.id, entry.job)
    }

  private suspend fun load(
    pack: AssistantAvatars.Pack,
    read: (String) -> ByteArray?,
  ): Bundle {
    // A pose path can repeat across moods. Keeping negative results in this
    // per-load map prevents the same missing or undecodable file from being
    // read again.
    val decoded = mutableMapOf<String, ImageBitmap?>()
    fun image(path: String): ImageBitmap? {
      if (!decoded.containsKey(path)) {
        // Read or decode failures are stored as null, so they are treated like a missing file.
        decoded[path] = runCatching { read(path)?.let(decode) }.getOrNull()
      }
      return decoded[path]
    }

    // A mood listed in both poses and fallbacks is resolved once.
    val poses = (pack.poses + pack.staticFallbacks.keys)
      .distinct()
      .mapNotNull { mood ->
        coroutineContext.ensureActive()
        // First candidate path that decodes to a 256x256 image.
        val pixels = AssistantAvatars.assetPaths(pack.id, mood)
          .firstNotNullOfOrNull { path ->
            image(path)?.takeIf { it.width == 256 && it.height == 256 }
          }
        pixels?.let { mood to it }
      }
      .toMap()

    val sprites = pack.sprites.mapNotNull { (mood, sprite) ->
      coroutineContext.ensureActive()
      val pixels = image(sprite.path)
        ?.takeIf {
          // A sheet must hold exactly ceil(frames / columns) rows. With frames 10, columns 4 and
          // cell 64, that is 256 x 192.
          it.width == sprite.columns * sprite.cell &&
            it.height == ((sprite.frames + sprite.columns - 1) / sprite.columns) * sprite.cell
        }
      pixels?.let { mood to it }
    }.toMap()

    // Extra poses, keyed by name.
    val extras = pack.extraPoses.keys.mapNotNull { name ->
      coroutineContext.ensureActive()
      val pixels = AssistantAvatars.extraAssetPaths(pack.id, name)
        .firstNotNullOfOrNull { path ->
          image(path)?.takeIf { it.width == 256 && it.height == 256 }
        }
      pixels?.let { name to it }
    }.toMap()
    return Bundle(poses, sprites, extras)
  }

  data class Bundle(
    val poses: Map<AssistantAvatars.Mood, ImageBitmap>,
    val sprites: Map<AssistantAvatars.Mood, ImageBitmap>,
    val extras: Map<String, ImageBitmap> = emptyMap(),
  )

  private class Entry(val job: Deferred<Bundle>, var users: Int = 0)

  /**
   * One caller's reservation of a shared [Bundle]. Closing it releases this
   * reference; the last close cancels the shared load.
   */
  inner class Lease(
    private val id: String,
    private val task: Deferred<Bundle>,
  ) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    suspend fun await(): Bundle = task.await()

    override fun close() {
      // Only the first close gets past this check, so each lease lowers the count at most once.
      if (!closed.compareAndSet(false, true)) return
      synchronized(lock) {
        val entry = entries[id] ?: return
        // A lease from an earlier entry for the same id, already released and replaced, must not
        // lower the newer entry's count.
        if (entry.job !== task) return
        entry.users--
        if (entry.users == 0) {
          entries.remove(id)
          entry.job.cancel()
        }
      }
    }
  }
}
