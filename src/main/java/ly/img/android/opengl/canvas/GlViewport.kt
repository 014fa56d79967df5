/*
 * Applies a stored GL viewport and then puts back the one that was active: enable reads
 * GL_VIEWPORT into previous before setting its own, and disable restores it.
 */
package ly.img.android.opengl.canvas

import android.opengl.GLES20

/** A viewport; enable() sets it, disable() restores the one before. */
class GlViewport {
  private val viewport = IntArray(4)
  private val previous = IntArray(4)

  fun set(x: Int, y: Int, width: Int, height: Int) {
    viewport[0] = x
    viewport[1] = y
    viewport[2] = width
    viewport[3] = height
  }

  fun enable() {
    GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, previous, 0)
    GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3])
  }

  fun disable() {
    GLES20.glViewport(previous[0], previous[1], previous[2], previous[3])
  }
}
