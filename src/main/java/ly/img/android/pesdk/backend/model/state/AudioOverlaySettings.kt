package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings.ValueImp
import ly.img.android.pesdk.utils.clamp

/**
 * AudioOverlaySettings handles the state for the the Video Composition Tool.
 *
 * EVENTS:
 *      - VideoComposition.AUDIO_OVERLAY_SELECTED   - Set a Audio as background
 *      - VideoComposition.START_TIME               - Set the start position in the background Audio
 *      - VideoComposition.AUDIO_LEVEL              - The Audio level of the background Audio
 */
class AudioOverlaySettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    @ImglyEvents
    object Event {
        /**
         * All event names share this prefix, and the overlay source event string is
         * "AUDIO_OVERLAY_SELECTED" rather than its constant name. Listeners match on the strings
         * themselves.
         */
        private const val CLASS = "VideoComposition"

        /**
         * Fired if the settings revert to a known state
         */
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"

        /**
         *  This Event will be fired if the Audio is set as a background audio source for this composition.
         */
        const val AUDIO_OVERLAY_SOURCE = "$CLASS.AUDIO_OVERLAY_SELECTED"

        /**
         * This Event will be fired if the start Position moved
         */
        const val START_TIME = "$CLASS.START_TIME"

        /**
         * This Event will be fired if the Audio Level changed
         */
        const val AUDIO_LEVEL = "$CLASS.AUDIO_LEVEL"
    }

    /**
     * The Audio source, which will be play in the background of the video composition
     */
    var audioOverlay: AudioTrackAsset? by ValueImp(this, null, AudioTrackAsset::class.java,
            RevertStrategy.NONE, true, arrayOf(Event.AUDIO_OVERLAY_SOURCE), null, null, null, null)

    /**
     * Return the duration of the background Audio
     */
    val durationInNanoseconds: Long
        get() = audioOverlay?.audioSource?.durationInNanoseconds ?: 0

    /**
     * The start Position of the background Audio can be also used as an Offset of the Audio
     */
    var startInNanoseconds: Long by ValueImp(this, 0L, Long::class.javaObjectType,
            RevertStrategy.NONE, true, arrayOf(Event.START_TIME), null, null, null, null)
    /**
     * The Audio level of the background Audio, clamped to the range -1 to 1.
     */
    var audioLevel: Float
        get() = audioLevelValue
        set(value) {
            // Out-of-range input is clamped instead of rejected. For example, 1.7 is stored as 1.0
            // and -3 as -1.0, so listeners for AUDIO_LEVEL only ever see values within -1 to 1.
            audioLevelValue = value.clamp(-1f, 1f)
        }
    /**
     * The backing value holds the change event, which lets the public audioLevel property clamp
     * input before anything is stored.
     */
    private var audioLevelValue: Float by ValueImp(this, 0f, Float::class.javaObjectType,
            RevertStrategy.NONE, true, arrayOf(Event.AUDIO_LEVEL), null, null, null, null)

    /**
     * Parcelable Creator
     */
    companion object {
        // The Android Parcelable contract requires CREATOR to be a static field, which is why
        // @JvmField is used.
        @JvmField
        val CREATOR: Parcelable.Creator<AudioOverlaySettings> = object : Parcelable.Creator<AudioOverlaySettings> {
            override fun createFromParcel(source: Parcel): AudioOverlaySettings = AudioOverlaySettings(source)
            override fun newArray(size: Int): Array<AudioOverlaySettings?> = arrayOfNulls(size)
        }
    }
}
