package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/** Trim range and mute of the export. */
class TrimSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  /**
   * StateHandler looks these strings up as keys, and builds the $EventCall_ class name from them
   * with '.' replaced by '_'. Renaming one changes both.
   */
  @ImglyEvents
  object Event {
    private const val CLASS = "TrimSettings"
    const val START_TIME = "$CLASS.START_TIME"
    const val END_TIME = "$CLASS.END_TIME"
    const val MUTE_STATE = "$CLASS.MUTE_STATE"
  }

  /** TrimSettings.START_TIME */
  var startTimeInNanoseconds: Long by ValueImp(this, 0L, Long::class.javaObjectType,
      RevertStrategy.NONE, true, arrayOf(Event.START_TIME), null, null, null, null)
  /** TrimSettings.END_TIME; 0 or less means "to the end". */
  var endTimeInNanoseconds: Long by ValueImp(this, 0L, Long::class.javaObjectType,
      RevertStrategy.NONE, true, arrayOf(Event.END_TIME), null, null, null, null)
  /** TrimSettings.MUTE_STATE */
  var isMuted: Boolean by ValueImp(this, false, Boolean::class.javaObjectType,
      RevertStrategy.NONE, true, arrayOf(Event.MUTE_STATE), null, null, null, null)
}
