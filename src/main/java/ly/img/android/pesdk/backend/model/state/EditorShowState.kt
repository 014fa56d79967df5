package ly.img.android.pesdk.backend.model.state

import android.graphics.RectF
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/** What the editor shows, and its lifecycle events. */
class EditorShowState : ImglyState() {
  @ImglyEvents
  object Event {
    private const val CLASS = "EditorShowState"
    const val RESUME = "$CLASS.RESUME"
    const val PAUSE = "$CLASS.PAUSE"
    const val SHUTDOWN = "$CLASS.SHUTDOWN"
  }

  /** The shown image's rect: the full source rect. */
  val imageRectF: RectF
    get() = sourceRect(RectF())

  /**
   * Volatile: set by shutdown and read from other threads without a lock.
   */
  @Volatile
  var isFinishingNow: Boolean = false

  /** Sets [region] to the full source rect (no crop tool is here) and returns it. */
  fun getCropRegion(region: MultiRect): MultiRect = sourceRect(region)

  /**
   * Fills the caller's rect instead of allocating one; it is 0 x 0 while no video is loaded.
   */
  private fun <R : RectF> sourceRect(rect: R): R {
    val size = getStateModel(LoadState::class.java).sourceSize
    rect.set(0f, 0f, size.width.toFloat(), size.height.toFloat())
    return rect
  }

  /** Dispatches EditorShowState.RESUME. */
  fun resume() = dispatchEvent(Event.RESUME)

  /** Dispatches EditorShowState.PAUSE. */
  fun pause() = dispatchEvent(Event.PAUSE)

  /** Sets isFinishingNow and dispatches EditorShowState.SHUTDOWN. */
  fun shutdown() {
    // Set before the dispatch, so SHUTDOWN listeners already see it as true, synchronous ones
    // included.
    isFinishingNow = true
    dispatchEvent(Event.SHUTDOWN)
  }
}
