package ly.img.android.pesdk.backend.model.state.manager

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Holds one instance of each state and settings class and delivers their events to the
 * registered listeners.
 */
class StateHandler {
  private val states = ConcurrentHashMap<Class<*>, ImglyState>()
  /** Accessor class to its set of listeners. */
  private val eventSets = ConcurrentHashMap<Class<*>, `$EventSet`>()
  /** Every event name dispatched so far; shared with the sets for their replay on add. */
  private val initStates: MutableSet<String> = ConcurrentHashMap.newKeySet()
  private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
  private val worker by lazy {
    Executors.newSingleThreadExecutor { Thread(it, "StateHandler worker").apply { isDaemon = true } }
  }

  /** The instance of this state or settings class, created and bound on first request. */
  fun <T : ImglyState> getStateModel(stateClass: Class<T>): T {
    states[stateClass]?.let { return stateClass.cast(it) }
    synchronized(states) {
      return stateClass.cast(states.getOrPut(stateClass) {
        stateClass.getDeclaredConstructor().newInstance().also { it.bindStateHandler(this) }
      })
    }
  }

  /**
   * Registers a listener through the `$<SimpleName>_EventAccessor` of its package, or of its
   * nearest superclass that has one.
   */
  @Synchronized
  fun registerListener(listener: Any) {
    var type: Class<*>? = listener.javaClass
    while (type != null) {
      val accessor = try {
        Class.forName("${type.name.substringBeforeLast('.')}.\$${type.simpleName}_EventAccessor", true, type.classLoader)
      } catch (e: ClassNotFoundException) {
        type = type.superclass
        continue
      }
      eventSets.getOrPut(accessor) {
        (accessor.getDeclaredConstructor().newInstance() as `$EventSet`).also { it.bind(this, initStates) }
      }.add(listener)
      return
    }
  }

  fun unregisterListener(listener: Any) {
    eventSets.values.forEach { it.remove(listener) }
  }

  /** Delivers "Class.EVENT" to every accessor that lists it, in the mode it lists it in. */
  @JvmOverloads
  fun dispatchEvent(event: String, isRevert: Boolean = false) {
    initStates.add(event)
    val call = ImglyEventDispatcher.eventInterfaces[event] ?: try {
      // The class's static block registers it.
      Class.forName("ly.img.android.events.\$EventCall_${event.replace('.', '_')}")
      ImglyEventDispatcher.eventInterfaces[event]
    } catch (e: ClassNotFoundException) {
      null
    } ?: return

    for (set in eventSets.values) {
      if (event in set.synchronyEventNames) call.call(set, isRevert)
      if (event in set.mainThreadEventNames) mainHandler.post { call.callInMainThread(set, isRevert) }
      if (event in set.workerThreadEventNames) worker.execute { call.callOnWorkerThread(set, isRevert) }
    }
  }
}
