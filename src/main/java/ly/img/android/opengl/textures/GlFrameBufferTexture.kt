/*
 * Owns a 2D texture attached to its own framebuffer and renders into it. changeSize allocates the
 * storage and, on the first call, creates the framebuffer and attaches the texture. copyChunkOf
 * then clears it to a color and draws a region of another texture over it. The GL bindings it
 * changes are put back: drawInto restores the framebuffer and viewport.disable restores the
 * viewport.
 */
package ly.img.android.opengl.textures

import android.graphics.Color
import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.GlViewport
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/** A 2D texture rendered through a frame buffer. */
class GlFrameBufferTexture : GlTexture() {
  override var width = 0
    private set
  override var height = 0
    private set

  private var frameBuffer = 0
  private val program by lazy { GlProgramShapeDraw() }
  private val shape by lazy { GlRect() }
  private val viewport = GlViewport()

  /** (Re)allocates the texture at [width] x [height]. */
  fun changeSize(width: Int, height: Int) {
    // Reallocation is skipped only when a framebuffer exists and the size is unchanged, so the
    // first call always allocates.
    if (frameBuffer != 0 && width == this.width && height == this.height) return
    this.width = width
    this.height = height
    bind(0)
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
    if (frameBuffer == 0) {
      val handles = IntArray(1)
      GLES20.glGenFramebuffers(1, handles, 0)
      frameBuffer = handles[0]
      // The attach runs inside drawInto because it applies to whichever framebuffer is currently
      // bound.
      drawInto {
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, handle, 0)
      }
    }
  }

  /** Draws [region] of [texture] (in its pixels) into this texture, [bgColor] around it. */
  fun copyChunkOf(texture: GlTexture, region: MultiRect, bgColor: Int) {
    drawInto {
      viewport.set(0, 0, width, height)
      viewport.enable()
      GLES20.glClearColor(Color.red(bgColor) / 255f, Color.green(bgColor) / 255f, Color.blue(bgColor) / 255f, Color.alpha(bgColor) / 255f)
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
      val visible = MultiRect.obtain(region)
      // Draws only when visible overlaps the source bounds; otherwise only the clear color
      // remains.
      if (visible.intersect(0f, 0f, texture.width.toFloat(), texture.height.toFloat())) {
        // Positions are taken relative to region, so the drawn part keeps its place: for region
        // (-10,0,90,100) and visible (0,0,90,100), the quad spans clip x -0.8 to 1, leaving the
        // left tenth in bgColor.
        shape.setTexture(visible, region, texture.width, texture.height)
        shape.enable(program)
        program.setUniformImage(texture)
        shape.draw()
        shape.disable()
      }
      visible.recycle()
      viewport.disable()
    }
  }

  override fun release() {
    if (frameBuffer != 0) {
      GLES20.glDeleteFramebuffers(1, intArrayOf(frameBuffer), 0)
      frameBuffer = 0
    }
    super.release()
  }

  /** Runs [draw] with this frame buffer bound, then binds the one before again. */
  private inline fun drawInto(draw: () -> Unit) {
    val previous = IntArray(1)
    GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0)
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer)
    draw()
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0])
  }
}
