package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

/** A pooled RectF. SKELETON: owner gl. */
class MultiRect : RectF() {
  val width: Float
    get() = width()
  val height: Float
    get() = height()

  fun recycle(): Unit = TODO()

  companion object {
    @JvmStatic
    fun obtain(): MultiRect = TODO()

    @JvmStatic
    fun obtain(rect: RectF): MultiRect = TODO()

    @JvmStatic
    fun obtain(left: Float, top: Float, right: Float, bottom: Float): MultiRect = TODO()

    @JvmStatic
    fun obtain(left: Int, top: Int, right: Int, bottom: Int): MultiRect = TODO()

    /**
     * Sets [target] to a rect of [width] x [height]'s aspect, centered in a container of
     * [containerWidth] x [containerHeight]: fitting inside it, or covering it with [cover].
     */
    @JvmStatic
    fun generateCenteredRect(target: MultiRect, width: Float, height: Float, containerWidth: Float, containerHeight: Float, cover: Boolean): MultiRect = TODO()
  }
}
