package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/** Encoder settings of the export. */
class VideoEditorSaveSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  /** Zero by default: the crop region decides. */
  var exportSize: ExportSize = ExportSize()
  /** Null by default. */
  var bitsPerPixel: Float? = null
  /** 0 or less: unset. */
  var bitRate: Int = 0
  var iFrameIntervalInSeconds: Int = 2
  /**
   * False makes hasOperations true, so the export always renders.
   */
  var allowFastTrim: Boolean = true
  var allowOrientationMatrixMetadata: Boolean = false

  class ExportSize(val width: Int = 0, val height: Int = 0) {
    /**
     * Only both sides zero count as unset. A single zero side is a size that differs from the
     * source.
     */
    val isZero: Boolean
      get() = width == 0 && height == 0
  }
}
