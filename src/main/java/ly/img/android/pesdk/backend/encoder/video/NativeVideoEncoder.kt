/*
 * Encodes a video by drawing GL textures into a codec input surface and muxing the result into the
 * output Uri, with an optional audio track taken from the source video. The constructor does all
 * setup: it opens optional audio and video sources, creates the muxer, configures the video codec,
 * and starts both encoders in either normal or copy mode. In normal mode each addFrame call draws
 * one texture, rotated if needed, and stamps it with a presentation time. In fast trim mode
 * addFrame does nothing and copyRemainingFramesFromSource copies samples instead. finalizeVideo
 * ends the stream and releases the encoders, the muxer and the surface.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.annotation.TargetApi
import android.net.Uri
import android.opengl.GLES20
import android.os.Build

import java.io.IOException

import kotlin.math.max
import kotlin.math.roundToLong

import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.GlViewport
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.encoder.AudioCodec
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.utils.MediaUtils
import ly.img.android.pesdk.kotlin_extension.butMin

/**
 * This class wraps up the core components used for surface-input video encoding.
 *
 * Once created frames are fed to the input surface with addFrame(GlTexture, Long), and
 * finalizeVideo() signals the end of the stream.
 *
 * The knobs after the config are related to Video-Encoding and Video-Muxing.
 *
 * @param allowMetaTagRotation if the video encoder should keep an existing meta tag rotation
 *   if possible or always bake the rotation.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class NativeVideoEncoder(
    sourceVideo: VideoSource? = null,
    private var outputFileUri: Uri,
    rotation: Int = 0,
    width: Int = 1280,
    height: Int = 720,
    private var frameRate: Int = 30,
    private var bitRate: Int = DEFAULT_BITRATE,
    private var mimeType: String = DEFAULT_MIME_TYPE,
    private var containerFormat: Int = 0,
    private var startAtNanosecond: Long,
    private var endAtNanosecond: Long,
    private var iFrameIntervalInSeconds: Int = DEFAULT_INTRA_FRAME_INTERVAL,
    override val fastTrimMode: Boolean = false,
    exportMuted: Boolean = false,
    private var allowMetaTagRotation: Boolean = false
) : VideoEncoder {
  /**
   * Rotation, width and height are mutable because init replaces them with the values chosen by
   * the encoder configuration.
   */
  private var rotation = rotation
  private var width = width
  private var height = height
  /**
   * These are assigned in init, which throws if muxer creation fails, so they are set whenever an
   * instance exists.
   */
  private lateinit var muxer: NativeMediaMuxer
  private lateinit var videoEncoder: NativeCodecEncoder
  private var audioEncoder: NativeCodecEncoder? = null
  private lateinit var inputSurface: VideoEncoderInputSurface
  private val glProgramShapeDraw: GlProgramShapeDraw by lazy { GlProgramShapeDraw() }
  private val viewport: GlViewport by lazy { GlViewport() }
  private val glShape: GlRect by lazy { GlRect() }
  /**
   * Holds the timestamp of the most recent frame, whether it was passed in or derived.
   */
  var presentationTimeNanoseconds: Long = 0
  /**
   * Counts frames drawn so far and is used only to derive timestamps when none is given.
   */
  private var encodedFrameCount: Int = 0

  init {
    // Audio is opened only when not muted and a source exists; any failure is printed and yields
    // null, which gives a silent export.
    val audioSource = if (!exportMuted && sourceVideo != null) {
      try {
        AudioSource.create(sourceVideo).also { audioSource ->
          // Pull raw data until the stream format is known, at most 30 times
          var availablePolls = 30
          // Stops early once the format is known; after 30 pulls it gives up and continues without
          // it.
          while (!audioSource.streamFormatAvailable && availablePolls-- > 0) {
            audioSource.pullNextRawData { _, _ -> }
          }
          // Converts the start time from nanoseconds to microseconds for the seek.
          audioSource.seekTo(startAtNanosecond / 1000, 0)
        }
      } catch (e: Exception) {
        e.printStackTrace()
        null
      }
    } else null

    // A video source is opened only in fast trim mode and is handed to the video encoder.
    val videoSource = if (fastTrimMode && sourceVideo != null) {
      try {
        VideoSource.create(sourceVideo).also { videoSource ->
          videoSource.seekTo(startAtNanosecond / 1000, 0)
        }
      } catch (e: Exception) {
        e.printStackTrace()
        null
      }
    } else null

    try {
      // An IOException becomes a RuntimeException, so the constructor fails rather than leaving
      // the muxer unset.
      muxer = NativeMediaMuxer(outputFileUri, containerFormat)
    } catch (ioe: IOException) {
      throw RuntimeException("MediaMuxer creation failed", ioe)
    }

    val videoEncoderInfo = MediaUtils.Video.configureVideoEncoder(
      width, height, bitRate, frameRate, iFrameIntervalInSeconds, mimeType, allowMetaTagRotation
    )
    val videoCodec = videoEncoderInfo.codec
    // The configured size may differ from the requested one, so the fields and viewport follow the
    // encoder's values.
    this.width = videoEncoderInfo.width
    this.height = videoEncoderInfo.height
    viewport.set(0, 0, videoEncoderInfo.width, videoEncoderInfo.height)

    inputSurface = VideoEncoderInputSurface(videoCodec.createInputSurface())
    videoEncoder = NativeCodecEncoder(muxer, videoCodec, startAtNanosecond, endAtNanosecond, videoSource)

    if (audioSource != null && audioSource.hasAudio()) {
      val audioCodec = AudioCodec(audioSource).native
      audioEncoder = NativeCodecEncoder(muxer, audioCodec, startAtNanosecond, endAtNanosecond, audioSource)
    }

    // Fast trim keeps the rotation given to the constructor, while re-encoding uses the rotation
    // reported by the configured encoder.
    if (fastTrimMode) {
      muxer.setOrientationHint(this.rotation)
      videoEncoder.startCopyMode()
      audioEncoder?.startCopyMode()
    } else {
      this.rotation = videoEncoderInfo.rotation
      muxer.setOrientationHint(this.rotation)
      videoEncoder.start()
      audioEncoder?.start()
    }
  }

  /**
   * This will take a GlTexture and encode it to File.
   * If the given presentation time is negative, it is derived
   * from the number of encoded frames and the frame rate.
   */
  override fun addFrame(texture: GlTexture, presentationTimeNanoseconds: Long) {
    // In fast trim mode no frames are drawn, since samples are copied instead.
    if (fastTrimMode) { return }
    this.presentationTimeNanoseconds = presentationTimeNanoseconds
    if (presentationTimeNanoseconds < 0) {
      // Example: at 30 fps with 3 frames already encoded, this gives about 1e9 / 30 * 3 =
      // 100000000 ns.
      this.presentationTimeNanoseconds = (1e9f / frameRate * encodedFrameCount).roundToLong()
    }
    // Audio is decoded up to this frame's time before the frame is drawn.
    audioEncoder?.decodeSource(this.presentationTimeNanoseconds)
    // With no rotation the texture is blitted straight to the viewport; otherwise a unit rect is
    // drawn with its texture coordinates rotated by the negated angle.
    if (this.rotation == 0) {
      glProgramShapeDraw.apply {
        use()
        setUniformImage(texture)
        blitToViewPort()
      }
    } else {
      val multiRect = MultiRect.obtain(0, 0, 1, 1)
      glShape.setTexture(multiRect, textureWidth = 1, textureHeight = 1, rotation = -this.rotation.toFloat())
      glShape.enable(glProgramShapeDraw)
      glProgramShapeDraw.setUniformImage(texture)
      glShape.draw()
      glShape.disable()
    }
    // The timestamp must be set before swapBuffers, which submits the frame to the encoder.
    inputSurface.setPresentationTime(this.presentationTimeNanoseconds)
    encodedFrameCount++
    inputSurface.swapBuffers()
  }

  override fun copyRemainingFramesFromSource(): Long {
    return try {
      val presentationTimeVideo = videoEncoder.copySourceSample(endAtNanosecond)
      // Without audio this is -1, so the video time decides the result, and butMin keeps the
      // result at -1 or above.
      val presentationTimeAudio = audioEncoder?.copySourceSample(endAtNanosecond + 100000) ?: -1L
      max(presentationTimeVideo, presentationTimeAudio).butMin(-1L)
    } catch (e: IllegalStateException) {
      throw IllegalStateException(e.message, e)
    }
  }

  override fun enable() {
    inputSurface.enable()

    // Clears to opaque black so areas the draw leaves uncovered are not left with stale content.
    GLES20.glClearColor(0f, 0f, 0f, 1f)
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    viewport.enable()
  }

  override fun disable() {
    inputSurface.disable()
    viewport.disable()
  }

  override fun finalizeVideo() {
    // Finalize Codec
    videoEncoder.signalEndOfInputStream()
    // Release Encoder
    releaseEncoder()
  }

  private fun releaseEncoder() {
    // The encoders are stopped before the muxer they write to is released.
    videoEncoder.stop()
    audioEncoder?.stop()
    muxer.release()
    inputSurface.release()
  }

  companion object {
    // H.264 Advanced Video
    private const val DEFAULT_MIME_TYPE = "video/avc"
    /** Default video bit rate */
    const val DEFAULT_BITRATE = 10000000
    /** Sync-Frame interval */
    private const val DEFAULT_INTRA_FRAME_INTERVAL = 2
  }
}
