package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

/** A pooled Matrix: [obtain] one (identity), [recycle] it when done. */
class Transformation : Matrix() {
  /** Gives this matrix back to the pool; it must not be used afterwards. */
  fun recycle() {
    synchronized(pool) {
      // When the pool already holds 8 matrices, this one is not kept and is left for the garbage
      // collector.
      if (pool.size < POOL_SIZE) pool.addLast(this)
    }
  }

  companion object {
    private const val POOL_SIZE = 8
    private val pool = ArrayDeque<Transformation>()

    /**
     * reset() runs outside the lock, so a reused matrix is identity again before the caller gets
     * it.
     */
    @JvmStatic
    fun obtain(): Transformation = synchronized(pool) { pool.removeLastOrNull() }?.apply { reset() } ?: Transformation()
  }
}
