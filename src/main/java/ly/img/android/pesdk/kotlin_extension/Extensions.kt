package ly.img.android.pesdk.kotlin_extension

import kotlin.reflect.KMutableProperty0

/** This value, but at least [minimum]. */
fun Long.butMin(minimum: Long): Long = if (this < minimum) minimum else this

/** Stores the receiver in [property] and returns it. */
fun <T> T.setField(property: KMutableProperty0<T>): T {
  property.set(this)
  // Returning the receiver lets a value be stored and used in one expression.
  return this
}
