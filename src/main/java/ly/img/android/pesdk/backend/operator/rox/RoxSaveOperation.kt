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
    val composition = sourceOperation as? RoxVideoCompositionOperation
    // Set again by the composition's export start handler, on the StateHandler's worker thread.
    composition?.exportInitialStart = false
    saveState.notifyExportStart()
    // Frames requested before that handler ran would follow the preview clock: wait, bounded.
    val deadline = System.nanoTime() + EXPORT_START_TIMEOUT_NS
    while (composition?.exportInitialStart == false && System.nanoTime() < deadline) {
      Thread.sleep(1)
    }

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
