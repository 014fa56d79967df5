package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.net.Uri
import android.media.MediaFormat
import java.nio.ByteBuffer

/**
 * Reads one track (the first whose mime starts with [mimePrefix]) of a media file with a
 * MediaExtractor; the base of VideoSource and AudioSource. SKELETON: owner media.
 */
abstract class MediaTrackSource(val uri: Uri, mimePrefix: String) {
  /** The track's format, or null when the file has no such track. */
  val format: MediaFormat?
    get() = TODO()

  val durationInMicroseconds: Long
    get() = TODO()

  val durationInNanoseconds: Long
    get() = TODO()

  /** Moves the extractor to [timeInMicroseconds] (MediaExtractor seek [mode]). */
  open fun seekTo(timeInMicroseconds: Long, mode: Int): Unit = TODO()

  /**
   * Reads the current sample into [buffer] and [info] (size, time in microseconds, flags) and
   * advances; false when no sample is left.
   */
  fun readSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo): Boolean = TODO()

  open fun release(): Unit = TODO()
}
