package ly.img.android.pesdk.backend.operator.rox

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/** A GL operation of the render chain. Its GL work runs on the thread that calls [render] and [release]. */
abstract class RoxGlOperation : StateHandlerContext {
  private lateinit var boundStateHandler: StateHandler
  override val stateHandler: StateHandler
    get() = boundStateHandler

  private val setupInits = ArrayList<SetupInit<*>>()

  @Volatile
  private var isDirty = true
  @Volatile
  private var isIncomplete = false

  /** Binds the StateHandler and registers this operation as its listener. */
  fun bindStateHandler(stateHandler: StateHandler) {
    boundStateHandler = stateHandler
    // Registered here, so events reach this operation through its accessor from now on.
    stateHandler.registerListener(this)
  }

  var needSetup: Boolean = true
    private set

  /** Makes the [SetupInit] values; true when set up. */
  open fun glSetup(): Boolean {
    // Reading each value makes it now, on the thread doing the setup.
    setupInits.forEach { it.value }
    return true
  }

  /** Releases what setup made (the GL textures of the [SetupInit] values); does not reset needSetup. */
  open fun onRelease() {
    setupInits.forEach { it.releaseValue() }
  }

  /** Releases the operation: onRelease, then it needs setup again, with new [SetupInit] values. */
  fun release() {
    // Order: free the GL objects while they are still held, then forget them so the next setup
    // makes new ones.
    onRelease()
    needSetup = true
    setupInits.forEach { it.drop() }
  }

  fun flagAsDirty() {
    isDirty = true
  }

  /** Marks the result of the running [doOperation] as not ready: [render] gives null. */
  fun flagAsIncomplete() {
    isIncomplete = true
  }

  /** Sets up when needed and renders; null when there is no result or it is flagged incomplete. */
  fun render(requested: Requested): GlTexture? {
    if (needSetup) {
      // A failed setup stays needed and is tried again on the next render.
      if (!glSetup()) return null
      needSetup = false
    }
    // Both flags are cleared before doOperation, so a flagAsIncomplete made during it is seen
    // below.
    isDirty = false
    isIncomplete = false
    val result = doOperation(requested)
    return if (isIncomplete) null else result
  }

  abstract fun doOperation(requested: Requested): GlTexture?

  abstract val estimatedMemoryConsumptionFactor: Float

  /** A value made at setup (or on first use after it) and dropped on release. */
  inner class SetupInit<T>(private val init: () -> T) : ReadOnlyProperty<Any?, T> {
    /**
     * The flag, not made == null, marks a made value, so a null result is not made again.
     */
    private var isMade = false
    private var made: T? = null

    init {
      setupInits.add(this)
    }

    @Suppress("UNCHECKED_CAST")
    internal val value: T
      get() {
        if (!isMade) {
          made = init()
          isMade = true
        }
        return made as T
      }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    internal fun releaseValue() {
      if (isMade) releaseGl(made)
    }

    internal fun drop() {
      isMade = false
      made = null
    }

    private fun releaseGl(value: Any?) {
      // Arrays are released element by element, nested ones too. Other values are only dropped.
      when (value) {
        is GlTexture -> value.release()
        is Array<*> -> value.forEach { releaseGl(it) }
      }
    }
  }
}
