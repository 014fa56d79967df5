package ly.img.android.opengl.canvas

/** A viewport; enable() sets it, disable() restores the one before. SKELETON: owner gl. */
class GlViewport {
  fun set(x: Int, y: Int, width: Int, height: Int): Unit = TODO()
  fun enable(): Unit = TODO()
  fun disable(): Unit = TODO()
}
