package ly.img.android.pesdk.kotlin_extension

/** A flag that a thread can wait on until it turns true. */
class AtomicSleep(initial: Boolean) {
  /**
   * Every change of the flag happens under this lock, so a waiter cannot miss the notify between
   * its check and its wait.
   */
  private val lock = Object()
  @Volatile
  private var value = initial

  fun waitUntilTrue() {
    synchronized(lock) {
      // A loop rather than an if: wait() can return spuriously, and a set(false) may come before
      // the waiter runs.
      while (!value) {
        try {
          lock.wait()
        } catch (ignored: InterruptedException) {
          // An interrupt ends the wait, so this can return with the flag still false.
          return
        }
      }
    }
  }

  fun set(value: Boolean) {
    synchronized(lock) {
      this.value = value
      // Setting true wakes the waiters; setting false leaves them waiting.
      if (value) lock.notifyAll()
    }
  }
}
