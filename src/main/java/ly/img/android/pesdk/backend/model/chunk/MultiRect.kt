package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

/** A pooled RectF: [obtain] one, [recycle] it when done. */
class MultiRect : RectF() {
  val width: Float
    get() = width()
  val height: Float
    get() = height()

  /** Gives this rect back to the pool; it must not be used afterwards. */
  fun recycle() {
    synchronized(pool) {
      // A full pool drops the rect. The pool keeps at most 32 rects.
      if (pool.size < POOL_SIZE) pool.addLast(this)
    }
  }

  companion object {
    private const val POOL_SIZE = 32
    private val pool = ArrayDeque<MultiRect>()

    /**
     * Reuses the last recycled rect, reset to empty, or makes a new one.
     */
    @JvmStatic
    fun obtain(): MultiRect = synchronized(pool) { pool.removeLastOrNull() }?.apply { setEmpty() } ?: MultiRect()

    @JvmStatic
    fun obtain(rect: RectF): MultiRect = obtain().apply { set(rect) }

    @JvmStatic
    fun obtain(left: Float, top: Float, right: Float, bottom: Float): MultiRect = obtain().apply { set(left, top, right, bottom) }

    @JvmStatic
    fun obtain(left: Int, top: Int, right: Int, bottom: Int): MultiRect =
        obtain(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

    /**
     * Sets [target] to a rect of [width] x [height]'s aspect, centered in a container of
     * [containerWidth] x [containerHeight]: fitting inside it, or covering it with [cover].
     */
    @JvmStatic
    fun generateCenteredRect(target: MultiRect, width: Float, height: Float, containerWidth: Float, containerHeight: Float, cover: Boolean): MultiRect {
      // For 200 x 100 in 100 x 100: fitting scales by 0.5 to 0,25 to 100,75, while cover scales by
      // 1 to -50,0 to 150,100.
      val scaleX = containerWidth / width
      val scaleY = containerHeight / height
      val scale = if (cover) maxOf(scaleX, scaleY) else minOf(scaleX, scaleY)
      val halfWidth = width * scale / 2f
      val halfHeight = height * scale / 2f
      target.set(
          containerWidth / 2f - halfWidth,
          containerHeight / 2f - halfHeight,
          containerWidth / 2f + halfWidth,
          containerHeight / 2f + halfHeight
      )
      return target
    }
  }
}
