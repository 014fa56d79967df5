package ly.img.android.pesdk.backend.decoder.sound

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * The composition's sound, written once for the mix player and the export: at each global time
 * the sound of the part there mixed with the audio overlay at its level. SKELETON: owner media.
 */
class AudioMixer(stateHandler: StateHandler) {
  /**
   * Fills [buffer] (interleaved 16-bit) with the mix from [globalTimeInNanoseconds]; returns the
   * time after the buffer.
   */
  fun readData(buffer: ShortArray, globalTimeInNanoseconds: Long, sampleRate: Int, channelCount: Int): Long = TODO()

  fun release(): Unit = TODO()
}
