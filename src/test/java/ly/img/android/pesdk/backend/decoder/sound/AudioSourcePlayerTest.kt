/*
 * Checks that an AudioSourcePlayer feeds its source to the decoder in a loop, whether it was
 * created playing or created paused and then played. It checks that the player holds on pause and
 * on app pause, goes on after play and app resume, and on stop ends its decoder thread and drops
 * the stream format. A shadow raw-audio decoder notes the first sample of each input chunk. It
 * only counts chunks from a new "audio mix decoder" thread, one that was absent from the thread
 * set taken before the player was made.
 */
package ly.img.android.pesdk.backend.decoder.sound

import java.util.concurrent.CopyOnWriteArrayList
import ly.img.android.pesdk.addPcmTrack
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class AudioSourcePlayerTest {
  /** The first sample of each chunk the sound decoder gets. */
  private val decoded = CopyOnWriteArrayList<Short>()

  private lateinit var thread: Thread
  private var before = emptySet<Thread>()

  /**
   * Held means the thread is WAITING and no chunk arrives in 30 ms more.
   */
  private fun assertHeld() {
    waitFor { thread.state == Thread.State.WAITING }
    val count = decoded.size
    Thread.sleep(30)
    assertEquals(count, decoded.size)
  }

  private fun assertGoesOn() {
    val count = decoded.size
    waitFor { decoded.size > count }
  }

  @Test
  fun playsItsSourceInALoopHoldsContinuesAndStops() {
    ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(512, 512) { input, output ->
      val current = Thread.currentThread()
      if (current.name == "audio mix decoder" && current !in before && input.remaining() >= 2) decoded.add(input.getShort(input.position()))
      output.put(input)
    })
    // 1024 mono frames whose value is their index: chunks of 256 frames start at 0, 256, 512, 768.
    val source = AudioSource.create(addPcmTrack("/music/ramp.raw", 48000, 1, ShortArray(1024) { it.toShort() }))

    for (shouldPlay in listOf(true, false)) {
      decoded.clear()
      before = Thread.getAllStackTraces().keys
      val player = AudioSourcePlayer(shouldPlay)
      player.audioSource = source
      if (!shouldPlay) player.play()
      // This player's thread is the only new one with that name; single fails if there are none or
      // several.
      thread = (Thread.getAllStackTraces().keys - before).single { it.name == "audio mix decoder" }
      waitFor { decoded.size >= 5 }
      assertEquals(listOf<Short>(0, 256, 512, 768, 0), decoded.subList(0, 5))

      player.pause()
      assertHeld()
      player.play()
      assertGoesOn()
      player.onAppPause()
      assertHeld()
      player.onAppResume()
      assertGoesOn()

      player.stop()
      thread.join(5000)
      assertFalse(thread.isAlive)
      waitFor { !player.audioSource!!.streamFormatAvailable }
    }
  }
}
