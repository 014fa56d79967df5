package ly.img.android.pesdk.backend.utils

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

object MediaUtils {
  object Video {
    /**
     * A configured surface-input encoder and the size and rotation it settled on: the size rounded
     * down to even numbers; the rotation stays in the pixels (0), whatever [allowMetaTagRotation].
     */
    fun configureVideoEncoder(
        width: Int,
        height: Int,
        bitRate: Int,
        frameRate: Int,
        iFrameIntervalInSeconds: Int,
        mimeType: String,
        @Suppress("UNUSED_PARAMETER") allowMetaTagRotation: Boolean
    ): EncoderInfo {
      // Clears the low bit: 1921 becomes 1920, so odd sizes are rounded down, never up.
      val evenWidth = width and 1.inv()
      val evenHeight = height and 1.inv()
      val format = MediaFormat.createVideoFormat(mimeType, evenWidth, evenHeight).apply {
        // Surface input: frames reach the encoder through its input surface, not through byte
        // buffers.
        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameIntervalInSeconds)
      }
      val codec = MediaCodec.createEncoderByType(mimeType)
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      // Rotation 0: frames go in already upright, so no rotation is stored for the player to
      // apply.
      return EncoderInfo(codec, evenWidth, evenHeight, 0)
    }
  }

  class EncoderInfo(val codec: MediaCodec, val width: Int, val height: Int, val rotation: Int)
}
