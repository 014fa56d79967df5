package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.math.min
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.MediaTrackSource
import ly.img.android.pesdk.kotlin_extension.butMin

/**
 * Feeds a codec's output (or, in copy mode, the source's samples) into the muxer. Times written
 * are relative to [startAtNanosecond]: the codec gets its input with relative times already.
 */
class NativeCodecEncoder(
    private val muxer: NativeMediaMuxer,
    private val codec: MediaCodec,
    private val startAtNanosecond: Long,
    private val endAtNanosecond: Long,
    private val source: MediaTrackSource? = null
) {
  /**
   * Set once the track is added; -1 until then.
   */
  private var trackIndex = -1
  private var drainThread: Thread? = null
  /**
   * Set by stop(). The drain thread then counts polls without output.
   */
  @Volatile
  private var ending = false

  private val sampleInfo = MediaCodec.BufferInfo()
  private val sampleBuffer: ByteBuffer by lazy {
    val format = source?.format
    // Sized to the source's largest sample when stated, else 1 MiB.
    val size = if (format?.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) == true) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 1 shl 20
    ByteBuffer.allocateDirect(size)
  }
  private var sourceDone = false
  /**
   * Time of the last decoded buffer. Long.MIN_VALUE makes the first call always decode.
   */
  private var decodedUntil = Long.MIN_VALUE

  init {
    // Counted before any track is added, so the muxer waits for this encoder's track.
    muxer.registerEncoder()
  }

  /** Starts the codec (configured by its creator); a thread drains its output into the muxer. */
  fun start() {
    codec.start()
    drainThread = thread(name = "Encoder drain") { drain() }
  }

  /** Copies the source's samples unchanged; the codec stays unused. */
  fun startCopyMode() {
    // The source's format is added unchanged, and no drain thread runs.
    trackIndex = muxer.addTrack(checkNotNull(source?.format) { "No source track to copy" })
  }

  /** Copies the next sample before [endAtNanosecond]; the time written, relative to start, or -1 when done. */
  fun copySourceSample(endAtNanosecond: Long): Long {
    val source = source ?: return -1
    sampleBuffer.clear()
    // False at the end of the source.
    if (!source.readSampleData(sampleBuffer, sampleInfo)) return -1
    val timeInNanoseconds = sampleInfo.presentationTimeUs * 1000
    // A sample after the limit ends the copy; one exactly at the limit is kept.
    if (timeInNanoseconds > endAtNanosecond) return -1
    // Samples from the sync frame before the start (where the seek lands) are placed at 0.
    val relativeTime = (timeInNanoseconds - startAtNanosecond).butMin(0)
    // e.g. a sample at 1_500_000_000 ns with the start at 1 s is written at 500_000 µs.
    sampleInfo.presentationTimeUs = relativeTime / 1000
    muxer.writeSampleData(trackIndex, sampleBuffer, sampleInfo)
    return relativeTime
  }

  /** Decodes the source's sound up to [timeInNanoseconds] (relative to start) into the encoder. */
  fun decodeSource(timeInNanoseconds: Long) {
    val source = source as? AudioSource ?: return
    // Absolute time, capped at the end.
    val untilTime = min(startAtNanosecond + timeInNanoseconds, endAtNanosecond)
    // Stops at the source's end or after a buffer at or past the target, so the last buffer may
    // reach beyond it.
    while (!sourceDone && decodedUntil < untilTime) {
      sourceDone = !source.pullNextRawData { buffer, info ->
        decodedUntil = info.presentationTimeUs * 1000
        // Sound before the start (the seek lands on a sync sample before it) is left out.
        if (decodedUntil >= startAtNanosecond) {
          val format = source.outputFormat!!
          // 16-bit PCM: 44100 Hz stereo is 176400 bytes per second.
          val bytesPerSecond = 2 * format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
          queueInput(buffer, (decodedUntil - startAtNanosecond) / 1000, bytesPerSecond)
        }
      }
    }
  }

  /** Queues 16-bit PCM [data] from [timeInMicroseconds] on, split over the codec's input buffers. */
  internal fun queueInput(data: ByteBuffer, timeInMicroseconds: Long, bytesPerSecond: Int) {
    var queuedBytes = 0L
    // Data larger than one input buffer is split. Each piece's time advances by the bytes queued
    // before it.
    while (data.hasRemaining()) {
      // A codec that frees no input buffer in time loses the rest rather than blocking the export.
      val index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US)
      if (index < 0) return
      val input = codec.getInputBuffer(index)!!
      val size = min(input.remaining(), data.remaining())
      // A bounded duplicate copies exactly size bytes without touching data's limit.
      input.put(data.duplicate().apply { limit(position() + size) })
      data.position(data.position() + size)
      // e.g. 4096 bytes into a 176400 B/s stream add 23_219 µs.
      codec.queueInputBuffer(index, 0, size, timeInMicroseconds + queuedBytes * 1_000_000 / bytesPerSecond, 0)
      queuedBytes += size
    }
  }

  /**
   * Ends the codec's input; the drain thread stops on the end-of-stream buffer.
   */
  fun signalEndOfInputStream() {
    // In copy mode the codec never ran.
    if (drainThread == null) return
    // Video codecs here are fed by their input surface, audio codecs by buffers.
    if (codec.inputFormat.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true) {
      codec.signalEndOfInputStream()
    } else {
      val index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US)
      // With no free buffer in time no end flag is queued, and the drain ends through idle polls.
      if (index >= 0) codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }
  }

  /** Drains what is left (until end of stream, or a while without output), then releases the codec and the source. */
  fun stop() {
    // Without a drain thread the codec was never started, so it is only released.
    drainThread?.let {
      ending = true
      // Waits for the drain to finish before stopping the codec it polls.
      it.join()
      codec.stop()
    }
    codec.release()
    source?.release()
  }

  private fun drain() {
    val info = MediaCodec.BufferInfo()
    var idlePolls = 0
    // A surface-fed encoder may never report the end of stream: once stopping, polls without
    // output are counted and end the drain.
    while (idlePolls < MAX_IDLE_POLLS) {
      val index = codec.dequeueOutputBuffer(info, OUTPUT_TIMEOUT_US)
      if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // Adding the track may start the muxer. The format change comes before any output sample.
        trackIndex = muxer.addTrack(codec.outputFormat)
      } else if (index >= 0) {
        idlePolls = 0
        // Codec config data is part of the track format already; nothing past the end is written.
        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 &&
            info.presentationTimeUs * 1000 <= endAtNanosecond - startAtNanosecond) {
          muxer.writeSampleData(trackIndex, codec.getOutputBuffer(index)!!, info)
        }
        // Every dequeued buffer is released, whether written or not.
        codec.releaseOutputBuffer(index, false)
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
      } else if (ending) {
        idlePolls++
      }
    }
  }

  private companion object {
    /**
     * One second to wait for an input buffer. Output polls take 10 ms each, so 50 idle polls end
     * the drain after about half a second without output once stopping.
     */
    const val INPUT_TIMEOUT_US = 1_000_000L
    const val OUTPUT_TIMEOUT_US = 10_000L
    const val MAX_IDLE_POLLS = 50
  }
}
