package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/** Playback, seek and export-frame state of the video. */
class VideoState : ImglyState() {
  @ImglyEvents
  object Event {
    private const val CLASS = "VideoState"
    const val VIDEO_START = "$CLASS.VIDEO_START"
    const val VIDEO_STOP = "$CLASS.VIDEO_STOP"
    const val SEEK_START = "$CLASS.SEEK_START"
    const val SEEK_STOP = "$CLASS.SEEK_STOP"
    const val REQUEST_SEEK = "$CLASS.REQUEST_SEEK"
    const val REQUEST_NEXT_FRAME = "$CLASS.REQUEST_NEXT_FRAME"
  }

  /** Changing it dispatches VideoState.VIDEO_START / VIDEO_STOP. */
  @Volatile
  var isPlaying: Boolean = false
    set(value) {
      // Only a real change dispatches, so setting the same value twice sends no second
      // VIDEO_START.
      if (field != value) {
        field = value
        dispatchEvent(if (value) Event.VIDEO_START else Event.VIDEO_STOP)
      }
    }

  /** Dispatches VideoState.SEEK_START. */
  fun startSeeking() = dispatchEvent(Event.SEEK_START)

  /** Dispatches VideoState.SEEK_STOP. */
  fun stopSeeking() = dispatchEvent(Event.SEEK_STOP)

  /** Setting it dispatches VideoState.REQUEST_SEEK; -1 means no seek is pending. */
  @Volatile
  var seekTimeInNanoseconds: Long = -1
    set(value) {
      // Dispatches even for an unchanged value, so seeking to the same time again repeats the
      // request.
      field = value
      dispatchEvent(Event.REQUEST_SEEK)
    }

  /**
   * Set through plain setters, which dispatch no event.
   */
  @Volatile
  private var presentationTime = 0L
  @Volatile
  private var nextFrame = true

  val presentationTimeInNanoseconds: Long
    get() = presentationTime

  fun setPresentationTimeInNanoseconds(time: Long) {
    presentationTime = time
  }

  /** Starts true. */
  val hasNextFrame: Boolean
    get() = nextFrame

  fun setHasNextFrame(hasNextFrame: Boolean) {
    nextFrame = hasNextFrame
  }

  /** The composition's duration. */
  val durationInNanoseconds: Long
    get() = getStateModel(VideoCompositionSettings::class.java).stopInNanoseconds

  /** Dispatches VideoState.REQUEST_NEXT_FRAME. */
  fun wantNextFrame() = dispatchEvent(Event.REQUEST_NEXT_FRAME)
}
