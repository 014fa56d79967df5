/*
 * Turns a timeline of video parts into one GL texture per rendered frame, for both live preview
 * and frame-by-frame export. Two VideoPartTexture decoders take turns: one shows the active part
 * while the other preloads the next part. Preview time comes from System.nanoTime() measured
 * against presentationStartInNanoseconds. Export time instead advances by one frame duration each
 * time a frame is requested. The editor callbacks only change these shared clock and mode fields,
 * and doOperation reads them on the next render to choose, seek and copy the right frame.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Color
import android.graphics.Matrix
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.annotation.WorkerThread
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.opengles.GL10
import kotlin.math.ceil
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.opengl.textures.GlVideoTexture
import ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.convert
import org.jetbrains.annotations.Nullable

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
open class RoxVideoCompositionOperation : RoxGlOperation() {
  private val loadState: LoadState by stateHandlerResolve()
  private val videoState: VideoState by stateHandlerResolve()
  private val trimSettings: TrimSettings by stateHandlerResolve()
  private val editorShowState: EditorShowState by stateHandlerResolve()
  private val videoComposition: VideoCompositionSettings by stateHandlerResolve()
  private val audioSourceMixPlayerInstance = SingletonReference { AudioSourceMixPlayer(stateHandler) }
  private val audioSourceMixPlayer by audioSourceMixPlayerInstance

  private val resultTexture by SetupInit { GlFrameBufferTexture() }
  /**
   * Index 0 or 1 picks the current decoder; the other one is the preload slot used by nextTexture.
   */
  private val videoTextureBuffer by SetupInit { Array(2) { VideoPartTexture() } }


  private var currentTextureIndex = 0
  private var currentVideo: VideoCompositionSettings.CompositionPart? = null
  private var nextVideo: VideoCompositionSettings.CompositionPart? = null
  /**
   * When set, the next preview render rebinds the current part through setActiveTexture even if
   * the part has not changed, so the decoder is re-seeked.
   */
  private var allowRewind = false

  private var updateVideoInfo: Boolean = false

  private var presentationStartInNanoseconds = -1L
  private var frozenPresentationTimeInNanoseconds = 0L

  private var isInSeekMode = false
  private var isInExportMode = false

  private var frameDuration = -1L
  private var exportFPS = -1

  /**
   * Set once per requested export frame and consumed with compareAndSet in doOperation, so each
   * request renders at most one frame.
   */
  private val waitForNextVideoFrame = AtomicBoolean(false)

  private var compositionLoaded = false

  private var videoPlaying = true
    set(value) {
      if (!value) {
        frozenPresentationTimeInNanoseconds = globalPresentationTimeInNanoseconds
      } else {
        presentationStartInNanoseconds = System.nanoTime() - frozenPresentationTimeInNanoseconds
      }

      field = value
    }

  var exportInitialStart = false

  override fun glSetup(): Boolean {
    val glSetup = super.glSetup()

    // One-shot listener: the first decoded frame starts the preview clock if no seek set it first,
    // then the listener removes itself.
    currentTexture.setOnUpdate {
      if (presentationStartInNanoseconds < 0) {
        presentationStartInNanoseconds = System.nanoTime()
        allowRewind = true
      }
      it.setOnUpdate(null)
    }
    return glSetup
  }

  override fun onRelease() {
    super.onRelease()
    audioSourceMixPlayerInstance.destroy { it.release() }

    // Only when GL state still exists is the current decoder seeked. allowRewind then makes the
    // next render rebind the part.
    if (!needSetup) {
      currentTexture.seekTo(currentVideo?.globalStartInNanoseconds ?: 0)
    }

    allowRewind = true
  }

  fun onTimelineUpdate() {
    updateVideoInfo = true
  }

  @WorkerThread
  open fun onVideoReorder() {
    if (!compositionLoaded || isInExportMode) return

    videoState.seekTimeInNanoseconds = 0
  }

  @WorkerThread
  open fun onVideoSeek() {
    if (!compositionLoaded || isInExportMode) return

    // The seek request is cleared and passed to audio only if the stored value still equals the
    // value that was read. The video clock is moved in either case.
    val newTime = videoState.seekTimeInNanoseconds.toLong()
    if (newTime > -1) {
      if (newTime == videoState.seekTimeInNanoseconds) {
        videoState.seekTimeInNanoseconds = -1
        audioSourceMixPlayer.seek(newTime)
      }

      presentationStartInNanoseconds = System.nanoTime() - newTime
      frozenPresentationTimeInNanoseconds = newTime
      allowRewind = true
    }
  }

  @WorkerThread
  open fun onVideoSeekStart() {
    if (!compositionLoaded || isInExportMode) return

    isInSeekMode = true

    // Audio is paused only if it was running, and the clock is frozen through the videoPlaying
    // setter.
    if (videoPlaying) {
      audioSourceMixPlayer.pause()
    }

    videoPlaying = false
  }

  @WorkerThread
  open fun onVideoSeekStop() {
    if (!compositionLoaded || isInExportMode) return

    // The real play state is restored only after the seek ends, because seeking forced
    // videoPlaying to false.
    videoPlaying = videoState.isPlaying
    isInSeekMode = false
    if (videoPlaying) {
      audioSourceMixPlayer.play()
    }
  }

  @WorkerThread
  open fun onVideoStart() {
    if (!compositionLoaded || isInExportMode) return
    audioSourceMixPlayer.play()
    videoPlaying = videoState.isPlaying
  }

  @WorkerThread
  open fun onVideoStop() {
    if (!compositionLoaded || isInExportMode) return
    audioSourceMixPlayer.pause()
    videoPlaying = videoState.isPlaying
  }

  @WorkerThread
  open fun onVideoRangeChanged() {
    if (!compositionLoaded) return
  }

  @WorkerThread
  open fun onVideoExportStarts() {
    if (!compositionLoaded) return

    audioSourceMixPlayer.stop()
    // The export clock starts frozen at the trim start and then advances by frameDurationValue per
    // frame. The first frame is marked as requested.
    frozenPresentationTimeInNanoseconds = trimSettings.startTimeInNanoseconds
    videoState.setHasNextFrame(true)
    videoState.setPresentationTimeInNanoseconds(trimSettings.startTimeInNanoseconds)
    inExportMode = true
    allowRewind = true
    waitForNextVideoFrame.set(true)
    flagAsDirty()
  }

  @WorkerThread
  open fun showEditor() {
    if (!compositionLoaded || isInExportMode) return
    // Reassigning the same part runs the source setter again, which reloads the decoder source and
    // time range.
    currentTexture.source = currentTexture.source
    allowRewind = true
  }

  @WorkerThread
  open fun onVideoExportDone(editorShowState: EditorShowState) {
    if (!compositionLoaded) return
    // While the editor is finishing, audio is not resumed and export mode is left set.
    if (editorShowState.isFinishingNow) {
      return
    }
    if (videoPlaying) {
      audioSourceMixPlayer.play()
    }
    inExportMode = false
    videoState.setHasNextFrame(true)
    flagAsDirty()
  }

  @WorkerThread
  open fun onVideoExportRequestNextFrame() {
    if (!compositionLoaded) return
    waitForNextVideoFrame.set(true)
    flagAsDirty()
  }

  /**
   * With a selected part, the timeline starts at 0 and ignores trim settings.
   */
  private val startTimeInNanoseconds: Long
    get() = if (videoComposition.selectedVideo == null) trimSettings.startTimeInNanoseconds else 0L

  private val endTimeInNanoseconds: Long
    get() = if (videoComposition.selectedVideo == null) {
      (trimSettings.endTimeInNanoseconds.takeIf { it > 0 } ?: videoComposition.stopInNanoseconds)
    } else Long.MAX_VALUE

  private val currentTexture: VideoPartTexture
    get() = videoTextureBuffer[currentTextureIndex]

  private val nextTexture: VideoPartTexture
    get() = videoTextureBuffer[(currentTextureIndex + 1) and 1]

  private val videos
    get() = videoComposition.videos


  private var inExportMode: Boolean
    get() = isInExportMode
    set(videoExport) {
      isInExportMode = videoExport
      // Marks the next export frame as a fresh start, so the export branch reloads the part even
      // if it equals currentVideo.
      exportInitialStart = videoExport
    }


  private val exportFps: Int
    get() {
      if (exportFPS <= 0) {
        // The frame rate is cached once it is positive, with 30 as the fallback. The frame
        // duration is reset so it is derived again from the new rate.
        exportFPS = loadState.videoSource?.frameRate ?: 30
        frameDuration = -1L
      }

      return exportFPS
    }


  private val frameDurationValue: Long
    get() {
      if (frameDuration <= 0) {
        // Uses the source's own duration for one frame if available. Otherwise it is ceil(1e9 /
        // fps); for example, 30 fps gives ceil(33,333,333.3) = 33,333,334 ns.
        frameDuration = loadState.videoSource
            ?.framesDurationInNanoseconds(1)
            ?: ceil((1.convert(TimeUnit.SECONDS, TimeUnit.NANOSECONDS)) / exportFps.toDouble()).toLong()
      }

      return frameDuration
    }


  private val globalPresentationTimeInNanoseconds
    get() = if (videoPlaying && !isInExportMode) {
      val elapsedTime = System.nanoTime() - presentationStartInNanoseconds
      val selectedVideo = videoComposition.selectedVideo
      val nextPos = selectedVideo?.globalStartInNanoseconds ?: startTimeInNanoseconds

      // The elvis operator binds tighter than <, so this compares the selected part's end (or the
      // timeline end) with the elapsed time.
      val isOutSideOfSelectedVideo = selectedVideo?.globalEndInNanoseconds ?: endTimeInNanoseconds < elapsedTime

      // An unset start, a time before the range start, or a time past its end restarts the clock
      // at the range start. The getter then returns startTimeInNanoseconds and requests a rebind.
      if (presentationStartInNanoseconds < 0 || nextPos > elapsedTime || isOutSideOfSelectedVideo) {
        // If less than zero then we have to init stand by mode
        presentationStartInNanoseconds = System.nanoTime() - nextPos
        allowRewind = true

        startTimeInNanoseconds
      } else elapsedTime
    } else frozenPresentationTimeInNanoseconds


  private fun setActiveTexture(videoSource: VideoCompositionSettings.CompositionPart) {
    allowRewind = false
    // The part-local start point comes from butMin of the part's trim start and the timeline start
    // mapped into that part.
    val internalStart = videoSource.trimStartInNanoseconds.butMin(videoSource.getInternalPresentationTimeInNano(startTimeInNanoseconds))

    // If the part is already shown, only playback is restarted; if it was preloaded, the slots are
    // swapped so no reload is needed.
    if (currentTexture.source == videoSource) {
      currentTexture.playVideoAndAudio(internalStart, true, false)
      return
    }

    if (nextTexture.source == videoSource) {
      setCurrentTextureIndex(currentTextureIndex + 1)
      if (currentTexture.source == videoSource) {
        currentTexture.playVideoAndAudio(internalStart, true, false)
        return
      }
    }

    // Neither buffered texture holds this part, so the current one is released and loaded afresh
    currentTexture.release()
    currentTexture.source = videoSource
    currentTexture.setExternalTickTime(internalStart)
    currentTexture.playVideoAndAudio(internalStart, true, false)
  }

  private fun setCurrentTextureIndex(value: Int) {
    // Values are wrapped to 0 or 1 (for example, 2 becomes 0); an empty composition gives -1.
    currentTextureIndex = if (videos.isNotEmpty()) value and 1 else -1
  }


  override fun doOperation(requested: Requested): GlTexture? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      // With no parts, audio is stopped and the operation gives no texture. Callbacks are then
      // ignored until a later render loads a composition.
      if (videos.isEmpty()) {
        if (audioSourceMixPlayer.isPlaying) {
          audioSourceMixPlayer.stop()
        }
        compositionLoaded = false
        return null
      }

      val invalidateGPU: Boolean

      if (requested.isPreviewMode) {
        // Restarts audio that is not running, unless the user is scrubbing or playback is paused.
        if (!isInSeekMode && !audioSourceMixPlayer.isPlaying && videoPlaying) {
          audioSourceMixPlayer.play()
        }

        compositionLoaded = true
        val selectedVideo: VideoCompositionSettings.CompositionPart? = videoComposition.selectedVideo

        val globalPresentationTime = globalPresentationTimeInNanoseconds
        // Get the current video part
        val currentVideo: VideoCompositionSettings.CompositionPart? =
            selectedVideo ?: videoComposition.getPartAtNanoTime(
                globalPresentationTime, 0, true
            )
        if (currentVideo != null) {
          // Get the next video part
          val nextVideo: VideoCompositionSettings.CompositionPart =
              selectedVideo ?: videoComposition.getPartAtNanoTime(
                  globalPresentationTime, 1, true
              )
                  ?: currentVideo

          // Same part with no rewind request: the decoder keeps running, and only a timeline edit
          // refreshes its trimmed range.
          if (currentVideo == this.currentVideo && !allowRewind) {
            // Only update the video info after a timeline update

            if (updateVideoInfo) {
              updateVideoInfo = false

              currentTexture.setTimeRageInNano(
                  currentVideo.trimStartInNanoseconds.butMin(
                      currentVideo.getInternalPresentationTimeInNano(startTimeInNanoseconds)
                  ),
                  currentVideo.trimEndInNanoseconds
              )
            }
          } else {
            setActiveTexture(currentVideo)
            this.currentVideo = currentVideo
          }

          // If we are on a place with a next video, and there is no preset already prepared next video
          // Then set the procedures to start preparing the texture.
          if (currentVideo != nextVideo && nextVideo != this.nextVideo) {
            nextTexture.source = nextVideo

            nextTexture.startFrameByFrameMode(
                nextVideo.trimStartInNanoseconds.butMin(
                    nextVideo.getInternalPresentationTimeInNano(startTimeInNanoseconds)
                )
            )
            this.nextVideo = nextVideo
          }

          val currentVideoPresentationTime = currentVideo.getInternalPresentationTimeInNano(globalPresentationTime)
          // This is for audio and video sync
          videoState.setPresentationTimeInNanoseconds(globalPresentationTime)
          // Load the current section time into the current texture
          currentTexture.setExternalTickTime(currentVideoPresentationTime)
        } else return null

        invalidateGPU = true
      } else {
        val currentVideo = videoComposition.getPartAtNanoTime(
            globalPresentationTimeInNanoseconds, 0, false
        )
        if (currentVideo == null) {
          videoState.setHasNextFrame(false)
          waitForNextVideoFrame.set(false)
          invalidateGPU = false
        } else {
          // No pending request means the frame is marked incomplete and nothing is copied, so
          // export waits for the next request.
          if (waitForNextVideoFrame.compareAndSet(true, false)) {
            var changeOutputTexture = false

            if (currentVideo != this.currentVideo || exportInitialStart) {
              exportInitialStart = false
              currentTexture.source = currentVideo

              // The global time is combined with the timeline start through butMin, mapped into
              // the part, then combined with 0 through butMin.
              val currentTime = currentVideo.getInternalPresentationTimeInNano(globalPresentationTimeInNanoseconds.butMin(startTimeInNanoseconds)).butMin(0)
              currentTexture.startFrameByFrameMode(currentTime)

              this.currentVideo = currentVideo
              changeOutputTexture = true
            }

            if (!changeOutputTexture) {
              // Only if the currentVideo has a new frame then change output
              val nextGlobalPresentationTimeInNanoseconds = currentVideo.getGlobalPresentationTimeInNano(currentTexture.nextPresentationTimeInNanoseconds)
              // Copies only when the decoder's next frame, mapped back to global time, is due at
              // or before the export clock. Otherwise the previous output is reused for this step.
              changeOutputTexture = nextGlobalPresentationTimeInNanoseconds <= globalPresentationTimeInNanoseconds
            }

            if (changeOutputTexture) {
              val hasNextFrame = currentTexture.waitForNextFrame()
              // A part that runs out of frames only ends the export if it is the last part.
              videoState.setHasNextFrame(hasNextFrame || !currentVideo.isLast)
            }

            videoState.setPresentationTimeInNanoseconds(globalPresentationTimeInNanoseconds)
            // Moves the export clock forward by one frame whatever was copied, so slow sources
            // repeat frames rather than drift.
            frozenPresentationTimeInNanoseconds += frameDurationValue

            invalidateGPU = changeOutputTexture
          } else {
            flagAsIncomplete()
            invalidateGPU = false
          }
        }
      }

      if (invalidateGPU) {
        resultTexture.changeSize(requested.width, requested.height)
        val correctedRegion = MultiRect.obtain(requested.region)

        val correctionMatrix = Transformation.obtain()
        // Maps the editor's image rect onto the decoded frame, centred with the source's aspect
        // ratio, so the requested region is cut from the right pixels.
        correctionMatrix.setRectToRect(
            editorShowState.imageRectF,
            MultiRect.generateCenteredRect(
                MultiRect.obtain(),
                loadState.sourceSize.width.toFloat(),
                loadState.sourceSize.height.toFloat(),
                currentTexture.width.toFloat(),
                currentTexture.height.toFloat(),
                false),
            Matrix.ScaleToFit.CENTER)

        correctionMatrix.mapRect(correctedRegion)

        // The matrix and region come from pools and are recycled once they have been used.
        correctionMatrix.recycle()

        resultTexture.copyChunkOf(
            currentTexture,
            correctedRegion,
            bgColor = Color.BLACK
        )

        correctedRegion.recycle()

      }

      // Keeps the operation dirty so each render pulls a fresh frame. When nothing was copied, the
      // last result is returned unchanged.
      flagAsDirty()
      return resultTexture
    } else return null
  }

  override val estimatedMemoryConsumptionFactor = 1f

  inner class VideoPartTexture : GlVideoTexture() {
    @Nullable
    var source: VideoCompositionSettings.CompositionPart? = null
      set(value) {
        // Clearing the source stops decoding. Setting one loads it and limits playback to the
        // part's trimmed range, using the outer timeline start.
        field = value
        if (value == null) {
          stopVideoAndAudioDecoding()
        } else {
          setSource(value.videoSource, false)

          setTimeRageInNano(
              value.trimStartInNanoseconds.butMin(
                  value.getInternalPresentationTimeInNano(startTimeInNanoseconds)
              ),
              value.trimEndInNanoseconds
          )
        }
      }

    init {
      setBehave(GL10.GL_LINEAR)
      // Playback position is driven only by setExternalTickTime and startFrameByFrameMode from the
      // operation.
      isEnabledExternalTickTime = true
    }
  }
}
