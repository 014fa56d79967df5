package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import ly.img.android.pesdk.backend.model.constant.RevertStrategy

/**
 * A Parcelable settings base: its ValueImp values are written in order and read back by the
 * parcel constructor.
 */
abstract class ImglySettings(parcel: Parcel?) : ImglyState(), Parcelable {
  /** The ValueImps in declaration order. */
  private val values = ArrayList<ValueImp<*>>()
  /** Read by each ValueImp as it is constructed (after this base constructor). */
  private val parcel = parcel

  override fun writeToParcel(dest: Parcel, flags: Int) {
    // Written in declaration order. Each ValueImp reads back in the same order, so that order must
    // not change between writing and reading.
    values.forEach { dest.writeValue(it.value) }
  }

  override fun describeContents(): Int = 0

  /** Stores the value and dispatches each named event when it changes. */
  class ValueImp<T>(
      private val owner: ImglySettings,
      default: T,
      type: Class<*>,
      revertStrategy: RevertStrategy,
      exportable: Boolean,
      private val events: Array<String>,
      vararg unusedOptions: Any?
  ) : ReadWriteProperty<ImglySettings, T> {
    @Volatile
    internal var value: T

    /**
     * Each ValueImp reads the next parcel value as it is constructed. A null read falls back to
     * the default.
     */
    init {
      owner.values.add(this)
      @Suppress("UNCHECKED_CAST")
      value = owner.parcel?.let { it.readValue(type.classLoader) as T } ?: default
    }

    override fun getValue(thisRef: ImglySettings, property: KProperty<*>): T = value

    override fun setValue(thisRef: ImglySettings, property: KProperty<*>, value: T) {
      // Equality check: setting an equal value dispatches nothing.
      if (this.value != value) {
        this.value = value
        events.forEach { owner.dispatchEvent(it) }
      }
    }
  }
}
