package ly.img.android.opengl.programs

import ly.img.android.opengl.textures.GlTexture

/** Draws a texture (2D or external). SKELETON: owner gl. */
class GlProgramShapeDraw {
  fun use(): Unit = TODO()
  fun setUniformImage(texture: GlTexture): Unit = TODO()
  fun blitToViewPort(): Unit = TODO()
}
