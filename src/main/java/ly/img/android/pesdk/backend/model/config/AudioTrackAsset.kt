package ly.img.android.pesdk.backend.model.config

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import java.util.concurrent.TimeUnit.MICROSECONDS
import java.util.concurrent.TimeUnit.SECONDS
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.kotlin_extension.setField
import ly.img.android.pesdk.utils.convert

/**
 * This Asset can be used to set an audioSource to an image.
 * @property audioSource The AudioSource to use on your Asset
 *
 * @param audioSource Then AudioSource to create this Asset
 * @param title Optional Title of the Audio file. If null AudioTrackAsset try to fetch the info from metadata.
 * @param artist Optional Artist of the Audio file. If null AudioTrackAsset try to fetch the info from metadata.
 * @param durationInSeconds Optional Duration of the Audio in Seconds. If <= 0 AudioTrackAsset try to fetch the info from metadata.
 */
class AudioTrackAsset : AbstractAsset {
    /**
     * A random UUID suffix gives every asset built without an explicit id its own id, so two
     * assets on the same source never share one.
     */
    @JvmOverloads
    constructor(audioSource: AudioSource, title: String? = null, artist: String? = null, durationInSeconds: Int = -1)
            : this("imgly_audio_unknown${UUID.randomUUID()}", audioSource, title, artist, durationInSeconds)

    @JvmOverloads
    constructor(id: String, audioSource: AudioSource, title: String? = null, artist: String? = null, durationInSeconds: Int = -1) : super(id) {
        this.audioSource = audioSource
        this.title = title
        this.artist = artist
        this.durationInSeconds = durationInSeconds
    }

    /**
     * Fields must be read back in exactly the order writeToParcel writes them: source, title,
     * artist, duration. Changing one side without the other shifts every later value.
     */
    constructor(parcel: Parcel) : super(parcel) {
        audioSource = parcel.readParcelable(AudioSource::class.java.classLoader)!!
        title = parcel.readString()
        artist = parcel.readString()
        durationInSeconds = parcel.readInt()
    }

    override val configType: Class<AudioTrackAsset> = AudioTrackAsset::class.java

    val audioSource: AudioSource

    /**
     * This Title will be displayed for this AudioAsset. See [fetchTitle] for more info.
     */
    var title: String? = null
    /**
     * This Artist Name will be displayed for this AudioAsset. See [fetchArtist] for more info.
     */
    var artist: String? = null

    /**
     * Set the duration of this AudioAsset or read the duration from the Metadata of this AudioAsset.
     *
     * @see fetchDuration
     * @param durationInSeconds Set the duration of this AudioTrackAsset in seconds
     */
    var durationInSeconds: Int = -1
        get() {
            // Any value of -1 or below means "not set", so while metadata may be read the first read
            // replaces it with the source length in whole seconds and keeps that from then on. For
            // example, 2,500,000 microseconds becomes 2 seconds, since the fraction is dropped.
            if (field <= -1 && FETCH_ARTISTS_FROM_METADATA) {
                field = convert(this.audioSource.durationInMicroseconds, MICROSECONDS, SECONDS).toInt()
            }
            return field
        }

    /**
     * Try to fetch a Cover of the audio file. AudioTrackAsset will try to extract the a embedded
     * cover form the audio files Meta data.
     *
     * @return Provides a cover of the audio file.
     */
    fun fetchCover(): Bitmap? {
        // This reads the cover on every call with nothing cached, so callers that need it more
        // than once should hold on to the result.
        return if (FETCH_THUMBNAIL_FROM_METADATA) audioSource.metadataCover else null
    }

    /**
     * Try to fetch the Title of the audio file. AudioTrackAsset will try to extract the
     * Title from the audio files Meta data at the first time.
     *
     * @see FETCH_ARTISTS_FROM_METADATA
     * @return Return a String with a human readable Title of this AudioAsset or an empty String if no title was found.
     */
    fun fetchTitle(): String =
            title ?: if (FETCH_ARTISTS_FROM_METADATA)
                /**
                 * setField stores the metadata title in title, so later calls return the cached
                 * value without reading metadata again. When no title is found, an empty string is
                 * returned and nothing is cached, so the lookup repeats on the next call.
                 */
                audioSource.metadataTitle.setField(::title) ?: "" else ""

    /**
     * Try to fetch the Artist of the audio file. AudioTrackAsset will try to extract the
     * Artist from the audio files Meta data at the first time.
     *
     * @see FETCH_ARTISTS_FROM_METADATA
     * @return Return a String with a human readable Artist of this AudioAsset or an empty String if no Artist was found.
     */
    fun fetchArtist(): String =
            artist ?: if (FETCH_ARTISTS_FROM_METADATA)
                audioSource.metadataArtist.setField(::artist) ?: "" else ""

    /**
     * Returns the duration of this Audio in Seconds.
     * If set the Value, which was given by the constructor is used.
     * If not AudioTrackAsset try to fetch the duration from audio metadata.
     * If fetching from metadata is disabled it returns -1
     */
    fun fetchDuration(): Int {
        // Zero counts as unknown here, unlike the property getter, which only treats -1 and below
        // as unset. A stored 0 is therefore looked up again from the source while the flag allows
        // it.
        return durationInSeconds.takeIf { it > 0 }
                ?: if (FETCH_ARTISTS_FROM_METADATA)
                    convert(audioSource.durationInMicroseconds, MICROSECONDS, SECONDS).toInt()
                            .setField(::durationInSeconds)
                else
                    -1
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(audioSource, flags)
        dest.writeString(title)
        dest.writeString(artist)
        // This goes through the durationInSeconds getter, so writing an asset whose duration is
        // unset resolves it from the source first. The parcel therefore carries the unset marker
        // only while metadata fetching is disabled.
        dest.writeInt(durationInSeconds)
    }

    override fun describeContents(): Int = 0

    companion object {
        /**
         * Parcelable Creator
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AudioTrackAsset> = object : Parcelable.Creator<AudioTrackAsset> {
            override fun createFromParcel(source: Parcel): AudioTrackAsset = AudioTrackAsset(source)
            override fun newArray(size: Int): Array<AudioTrackAsset?> = arrayOfNulls(size)
        }

        /**
         * Set this to false if you do not want that the PhotoEditor UI tries to extract the Artists
         * name, the title and the duration from the metadata of the chosen audio file.
         */
        @JvmField
        var FETCH_ARTISTS_FROM_METADATA = true

        /**
         * Set this to false if you do not want that the PhotoEditor UI tries to extract the cover
         * from the metadata of the chosen audio file.
         */
        @JvmField
        var FETCH_THUMBNAIL_FROM_METADATA = true
    }
}
