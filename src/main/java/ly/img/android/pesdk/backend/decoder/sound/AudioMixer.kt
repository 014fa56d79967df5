package ly.img.android.pesdk.backend.decoder.sound

import kotlin.math.ceil
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.PCMAudioData

/**
 * The composition's sound, written once for the mix player and the export: at each global time
 * the sound of the part there mixed with the audio overlay at its level.
 */
class AudioMixer(stateHandler: StateHandler) {
  private val composition = stateHandler.getStateModel(VideoCompositionSettings::class.java)
  private val overlaySettings = stateHandler.getStateModel(AudioOverlaySettings::class.java)

  /** One reader per source (a part's VideoSource or the overlay's AudioSource); dropped when a read no longer uses it. */
  private val readers = HashMap<Any, PCMAudioData>()
  /**
   * Sources touched during the current readData; readers of all others are released at its end.
   */
  private val usedSources = HashSet<Any>()

  /**
   * Marks the source as used by this read and reuses its reader, creating one on first use.
   */
  private fun reader(key: Any, create: () -> AudioSource): PCMAudioData {
    usedSources.add(key)
    return readers.getOrPut(key) { PCMAudioData(create()) }
  }

  /**
   * Fills [buffer] (interleaved 16-bit) with the mix from [globalTimeInNanoseconds]; returns the
   * time after the buffer.
   */
  @Synchronized
  fun readData(buffer: ShortArray, globalTimeInNanoseconds: Long, sampleRate: Int, channelCount: Int): Long {
    // Interleaved samples: 2048 shorts in stereo are 1024 frames.
    val frames = buffer.size / channelCount

    // The parts' sound, split where a part ends.
    val parts = ShortArray(buffer.size)
    var frame = 0
    while (frame < frames) {
      // e.g. frame 480 at 48000 Hz is 10 ms after the buffer's start.
      val time = globalTimeInNanoseconds + frame * 1_000_000_000L / sampleRate
      val part = composition.getPartAtNanoTime(time, 0, false)
      // Past the last part the rest of the parts' buffer stays zero, so it is silent.
      if (part == null) break
      // First frame past the part's end, rounded up. It is at least frame + 1 so the loop always
      // advances, and at most the buffer's end. A part ending 5 ms after the start at 48000 Hz
      // ends at frame 240.
      val endFrame = ceil((part.globalEndInNanoseconds - globalTimeInNanoseconds) * sampleRate / 1e9).toInt().coerceIn(frame + 1, frames)
      val piece = ShortArray((endFrame - frame) * channelCount)
      reader(part.videoSource) { AudioSource.create(part.videoSource) }
          .readData(piece, part.getInternalPresentationTimeInNano(time), sampleRate, channelCount)
      // Each piece fills frames from frame up to endFrame of the parts' buffer.
      piece.copyInto(parts, frame * channelCount)
      frame = endFrame
    }

    // The overlay's position startInNanoseconds plays at global time 0: the start is an offset into the overlay.
    val overlay = ShortArray(buffer.size)
    // With no overlay source its buffer stays zero.
    overlaySettings.audioOverlay?.audioSource?.let { source ->
      reader(source) { AudioSource.create(source) }
          .readData(overlay, globalTimeInNanoseconds + overlaySettings.startInNanoseconds, sampleRate, channelCount)
    }

    // A positive level lowers the parts and a negative one lowers the overlay. A level of 0.25
    // gives parts 0.75 and overlay 1; -0.25 gives parts 1 and overlay 0.75.
    val level = overlaySettings.audioLevel
    val partGain = 1f - level.coerceAtLeast(0f)
    val overlayGain = 1f + level.coerceAtMost(0f)
    for (i in buffer.indices) {
      // Clamped to 16 bits, so loud sums saturate instead of wrapping.
      buffer[i] = (parts[i] * partGain + overlay[i] * overlayGain).roundToInt()
          .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
    }

    // Releases and drops the readers this read did not touch, such as a part the time has moved
    // past.
    readers.entries.removeAll { (key, reader) -> (key !in usedSources).also { if (it) reader.release() } }
    usedSources.clear()
    // Advances by whole frames: 1024 frames at 48000 Hz add 21_333_333 ns.
    return globalTimeInNanoseconds + frames * 1_000_000_000L / sampleRate
  }

  /**
   * A later readData creates new readers as needed.
   */
  @Synchronized
  fun release() {
    readers.values.forEach { it.release() }
    readers.clear()
  }
}
