package ly.img.android.pesdk.backend.decoder.sound

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import ly.img.android.pesdk.addPcmTrack
import ly.img.android.pesdk.addVideoTrack
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings.CompositionPart
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class AudioMixTest {
  private val stateHandler = StateHandler()
  private val overlay = stateHandler.getStateModel(AudioOverlaySettings::class.java)
  private val composition = stateHandler.getStateModel(VideoCompositionSettings::class.java)
  private val trimSettings = stateHandler.getStateModel(TrimSettings::class.java)

  init {
    // Part A: 100 ms of stereo 30000; part B: 100 ms of video without sound.
    addVideoTrack("/v/a.mp4", 100_000)
    // 9600 stereo samples at 48000 Hz are 4800 frames, or 100 ms, matching the video track.
    val a = addPcmTrack("/v/a.mp4", 48000, 2, ShortArray(9600) { 30000 })
    composition.addVideo(CompositionPart(VideoSource.create(a)))
    composition.addVideo(CompositionPart(VideoSource.create(addVideoTrack("/v/b.mp4", 100_000))))
    // The overlay: 120 ms of mono 5000, played from its 40 ms on, so it ends at 80 ms.
    overlay.audioOverlay = AudioTrackAsset(AudioSource.create(addPcmTrack("/m/o.raw", 48000, 1, ShortArray(5760) { 5000 })))
    // 5760 mono samples at 48000 Hz are 120 ms; from 40 ms on, 80 ms are left.
    overlay.startInNanoseconds = 40_000_000
    overlay.audioLevel = 0.5f
  }

  @Test
  fun mixesThePartThereWithTheOverlayAtItsLevel() {
    val mixer = AudioMixer(stateHandler)
    fun mix(level: Float): List<Short> {
      overlay.audioLevel = level
      val buffer = ShortArray(9600 * 2)
      // 9600 stereo frames at 48000 Hz are 200 ms.
      assertEquals(200_000_000L, mixer.readData(buffer, 0, 48000, 2))
      return buffer.toList()
    }
    // 0-80 ms part A and the overlay, 80-100 ms A alone (the overlay ended), 100-200 ms B: silent.
    fun expected(both: Int, partAlone: Int) =
        List(3840 * 2) { both.toShort() } + List(960 * 2) { partAlone.toShort() } + List(4800 * 2) { 0.toShort() }
    // Level 0.5 halves the part to 15000, and the overlay at full adds 5000 for 20000. In the
    // expected list, 3840 frames are 80 ms and 960 are 20 ms.
    assertEquals(expected(20000, 15000), mix(0.5f))
    // Level -0.5 halves the overlay instead: 30000 + 2500.
    assertEquals(expected(32500, 30000), mix(-0.5f))
    // Level 0 keeps both at full, and 35000 clips to 32767.
    assertEquals(expected(32767, 30000), mix(0f))
    mixer.release()
  }

  /** A playing mix player and, per buffer that its own thread writes, the first sample and the loudest. */
  private inner class Heard {
    val player = AudioSourceMixPlayer(stateHandler).apply { play() }
    val firsts = CopyOnWriteArrayList<Short>()
    val peaks = CopyOnWriteArrayList<Int>()
    // Its own thread: players left by other tests may run beside it.
    val thread = (AudioSourceMixPlayer::class.java.getDeclaredField("playerThread")
        .apply { isAccessible = true }.get(player) as SingletonReference<*>).value as Thread

    init {
      // Buffers written from other threads are ignored.
      ShadowAudioTrack.addAudioDataListener { _, bytes, _ ->
        if (Thread.currentThread() !== thread) return@addAudioDataListener
        val samples = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer()
        firsts.add(samples[0])
        // The loudest absolute sample of the buffer; 0 means a silent buffer.
        peaks.add((0 until samples.limit()).maxOf { Math.abs(samples[it].toInt()) })
      }
    }
  }

  @Test
  fun theMixPlayerFollowsTheEditor() {
    val showState = stateHandler.getStateModel(EditorShowState::class.java)
    val heard = Heard()
    val player = heard.player
    val firsts = heard.firsts
    val peaks = heard.peaks
    val thread = heard.thread
    fun assertHeld() {
      // Held means the player thread waits and writes no buffer for 30 ms.
      waitFor { thread.state == Thread.State.WAITING }
      val count = firsts.size
      Thread.sleep(30)
      assertEquals(count, firsts.size)
    }

    // A with the overlay, A alone, B's silence, then looped back to A.
    waitFor { firsts.dropWhile { it != 0.toShort() }.contains(20000.toShort()) }
    // A 20000 after a 0 means playback looped from B back to A; only these three values may
    // appear.
    assertEquals(setOf<Short>(20000, 15000, 0), firsts.toSet())

    trimSettings.isMuted = true
    peaks.clear()
    // The first two buffers may have been mixed before the mute.
    waitFor { peaks.size > 80 }
    assertTrue(peaks.drop(2).all { it == 0 })
    trimSettings.isMuted = false
    waitFor { peaks.drop(2).any { it != 0 } }

    // The editor's pause holds the player thread too.
    showState.pause()
    assertHeld()
    showState.resume()
    firsts.clear()
    waitFor { firsts.size > 0 }

    // At 90 ms A plays alone (15000); at 10 ms it plays with the overlay (20000).
    for ((time, value) in listOf(90_000_000L to 15000, 10_000_000L to 20000)) {
      // Held before seeking, so the first buffer after play() starts at the seek time.
      player.pause()
      assertHeld()
      firsts.clear()
      player.seek(time)
      player.play()
      waitFor { firsts.size > 0 }
      assertEquals(value.toShort(), firsts[0])
    }

    // Shutting the editor down ends the player thread and stops playing.
    showState.shutdown()
    thread.join(5000)
    assertFalse(thread.isAlive)
    assertFalse(player.isPlaying)
    player.release()
  }

  @Test
  fun theMixPlayerPlaysTheRangeThePicturePlays() {
    // Trimmed to 90-150 ms: A alone, then B's silence, looped; never A with the overlay (0-80 ms).
    trimSettings.startTimeInNanoseconds = 90_000_000
    trimSettings.endTimeInNanoseconds = 150_000_000
    val heard = Heard()
    // Wait for a loop: B's 0 followed by A again.
    waitFor { heard.firsts.dropWhile { it != 0.toShort() }.contains(15000.toShort()) }
    assertEquals(setOf<Short>(15000, 0), heard.firsts.toSet())

    // Part A selected (0-100 ms): A with the overlay, then alone, looped; never B's silence.
    composition.selectedVideo = composition.videos[0]
    heard.firsts.clear()
    // Buffers before the first 20000 may still come from the trimmed range.
    fun sinceSelected() = heard.firsts.dropWhile { it != 20000.toShort() }
    // Wait for A alone followed by A with the overlay, which is one full loop.
    waitFor { sinceSelected().dropWhile { it != 15000.toShort() }.contains(20000.toShort()) }
    assertEquals(setOf<Short>(20000, 15000), sinceSelected().toSet())
    heard.player.release()
  }
}
