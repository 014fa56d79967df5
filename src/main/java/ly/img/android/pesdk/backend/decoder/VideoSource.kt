package ly.img.android.pesdk.backend.decoder

import android.net.Uri
import android.view.Surface

/** The video track of a file. SKELETON: owner media. */
class VideoSource private constructor(uri: Uri) : MediaTrackSource(uri, "video/") {
  val frameRate: Int
    get() = TODO()

  fun framesDurationInNanoseconds(frames: Int): Long = TODO()

  /** Null when the track does not tell. */
  val bitRate: Int?
    get() = TODO()

  val rotation: Int
    get() = TODO()

  val width: Int
    get() = TODO()

  val height: Int
    get() = TODO()

  val sourceType: SOURCE_TYPE
    get() = TODO()

  /** Starts decoding the track, from the current position, onto [surface]. */
  fun startDecoding(surface: Surface?): Unit = TODO()

  /**
   * Decodes the next frame and renders it to the surface; its presentation time in nanoseconds,
   * or -1 when no frame is left.
   */
  fun renderNextFrame(): Long = TODO()

  fun stopDecoding(): Unit = TODO()

  enum class SOURCE_TYPE {
    EMPTY, VIDEO
  }

  companion object {
    /** A file Uri is read by its path. */
    @JvmStatic
    fun create(uri: Uri): VideoSource = TODO()

    @JvmStatic
    fun create(source: VideoSource): VideoSource = TODO()
  }
}
