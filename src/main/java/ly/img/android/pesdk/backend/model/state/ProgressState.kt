package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.clamp

/** Progress of the export. */
class ProgressState : ImglyState() {
  /** 0 to 1. */
  @Volatile
  var exportProgress: Float = 0f
    private set

  fun setExportProgress(start: Long, end: Long, current: Long) {
    // Example: start 10, end 30, current 25 gives 15 / 20 = 0.75. Values outside start..end clamp
    // to 0 or 1.
    exportProgress = ((current - start).toFloat() / (end - start)).clamp(0f, 1f)
  }
}
