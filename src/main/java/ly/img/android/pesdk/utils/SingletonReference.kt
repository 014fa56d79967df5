package ly.img.android.pesdk.utils

import kotlin.reflect.KProperty

/**
 * Creates its value on first use and again after a destroy, or when [onValidate] says the value
 * is stale; [onDestroy] releases a value that is dropped.
 */
class SingletonReference<T>(
    private val onValidate: (T) -> Boolean = { false },
    private val onDestroy: (T) -> Unit = {},
    private val onCreate: () -> T
) {
  // This is kept apart from current, so a created null value still counts as created.
  private var created = false
  private var current: T? = null

  @Suppress("UNCHECKED_CAST")
  val value: T
    @Synchronized get() {
      // When onValidate returns true, the value is dropped and remade below; the default never
      // drops it.
      if (created && onValidate(current as T)) {
        // onDestroy runs here with this lock still held; destroy re-enters the same lock.
        forceDestroy()
      }
      if (!created) {
        current = onCreate()
        created = true
      }
      return current as T
    }

  // This lets it act as a `by` delegate; each read goes through value and its check.
  operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

  /** Drops the value, if one was created, then runs [block] on it outside the lock. */
  @Suppress("UNCHECKED_CAST")
  fun destroy(block: (T) -> Unit) {
    val old = synchronized(this) {
      // If nothing was created, block is not called.
      if (!created) return
      created = false
      (current as T).also { current = null }
    }
    // When destroy is called directly, block runs outside the lock, so another thread may already
    // be making a new value.
    block(old)
  }

  /** Drops the value through onDestroy. */
  fun forceDestroy() = destroy(onDestroy)
}
