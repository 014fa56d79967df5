package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import ly.img.android.pesdk.backend.model.constant.RevertStrategy

/**
 * A Parcelable settings base: its ValueImp values are written in order and read back by the
 * parcel constructor. SKELETON: owner events-core.
 */
abstract class ImglySettings(parcel: Parcel?) : ImglyState(), Parcelable {

  override fun writeToParcel(dest: Parcel, flags: Int): Unit = TODO()

  override fun describeContents(): Int = 0

  /** Stores the value and dispatches each named event when it changes. */
  class ValueImp<T>(
      owner: ImglySettings,
      default: T,
      type: Class<*>,
      revertStrategy: RevertStrategy,
      exportable: Boolean,
      events: Array<String>,
      vararg unusedOptions: Any?
  ) : ReadWriteProperty<ImglySettings, T> {
    override fun getValue(thisRef: ImglySettings, property: KProperty<*>): T = TODO()
    override fun setValue(thisRef: ImglySettings, property: KProperty<*>, value: T): Unit = TODO()
  }
}
