package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The parts of the composition, placed one after another, each as long as its trimmed length.
 * SKELETON: owner states.
 */
class VideoCompositionSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  /** The parts in order. */
  val videos: List<CompositionPart>
    get() = TODO()

  /** VideoCompositionSettings.VIDEO_SELECTED */
  var selectedVideo: CompositionPart?
    get() = TODO()
    set(value) = TODO()

  /** End of the last part. */
  val stopInNanoseconds: Long
    get() = TODO()

  /**
   * The part at [time], or the one [offset] places after it; with [loop] the part after the last
   * is the first; without it a time past the end gives null.
   */
  fun getPartAtNanoTime(time: Long, offset: Int, loop: Boolean): CompositionPart? = TODO()

  /** VIDEO_ADDED and VIDEO_LIST_CHANGED. */
  fun addVideo(part: CompositionPart): Unit = TODO()

  /** VIDEO_REMOVED and VIDEO_LIST_CHANGED. */
  fun removeVideo(part: CompositionPart): Unit = TODO()

  /** VIDEO_LIST_CHANGED. */
  fun moveVideo(fromIndex: Int, toIndex: Int): Unit = TODO()

  class CompositionPart @JvmOverloads constructor(
      val videoSource: VideoSource,
      trimStartInNanoseconds: Long = 0L,
      trimEndInNanoseconds: Long = videoSource.durationInNanoseconds
  ) {
    /** Changing it dispatches VIDEO_START_TIME. */
    var trimStartInNanoseconds: Long = trimStartInNanoseconds
    /** Changing it dispatches VIDEO_START_TIME. */
    var trimEndInNanoseconds: Long = trimEndInNanoseconds

    val globalStartInNanoseconds: Long
      get() = TODO()
    val globalEndInNanoseconds: Long
      get() = TODO()
    val isLast: Boolean
      get() = TODO()

    fun getInternalPresentationTimeInNano(globalTime: Long): Long = TODO()
    fun getGlobalPresentationTimeInNano(internalTime: Long): Long = TODO()
  }
}
