package ly.img.android.opengl.textures

import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import ly.img.android.pesdk.backend.decoder.VideoSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class GlVideoTextureTest {
  @Test
  fun framesComeOnRequestOrWhenTheTickPassesThem() {
    val path = File.createTempFile("clip", ".mp4").path
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat().apply {
      setString(MediaFormat.KEY_MIME, "video/avc")
      setInteger(MediaFormat.KEY_WIDTH, 64)
      setInteger(MediaFormat.KEY_HEIGHT, 36)
      // The clip is 1 s at 10 fps.
      setLong(MediaFormat.KEY_DURATION, 1_000_000)
      setInteger(MediaFormat.KEY_FRAME_RATE, 10)
    }, ByteArray(2000))
    val texture = GlVideoTexture()
    val updates = AtomicInteger()
    texture.setOnUpdate { updates.incrementAndGet() }
    // A fresh copy of the source each time: seeking does nothing under Robolectric.
    val source = VideoSource.create(Uri.fromFile(File(path)))

    // Past the range end no frame is left.
    texture.setSource(source, false)
    // An end of -1 lies before start 0, so the range holds no frame.
    texture.setTimeRageInNano(0, -1)
    texture.startFrameByFrameMode(0)
    assertFalse(texture.waitForNextFrame())

    // Frame by frame: each wait (bounded, the surface never reports here) shows one frame.
    texture.setSource(source, false)
    texture.setTimeRageInNano(0, Long.MAX_VALUE)
    texture.startFrameByFrameMode(0)
    // The first frame is due at the range start.
    assertEquals(0, texture.nextPresentationTimeInNanoseconds)
    var shown = 0
    while (texture.waitForNextFrame()) shown++
    assertTrue(shown > 0)
    // Each frame shown fires one update.
    assertEquals(shown, updates.get())
    // The value is -1 once no frame is left.
    assertEquals(-1, texture.nextPresentationTimeInNanoseconds)

    // Playing: a decoded frame reaches the texture when it is bound after the tick passed it.
    texture.setSource(source, false)
    texture.isEnabledExternalTickTime = true
    // A tick of -1 lies before the first frame at 0, so bind must not show that frame yet.
    texture.setExternalTickTime(-1)
    texture.playVideoAndAudio(0, true, false)
    Thread.sleep(300)
    texture.bind(0)
    // The frame is decoded but held back, because the tick has not passed it.
    assertEquals(shown, updates.get())
    texture.setExternalTickTime(0)
    // The frame has at most 5 s to reach a bind.
    val end = System.nanoTime() + 5_000_000_000
    while (updates.get() == shown && System.nanoTime() < end) {
      texture.bind(0)
      Thread.sleep(5)
    }
    // Exactly one more frame arrives, because tick 0 passes only the first.
    assertEquals(shown + 1, updates.get())
    texture.release()
  }
}
