package ly.img.android.pesdk.backend.encoder

import android.media.MediaCodec
import android.media.MediaFormat
import ly.img.android.pesdk.backend.decoder.AudioSource

/** An audio encoder. SKELETON: owner export. */
class AudioCodec(format: MediaFormat) {
  /** An encoder for the sound of [source]. */
  constructor(source: AudioSource) : this(TODO() as MediaFormat)

  val native: MediaCodec
    get() = TODO()
}
