package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.decoder.AudioSource

/** The 16-bit sound of a source, read at any time and converted. SKELETON: owner media. */
class PCMAudioData(val source: AudioSource) {
  /**
   * Fills [buffer] with the source's sound from [timeInNanoseconds], converted to [sampleRate]
   * and [channelCount], silence past the end; returns the time after the buffer.
   */
  fun readData(buffer: ShortArray, timeInNanoseconds: Long, sampleRate: Int, channelCount: Int): Long = TODO()

  fun release(): Unit = TODO()

  companion object {
    @JvmStatic
    fun bufferTimeInNanoseconds(bytes: Int, sampleRate: Int, channelCount: Int): Long = TODO()
  }
}
