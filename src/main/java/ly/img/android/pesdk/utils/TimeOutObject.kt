package ly.img.android.pesdk.utils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Calls its callback with the last given value once a time out has passed; a new time out
 * restarts the wait. The callback runs on a background thread.
 */
class TimeOutObject<T> {
  private var callback: Callback<T>? = null
  private var pending: ScheduledFuture<*>? = null

  fun setCallback(callback: Callback<T>): TimeOutObject<T> {
    // The callback is read when the timer fires, so one set later still gets the pending value.
    this.callback = callback
    return this
  }

  @Synchronized
  fun setTimeOut(timeOutInMilliseconds: Long, value: T) {
    // This drops a wait not yet due; a callback already running is not interrupted.
    pending?.cancel(false)
    // value is captured per call; if no callback is set when it fires, nothing happens.
    pending = scheduler.schedule({ callback?.onTimeOut(value) }, timeOutInMilliseconds, TimeUnit.MILLISECONDS)
  }

  interface Callback<T> {
    fun onTimeOut(value: T)
  }

  private companion object {
    /**
     * One daemon thread is shared by every instance, so callbacks run one at a time and do not
     * keep the process alive.
     */
    val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "TimeOutObject").apply { isDaemon = true } }
  }
}
