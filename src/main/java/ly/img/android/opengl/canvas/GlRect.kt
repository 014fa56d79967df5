package ly.img.android.opengl.canvas

import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/** A textured rectangle shape. SKELETON: owner gl. */
class GlRect {
  fun setTexture(
      rect: MultiRect,
      containerRect: MultiRect? = null,
      textureWidth: Int,
      textureHeight: Int,
      unnamedInt: Int = 0,
      rotation: Float = 0f
  ): Unit = TODO()

  fun enable(program: GlProgramShapeDraw): Unit = TODO()
  fun draw(): Unit = TODO()
  fun disable(): Unit = TODO()
}
