package ly.img.android.pesdk.backend.model.state

import android.util.Size
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/** The loaded video, made from LoadSettings' source. SKELETON: owner states. */
class LoadState : ImglyState() {
  val videoSource: VideoSource?
    get() = TODO()

  /** Width and height of the loaded video; 0 x 0 without one. */
  val sourceSize: Size
    get() = TODO()
}
