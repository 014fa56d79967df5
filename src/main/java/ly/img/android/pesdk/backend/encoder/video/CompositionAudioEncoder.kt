/*
 * Mixes the composition's sound with an AudioMixer and feeds it as 16-bit PCM blocks into a
 * NativeCodecEncoder, which writes the encoded track to the muxer. Call start first. Each
 * decodeSource call gives a time relative to the start and queues only the frames not yet queued,
 * as counted by queuedFrames. signalEndOfInputStream fills up to the end; stop then drains the
 * codec and releases the mixer.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import ly.img.android.pesdk.backend.decoder.sound.AudioMixer
import ly.img.android.pesdk.backend.encoder.AudioCodec
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** Encodes the composition's mixed sound from start to end into the muxer. */
class CompositionAudioEncoder(
    stateHandler: StateHandler,
    muxer: NativeMediaMuxer,
    mediaCodec: AudioCodec,
    private val startAtNanosecond: Long,
    private val endAtNanosecond: Long
) {
  private val mixer = AudioMixer(stateHandler)
  private val encoder = NativeCodecEncoder(muxer, mediaCodec.native, startAtNanosecond, endAtNanosecond)
  private val sampleRate: Int
  private val channelCount: Int
  private val samples: ShortArray
  private val bytes: ByteBuffer
  /** Frames queued so far, counted from the start. */
  private var queuedFrames = 0L

  init {
    val format = mediaCodec.native.inputFormat
    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    samples = ShortArray(BUFFER_FRAMES * channelCount)
    bytes = ByteBuffer.allocateDirect(samples.size * 2).order(ByteOrder.nativeOrder())
  }

  fun start() = encoder.start()

  /** Mixes and encodes the sound up to [timeInNanoseconds], relative to the start. */
  fun decodeSource(timeInNanoseconds: Long) {
    // The time is capped at the export's length, then converted to a frame count rounded down; at
    // 48000 Hz, 0.5 s gives 24000 frames.
    val endFrame = min(timeInNanoseconds, endAtNanosecond - startAtNanosecond) * sampleRate / 1_000_000_000L
    while (queuedFrames < endFrame) {
      // The last block may be partial. With 23552 frames queued and 24000 needed, only 448 of the
      // mixed frames are copied.
      val frames = min(BUFFER_FRAMES.toLong(), endFrame - queuedFrames).toInt()
      mixer.readData(samples, startAtNanosecond + queuedFrames * 1_000_000_000L / sampleRate, sampleRate, channelCount)
      bytes.clear()
      bytes.asShortBuffer().put(samples, 0, frames * channelCount)
      bytes.limit(frames * channelCount * 2)
      // The block's first frame is stamped in microseconds relative to the start. Each sample
      // takes two bytes, which gives queueInput its bytes per second for timing split pieces.
      encoder.queueInput(bytes, queuedFrames * 1_000_000L / sampleRate, sampleRate * channelCount * 2)
      queuedFrames += frames
    }
  }

  /** Encodes the sound up to the end, then ends the stream. */
  fun signalEndOfInputStream() {
    decodeSource(endAtNanosecond - startAtNanosecond)
    encoder.signalEndOfInputStream()
  }

  fun stop() {
    encoder.stop()
    mixer.release()
  }

  private companion object {
    const val BUFFER_FRAMES = 1024
  }
}
