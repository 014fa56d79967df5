package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.util.Size
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/** The loaded video, made from LoadSettings' source. */
class LoadState : ImglyState() {
  private var loadedUri: Uri? = null
  private var loaded: VideoSource? = null

  /** Made once per LoadSettings.source; the one before is released. */
  val videoSource: VideoSource?
    @Synchronized get() {
      val uri = getStateModel(LoadSettings::class.java).source
      // Compared with Uri equality: an equal Uri keeps the loaded source. A null source releases
      // the old one and leaves none.
      if (uri != loadedUri) {
        loaded?.release()
        loaded = uri?.let { VideoSource.create(it) }
        loadedUri = uri
      }
      return loaded
    }

  /** Width and height of the loaded video; 0 x 0 without one. */
  val sourceSize: Size
    get() = videoSource?.let { Size(it.width, it.height) } ?: Size(0, 0)
}
