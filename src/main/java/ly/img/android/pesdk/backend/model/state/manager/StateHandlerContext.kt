package ly.img.android.pesdk.backend.model.state.manager

/** An owner of [stateHandlerResolve] properties. */
interface StateHandlerContext {
  val stateHandler: StateHandler
}
