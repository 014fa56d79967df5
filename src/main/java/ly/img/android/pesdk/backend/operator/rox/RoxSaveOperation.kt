package ly.img.android.pesdk.backend.operator.rox

import kotlin.math.roundToInt
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver.ProcessResult
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverVideo

/**
 * The export flow: dispatches the export start, runs RoxSaverVideo's phases in order on the
 * frames of [sourceOperation], then dispatches export done.
 */
class RoxSaveOperation(val sourceOperation: RoxGlOperation) {
  val stateHandler: StateHandler
    get() = sourceOperation.stateHandler

  /** Runs the whole export on the calling thread. */
  fun export() {
    val saveState = stateHandler.getStateModel(EditorSaveState::class.java)
    saveState.notifyExportStart()
    awaitExportStartHandled()

    val saver = RoxSaverVideo(this)
    saver.startExport()
    saver.startChunkBench()
    var step = 0
    while (saver.processChunk(step++) != ProcessResult.DONE) {
      // PROCESSING and INIT_PHASE (the frame is not ready yet) both go on.
    }
    saver.interruptChunkBench()
    saver.finishingExport()

    saveState.notifyExportDone()
  }

  /**
   * The composition switches to its export clock on the StateHandler's worker thread; frames
   * requested before that would follow the preview clock. Waits for it, bounded.
   */
  private fun awaitExportStartHandled() {
    val composition = sourceOperation as? RoxVideoCompositionOperation ?: return
    val deadline = System.nanoTime() + EXPORT_START_TIMEOUT_NS
    while (!composition.exportInitialStart && System.nanoTime() < deadline) {
      Thread.sleep(1)
    }
  }

  /** The source operation's export frame of [region]; null while it is incomplete. */
  fun requestSourceTile(region: MultiRect): GlTexture? = sourceOperation.render(
      Requested(isPreviewMode = false, width = region.width.roundToInt(), height = region.height.roundToInt(), region = region)
  )

  /** The last frame the export encoded. */
  var previewTexture: GlTexture? = null

  private companion object {
    const val EXPORT_START_TIMEOUT_NS = 1_000_000_000L
  }
}
