/*
 * Tests how StateHandler delivers state events to a RoxVideoCompositionOperation subclass that
 * records each callback, and the thread it ran on, in a blocking queue. A trim change flags the
 * timeline and reaches the listener on a thread other than the test's. A listener registered later
 * gets the range change replayed at once. An unregistered listener gets nothing. Two export-done
 * notices become one call, made a second after the last notice.
 */
package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateHandlerTest {
  /** Has no accessor of its own: its superclass's is used. */
  class Op : RoxVideoCompositionOperation() {
    /**
     * A blocking queue lets the test thread poll with a timeout for callbacks made on other
     * threads; entries carry the thread name so tests can compare threads as strings.
     */
    val calls = LinkedBlockingQueue<String>()
    var shown: EditorShowState? = null
    override fun onVideoRangeChanged() = calls.put("range on " + Thread.currentThread().name)
    override fun showEditor() = calls.put("show on " + Thread.currentThread().name)
    override fun onVideoExportDone(editorShowState: EditorShowState) {
      shown = editorShowState
      calls.put("done")
    }
  }

  private val handler = StateHandler()
  /**
   * The test thread's name, which tells a synchronous replay apart from a delivery on another
   * thread.
   */
  private val here = Thread.currentThread().name

  /** Set by the synchrony handlers (onTimelineUpdate). */
  private fun timelineUpdated(op: Op) = RoxVideoCompositionOperation::class.java
      .getDeclaredField("updateVideoInfo").apply { isAccessible = true }.getBoolean(op)

  @Test
  fun trimAndResumeReachTheOperationInEachModeAndAreReplayedOnAdd() {
    val op = Op()
    handler.registerListener(op)
    // Registering alone queues nothing for the first listener.
    assertNull(op.calls.poll())

    handler.getStateModel(TrimSettings::class.java).startTimeInNanoseconds = 5
    assertTrue(timelineUpdated(op))
    val range = op.calls.poll(5, SECONDS)
    assertTrue(range.startsWith("range on "))
    // The range notice is delivered on another thread, not the one that set the trim.
    assertNotEquals("range on $here", range)

    val late = Op()
    handler.registerListener(late)
    // A plain poll with no wait is enough, because the late listener gets the range replayed
    // during registration, on the registering thread.
    assertEquals("range on $here", late.calls.poll())

    handler.unregisterListener(op)
    handler.getStateModel(EditorShowState::class.java).resume()
    // The show notice comes on the same thread that delivered the range notice, and only to the
    // listener still registered.
    assertEquals(range.replace("range", "show"), late.calls.poll(5, SECONDS))
    assertNull(op.calls.poll())
  }

  @Test
  fun exportDoneComesOnceASecondAfterTheLastNotice() {
    val op = Op()
    handler.registerListener(op)
    val saveState = handler.getStateModel(EditorSaveState::class.java)
    saveState.notifyExportDone()
    Thread.sleep(400)
    // Taken just before the second notice, so the check below measures the delay from the last
    // notice rather than the first.
    val last = System.nanoTime()
    saveState.notifyExportDone()

    assertEquals("done", op.calls.poll(5, SECONDS))
    assertTrue(System.nanoTime() - last >= 1_000_000_000)
    assertSame(handler.getStateModel(EditorShowState::class.java), op.shown)
    // No second "done" within a further 800 ms, so the two notices produced one call.
    assertNull(op.calls.poll(800, MILLISECONDS))
  }
}
