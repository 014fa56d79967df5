package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The parts of the composition, placed one after another, each as long as its trimmed length.
 * The list is replaced, never changed, so readers on other threads always see a whole one.
 */
class VideoCompositionSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  @ImglyEvents
  object Event {
    private const val CLASS = "VideoCompositionSettings"
    const val VIDEO_SELECTED = "$CLASS.VIDEO_SELECTED"
    const val VIDEO_ADDED = "$CLASS.VIDEO_ADDED"
    const val VIDEO_REMOVED = "$CLASS.VIDEO_REMOVED"
    const val VIDEO_LIST_CHANGED = "$CLASS.VIDEO_LIST_CHANGED"
    const val VIDEO_START_TIME = "$CLASS.VIDEO_START_TIME"
  }

  @Volatile
  private var parts: List<CompositionPart> = emptyList()
  @Volatile
  private var selected: CompositionPart? = null

  /** The parts in order. */
  val videos: List<CompositionPart>
    get() = parts

  /** VideoCompositionSettings.VIDEO_SELECTED */
  var selectedVideo: CompositionPart?
    get() = selected
    set(value) {
      selected = value
      dispatchEvent(Event.VIDEO_SELECTED)
    }

  /** End of the last part. */
  val stopInNanoseconds: Long
    get() = parts.sumOf { it.durationInNanoseconds }

  /**
   * The part at [time], or the one [offset] places after it; with [loop] the part after the last
   * is the first; without it a time past the end gives null. A time before 0 gives the first part;
   * with [loop] a time past the end wraps around.
   */
  fun getPartAtNanoTime(time: Long, offset: Int, loop: Boolean): CompositionPart? {
    // One read of the volatile list, so the sum and the search below see the same parts even if
    // another thread replaces it.
    val list = parts
    val stop = list.sumOf { it.durationInNanoseconds }
    var t = time
    if (t >= stop) {
      // A zero-length composition gives null even with loop, which also keeps the modulo below
      // from dividing by zero.
      if (!loop || stop <= 0) return null
      // Example: stop 10 s, time 25 s gives 5 s.
      t %= stop
    }
    var end = 0L
    // Example: parts of 3 s and 5 s, t = 4 s: the running ends are 3 and 8, so the index is 1. An
    // offset of 1 makes it 2.
    val index = list.indexOfFirst { end += it.durationInNanoseconds; t < end } + offset
    // With loop, index 2 of two parts wraps to the first. Without loop, an index past the end
    // gives null.
    return if (loop) list[index % list.size] else list.getOrNull(index)
  }

  /** VIDEO_ADDED and VIDEO_LIST_CHANGED. */
  fun addVideo(part: CompositionPart) {
    // Set before the part enters the list, so its trim setters dispatch here and globalStart finds
    // the list.
    part.settings = this
    change { add(part) }
    dispatchEvent(Event.VIDEO_ADDED)
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  /** VIDEO_REMOVED and VIDEO_LIST_CHANGED. */
  fun removeVideo(part: CompositionPart) {
    change { remove(part) }
    dispatchEvent(Event.VIDEO_REMOVED)
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  /** VIDEO_LIST_CHANGED. */
  fun moveVideo(fromIndex: Int, toIndex: Int) {
    // toIndex counts positions after the removal.
    change { add(toIndex, removeAt(fromIndex)) }
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  /**
   * Copy on write under the lock: concurrent changes don't lose each other's edits, and readers
   * keep a whole old list.
   */
  private inline fun change(block: MutableList<CompositionPart>.() -> Unit) = synchronized(this) {
    parts = parts.toMutableList().apply(block)
  }

  class CompositionPart @JvmOverloads constructor(
      val videoSource: VideoSource,
      trimStartInNanoseconds: Long = 0L,
      trimEndInNanoseconds: Long = videoSource.durationInNanoseconds
  ) {
    /** The settings it was added to. */
    @Volatile
    internal var settings: VideoCompositionSettings? = null

    /** Changing it dispatches VIDEO_START_TIME. */
    @Volatile
    var trimStartInNanoseconds: Long = trimStartInNanoseconds
      set(value) {
        field = value
        // Both trim ends dispatch VIDEO_START_TIME, since either one moves the global start of
        // every later part.
        settings?.dispatchEvent(Event.VIDEO_START_TIME)
      }
    /** Changing it dispatches VIDEO_START_TIME. */
    @Volatile
    var trimEndInNanoseconds: Long = trimEndInNanoseconds
      set(value) {
        field = value
        settings?.dispatchEvent(Event.VIDEO_START_TIME)
      }

    /** The trimmed length. */
    internal val durationInNanoseconds: Long
      get() = (trimEndInNanoseconds - trimStartInNanoseconds).coerceAtLeast(0)

    /** The sum of the lengths of the parts before it. */
    val globalStartInNanoseconds: Long
      get() {
        var start = 0L
        // A part that was never added starts at 0. An added part no longer in the list gets the
        // sum of all parts.
        for (part in settings?.videos ?: return 0) {
          if (part === this) break
          start += part.durationInNanoseconds
        }
        return start
      }
    val globalEndInNanoseconds: Long
      get() = globalStartInNanoseconds + durationInNanoseconds
    val isLast: Boolean
      get() = settings?.videos?.lastOrNull() === this

    /**
     * Example: global start 10 s and trim start 2 s, so global 12 s is 4 s into this part's video.
     */
    fun getInternalPresentationTimeInNano(globalTime: Long): Long =
        globalTime - globalStartInNanoseconds + trimStartInNanoseconds

    fun getGlobalPresentationTimeInNano(internalTime: Long): Long =
        internalTime - trimStartInNanoseconds + globalStartInNanoseconds
  }
}
