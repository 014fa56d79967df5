package ly.img.android.opengl.canvas

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.sin
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/** A textured rectangle shape, drawn as a triangle strip. */
class GlRect {
  // Four vertices of (x, y, s, t): bottom left, bottom right, top left, top right.
  private val vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

  /**
   * Shows the [rect] part of a [textureWidth] x [textureHeight] texture (image coordinates, y down),
   * with the viewport showing [containerRect] of the same space (null: [rect] fills it).
   * [insetInTexels] shrinks the sampled part by that many texels on each side, so linear filtering
   * does not pull in texels from outside it. [rotation] turns the picture clockwise, in degrees.
   */
  fun setTexture(
      rect: MultiRect,
      containerRect: MultiRect? = null,
      textureWidth: Int,
      textureHeight: Int,
      insetInTexels: Int = 0,
      rotation: Float = 0f
  ) {
    val container = containerRect ?: rect
    val radians = Math.toRadians(rotation.toDouble())
    val cos = cos(radians).toFloat()
    val sin = sin(radians).toFloat()
    val centerX = rect.centerX()
    val centerY = rect.centerY()
    // For example, a rect 100 wide with an inset of 1 gives a halfWidth of 49, so sampling spans x
    // 1 to 99 around a center of 50.
    val halfWidth = rect.width() / 2f - insetInTexels
    val halfHeight = rect.height() / 2f - insetInTexels
    // This resets the position so all 16 floats are written from the start; the buffer holds
    // exactly 16 floats (64 bytes).
    vertices.clear()
    for ((x, y) in arrayOf(
        rect.left to rect.bottom, rect.right to rect.bottom, rect.left to rect.top, rect.right to rect.top)) {
      // The sampled point: the inset corner turned around the center (y down, so clockwise).
      val dx = if (x > centerX) halfWidth else -halfWidth
      val dy = if (y > centerY) halfHeight else -halfHeight
      val sampleX = centerX + cos * dx + sin * dy
      val sampleY = centerY - sin * dx + cos * dy
      // This maps the container to clip space, -1 to 1 with y up. For example, container x 0..200
      // and x = 50 give -0.5.
      vertices.put(-1f + 2f * (x - container.left) / container.width())
      vertices.put(1f - 2f * (y - container.top) / container.height())
      vertices.put(sampleX / textureWidth)
      // Image rows run downward, so sampleY 0 (the top row) gives t = 1.
      vertices.put(1f - sampleY / textureHeight)
    }
  }

  /** Uses [program] and feeds this shape's vertices to it. */
  fun enable(program: GlProgramShapeDraw) {
    program.use()
    // glVertexAttribPointer reads from the buffer's current position. With a stride of 16 bytes (4
    // floats per vertex), position 0 is (x, y) and position 2 is (s, t).
    vertices.position(0)
    GLES20.glVertexAttribPointer(GlProgramShapeDraw.ATTRIBUTE_POSITION, 2, GLES20.GL_FLOAT, false, 16, vertices)
    vertices.position(2)
    GLES20.glVertexAttribPointer(GlProgramShapeDraw.ATTRIBUTE_TEXTURE_COORDINATE, 2, GLES20.GL_FLOAT, false, 16, vertices)
    GLES20.glEnableVertexAttribArray(GlProgramShapeDraw.ATTRIBUTE_POSITION)
    GLES20.glEnableVertexAttribArray(GlProgramShapeDraw.ATTRIBUTE_TEXTURE_COORDINATE)
  }

  fun draw() {
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
  }

  fun disable() {
    GLES20.glDisableVertexAttribArray(GlProgramShapeDraw.ATTRIBUTE_POSITION)
    GLES20.glDisableVertexAttribArray(GlProgramShapeDraw.ATTRIBUTE_TEXTURE_COORDINATE)
  }
}
