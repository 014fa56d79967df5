package ly.img.android.pesdk.backend.model.state.manager

/**
 * Base of every state and settings class: bound to one StateHandler, through which it
 * dispatches its events.
 */
abstract class ImglyState {
  var stateHandler: StateHandler? = null
    private set

  /**
   * StateHandler.getStateModel calls this right after creating the instance.
   */
  fun bindStateHandler(stateHandler: StateHandler) {
    this.stateHandler = stateHandler
  }

  /** Dispatches "Class.EVENT" on the bound StateHandler; nothing when unbound. */
  protected fun dispatchEvent(event: String) {
    stateHandler?.dispatchEvent(event)
  }

  /** Another state of the same StateHandler. */
  protected fun <T : ImglyState> getStateModel(stateClass: Class<T>): T =
      stateHandler?.getStateModel(stateClass) ?: throw IllegalStateException("no StateHandler bound")
}
