package ly.img.android.pesdk.utils

/**
 * Calls its callback with the last given value once a time out has passed; a new time out
 * restarts the wait. SKELETON: owner events-core.
 */
class TimeOutObject<T> {
  fun setCallback(callback: Callback<T>): TimeOutObject<T> = TODO()

  fun setTimeOut(timeOutInMilliseconds: Long, value: T): Unit = TODO()

  interface Callback<T> {
    fun onTimeOut(value: T)
  }
}
