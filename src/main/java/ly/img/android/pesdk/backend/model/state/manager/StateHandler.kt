package ly.img.android.pesdk.backend.model.state.manager

/**
 * Holds one instance of each state and settings class and delivers their events to the
 * registered listeners. SKELETON: owner events-core.
 */
class StateHandler {

  /** The instance of this state or settings class, created and bound on first request. */
  fun <T : ImglyState> getStateModel(stateClass: Class<T>): T = TODO()

  /** Registers a listener through the `$<SimpleName>_EventAccessor` of its package. */
  fun registerListener(listener: Any): Unit = TODO()

  fun unregisterListener(listener: Any): Unit = TODO()

  /** Delivers "Class.EVENT" to every accessor that lists it, in the mode it lists it in. */
  @JvmOverloads
  fun dispatchEvent(event: String, isRevert: Boolean = false): Unit = TODO()
}
