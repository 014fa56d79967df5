/*
 * Drives RoxVideoCompositionOperation under Robolectric, using clips faked through
 * ShadowMediaExtractor, and checks its preview clock, its part switching and its sound mix player.
 * Each test builds parts through start, which binds the operation, renders once and starts
 * playback from 0. Frames are then rendered, and the private currentVideo, nextVideo, texture
 * buffer and mix player are read by reflection. VideoState's presentation time is checked against
 * System.nanoTime readings taken around each render. The operation is released after every test.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.media.MediaFormat
import android.net.Uri
import java.io.File
import ly.img.android.opengl.textures.GlVideoTexture
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings.CompositionPart
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RoxVideoCompositionOperationTest {
  private val stateHandler = StateHandler()
  private val composition = stateHandler.getStateModel(VideoCompositionSettings::class.java)
  private val videoState = stateHandler.getStateModel(VideoState::class.java)
  /**
   * Stays unbound until start has added the parts and binds it to stateHandler.
   */
  private val operation = RoxVideoCompositionOperation()

  /** Two parts of these lengths (ms), the operation bound, a first frame rendered, then playing. */
  private fun start(vararg lengthsInMs: Long): List<CompositionPart> {
    // Each clip is an empty temp file with a fake 64x36, 10 fps track of 2000 bytes; KEY_DURATION
    // is in microseconds, so 300 ms becomes 300000.
    lengthsInMs.forEachIndexed { index, length ->
      val path = File.createTempFile("clip$index", ".mp4").path
      ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat().apply {
        setString(MediaFormat.KEY_MIME, "video/avc")
        setInteger(MediaFormat.KEY_WIDTH, 64)
        setInteger(MediaFormat.KEY_HEIGHT, 36)
        setLong(MediaFormat.KEY_DURATION, length * 1000)
        setInteger(MediaFormat.KEY_FRAME_RATE, 10)
      }, ByteArray(2000))
      composition.addVideo(CompositionPart(VideoSource.create(Uri.fromFile(File(path)))))
    }
    operation.bindStateHandler(stateHandler)
    render()
    videoState.isPlaying = true
    // Set after playing starts, so the clock runs from 0; seek returns only once the worker has
    // taken the request.
    seek(0)
    return composition.videos
  }

  @After
  fun release() = operation.release()

  private fun render() = operation.render(Requested(true, 32, 18, MultiRect.obtain(0, 0, 64, 36)))

  @Suppress("UNCHECKED_CAST")
  private fun <T> field(name: String) =
      RoxVideoCompositionOperation::class.java.getDeclaredField(name).apply { isAccessible = true }.get(operation) as T

  private fun textureBuffer() = RoxVideoCompositionOperation::class.java.getDeclaredMethod("getVideoTextureBuffer")
      .apply { isAccessible = true }.invoke(operation) as Array<*>

  private val mixPlayer get() = field<SingletonReference<AudioSourceMixPlayer>>("audioSourceMixPlayerInstance").value

  /** Seeks and waits until the worker thread has taken the request. */
  private fun seek(ms: Long) {
    videoState.seekTimeInNanoseconds = ms * 1_000_000
    // The worker resets the seek time to -1 once it takes the request; waitFor polls until then.
    waitFor { videoState.seekTimeInNanoseconds == -1L }
  }

  /**
   * before and after bracket the render in nanoTime; current and next are the operation's parts
   * right after it.
   */
  private class Frame(val before: Long, val time: Long, val after: Long, val current: Any?, val next: Any?)

  /** Renders [frames] frames [sleepMs] apart: the presentation time of each, the wall time around it, the parts. */
  private fun frames(frames: Int, sleepMs: Long) = List(frames) {
    /**
     * Sleeps before every render, including the first.
     */
    Thread.sleep(sleepMs)
    val before = System.nanoTime()
    assertNotNull(render())
    Frame(before, videoState.presentationTimeInNanoseconds, System.nanoTime(), field("currentVideo"), field("nextVideo"))
  }

  @Test
  fun previewShowsThePartAtTheClockTimeWithTheNextPreloadedAndStartsOver() {
    val parts = start(300, 200)
    var anchor = frames(1, 0)[0]
    var restarts = 0
    for (frame in frames(40, 25)) {
      // A time not above the anchor's counts as a restart, and that frame becomes the new anchor.
      if (frame.time <= anchor.time) {
        restarts++
        anchor = frame
      } else {
        // The presentation time moves with the wall clock.
        assertTrue(frame.time - anchor.time in frame.before - anchor.after..frame.after - anchor.before)
      }
      val part = composition.getPartAtNanoTime(frame.time, 0, false)
      assertSame(part, frame.current)
      // With two parts, the one not current must be preloaded as next.
      assertSame(parts.first { it !== part }, frame.next)
    }
    // 40 sleeps of 25 ms last at least 1 s, more than the 500 ms composition, so it must have
    // restarted.
    assertTrue(restarts > 0)
  }

  @Test
  fun seekMovesTheClockAndSeekingPausesAndContinuesIt() {
    val parts = start(300, 3000)
    val seekStart = System.nanoTime()
    seek(1000)
    val frame = frames(1, 0)[0]
    // 1000 ms is 700 ms into the second part; the reported time may exceed 1 s by no more than the
    // wall time since the seek began.
    assertTrue(frame.time - 1_000_000_000 in 0..frame.after - seekStart)
    assertSame(parts[1], frame.current)

    videoState.startSeeking()
    waitFor { !mixPlayer.isPlaying }
    // While seeking, the clock is frozen: two frames 50 ms apart report the same time.
    val frozen = frames(2, 50).map { it.time }
    assertEquals(frozen[0], frozen[1])
    seek(2000)
    // With the clock frozen, a seek lands on exactly the requested time.
    assertEquals(2_000_000_000, frames(1, 0)[0].time)

    videoState.stopSeeking()
    waitFor { mixPlayer.isPlaying }
    val continued = frames(2, 50).map { it.time }
    assertTrue(continued[0] > 2_000_000_000 && continued[1] > continued[0])
  }

  @Test
  fun seekingToAPartNeitherTextureHoldsLeavesNoTextureUnreleased() {
    val parts = start(300, 300, 300)
    val textures = textureBuffer().toList()
    // The first part is current and the second preloaded: the third is in neither.
    seek(700)
    assertSame(parts[2], frames(1, 0)[0].current)
    // A texture that has left the buffer must have width 0, which counts here as released.
    assertTrue(textures.all { it in textureBuffer() || (it as GlVideoTexture).width == 0 })
  }

  @Test
  fun selectionPlaysOnlyThatPartMovingRestartsAndEmptyGivesNull() {
    val parts = start(300, 10_000)
    composition.selectedVideo = parts[0]
    // Longer than the selected part: the clock starts it over (reporting 0) instead of going on.
    val selected = frames(20, 25)
    // 20 frames take at least 500 ms, longer than the 300 ms selection, so a restart at 0 must be
    // seen.
    assertTrue(selected.all { it.current === parts[0] && it.time in 0..300_000_000 } && selected.any { it.time == 0L })

    composition.selectedVideo = null
    seek(1000)
    // Puts the 10 s part first while the clock is near 1 s.
    composition.moveVideo(1, 0)
    // Far before the clock could reach the end: the move restarts at 0, in the part now first.
    waitFor { render(); videoState.presentationTimeInNanoseconds < 500_000_000 }
    assertSame(parts[1], field("currentVideo"))

    parts.forEach { composition.removeVideo(it) }
    // With every part removed, render returns null and the mix player stops.
    assertNull(render())
    assertFalse(mixPlayer.isPlaying)
  }
}
