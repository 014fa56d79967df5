package ly.img.android.pesdk.utils

import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteOrder
import ly.img.android.pesdk.backend.decoder.AudioSource

/**
 * The 16-bit sound of a source, read at any time and converted (the source sample that covers each time). It keeps the
 * last decoded buffer: reading on decodes on from there, a jump back or far ahead seeks.
 */
class PCMAudioData(val source: AudioSource) {
  /**
   * Interleaved samples; the array is only grown, so it may be longer than pcmFrames *
   * sourceChannels.
   */
  private var pcm = ShortArray(0)
  private var pcmFrames = 0
  /** Source frame index of pcm[0]. */
  private var pcmStartFrame = 0L
  /**
   * This is 0 until a first buffer is decoded; readData gives silence while it stays 0.
   */
  private var sourceRate = 0
  private var sourceChannels = 0
  private var ended = false
  /** The source's position resets seen; another count means the next buffer does not follow on. */
  private var seenResets = -1
  /** Frames before the first sound of the reader, from where it was (re)started: silent. */
  private var restartFrame = 0L
  /**
   * Source frames from restartFrame up to the first buffer's start; for example, a first buffer at
   * 20_000 µs at 48000 Hz makes frames 0 until 960 silent.
   */
  private var silence = LongRange.EMPTY

  /** Decodes the source's next buffer into [pcm]; false when none is left. */
  private fun decodeNextBuffer(): Boolean {
    ended = !source.pullNextRawData { buffer, info ->
      val format = source.outputFormat ?: source.format!!
      sourceRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
      sourceChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
      // After a reset, the start comes from the buffer's own time: 20_000 µs at 48000 Hz is frame
      // 960. With seenResets at -1, the first buffer counts as a reset. Otherwise buffers follow
      // on without gaps.
      pcmStartFrame = if (seenResets != source.positionResets) {
        seenResets = source.positionResets
        (info.presentationTimeUs * sourceRate / 1_000_000).also { silence = restartFrame until it }
      } else {
        pcmStartFrame + pcmFrames
      }
      // Samples are read as 16-bit in native byte order.
      val samples = buffer.order(ByteOrder.nativeOrder()).asShortBuffer()
      // The array is grown only, so steady decoding reuses one array.
      if (pcm.size < samples.remaining()) pcm = ShortArray(samples.remaining())
      // Whole frames only; a trailing partial frame is dropped.
      pcmFrames = samples.remaining() / sourceChannels
      samples.get(pcm, 0, pcmFrames * sourceChannels)
    }
    return !ended
  }

  /** Reopens the source at [frame] (the reader starts clean: extractor and decoder anew). */
  private fun restartAt(frame: Long) {
    // Frames from here up to the first buffer after the seek count as silence.
    restartFrame = frame
    source.release()
    // Frame to µs: 96_000 at 48000 Hz is 2_000_000 µs. The seek lands on a sync point at or before
    // it, and pcmStartFrame then comes from that buffer's time.
    source.seekTo(frame * 1_000_000 / sourceRate, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
    // No frames are held, so sampleAt decodes on from the seek point.
    pcmFrames = 0
    ended = false
    decodeNextBuffer()
  }

  /** The interleaved sample of [channel] at source [frame], converted to [channelCount]; 0 where there is no sound. */
  private fun sampleAt(frame: Long, channel: Int, channelCount: Int): Short {
    // These frames are 0 without touching the decoder.
    if (frame < 0 || frame in silence) return 0
    // A frame before the buffer seeks back. A frame more than one second (sourceRate frames) past
    // its end also seeks, unless the source has ended; nearer frames are decoded through.
    if (frame < pcmStartFrame || (!ended && frame > pcmStartFrame + pcmFrames + sourceRate)) restartAt(frame)
    while (frame >= pcmStartFrame + pcmFrames && !ended) decodeNextBuffer()
    // The frame can still be outside the buffer when the source ended or the buffer starts past
    // it.
    if (frame < pcmStartFrame || frame >= pcmStartFrame + pcmFrames) return 0
    val base = ((frame - pcmStartFrame) * sourceChannels).toInt()
    // An equal channel count copies. Mono averages all channels, so 100 and 300 give 200.
    // Otherwise the channel is clamped to the last source channel, so mono to stereo repeats it.
    return when {
      channelCount == sourceChannels -> pcm[base + channel]
      channelCount == 1 -> ((base until base + sourceChannels).sumOf { pcm[it].toInt() } / sourceChannels).toShort()
      else -> pcm[base + minOf(channel, sourceChannels - 1)]
    }
  }

  /**
   * Fills [buffer] with the source's sound from [timeInNanoseconds], converted to [sampleRate]
   * and [channelCount], silence past the end; returns the time after the buffer.
   */
  @Synchronized
  fun readData(buffer: ShortArray, timeInNanoseconds: Long, sampleRate: Int, channelCount: Int): Long {
    // Only whole frames are written.
    val frames = buffer.size / channelCount
    if (sourceRate == 0) decodeNextBuffer() // learns the source's format
    if (sourceRate == 0) {
      buffer.fill(0)
    } else {
      // The source frame at the start time, e.g. 0.5 s at 44100 Hz is 22050.0.
      val start = timeInNanoseconds * sourceRate / 1e9
      // Source frames per output frame: 44100 into 48000 is 0.91875. Each output frame takes the
      // source frame at or before its time, without interpolation.
      val step = sourceRate.toDouble() / sampleRate
      for (i in 0 until frames) {
        val frame = (start + i * step).toLong()
        for (c in 0 until channelCount) buffer[i * channelCount + c] = sampleAt(frame, c, channelCount)
      }
    }
    // The time advances by the output frames whether or not there was sound: 4800 frames at 48000
    // Hz add 100_000_000 ns.
    return timeInNanoseconds + frames * 1_000_000_000L / sampleRate
  }

  /** Releases the source's reader. */
  fun release() = source.release()

  companion object {
    // Two bytes per sample: 19_200 bytes of stereo at 48000 Hz are 4800 frames, or 100_000_000 ns.
    // Frames are truncated before the multiply.
    @JvmStatic
    fun bufferTimeInNanoseconds(bytes: Int, sampleRate: Int, channelCount: Int): Long =
        bytes / 2 / channelCount * 1_000_000_000L / sampleRate
  }
}
