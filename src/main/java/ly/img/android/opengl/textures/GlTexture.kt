package ly.img.android.opengl.textures

import android.opengl.GLES20

/**
 * A GL texture of [target] (GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES). The GL name is made on
 * first use, so it must first be used on the GL thread.
 */
abstract class GlTexture(val target: Int = GLES20.GL_TEXTURE_2D) {
  abstract val width: Int
  abstract val height: Int

  private var isMade = false
  private var textureHandle = 0
  /**
   * No filter equals 0, so the first bind after a GL name is made always applies the filter and
   * wrap parameters.
   */
  private var appliedFilter = 0

  /** The min/mag filter, applied when the texture is next bound. */
  protected var filter = GLES20.GL_LINEAR

  val handle: Int
    get() {
      if (!isMade) {
        val handles = IntArray(1)
        GLES20.glGenTextures(1, handles, 0)
        textureHandle = handles[0]
        isMade = true
        // A newly made name has none of the earlier parameters, so they must be applied again.
        appliedFilter = 0
      }
      return textureHandle
    }

  /** Maps the quad's texture coordinates onto the texture's; identity unless the source says else. */
  open val textureMatrix: FloatArray
    get() = IDENTITY

  /** Binds the texture to texture unit [unit] for a program. */
  open fun bind(unit: Int) {
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
    GLES20.glBindTexture(target, handle)
    // Parameters are only set when the filter changed, so most binds cost just the bind. They
    // apply to the texture bound just above.
    if (appliedFilter != filter) {
      appliedFilter = filter
      GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, filter)
      GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, filter)
      GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
      GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }
  }

  /** Deletes the GL texture; it is made again on next use. */
  open fun release() {
    if (isMade) {
      GLES20.glDeleteTextures(1, intArrayOf(textureHandle), 0)
      isMade = false
    }
  }

  private companion object {
    /**
     * A 4 x 4 identity matrix in column-major order, as glUniformMatrix4fv reads it with transpose
     * false.
     */
    val IDENTITY = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
  }
}
