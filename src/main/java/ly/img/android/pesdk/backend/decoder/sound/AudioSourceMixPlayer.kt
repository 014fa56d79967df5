package ly.img.android.pesdk.backend.decoder.sound

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicLong
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.AtomicSleep
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

/**
 * Plays the composition's mixed sound ([AudioMixer]) on an AudioTrack thread, in the manner of
 * [AudioSourcePlayer]; its clock loops within the range the picture plays. Silent while muted.
 */
@Suppress("DEPRECATION")
class AudioSourceMixPlayer(private val stateHandler: StateHandler) {
  private val trimSettings = stateHandler.getStateModel(TrimSettings::class.java)
  private val composition = stateHandler.getStateModel(VideoCompositionSettings::class.java)
  /**
   * A mixer of its own, with readers separate from the export's.
   */
  private val mixer = AudioMixer(stateHandler)

  @Volatile
  var isPlaying = false
    /**
     * Every change recomputes shouldPlay, which wakes or holds the play thread.
     */
    private set(value) {
      field = value
      updateShouldPlay()
    }

  @Volatile
  private var appIsInForeground = true
    set(value) {
      field = value
      updateShouldPlay()
    }

  /**
   * Read by the play thread for each buffer and updated by onMuteChange.
   */
  @Volatile
  private var isMuted = trimSettings.isMuted

  /**
   * True only while playing and in the foreground.
   */
  private val shouldPlay = AtomicSleep(false)

  /** A pending seek, -1 when none. */
  private val seekTime = AtomicLong(-1L)

  /**
   * Clock of the next buffer, written only by the play thread.
   */
  @Volatile
  private var timeInNanoseconds = 0L

  /**
   * Runs on the player thread. The AudioTrack is created there and released when the loop ends.
   */
  private val playLoop: TerminableLoop.() -> Unit = {
    val track = AudioTrack(
        AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM
    )
    val samples = ShortArray(bufferSize / 2)
    val bytes = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder())

    while (isAlive) {
      // Holds here while paused or in the background; stop() interrupts the wait.
      shouldPlay.waitUntilTrue()
      // stop() may have ended the loop during the wait.
      if (!isAlive) break
      // The track is never paused here, so it is started once before its first buffer.
      if (track.playState != AudioTrack.PLAYSTATE_PLAYING) track.play()

      // A pending seek is taken once and cleared. Otherwise the clock continues from the last
      // buffer.
      var time = seekTime.getAndSet(-1L).takeIf { it >= 0 } ?: timeInNanoseconds
      // The range the picture plays: the selected part, else the trim; outside it, its start.
      val part = composition.selectedVideo
      val start = part?.globalStartInNanoseconds ?: trimSettings.startTimeInNanoseconds
      // A trim end of 0 or less counts as none, so the composition's end is used.
      val end = part?.globalEndInNanoseconds
          ?: trimSettings.endTimeInNanoseconds.takeIf { it > 0 } ?: composition.stopInNanoseconds
      // Loops: a time at or past the end, or a seek outside the range, restarts at the range's
      // start.
      if (time < start || time >= end) time = start
      // A silent buffer still advances the clock by one buffer's length.
      fun silence(): Long {
        samples.fill(0)
        return time + bufferTime
      }
      timeInNanoseconds = if (isMuted) silence() else try {
        mixer.readData(samples, time, SAMPLE_RATE, CHANNEL_COUNT)
      } catch (e: Exception) {
        // As AudioSourcePlayer does: a source that fails is silent, the clock goes on.
        e.printStackTrace()
        silence()
      }
      bytes.clear()
      // The short view starts at position 0 and writes in native order, as the track expects.
      bytes.asShortBuffer().put(samples)
      // Blocks until the track takes the buffer, which paces the loop at playback speed.
      track.write(bytes, bufferSize, AudioTrack.WRITE_BLOCKING)
    }
    track.release()
  }

  private val playerThread = SingletonReference(
      onCreate = { TerminableThread("audio mix player", playLoop).apply { start() } }
  )

  private fun updateShouldPlay() = shouldPlay.set(isPlaying && appIsInForeground)

  fun play() {
    isPlaying = true
    // Its first read creates and starts the thread.
    playerThread.value
  }

  fun pause() {
    isPlaying = false
  }

  /** Ends the thread without waiting for it. */
  fun stop() {
    endThread(false)
  }

  private fun endThread(join: Boolean) {
    isPlaying = false
    playerThread.destroy {
      // The loop ends at its next check; the interrupt frees it from waitUntilTrue.
      it.terminateSync(false)
      it.interrupt()
      if (join) it.join()
    }
  }

  fun seek(timeInNanoseconds: Long) {
    // Applied at the next buffer. A time outside the play range becomes the range's start.
    seekTime.set(timeInNanoseconds)
  }

  /** Stops (waiting for the thread's last buffer), unregisters and releases the mixer. */
  fun release() {
    endThread(true)
    // Matches the registerListener in init.
    stateHandler.unregisterListener(this)
    mixer.release()
  }

  fun onMuteChange() {
    isMuted = trimSettings.isMuted
  }

  fun onAppResume() {
    appIsInForeground = true
  }

  fun onAppPause() {
    appIsInForeground = false
  }

  fun onAppStop() {
    stop()
  }

  init {
    stateHandler.registerListener(this)
  }

  companion object {
    const val SAMPLE_RATE = 48000
    const val CHANNEL_COUNT = 2
    /**
     * Samples per buffer are half its byte size (16-bit). For example, 3840 bytes are 960 stereo
     * frames, or 20 ms.
     */
    private val bufferSize = AudioTrack.getMinBufferSize(
        SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT
    )
    private val bufferTime = PCMAudioData.bufferTimeInNanoseconds(bufferSize, SAMPLE_RATE, CHANNEL_COUNT)
  }
}
