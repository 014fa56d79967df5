package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/** The source of the loaded video. */
class LoadSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  /**
   * Volatile: LoadState reads it from whichever thread asks for videoSource.
   */
  @Volatile
  var source: Uri? = null
}
