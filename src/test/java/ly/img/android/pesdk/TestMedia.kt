package ly.img.android.pesdk

import android.media.AudioFormat
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Registers a 16-bit PCM track of the interleaved [samples] for [path]; its file Uri. */
fun addPcmTrack(path: String, rate: Int, channels: Int, samples: ShortArray,
                durationUs: Long = samples.size / channels * 1_000_000L / rate): Uri {
  // The default duration is whole frames in µs: 9600 stereo samples at 48000 Hz are 4800 frames,
  // or 100_000 µs.
  val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels).apply {
    setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
    setLong(MediaFormat.KEY_DURATION, durationUs)
  }
  // Two bytes per sample, little-endian.
  val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
  bytes.asShortBuffer().put(samples)
  ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, bytes.array())
  return Uri.fromFile(File(path))
}

/** Registers a video track of [durationUs] for [path]; its file Uri. */
fun addVideoTrack(path: String, durationUs: Long): Uri {
  val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64).apply {
    setLong(MediaFormat.KEY_DURATION, durationUs)
  }
  ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, ByteArray(1024))
  return Uri.fromFile(File(path))
}

/** Waits (at most 5 s) until [condition] holds. */
fun waitFor(condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 5000
  while (!condition()) {
    // After 5 s this throws IllegalStateException and fails the test.
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(2)
  }
}
