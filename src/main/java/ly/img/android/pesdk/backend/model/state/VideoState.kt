package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/** Playback, seek and export-frame state of the video. SKELETON: owner states. */
class VideoState : ImglyState() {
  /** Changing it dispatches VideoState.VIDEO_START / VIDEO_STOP. */
  var isPlaying: Boolean = false

  /** Dispatches VideoState.SEEK_START. */
  fun startSeeking(): Unit = TODO()

  /** Dispatches VideoState.SEEK_STOP. */
  fun stopSeeking(): Unit = TODO()

  /** Setting it dispatches VideoState.REQUEST_SEEK; -1 means no seek is pending. */
  var seekTimeInNanoseconds: Long = -1

  val presentationTimeInNanoseconds: Long
    get() = TODO()

  fun setPresentationTimeInNanoseconds(time: Long): Unit = TODO()

  /** Starts true. */
  val hasNextFrame: Boolean
    get() = TODO()

  fun setHasNextFrame(hasNextFrame: Boolean): Unit = TODO()

  /** The composition's duration. */
  val durationInNanoseconds: Long
    get() = TODO()

  /** Dispatches VideoState.REQUEST_NEXT_FRAME. */
  fun wantNextFrame(): Unit = TODO()
}
