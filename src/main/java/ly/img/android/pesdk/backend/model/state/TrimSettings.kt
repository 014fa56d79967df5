package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/** Trim range and mute of the export. SKELETON: owner states. */
class TrimSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  /** TrimSettings.START_TIME */
  var startTimeInNanoseconds: Long = 0L
  /** TrimSettings.END_TIME; 0 or less means "to the end". */
  var endTimeInNanoseconds: Long = 0L
  /** TrimSettings.MUTE_STATE */
  var isMuted: Boolean = false
}
