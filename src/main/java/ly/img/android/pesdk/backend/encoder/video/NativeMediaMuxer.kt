package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.nio.ByteBuffer

/**
 * A MediaMuxer on the Uri's path that starts once every encoder writing to it has added its
 * track; samples written before that are kept until it starts.
 */
class NativeMediaMuxer(uri: Uri, containerFormat: Int) {
  /**
   * Needs a Uri with a file path.
   */
  private val muxer = MediaMuxer(uri.path ?: throw IllegalArgumentException("No file path: $uri"), containerFormat)
  private var encoderCount = 0
  private var trackCount = 0
  private var started = false
  private val pendingSamples = ArrayList<Triple<Int, ByteBuffer, MediaCodec.BufferInfo>>()

  /** Called by each encoder that will add a track. */
  @Synchronized
  fun registerEncoder() {
    encoderCount++
  }

  @Synchronized
  fun addTrack(format: MediaFormat): Int {
    val track = muxer.addTrack(format)
    // Starts with the last expected track, as MediaMuxer accepts no tracks after start.
    if (++trackCount == encoderCount) {
      muxer.start()
      started = true
      // Held samples are written in arrival order.
      pendingSamples.forEach { (index, buffer, info) -> muxer.writeSampleData(index, buffer, info) }
      pendingSamples.clear()
    }
    return track
  }

  @Synchronized
  fun writeSampleData(trackIndex: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
    if (started) {
      muxer.writeSampleData(trackIndex, buffer, info)
    } else {
      // The caller reuses its buffer, so the sample is copied.
      buffer.position(info.offset).limit(info.offset + info.size)
      val copy = ByteBuffer.allocate(info.size).put(buffer)
      copy.flip()
      // The copy holds only the sample, so its info is rebased to offset 0.
      val copyInfo = MediaCodec.BufferInfo().apply { set(0, info.size, info.presentationTimeUs, info.flags) }
      pendingSamples.add(Triple(trackIndex, copy, copyInfo))
    }
  }

  fun setOrientationHint(degrees: Int) {
    muxer.setOrientationHint(degrees)
  }

  @Synchronized
  fun release() {
    // MediaMuxer may only be stopped after it was started.
    if (started) muxer.stop()
    muxer.release()
  }
}
