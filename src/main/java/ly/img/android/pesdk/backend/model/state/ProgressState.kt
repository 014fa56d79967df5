package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/** Progress of the export. SKELETON: owner states. */
class ProgressState : ImglyState() {
  /** 0 to 1. */
  val exportProgress: Float
    get() = TODO()

  fun setExportProgress(start: Long, end: Long, current: Long): Unit = TODO()
}
