package ly.img.android.pesdk.backend.encoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import ly.img.android.pesdk.backend.decoder.AudioSource

/** An audio encoder for the format's mime, configured with it. */
class AudioCodec(format: MediaFormat) {
  /** An AAC encoder for the sound of [source], at its sample rate and channel count. */
  constructor(source: AudioSource) : this(aacFormat(checkNotNull(source.outputFormat ?: source.format) { "No sound format" }))

  /**
   * The format must contain a mime; a format without one fails here.
   */
  val native: MediaCodec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME)!!).apply {
    configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
  }

  private companion object {
    /**
     * Only the sample rate and channel count come from the source, and both keys must be set.
     */
    fun aacFormat(source: MediaFormat): MediaFormat = MediaFormat.createAudioFormat(
        MediaFormat.MIMETYPE_AUDIO_AAC,
        source.getInteger(MediaFormat.KEY_SAMPLE_RATE),
        source.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    ).apply {
      // AAC LC at 128 kbit/s, whatever the source's bit rate.
      setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
      setInteger(MediaFormat.KEY_BIT_RATE, 128000)
    }
  }
}
