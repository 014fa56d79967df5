package ly.img.android.pesdk.backend.encoder.video

import ly.img.android.opengl.textures.GlTexture

/** An export video encoder. */
interface VideoEncoder {
  /** True when the encoder copies the source's samples instead of encoding drawn frames. */
  val fastTrimMode: Boolean

  /** Encodes [texture] at [presentationTimeNanoseconds]; a negative time follows the frame rate. */
  fun addFrame(texture: GlTexture, presentationTimeNanoseconds: Long = -1)

  /** Copies the next source samples; the time written, or a negative value when done. */
  fun copyRemainingFramesFromSource(): Long

  /**
   * enable and disable bracket the drawing of frames for this encoder.
   */
  fun enable()

  fun disable()

  /**
   * Final call once all frames and samples are in.
   */
  fun finalizeVideo()
}
