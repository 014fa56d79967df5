package ly.img.android.opengl.textures

import android.graphics.SurfaceTexture
import android.media.MediaExtractor
import android.opengl.GLES11Ext
import android.view.Surface
import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * An external texture fed by a VideoSource decoder through a SurfaceTexture.
 *
 * Two ways to feed it: [playVideoAndAudio] decodes on its own thread and hands each frame over
 * once the tick time reaches it (the tick follows [setExternalTickTime] when
 * [isEnabledExternalTickTime], else the wall clock); [startFrameByFrameMode] decodes only on
 * [waitForNextFrame]. GL work (the SurfaceTexture, updateTexImage) runs on the thread that calls
 * these, binds the texture or calls [waitForNextFrame]: the GL thread.
 * The texture plays no sound: playAudio has no effect (the composition's sound has its own player).
 */
open class GlVideoTexture : GlTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
  @Volatile
  var isEnabledExternalTickTime: Boolean = false

  /** The time of the frame decoded next into the texture, -1 when there is none. */
  val nextPresentationTimeInNanoseconds: Long
    get() = synchronized(lock) { pendingTime }

  /**
   * A rotation of 90 or 270 swaps the sides. For example, 1920 x 1080 with rotation 90 gives width
   * 1080.
   */
  override val width: Int
    get() = videoSource?.let { if (it.rotation % 180 == 0) it.width else it.height } ?: 0

  override val height: Int
    get() = videoSource?.let { if (it.rotation % 180 == 0) it.height else it.width } ?: 0

  /**
   * This is a copy of its own, so getTransformMatrix writes here and never into the shared
   * identity.
   */
  override val textureMatrix = super.textureMatrix.copyOf()

  private val lock = Object()
  private var videoSource: VideoSource? = null
  private var surfaceTexture: SurfaceTexture? = null
  private var surface: Surface? = null
  private var isDecoding = false
  private var player: Thread? = null
  private var onUpdate: ((GlVideoTexture) -> Unit)? = null

  // The frame rendered to the surface but not yet in the texture, -1 when there is none.
  private var pendingTime = -1L
  // The start of a frame by frame mode that has not shown a frame yet; playing from there goes on.
  private var frameByFrameStart = -1L
  private var framesRendered = 0
  private var framesAvailable = 0

  private var rangeStart = 0L
  @Volatile
  private var rangeEnd = Long.MAX_VALUE

  @Volatile
  private var externalTickTime = 0L
  private var playStartTime = 0L
  private var playStartWallTime = 0L

  /**
   * In wall-clock mode, starting at 2 s with 0.5 s elapsed gives 2.5e9 ns.
   */
  private val tickTime: Long
    get() = if (isEnabledExternalTickTime) externalTickTime else playStartTime + System.nanoTime() - playStartWallTime

  /** Decodes from a copy of [source]. */
  fun setSource(source: VideoSource, playAudio: Boolean): Unit = synchronized(lock) {
    // Decoding stops before the old source is released, so the decoder thread never touches a
    // released source.
    stopLocked()
    videoSource?.release()
    videoSource = VideoSource.create(source)
  }

  /** The internal time range to decode; frames past the end are not shown. */
  fun setTimeRageInNano(startTimeInNanoseconds: Long, endTimeInNanoseconds: Long): Unit = synchronized(lock) {
    rangeStart = startTimeInNanoseconds
    rangeEnd = endTimeInNanoseconds
  }

  /** Decodes from [timeInNanoseconds] on a decoder thread, showing frames as the tick time passes them. */
  fun playVideoAndAudio(timeInNanoseconds: Long, playVideo: Boolean, playAudio: Boolean) {
    synchronized(lock) {
      val from = timeInNanoseconds.coerceAtLeast(rangeStart)
      // Frame by frame mode may already have decoded the first frame from here: play on from it.
      val firstFrame = if (frameByFrameStart == from) pendingTime else -1
      if (firstFrame >= 0 && playVideo) {
        frameByFrameStart = -1
        pendingTime = -1
      } else {
        stopLocked()
        // With playVideo false this returns after stopping, and no thread starts.
        if (!playVideo || !startDecodingLocked(from)) return
      }
      playStartTime = from
      playStartWallTime = System.nanoTime()
      // A daemon thread, so a running player does not keep the process alive.
      player = Thread({ playLoop(from, firstFrame) }, "GlVideoTexture").apply {
        isDaemon = true
        start()
      }
    }
  }

  fun setExternalTickTime(timeInNanoseconds: Long) {
    externalTickTime = timeInNanoseconds
  }

  /** Seeks to [timeInNanoseconds] and decodes its frame; each further frame on [waitForNextFrame]. */
  fun startFrameByFrameMode(timeInNanoseconds: Long): Unit = synchronized(lock) {
    stopLocked()
    val from = timeInNanoseconds.coerceAtLeast(rangeStart)
    if (startDecodingLocked(from)) {
      // The seek lands on the previous sync frame; renderFrame(from) skips the frames before from.
      pendingTime = renderFrame(from)
      frameByFrameStart = from
    }
  }

  /**
   * Frame by frame mode: brings the decoded frame into the texture and decodes the one after it.
   * False when no frame is left (past the range end or the end of the track).
   */
  fun waitForNextFrame(): Boolean {
    synchronized(lock) {
      if (pendingTime < 0) return false
      awaitFrameLocked()
      latchLocked()
      frameByFrameStart = -1
      // Passing 0 takes the next frame, whatever its time.
      pendingTime = renderFrame(0)
      return true
    }
  }

  /** Goes on decoding from [timeInNanoseconds] in the current way. */
  fun seekTo(timeInNanoseconds: Long): Unit = synchronized(lock) {
    when {
      // These calls take the lock again; Java monitors are reentrant.
      player != null -> playVideoAndAudio(timeInNanoseconds, true, false)
      isDecoding -> startFrameByFrameMode(timeInNanoseconds)
      else -> videoSource?.seekTo(timeInNanoseconds / 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
    }
  }

  fun stopVideoAndAudioDecoding(): Unit = synchronized(lock) { stopLocked() }

  /** [onUpdate] is called with this texture whenever a new frame has reached it. */
  fun setOnUpdate(onUpdate: ((GlVideoTexture) -> Unit)?): Unit = synchronized(lock) {
    this.onUpdate = onUpdate
  }

  /** Sets the min/mag filter (GL_TEXTURE_MIN/MAG_FILTER). */
  fun setBehave(filter: Int) {
    this.filter = filter
  }

  /** Brings a due frame of the decoder thread into the texture, then binds it. */
  override fun bind(unit: Int) {
    synchronized(lock) {
      // The frame is due once its time is in 0..tickTime. notifyAll wakes the decoder thread,
      // which waits for pendingTime to become -1.
      if (player != null && pendingTime in 0..tickTime) {
        latchLocked()
        pendingTime = -1
        lock.notifyAll()
      }
    }
    // Binding happens outside the lock, so it does not wait on the decoder thread.
    super.bind(unit)
  }

  override fun release() {
    synchronized(lock) {
      stopLocked()
      videoSource?.release()
      videoSource = null
      surface?.release()
      surface = null
      surfaceTexture?.release()
      surfaceTexture = null
    }
    super.release()
  }

  private fun startDecodingLocked(from: Long): Boolean {
    val source = videoSource ?: return false
    if (surfaceTexture == null) {
      surfaceTexture = SurfaceTexture(handle).apply {
        // The listener may run on another thread; it counts the frames that have reached the
        // SurfaceTexture.
        setOnFrameAvailableListener {
          synchronized(lock) {
            framesAvailable++
            lock.notifyAll()
          }
        }
        surface = Surface(this)
      }
    }
    // Nanoseconds are divided by 1000 because MediaExtractor seeks in microseconds.
    source.seekTo(from / 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
    source.startDecoding(surface)
    isDecoding = true
    return true
  }

  /** Decodes and renders frames up to the first at or after [from]; its time, -1 when none is left in range. */
  private fun renderFrame(from: Long): Long {
    val source = videoSource ?: return -1
    var time: Long
    do {
      time = source.renderNextFrame()
      if (time >= 0) synchronized(lock) { framesRendered++ }
    } while (time in 0 until from)
    // A frame past rangeEnd gives -1, which ends playback or frame by frame mode.
    return if (time > rangeEnd) -1 else time
  }

  /** Waits, bounded, until the surface has reported every rendered frame (or the decoder thread is stopped). */
  private fun awaitFrameLocked() {
    val owner = player
    val end = System.currentTimeMillis() + FRAME_TIMEOUT_MS
    // The wait also ends once the player changes, so stopLocked() is not held up. It is bounded by
    // FRAME_TIMEOUT_MS.
    while (framesAvailable < framesRendered && player === owner) {
      val left = end - System.currentTimeMillis()
      if (left <= 0) break
      lock.wait(left)
    }
    // The count is aligned afterwards, so one missed callback does not make every later wait run
    // into the timeout.
    framesAvailable = framesRendered
  }

  private fun latchLocked() {
    surfaceTexture?.apply {
      // updateTexImage needs the GL context, so this runs only from bind() and waitForNextFrame()
      // on the GL thread.
      updateTexImage()
      getTransformMatrix(textureMatrix)
    }
    onUpdate?.invoke(this)
  }

  private fun stopLocked() {
    val thread = player
    player = null
    if (thread != null) {
      lock.notifyAll()
      // wait() releases the monitor so the decoder thread can see that the player changed and
      // exit; the 10 ms bound rechecks isAlive.
      while (thread.isAlive) lock.wait(10)
    }
    if (isDecoding) {
      videoSource?.stopDecoding()
      isDecoding = false
    }
    pendingTime = -1
    frameByFrameStart = -1
  }

  /**
   * The decoder thread: renders each frame and hands it to the GL thread (which brings it into the
   * texture once the tick time reaches it), skipping frames that are already overtaken.
   */
  private fun playLoop(from: Long, firstFrame: Long) {
    val self = Thread.currentThread()
    var time = if (firstFrame >= 0) firstFrame else renderFrame(from)
    var lastTime = -1L
    while (time >= 0) {
      synchronized(lock) {
        if (player !== self) return
        awaitFrameLocked()
        // The first frame has duration 0, so it is always shown.
        val frameDuration = if (lastTime >= 0) time - lastTime else 0
        lastTime = time
        // When the frame after this one is due too, this one is never shown.
        if (frameDuration <= 0 || time + frameDuration > tickTime) {
          pendingTime = time
          // Waits until bind() latches the frame and sets pendingTime to -1, or the player is
          // stopped.
          while (player === self && pendingTime >= 0) lock.wait()
        }
        if (player !== self) return
      }
      // Decoding runs outside the lock, so bind() on the GL thread is not blocked by it.
      time = renderFrame(0)
    }
  }

  private companion object {
    const val FRAME_TIMEOUT_MS = 100L
  }
}
