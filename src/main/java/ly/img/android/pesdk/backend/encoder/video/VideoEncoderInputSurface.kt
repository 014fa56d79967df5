package ly.img.android.pesdk.backend.encoder.video

import android.view.Surface

/**
 * An EGL window surface on a codec's input surface, sharing the current context.
 * SKELETON: owner export.
 */
class VideoEncoderInputSurface(surface: Surface?) {
  fun enable(): Unit = TODO()
  fun disable(): Unit = TODO()
  fun setPresentationTime(timeInNanoseconds: Long): Unit = TODO()
  fun swapBuffers(): Unit = TODO()
  fun release(): Unit = TODO()
}
