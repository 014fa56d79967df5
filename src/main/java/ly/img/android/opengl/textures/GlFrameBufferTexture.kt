package ly.img.android.opengl.textures

import ly.img.android.pesdk.backend.model.chunk.MultiRect

/** A 2D texture rendered through a frame buffer. SKELETON: owner gl. */
class GlFrameBufferTexture : GlTexture() {
  fun changeSize(width: Int, height: Int): Unit = TODO()

  /** Draws [region] of [texture] into this texture, [bgColor] around it. */
  fun copyChunkOf(texture: GlTexture, region: MultiRect, bgColor: Int): Unit = TODO()
}
