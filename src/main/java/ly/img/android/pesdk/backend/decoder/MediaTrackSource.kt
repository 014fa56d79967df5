package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.media.MediaExtractor
import android.net.Uri
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * Reads one track (the first whose mime starts with [mimePrefix]) of a media file with a
 * MediaExtractor; the base of VideoSource and AudioSource. The extractor and the decoder open on
 * first use; after [release] the next use opens them anew, at the start of the track.
 */
abstract class MediaTrackSource(val uri: Uri, private val mimePrefix: String) {
  private var extractor: MediaExtractor? = null
  private var trackIndex = -1
  private var trackFormat: MediaFormat? = null
  private var formatKnown = false
  private var decoder: MediaCodec? = null
  private var inputDone = false
  private var outputDone = false

  /** Counts the jumps of the read position (seeks and releases), so a reader can tell that its data no longer follows on. */
  @Volatile
  internal var positionResets = 0
    private set

  /** The decoder's output format, once it has told it. */
  @Volatile
  protected var decoderOutputFormat: MediaFormat? = null
    private set

  /**
   * Synchronized so the extractor is opened only once.
   */
  @Synchronized
  private fun extractor(): MediaExtractor = extractor ?: MediaExtractor().also { ex ->
    if (uri.scheme == "file") ex.setDataSource(uri.path!!) else ex.setDataSource(uri.toString())
    // Takes the first matching track, or -1 when none matches.
    trackIndex = (0 until ex.trackCount).firstOrNull {
      ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true
    } ?: -1
    if (trackIndex >= 0) {
      ex.selectTrack(trackIndex)
      trackFormat = ex.getTrackFormat(trackIndex)
    }
    // This is set even when no track matches, so a file without such a track is not opened again
    // on each format read.
    formatKnown = true
    extractor = ex
  }

  /** The track's format, or null when the file has no such track. */
  val format: MediaFormat?
    @Synchronized get() {
      if (!formatKnown) extractor()
      return trackFormat
    }

  val durationInMicroseconds: Long
    get() = format?.takeIf { it.containsKey(MediaFormat.KEY_DURATION) }?.getLong(MediaFormat.KEY_DURATION) ?: 0L

  val durationInNanoseconds: Long
    get() = TimeUnit.MICROSECONDS.toNanos(durationInMicroseconds)

  /** Moves the extractor to [timeInMicroseconds] (MediaExtractor seek [mode]). */
  @Synchronized
  open fun seekTo(timeInMicroseconds: Long, mode: Int) {
    extractor().seekTo(timeInMicroseconds, mode)
    // flush() drops the codec's pending buffers, so its output follows on from the new position.
    // The end-of-stream flags are cleared with it.
    decoder?.flush()
    inputDone = false
    outputDone = false
    // Volatile, so readers on other threads see the count.
    positionResets++
  }

  /**
   * Reads the current sample into [buffer] and [info] (size, time in microseconds, flags) and
   * advances; false when no sample is left.
   */
  @Synchronized
  fun readSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo): Boolean {
    val ex = extractor()
    // This check must follow extractor(), which sets trackIndex.
    if (trackIndex < 0) return false
    buffer.clear()
    val size = ex.readSampleData(buffer, 0)
    if (size < 0) return false
    buffer.position(0).limit(size)
    // The sample's time (in microseconds) and flags must be read before advance() moves on.
    info.set(0, size, ex.sampleTime, ex.sampleFlags)
    ex.advance()
    return true
  }

  /** Starts a decoder of the track (onto [surface], if given) from the current position. */
  @Synchronized
  protected fun startDecoder(surface: Surface?) {
    stopDecoder()
    // With no track, no decoder starts, and decodeNext() then returns false.
    val trackFormat = format ?: return
    decoder = MediaCodec.createDecoderByType(trackFormat.getString(MediaFormat.KEY_MIME)!!).apply {
      // With a null surface, output comes in ByteBuffers.
      configure(trackFormat, surface, null, 0)
      start()
    }
  }

  @Synchronized
  protected fun stopDecoder() {
    decoder?.run {
      stop()
      release()
    }
    decoder = null
    inputDone = false
    outputDone = false
  }

  /**
   * Feeds the decoder from the extractor (starting one without surface if none runs) until it
   * gives the next output buffer, hands that to [block] and releases it ([render] to the surface);
   * false at the end of the stream, or when nothing came after a bounded number of tries.
   */
  @Synchronized
  protected fun decodeNext(render: Boolean, block: (ByteBuffer, MediaCodec.BufferInfo) -> Unit): Boolean {
    if (decoder == null) startDecoder(null)
    val codec = decoder ?: return false
    val info = MediaCodec.BufferInfo()
    repeat(MAX_TRIES) {
      if (outputDone) return false
      if (!inputDone) {
        val index = codec.dequeueInputBuffer(TIMEOUT_US)
        if (index >= 0) {
          // readSampleData is synchronized too; the lock is reentrant.
          if (readSampleData(codec.getInputBuffer(index)!!, info)) {
            codec.queueInputBuffer(index, 0, info.size, info.presentationTimeUs, 0)
          } else {
            // An empty buffer flagged end of stream is queued only once, because inputDone stops
            // further input.
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            inputDone = true
          }
        }
      }
      // Each try may wait 10 ms for input and 10 ms for output, so 100 tries can take about 2 s
      // before false.
      val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
      if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // A format change brings no buffer, so the loop goes on.
        decoderOutputFormat = codec.outputFormat
      } else if (index >= 0) {
        outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
        if (info.size > 0) {
          val buffer = codec.getOutputBuffer(index)!!
          buffer.position(info.offset).limit(info.offset + info.size)
          block(buffer, info)
        }
        // Every output buffer is released, so the codec can reuse it. Only buffers that hold data
        // are rendered.
        codec.releaseOutputBuffer(index, render && info.size > 0)
        // An empty buffer (end of stream only) does not count as output; the next try sees
        // outputDone and returns false.
        if (info.size > 0) return true
      }
    }
    return false
  }

  @Synchronized
  open fun release() {
    stopDecoder()
    extractor?.release()
    extractor = null
    // The output format is known again only after a new decoder reports it.
    decoderOutputFormat = null
    // Counts as a position reset because the next use reopens the extractor at the start of the
    // track.
    positionResets++
  }

  private companion object {
    const val TIMEOUT_US = 10_000L
    const val MAX_TRIES = 100
  }
}
