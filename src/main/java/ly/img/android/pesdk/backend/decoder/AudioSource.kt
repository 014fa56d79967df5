package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.nio.ByteBuffer

/** The sound track of a file, decoded to 16-bit PCM. SKELETON: owner media. */
class AudioSource private constructor(uri: Uri) : MediaTrackSource(uri, "audio/"), Parcelable {
  val metadataTitle: String?
    get() = TODO()
  val metadataArtist: String?
    get() = TODO()
  val metadataCover: Bitmap?
    get() = TODO()

  fun hasAudio(): Boolean = TODO()

  /** True once the decoder has told its output format. */
  val streamFormatAvailable: Boolean
    get() = TODO()

  /** The decoder's output format (sample rate, channel count), once available. */
  val outputFormat: MediaFormat?
    get() = TODO()

  /** Decodes the next output buffer and hands it to [block]; false when no sound is left. */
  fun pullNextRawData(block: (ByteBuffer, MediaCodec.BufferInfo) -> Unit): Boolean = TODO()

  override fun writeToParcel(dest: Parcel, flags: Int): Unit = TODO()
  override fun describeContents(): Int = 0

  companion object {
    @JvmStatic
    fun create(uri: Uri): AudioSource = TODO()

    @JvmStatic
    fun create(source: AudioSource): AudioSource = TODO()

    /** That video's sound. */
    @JvmStatic
    fun create(source: VideoSource): AudioSource = TODO()

    @JvmField
    val CREATOR: Parcelable.Creator<AudioSource> = object : Parcelable.Creator<AudioSource> {
      override fun createFromParcel(source: Parcel): AudioSource = TODO()
      override fun newArray(size: Int): Array<AudioSource?> = arrayOfNulls(size)
    }
  }
}
