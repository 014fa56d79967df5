package ly.img.android.pesdk.backend.decoder

import android.media.MediaFormat
import android.net.Uri
import android.view.Surface
import kotlin.math.roundToInt

/** The video track of a file. */
class VideoSource private constructor(uri: Uri) : MediaTrackSource(uri, "video/") {
  /** Frames per second, rounded to the nearest whole number; 30 when the track does not tell. */
  val frameRate: Int
    get() = format?.getNumber(MediaFormat.KEY_FRAME_RATE)?.toFloat()?.roundToInt() ?: 30

  /** The time [frames] frames take, rounded up to whole nanoseconds. */
  fun framesDurationInNanoseconds(frames: Int): Long = (frames * 1_000_000_000L + frameRate - 1) / frameRate

  /** Null when the track does not tell. */
  val bitRate: Int?
    get() = format?.takeIf { it.containsKey(MediaFormat.KEY_BIT_RATE) }?.getInteger(MediaFormat.KEY_BIT_RATE)

  /**
   * Degrees of rotation the track states; 0 when there is no track or the key is missing.
   */
  val rotation: Int
    get() = format?.getInteger(MediaFormat.KEY_ROTATION, 0) ?: 0

  /**
   * 0 when the file has no video track.
   */
  val width: Int
    get() = format?.getInteger(MediaFormat.KEY_WIDTH) ?: 0

  val height: Int
    get() = format?.getInteger(MediaFormat.KEY_HEIGHT) ?: 0

  /**
   * EMPTY when the file has no video track.
   */
  val sourceType: SOURCE_TYPE
    get() = if (format == null) SOURCE_TYPE.EMPTY else SOURCE_TYPE.VIDEO

  /** Starts decoding the track, from the current position, onto [surface]. */
  fun startDecoding(surface: Surface?) = startDecoder(surface)

  /**
   * Decodes the next frame and renders it to the surface; its presentation time in nanoseconds,
   * or -1 when no frame is left.
   */
  fun renderNextFrame(): Long {
    // Stays -1 when decodeNext delivers no frame. Microseconds become nanoseconds, e.g. 33_333 µs
    // gives 33_333_000 ns.
    var time = -1L
    decodeNext(true) { _, info -> time = info.presentationTimeUs * 1000 }
    return time
  }

  /**
   * Stops the decoder that startDecoding started.
   */
  fun stopDecoding() = stopDecoder()

  enum class SOURCE_TYPE {
    EMPTY, VIDEO
  }

  companion object {
    /** A file Uri is read by its path. */
    @JvmStatic
    fun create(uri: Uri): VideoSource = VideoSource(uri)

    /** A new reader of the same file. */
    @JvmStatic
    fun create(source: VideoSource): VideoSource = VideoSource(source.uri)
  }
}
