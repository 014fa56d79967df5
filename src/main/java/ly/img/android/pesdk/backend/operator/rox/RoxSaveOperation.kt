package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * The export flow: dispatches the export start, runs RoxSaverVideo's phases in order on the
 * frames of [sourceOperation], then dispatches export done. SKELETON: owner export.
 */
class RoxSaveOperation(val sourceOperation: RoxGlOperation) {
  val stateHandler: StateHandler
    get() = sourceOperation.stateHandler

  /** Runs the whole export on the calling thread. */
  fun export(): Unit = TODO()

  /** The source operation's export frame of [region]; null while it is incomplete. */
  fun requestSourceTile(region: MultiRect): GlTexture? = TODO()

  /** The last frame the export encoded. */
  var previewTexture: GlTexture? = null
}
