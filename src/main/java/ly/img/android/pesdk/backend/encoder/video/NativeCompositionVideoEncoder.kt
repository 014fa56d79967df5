/*
 * Encodes a sequence of rendered GL textures into a video file, with optional AAC audio, and
 * writes both streams through one shared muxer. The constructor configures the muxer, the video
 * codec and the audio encoder, then starts them, so frames can be added as soon as it returns.
 * Each addFrame clears the encoder surface, lets the audio encoder catch up to the frame's
 * timestamp, draws the texture (rotated if the codec reports a rotation), stamps the time and
 * swaps the surface to submit the frame. enable binds the input surface and viewport that addFrame
 * draws into. finalizeVideo ends both streams and releases every resource, so no frames can follow
 * it.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.annotation.TargetApi
import android.media.AudioFormat
import android.media.MediaFormat
import android.net.Uri
import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.GlViewport
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.encoder.AudioCodec
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.utils.MediaUtils
import java.io.IOException
import kotlin.math.roundToLong

/**
 * A simple Encoder that combines all settings and encodes a single source frame into the new video.
 */
@TargetApi(18)
class NativeCompositionVideoEncoder(
    private var stateHandler: StateHandler,
    private var outputFileUri: Uri,
    private var width: Int = 1280,
    private var height: Int = 720,
    private var frameRate: Int = 30,
    private var bitRate: Int = DEFAULT_BITRATE,
    private var mimeType: String = DEFAULT_MIME_TYPE,
    private var containerFormat: Int = 0,
    private var startAtNanosecond: Long,
    private var endAtNanosecond: Long,
    private var iFrameIntervalInSeconds: Int = DEFAULT_INTRA_FRAME_INTERVAL,
    private var exportMuted: Boolean = false,
    private var allowMetaTagRotation: Boolean = true
) : VideoEncoder {

    /**
     * Fast trimming is never offered, which is why copyRemainingFramesFromSource only throws.
     */
    override val fastTrimMode: Boolean = false

    private var muxer: NativeMediaMuxer

    override fun addFrame(texture: GlTexture, presentationTimeNanoseconds: Long) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // A negative timestamp means none was supplied, so one is built from the frame counter: at
        // 30 fps, the fourth frame (count 3) gets about 1e9 / 30 * 3 ≈ 100,000,000 ns.
        this.presentationTimeNanoseconds = when {
            presentationTimeNanoseconds >= 0L -> presentationTimeNanoseconds
            else -> (1e9f / frameRate * encodedFrameCount).roundToLong()
        }
        // Audio is decoded up to the current video time so that the audio track keeps pace with
        // the frames already submitted.
        audioEncoder?.decodeSource(this.presentationTimeNanoseconds)
        // With no rotation the texture is blitted straight to the viewport; otherwise a unit rect
        // is drawn with the texture turned by the negative rotation, undoing the rotation the
        // codec reported.
        when (rotation) {
            0 -> {
                glProgramShapeDraw.use()
                glProgramShapeDraw.setUniformImage(texture)
                glProgramShapeDraw.blitToViewPort()
            }
            else -> {
                val rec = MultiRect.obtain(0, 0, 1, 1)
                glShape.setTexture(rec, null, 1, 1, 0, -rotation.toFloat())
                glShape.enable(glProgramShapeDraw)
                glProgramShapeDraw.setUniformImage(texture)
                glShape.draw()
                glShape.disable()
            }
        }
        // The presentation time must be set before swapBuffers, because the swap hands the frame
        // to the codec. The counter then rises, so it counts the frames already sent.
        inputSurface.setPresentationTime(this.presentationTimeNanoseconds)
        encodedFrameCount++
        inputSurface.swapBuffers()
    }

    private val glProgramShapeDraw by lazy {
        GlProgramShapeDraw()
    }
    private val viewport by lazy {
        GlViewport()
    }
    private val glShape by lazy {
        GlRect()
    }
    private val mediaFormat: MediaFormat
    private var inputSurface: VideoEncoderInputSurface
    private var videoEncoder: NativeCodecEncoder
    private var audioEncoder: CompositionAudioEncoder?
    private var rotation = 0
    var presentationTimeNanoseconds = 0L
    private var encodedFrameCount = 0


    init {
        // The audio format is fixed at AAC, 48 kHz stereo, 128 kbit/s, whatever video settings are
        // passed.
        mediaFormat = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
            setInteger(MediaFormat.KEY_SAMPLE_RATE, 48000)
            setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2)
            setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_OUT_STEREO)
            setInteger(MediaFormat.KEY_BIT_RATE, 128000)
        }
        // The checked IOException is rethrown unchecked, so a failed muxer aborts construction.
        try {
            muxer = NativeMediaMuxer(outputFileUri, containerFormat)
        } catch (ioe: IOException) {
            throw RuntimeException("MediaMuxer creation failed", ioe)
        }

        // The configured codec may settle on a size other than the one requested, so its width and
        // height replace the fields and size the viewport.
        val videoCodecInfo = MediaUtils.Video.configureVideoEncoder(
            width = width,
            height = height,
            bitRate = bitRate,
            frameRate = frameRate,
            iFrameIntervalInSeconds = iFrameIntervalInSeconds,
            mimeType = mimeType,
            allowMetaTagRotation = allowMetaTagRotation
        )
        val videoCodec = videoCodecInfo.codec
        width = videoCodecInfo.width
        height = videoCodecInfo.height
        viewport.set(
            x = 0,
            y = 0,
            width = videoCodecInfo.width,
            height = videoCodecInfo.height
        )
        inputSurface = VideoEncoderInputSurface(videoCodec.createInputSurface())
        videoEncoder = NativeCodecEncoder(muxer, videoCodec, startAtNanosecond, endAtNanosecond)
        // A muted export has no audio encoder, and every audio call below uses a safe call, so
        // audio work is skipped.
        audioEncoder = when {
            exportMuted -> null
            else -> CompositionAudioEncoder(
                stateHandler = stateHandler,
                muxer = muxer,
                mediaCodec = AudioCodec(mediaFormat),
                startAtNanosecond = startAtNanosecond,
                endAtNanosecond = endAtNanosecond
            )
        }

        // This rotation feeds both the muxer's orientation hint and the drawing branch in
        // addFrame.
        rotation = videoCodecInfo.rotation
        muxer.setOrientationHint(rotation)

        videoEncoder.start()
        audioEncoder?.start()
    }

    /**
     * The Nothing return type tells callers this call never returns normally.
     */
    override fun copyRemainingFramesFromSource(): Nothing {
        throw IllegalAccessException("Video Composition do not support fast trim.")
    }

    override fun enable() {
        inputSurface.enable()
        viewport.enable()
    }

    override fun disable() {
        inputSurface.disable()
        viewport.disable()
    }

    override fun finalizeVideo() {
        // Both streams are told they have ended before releaseEncoder stops them.
        videoEncoder.signalEndOfInputStream()
        audioEncoder?.signalEndOfInputStream()
        releaseEncoder()
    }

    /**
     * The encoders that write into the muxer are stopped before the muxer is released, and the
     * input surface is released last.
     */
    private fun releaseEncoder() {
        videoEncoder.stop()
        audioEncoder?.stop()
        muxer.release()
        inputSurface.release()
    }

    companion object {
        private const val DEFAULT_MIME_TYPE: String = "video/avc"

        /**
         * 10mbit
         */
        private const val DEFAULT_BITRATE: Int = 10 * 1024 * 1024
        private const val DEFAULT_INTRA_FRAME_INTERVAL: Int = 2
    }
}
