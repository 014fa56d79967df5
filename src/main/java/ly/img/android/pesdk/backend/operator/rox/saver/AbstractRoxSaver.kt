package ly.img.android.pesdk.backend.operator.rox.saver

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation

/** A saver run by a [RoxSaveOperation]. */
abstract class AbstractRoxSaver(private val saveOperation: RoxSaveOperation) : StateHandlerContext {
  override val stateHandler: StateHandler
    get() = saveOperation.stateHandler

  /** The source's frame of [region]; null while the source flags its result incomplete. */
  fun requestTile(region: MultiRect): GlTexture? = saveOperation.requestSourceTile(region)

  fun updatePreviewTexture(texture: GlTexture) {
    saveOperation.previewTexture = texture
  }

  abstract fun processChunk(iterationStep: Int): ProcessResult

  /**
   * DONE ends the export loop. PROCESSING and INIT_PHASE both lead to another processChunk call
   * with the next step.
   */
  enum class ProcessResult {
    PROCESSING, DONE, INIT_PHASE
  }
}
