package ly.img.android.pesdk.backend.utils

import android.media.MediaCodec

object MediaUtils {
  object Video {
    /** A configured surface-input encoder and the size and rotation it settled on. SKELETON: owner export. */
    fun configureVideoEncoder(
        width: Int,
        height: Int,
        bitRate: Int,
        frameRate: Int,
        iFrameIntervalInSeconds: Int,
        mimeType: String,
        allowMetaTagRotation: Boolean
    ): EncoderInfo = TODO()
  }

  class EncoderInfo(val codec: MediaCodec, val width: Int, val height: Int, val rotation: Int)
}
