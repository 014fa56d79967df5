package ly.img.android.pesdk.backend.encoder.video

import android.net.Uri

/**
 * A MediaMuxer on the Uri's path that starts once every encoder writing to it has added its
 * track. SKELETON: owner export.
 */
class NativeMediaMuxer(uri: Uri, containerFormat: Int) {
  fun setOrientationHint(degrees: Int): Unit = TODO()
  fun release(): Unit = TODO()
}
