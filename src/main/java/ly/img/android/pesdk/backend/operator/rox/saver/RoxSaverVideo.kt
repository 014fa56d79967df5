/*
 * Exports the edited video. startExport works out the output size, frame rate, trim window and bit
 * rate from editor state. It then picks an encoder: either a direct copy from a single source
 * (fast trim) or a composition encoder that is fed rendered frames. processChunk is then called
 * repeatedly and either copies all remaining frames at once or renders and encodes one cropped
 * frame per call. startChunkBench and interruptChunkBench switch the composition encoder on and
 * off around batches, and finishingExport closes the file. If fast trim throws
 * IllegalStateException, at setup or while copying, the export is rebuilt on the composition path.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.support.annotation.Keep

import kotlin.math.roundToInt

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.encoder.video.NativeCompositionVideoEncoder
import ly.img.android.pesdk.backend.encoder.video.NativeVideoEncoder
import ly.img.android.pesdk.backend.encoder.video.VideoEncoder
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.ThreadUtils

@Keep
class RoxSaverVideo @Keep constructor(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

    private val loadState: LoadState by stateHandlerResolve()
    private val showState: EditorShowState by stateHandlerResolve()
    private val saveState: EditorSaveState by stateHandlerResolve()
    private val videoState: VideoState by stateHandlerResolve()
    private val trimSettings: TrimSettings by stateHandlerResolve()
    private val loadSettings: LoadSettings by stateHandlerResolve()
    private val progressState: ProgressState by stateHandlerResolve()

    private val transformSettings: TransformSettings by stateHandlerResolve()
    private val videoSaveSettings: VideoEditorSaveSettings by stateHandlerResolve()
    private val videoCompositionSettings: VideoCompositionSettings by stateHandlerResolve()

    /**
     * Assigned only in startExport, so the chunk and finishing methods must not run before it, or
     * the lateinit access throws.
     */
    private lateinit var videoEncoder: VideoEncoder

    private var exportWidth: Int = 0
    private var exportHeight: Int = 0
    private var exportFPS: Int = 0

    private var previewTexture: GlTexture? = null

    /**
     * Cleared for good after a fast-trim failure, so the retried startExport builds the
     * composition encoder and the retry happens at most once.
     */
    private var allowFastTrim = true

    /**
     * Only a false-to-true change starts doUpdateProgress, so repeated enabling never starts a
     * second polling loop. Setting false ends the loop at its next check.
     */
    var progressUpdateEnabled = false
        set(value) {
            if (value && !field) {
                field = true
                doUpdateProgress()
            } else {
                field = value
            }
        }

    @Keep
    fun startExport() {
        // A fixed aspect size wins. Otherwise a zero exportSize means the rounded crop region is
        // used, e.g. a 1279.6 x 720.4 crop exports as 1280 x 720.
        if (transformSettings.aspectConfig.isHasFixedSize) {
            exportWidth = transformSettings.aspectConfig.cropWidth
            exportHeight = transformSettings.aspectConfig.cropHeight
        } else {
            if (videoSaveSettings.exportSize.isZero) {
                val cropRegion = showState.getCropRegion(MultiRect.obtain())
                exportWidth = cropRegion.width.roundToInt()
                exportHeight = cropRegion.height.roundToInt()
                cropRegion.recycle()
            } else {
                exportWidth = videoSaveSettings.exportSize.width
                exportHeight = videoSaveSettings.exportSize.height
            }
        }

        // Without a loaded video source the frame rate defaults to 30.
        exportFPS = loadState.videoSource?.frameRate ?: 30


        try {
            val videoParts = videoCompositionSettings.videos

            val outputPath = saveState.outputUri
                ?: throw RuntimeException("SaveState outputUri must be set")

            val startTime = trimSettings.startTimeInNanoseconds
            // The first positive value wins: trim end, then video duration, then the end of the
            // last part. An empty videos list would make last() throw NoSuchElementException here.
            val endTime = trimSettings.endTimeInNanoseconds.takeIf { it > 0 }
                ?: videoState.durationInNanoseconds.takeIf { it > 0 }
                ?: videoParts.last().globalEndInNanoseconds


            // bitsPerPixel takes precedence, e.g. 0.25 x 1280 x 720 x 30 = 6,912,000 bit/s. The
            // next fallback is a positive configured bitRate.
            val videoBitRate = videoSaveSettings.bitsPerPixel?.let {
                (it * exportWidth * exportHeight * exportFPS).roundToInt()
            }
                ?: videoSaveSettings.bitRate.takeIf { it > 0 }
                // first video source
                ?: videoParts.firstOrNull()?.videoSource?.bitRate
                // load state video source
                ?: loadState.videoSource?.bitRate
                // fallback
                ?: NativeVideoEncoder.DEFAULT_BITRATE

            val videoMimeType = saveState.determineExportFormat().mimeType
            val iFrameInterval = videoSaveSettings.iFrameIntervalInSeconds

            // An EMPTY source has no frames to copy, which rules out fast trim.
            val isNumberOfFramesZero = loadState.videoSource?.sourceType == VideoSource.SOURCE_TYPE.EMPTY

            // This local shadows the field. The catch block below is outside its scope and reads
            // the field instead. Fast trim also needs hasOperations to report false.
            val allowFastTrim = allowFastTrim && !saveState.hasOperations(videoSaveSettings.allowFastTrim) && !isNumberOfFramesZero

            videoEncoder =
                if (videoParts.size == 1 && allowFastTrim) {
                    // With one part, the export window is the overlap of the trim window and the
                    // part's own trim. For example, trim 2s–10s and part 3s–8s give 3s–8s.
                    NativeVideoEncoder(videoParts[0].videoSource, outputPath,
                            loadState.videoSource?.rotation!!, exportWidth, exportHeight,
                            exportFPS, videoBitRate, videoMimeType,
                            startAtNanosecond = Math.max(startTime, videoParts[0].trimStartInNanoseconds),
                            endAtNanosecond = Math.min(endTime, videoParts[0].trimEndInNanoseconds),
                            iFrameIntervalInSeconds = iFrameInterval, fastTrimMode = allowFastTrim,
                            exportMuted = trimSettings.isMuted,
                            allowMetaTagRotation = videoSaveSettings.allowOrientationMatrixMetadata)

                } else {
                    // Frames for this encoder come from processChunk's rendering, and the whole
                    // trim window is passed.
                    NativeCompositionVideoEncoder(stateHandler, outputPath,
                            exportWidth, exportHeight, exportFPS, videoBitRate,
                            videoMimeType,
                            startAtNanosecond = startTime, endAtNanosecond = endTime,
                            iFrameIntervalInSeconds = iFrameInterval, exportMuted = trimSettings.isMuted,
                            allowMetaTagRotation = videoSaveSettings.allowOrientationMatrixMetadata)
                }
        } catch (e: IllegalStateException) {
            // An error occurred when trying to start the export using the fast trim codepath. Fallback to normal export.
            // Without fast trim there is nothing to fall back to, so the error is passed on.
            if (allowFastTrim) {
                // Clearing the field before the recursive call keeps the retry from choosing the
                // fast-trim encoder again.
                allowFastTrim = false
                startExport()
            } else {
                throw e
            }
        }

        // Progress reporting starts only once an encoder exists.
        progressUpdateEnabled = true
    }

    @Keep
    fun startChunkBench() {
        // The fast-trim encoder copies samples straight from the source, so only the composition
        // encoder is enabled and disabled around batches.
        if (!videoEncoder.fastTrimMode) {
            videoEncoder.enable()
        }
    }

    /**
     * progressTime is written by processChunk and read by the main-thread progress loop.
     * progressDuration is recomputed on each pass.
     */
    var progressDuration: Long = 0L
    var progressTime: Long = 0L

    private fun doUpdateProgress() {
        if (progressUpdateEnabled) {
            // Each posted run reposts itself while the flag is true, so progress is reported until
            // processChunk clears it.
            ThreadUtils.postToMainThread {
                val startTime = trimSettings.startTimeInNanoseconds
                val endTime = trimSettings.endTimeInNanoseconds.takeIf { it > 0 }
                        ?: videoState.durationInNanoseconds
                progressDuration = (endTime - startTime).butMin(1L)
                progressState.setExportProgress(0, progressDuration, progressTime)

                doUpdateProgress()
            }
        }
    }

    @Keep
    override fun processChunk(iterationStep: Int): ProcessResult {
        val startTime = trimSettings.startTimeInNanoseconds

        // Fast trim finishes within one call. The loop copies until the encoder returns a negative
        // status, and each non-negative value is the latest copied time.
        if (videoEncoder.fastTrimMode) {
            try {
                var timeOrStatus: Long
                // A negative value signals that all frames have been copied
                while (true) {
                    timeOrStatus = videoEncoder.copyRemainingFramesFromSource()
                    if (timeOrStatus < 0L) break
                    progressTime = timeOrStatus
                }
            } catch (e: IllegalStateException) {
                // On failure mid-copy, the export is rebuilt as a composition export. Returning
                // PROCESSING makes the caller keep calling processChunk with the new encoder.
                allowFastTrim = false
                startExport()
                return ProcessResult.PROCESSING
            }
            progressUpdateEnabled = false
            return ProcessResult.DONE
        } else if (videoState.hasNextFrame) {
            // The composition path renders one cropped tile per call.
            val cropRegion = showState.getCropRegion(MultiRect.obtain())
            val texture = requestTile(cropRegion)

            cropRegion.recycle()

            // A null tile means no frame is ready yet. INIT_PHASE then asks for this chunk to be
            // retried without advancing the frame.
            if (texture != null) {
                previewTexture = texture
                // Progress is measured from the trim start, not from the start of the video.
                progressTime = videoState.presentationTimeInNanoseconds - startTime
                videoEncoder.addFrame(texture)

                // The next frame is requested only after the current one has been handed to the
                // encoder.
                videoState.wantNextFrame()
            } else {
                // Want to request the next frame again asap
                return ProcessResult.INIT_PHASE
            }
        } else {
            // When no frames remain, the progress loop is stopped and the export reports DONE.
            progressUpdateEnabled = false
            return ProcessResult.DONE
        }

        return ProcessResult.PROCESSING
    }

    @Keep
    fun interruptChunkBench() {
        if (!videoEncoder.fastTrimMode) {
            videoEncoder.disable()
        }
        // The last rendered frame is shown in the preview when a batch is interrupted. It is then
        // dropped so it is not shown twice.
        previewTexture?.let { tex -> updatePreviewTexture(tex) }
        previewTexture = null
    }

    @Keep
    fun finishingExport() {
        // Called after processChunk has returned DONE, to close the output file.
        videoEncoder.finalizeVideo()
    }
}
