package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/** Where and how the export goes. */
class EditorSaveState : ImglyState() {
  @ImglyEvents
  object Event {
    private const val CLASS = "EditorSaveState"
    const val EXPORT_START = "$CLASS.EXPORT_START"
    const val EXPORT_DONE = "$CLASS.EXPORT_DONE"
  }

  var outputUri: Uri? = null

  /**
   * Always MP4. The mimeType "video/avc" is the codec type the encoder is created with.
   */
  fun determineExportFormat(): ExportFormat = ExportFormat.VIDEO_MP4

  /**
   * True when the export must render instead of copying samples: [allowFastTrim] false, an audio
   * overlay set, or an export size or fixed aspect that differs from the source.
   */
  fun hasOperations(allowFastTrim: Boolean): Boolean {
    val source = getStateModel(LoadState::class.java).sourceSize
    val exportSize = getStateModel(VideoEditorSaveSettings::class.java).exportSize
    val aspect = getStateModel(TransformSettings::class.java).aspectConfig
    // A zero export size counts as "same as source", so only a different, explicit size forces
    // rendering. A free aspect never does.
    return !allowFastTrim ||
        getStateModel(AudioOverlaySettings::class.java).audioOverlay != null ||
        (!exportSize.isZero && (exportSize.width != source.width || exportSize.height != source.height)) ||
        (aspect.isHasFixedSize && (aspect.cropWidth != source.width || aspect.cropHeight != source.height))
  }

  /** Dispatches EditorSaveState.EXPORT_START. */
  fun notifyExportStart() = dispatchEvent(Event.EXPORT_START)

  /** Dispatches EditorSaveState.EXPORT_DONE. */
  fun notifyExportDone() = dispatchEvent(Event.EXPORT_DONE)

  enum class ExportFormat(val mimeType: String) {
    VIDEO_MP4("video/avc")
  }
}
