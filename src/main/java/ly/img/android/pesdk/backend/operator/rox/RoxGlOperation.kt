package ly.img.android.pesdk.backend.operator.rox

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/** A GL operation of the render chain. SKELETON: owner gl. */
abstract class RoxGlOperation : StateHandlerContext {
  override val stateHandler: StateHandler
    get() = TODO()

  /** Binds the StateHandler and registers this operation as its listener. */
  fun bindStateHandler(stateHandler: StateHandler): Unit = TODO()

  var needSetup: Boolean = true
    private set

  open fun glSetup(): Boolean = TODO()

  /** Releases what setup made; does not reset needSetup. */
  open fun onRelease(): Unit = TODO()

  /** Releases the operation: onRelease, then it needs setup again. */
  fun release(): Unit = TODO()

  fun flagAsDirty(): Unit = TODO()
  fun flagAsIncomplete(): Unit = TODO()

  /** Sets up when needed and renders; null when there is no result or it is flagged incomplete. */
  fun render(requested: Requested): GlTexture? = TODO()

  abstract fun doOperation(requested: Requested): GlTexture?

  abstract val estimatedMemoryConsumptionFactor: Float

  /** A value made at setup. */
  inner class SetupInit<T>(private val init: () -> T) : ReadOnlyProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = TODO()
  }
}
