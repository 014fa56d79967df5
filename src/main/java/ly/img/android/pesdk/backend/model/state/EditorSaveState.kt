package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/** Where and how the export goes. SKELETON: owner states. */
class EditorSaveState : ImglyState() {
  var outputUri: Uri? = null

  fun determineExportFormat(): ExportFormat = TODO()

  /**
   * True when the export must render instead of copying samples: [allowFastTrim] false, an audio
   * overlay set, or an export size or fixed aspect that differs from the source.
   */
  fun hasOperations(allowFastTrim: Boolean): Boolean = TODO()

  /** Dispatches EditorSaveState.EXPORT_START. */
  fun notifyExportStart(): Unit = TODO()

  /** Dispatches EditorSaveState.EXPORT_DONE. */
  fun notifyExportDone(): Unit = TODO()

  enum class ExportFormat(val mimeType: String) {
    VIDEO_MP4("video/avc")
  }
}
