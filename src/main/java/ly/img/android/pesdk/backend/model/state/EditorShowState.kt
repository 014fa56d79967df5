package ly.img.android.pesdk.backend.model.state

import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/** What the editor shows, and its lifecycle events. */
class EditorShowState : ImglyState() {
  @Volatile
  private var shownRect: RectF? = null

  /** The shown image's rect; the full source rect unless a preview sets it. */
  var imageRectF: RectF
    get() = shownRect ?: sourceRect(RectF())
    set(value) {
      shownRect = value
    }

  @Volatile
  var isFinishingNow: Boolean = false

  /** Sets [region] to the full source rect (no crop tool is here) and returns it. */
  fun getCropRegion(region: MultiRect): MultiRect = sourceRect(region)

  private fun <R : RectF> sourceRect(rect: R): R {
    val size = getStateModel(LoadState::class.java).sourceSize
    rect.set(0f, 0f, size.width.toFloat(), size.height.toFloat())
    return rect
  }

  /** Dispatches EditorShowState.RESUME. */
  fun resume() = dispatchEvent("EditorShowState.RESUME")

  /** Dispatches EditorShowState.PAUSE. */
  fun pause() = dispatchEvent("EditorShowState.PAUSE")

  /** Sets isFinishingNow and dispatches EditorShowState.SHUTDOWN. */
  fun shutdown() {
    isFinishingNow = true
    dispatchEvent("EditorShowState.SHUTDOWN")
  }
}
