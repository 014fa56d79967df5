package ly.img.android.opengl.textures

/** A GL texture. SKELETON: owner gl. */
abstract class GlTexture {
  open val width: Int
    get() = TODO()
  open val height: Int
    get() = TODO()
}
