package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.nio.ByteBuffer

/** The sound track of a file, decoded to 16-bit PCM. */
class AudioSource private constructor(uri: Uri) : MediaTrackSource(uri, "audio/"), Parcelable {
  val metadataTitle: String?
    get() = metadata { it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) }
  val metadataArtist: String?
    get() = metadata { it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) }
  val metadataCover: Bitmap?
    get() = metadata { retriever -> retriever.embeddedPicture?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }

  private fun <T> metadata(read: (MediaMetadataRetriever) -> T): T {
    val retriever = MediaMetadataRetriever()
    try {
      // File URIs open by path; any other URI is passed as a string with no extra request headers.
      if (uri.scheme == "file") retriever.setDataSource(uri.path) else retriever.setDataSource(uri.toString(), HashMap())
      return read(retriever)
    } finally {
      // The retriever is released even when reading throws.
      retriever.release()
    }
  }

  /**
   * Reading format opens the extractor on first use.
   */
  fun hasAudio(): Boolean = format != null

  /** True once the decoder has told its output format. */
  val streamFormatAvailable: Boolean
    get() = decoderOutputFormat != null

  /** The decoder's output format (sample rate, channel count), once available. */
  val outputFormat: MediaFormat?
    get() = decoderOutputFormat

  /** Decodes the next output buffer and hands it to [block]; false when no sound is left. */
  fun pullNextRawData(block: (ByteBuffer, MediaCodec.BufferInfo) -> Unit): Boolean = decodeNext(false, block)

  /**
   * Only the URI is written, so a reader made from the parcel starts at the beginning of the
   * track.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(uri.toString())
  override fun describeContents(): Int = 0

  companion object {
    @JvmStatic
    fun create(uri: Uri): AudioSource = AudioSource(uri)

    /** A new reader of the same file. */
    @JvmStatic
    fun create(source: AudioSource): AudioSource = AudioSource(source.uri)

    /** That video's sound. */
    @JvmStatic
    fun create(source: VideoSource): AudioSource = AudioSource(source.uri)

    @JvmField
    val CREATOR: Parcelable.Creator<AudioSource> = object : Parcelable.Creator<AudioSource> {
      override fun createFromParcel(source: Parcel): AudioSource = AudioSource(Uri.parse(source.readString()))
      override fun newArray(size: Int): Array<AudioSource?> = arrayOfNulls(size)
    }
  }
}
