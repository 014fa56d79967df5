package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import ly.img.android.pesdk.backend.decoder.MediaTrackSource

/**
 * Feeds a codec's output (or, in copy mode, the source's samples) into the muxer.
 * SKELETON: owner export.
 */
class NativeCodecEncoder(
    muxer: NativeMediaMuxer,
    codec: MediaCodec,
    startAtNanosecond: Long,
    endAtNanosecond: Long,
    source: MediaTrackSource? = null
) {
  fun start(): Unit = TODO()
  fun startCopyMode(): Unit = TODO()

  /** Copies the next sample before [endAtNanosecond]; the time written, relative to start, or -1 when done. */
  fun copySourceSample(endAtNanosecond: Long): Long = TODO()

  /** Decodes the source's sound up to [timeInNanoseconds] into the encoder. */
  fun decodeSource(timeInNanoseconds: Long): Unit = TODO()

  fun signalEndOfInputStream(): Unit = TODO()
  fun stop(): Unit = TODO()
}
