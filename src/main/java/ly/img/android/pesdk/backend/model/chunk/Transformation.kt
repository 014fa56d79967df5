package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

/** A pooled Matrix. SKELETON: owner gl. */
class Transformation : Matrix() {
  fun recycle(): Unit = TODO()

  companion object {
    @JvmStatic
    fun obtain(): Transformation = TODO()
  }
}
