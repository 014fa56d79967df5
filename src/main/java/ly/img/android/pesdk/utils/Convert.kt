/*
 * Converts durations between time units and clamps a float into a range.
 */
package ly.img.android.pesdk.utils

import java.util.concurrent.TimeUnit

fun convert(value: Long, from: TimeUnit, to: TimeUnit): Long = to.convert(value, from)

/**
 * Widens to Long first, so results beyond Int range still fit.
 */
fun Int.convert(from: TimeUnit, to: TimeUnit): Long = to.convert(this.toLong(), from)

fun Float.clamp(min: Float, max: Float): Float = if (this < min) min else if (this > max) max else this
