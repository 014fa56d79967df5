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

  /** Runs the whole export on the calling thread; export done is dispatched even when it fails. */
  fun export() {
    val saveState = stateHandler.getStateModel(EditorSaveState::class.java)
    saveState.notifyExportStart()
    // Frames requested before the composition's export start handler ran would follow the preview clock.
    stateHandler.awaitWorker(EXPORT_START_TIMEOUT_MS)

    try {
      // A new saver for each export.
      val saver = RoxSaverVideo(this)
      saver.startExport()
      var step = 0
      do {
        // Each chunk in a bench of its own: a fallback inside processChunk makes a new encoder.
        saver.startChunkBench()
        // PROCESSING and INIT_PHASE (the frame is not ready yet) both go on.
        val result = saver.processChunk(step++)
        // Ends the bench after every chunk, whatever the result.
        saver.interruptChunkBench()
      } while (result != ProcessResult.DONE)
      // Reached only after DONE. An exception skips it but still reaches the finally block.
      saver.finishingExport()
    } finally {
      saveState.notifyExportDone()
    }
  }

  /** The source operation's export frame of [region]; null while it is incomplete. */
  fun requestSourceTile(region: MultiRect): GlTexture? = sourceOperation.render(
      Requested(isPreviewMode = false, width = region.width.roundToInt(), height = region.height.roundToInt(), region = region)
  )

  /** The last frame the export encoded. */
  var previewTexture: GlTexture? = null

  private companion object {
    /**
     * Upper limit on waiting for the worker's export start handlers. After it the export goes on
     * anyway.
     */
    const val EXPORT_START_TIMEOUT_MS = 1000L
  }
}
