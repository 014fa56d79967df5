package ly.img.android.pesdk.utils

/** What the loop of a [TerminableThread] sees. */
interface TerminableLoop {
  /** False once the thread is asked to end. */
  val isAlive: Boolean
  /** The lock that a loop waits on; notified when the thread is asked to end. */
  val pauseLock: Any
  /** True while the loop is asked to sleep between passes. */
  val sleepEnacted: Boolean
}

/** A thread that runs [loop] until [terminateSync] asks it to end. */
class TerminableThread(name: String, private val loop: TerminableLoop.() -> Unit) : Thread(name) {
  private val state = object : TerminableLoop {
    // Volatile, so the loop's thread sees the change made by the thread that calls terminateSync.
    @Volatile
    override var isAlive = true
    override val pauseLock = Object()
    // This is always false here.
    override val sleepEnacted = false
  }

  override fun run() {
    // This runs once; the loop must test isAlive itself to end.
    state.loop()
  }

  /** Asks the loop to end; with [join] waits until it has. */
  fun terminateSync(join: Boolean) {
    // This is set before the notify, so a loop woken below reads false.
    state.isAlive = false
    // Wakes a loop waiting on pauseLock so it rechecks isAlive.
    synchronized(state.pauseLock) { state.pauseLock.notifyAll() }
    // A thread joining itself would wait forever, so from its own thread this only asks the loop
    // to end.
    if (join && currentThread() != this) {
      try {
        // An interrupt ends the wait early, and the thread may still be running.
        join()
      } catch (ignored: InterruptedException) {
      }
    }
  }
}
