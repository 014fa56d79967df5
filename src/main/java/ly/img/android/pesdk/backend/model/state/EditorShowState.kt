package ly.img.android.pesdk.backend.model.state

import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/** What the editor shows, and its lifecycle events. SKELETON: owner states. */
class EditorShowState : ImglyState() {
  /** The shown image's rect; the full source rect unless a preview sets it. */
  var imageRectF: RectF
    get() = TODO()
    set(value) = TODO()

  var isFinishingNow: Boolean = false

  /** Sets [region] to the full source rect (no crop tool is here) and returns it. */
  fun getCropRegion(region: MultiRect): MultiRect = TODO()

  /** Dispatches EditorShowState.RESUME. */
  fun resume(): Unit = TODO()

  /** Dispatches EditorShowState.PAUSE. */
  fun pause(): Unit = TODO()

  /** Sets isFinishingNow and dispatches EditorShowState.SHUTDOWN. */
  fun shutdown(): Unit = TODO()
}
