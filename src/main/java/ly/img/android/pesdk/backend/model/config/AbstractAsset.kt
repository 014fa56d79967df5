package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

/** A Parcelable asset with an id. */
abstract class AbstractAsset : Parcelable {
  val id: String

  constructor(id: String) {
    this.id = id
  }

  constructor(parcel: Parcel) {
    // A null string in the parcel becomes an empty id, so id is never null.
    id = parcel.readString() ?: ""
  }

  abstract val configType: Class<out AbstractAsset>

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(id)
  }
}
