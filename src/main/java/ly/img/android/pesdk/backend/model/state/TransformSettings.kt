package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/** The crop aspect of the export. */
class TransformSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  /** Free (no fixed size) by default. */
  var aspectConfig: AspectConfig = AspectConfig()

  class AspectConfig(val cropWidth: Int = 0, val cropHeight: Int = 0) {
    // Both sides must be positive; a zero or negative side means a free aspect.
    val isHasFixedSize: Boolean
      get() = cropWidth > 0 && cropHeight > 0
  }
}
