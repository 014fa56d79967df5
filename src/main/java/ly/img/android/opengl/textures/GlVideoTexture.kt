package ly.img.android.opengl.textures

import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * An external texture fed by a VideoSource decoder through a SurfaceTexture.
 * SKELETON: owner gl.
 */
open class GlVideoTexture : GlTexture() {
  var isEnabledExternalTickTime: Boolean = false

  val nextPresentationTimeInNanoseconds: Long
    get() = TODO()

  fun setSource(source: VideoSource, playAudio: Boolean): Unit = TODO()

  fun setTimeRageInNano(startTimeInNanoseconds: Long, endTimeInNanoseconds: Long): Unit = TODO()

  fun playVideoAndAudio(timeInNanoseconds: Long, playVideo: Boolean, playAudio: Boolean): Unit = TODO()

  fun setExternalTickTime(timeInNanoseconds: Long): Unit = TODO()

  fun startFrameByFrameMode(timeInNanoseconds: Long): Unit = TODO()

  /** Waits for the next frame; false when no frame is left. */
  fun waitForNextFrame(): Boolean = TODO()

  fun seekTo(timeInNanoseconds: Long): Unit = TODO()

  fun stopVideoAndAudioDecoding(): Unit = TODO()

  fun setOnUpdate(onUpdate: ((GlVideoTexture) -> Unit)?): Unit = TODO()

  fun setBehave(filter: Int): Unit = TODO()
}
