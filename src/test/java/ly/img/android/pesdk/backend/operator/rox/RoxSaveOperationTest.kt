package ly.img.android.pesdk.backend.operator.rox

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.encoder.AudioCodec
import ly.img.android.pesdk.backend.encoder.video.NativeCodecEncoder
import ly.img.android.pesdk.backend.encoder.video.NativeMediaMuxer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings.CompositionPart
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * Exports through RoxSaveOperation. Under Robolectric a surface-fed video encoder writes nothing and
 * the sound "encoder" passes its PCM on, so a rendered export's file holds exactly its mixed sound
 * (48 kHz stereo), while a fast trim's file holds the clip's samples.
 */
@RunWith(RobolectricTestRunner::class)
class RoxSaveOperationTest {
  /**
   * A fresh temporary folder for each test instance, so clips and exports never collide.
   */
  private val folder = Files.createTempDirectory("export").toFile()
  private val stateHandler = StateHandler()
  /**
   * Bound to this handler, so it reads the states the tests set.
   */
  private val operation = RoxVideoCompositionOperation().also { it.bindStateHandler(stateHandler) }
  private val trim by lazy { state(TrimSettings::class.java) }

  private fun <T : ImglyState> state(type: Class<T>): T = stateHandler.getStateModel(type)

  /** A file with, when [video], a video track of [VIDEO] at 10 fps and a 16-bit mono PCM track of [value]. */
  private fun clip(name: String, milliseconds: Long, value: Int, video: Boolean = true): Uri {
    val file = File(folder, name).apply { createNewFile() }
    val source = DataSource.toDataSource(file.path)
    if (video) {
      val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 18).apply {
        setLong(MediaFormat.KEY_DURATION, milliseconds * 1000)
        setInteger(MediaFormat.KEY_FRAME_RATE, 10)
      }
      ShadowMediaExtractor.addTrack(source, format, VIDEO)
    }
    val sound = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1).apply {
      setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
      setLong(MediaFormat.KEY_DURATION, milliseconds * 1000)
    }
    ShadowMediaExtractor.addTrack(source, sound, pcm(milliseconds, value))
    return Uri.fromFile(file)
  }

  /**
   * 8 kHz, 16-bit mono is 16 bytes per ms. Each sample is little-endian: even bytes hold the low
   * byte, odd bytes the high byte. For example, 1000 (0x03E8) gives E8 03, and 300 ms gives 4800
   * bytes.
   */
  private fun pcm(milliseconds: Long, value: Int) = ByteArray(milliseconds.toInt() * 16) { (value shr 8 * (it % 2)).toByte() }

  private fun load(vararg clips: Uri) {
    // The loaded source is always the first clip.
    state(LoadSettings::class.java).source = clips[0]
    clips.forEach { state(VideoCompositionSettings::class.java).addVideo(CompositionPart(VideoSource.create(it))) }
  }

  private fun renderPreview() = operation.render(Requested(true, 32, 18, MultiRect.obtain(0, 0, 32, 18)))

  /** Renders a preview frame (which loads the composition, as the editor does), then exports; the output file. */
  private fun export(): ByteArray {
    val output = File(folder, "export.mp4")
    state(EditorSaveState::class.java).outputUri = Uri.fromFile(output)
    renderPreview()
    RoxSaveOperation(operation).export()
    return output.readBytes()
  }

  /**
   * Reads little-endian 16-bit samples: the low byte is masked as unsigned, and the high byte
   * keeps its sign through the shift.
   */
  private fun samples(bytes: ByteArray) = IntArray(bytes.size / 2) { (bytes[2 * it].toInt() and 0xFF) or (bytes[2 * it + 1].toInt() shl 8) }

  @Test
  fun exportsCompositionWithItsMixedSound() {
    load(clip("a.mp4", 300, 1000), clip("b.mp4", 200, 2000))
    state(AudioOverlaySettings::class.java).apply {
      audioOverlay = AudioTrackAsset(AudioSource.create(clip("music.wav", 600, 400, video = false)))
      audioLevel = 0.5f
    }
    trim.startTimeInNanoseconds = 100_000_000L
    trim.endTimeInNanoseconds = 400_000_000L

    val sound = samples(export())
    // The trimmed 300 ms: the parts at half level, the overlay fully.
    assertEquals(300 * 48 * 2, sound.size)
    // Index 9600 is 100 ms into the output, which is 200 ms into the composition after the 100 ms
    // trim start.
    assertEquals(500 + 400, sound[2 * 48 * 100]) // 200 ms: the first part
    assertEquals(1000 + 400, sound[2 * 48 * 250]) // 350 ms: the second part
    // Frames went on into the second part up to its end: the last one at 300 ms of the 300 trimmed.
    ShadowLooper.idleMainLooper()
    assertEquals(1f, state(ProgressState::class.java).exportProgress, 0.001f)
  }

  @Test
  fun theEncoderWritesNothingPastTheTrimEnd() {
    // 300 ms of sound queued into an encoder for 100-250 ms: its drain writes the samples up to 150 ms.
    val output = File(folder, "cut.mp4")
    val muxer = NativeMediaMuxer(Uri.fromFile(output), 0)
    val encoder = NativeCodecEncoder(muxer, AudioCodec(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1)).native,
        100_000_000L, 250_000_000L)
    encoder.start()
    val sound = pcm(300, 1000)
    encoder.queueInput(ByteBuffer.wrap(sound), 0, 16000)
    encoder.signalEndOfInputStream()
    encoder.stop()
    muxer.release()
    // Codec samples of 512 bytes (32 ms): the last one written starts at 128 ms.
    assertArrayEquals(sound.copyOf(5 * 512), output.readBytes())
  }

  @Test
  fun fastTrimCopiesTheClip() {
    load(clip("a.mp4", 200, 1000))
    val output = export()
    // The video sample, then the sound track's bytes (less what was decoded to learn its format:
    // Robolectric's extractor does not seek back).
    val sound = pcm(200, 1000)
    // At least half of the sound bytes made it into the copy.
    assertTrue(output.size > VIDEO.size + sound.size / 2)
    // The output is the video sample followed by the tail of the clip's sound.
    assertArrayEquals(VIDEO + sound.copyOfRange(sound.size - (output.size - VIDEO.size), sound.size), output)
    // The progress posted last, then no more.
    val mainLooper = shadowOf(Looper.getMainLooper())
    // Runs at most two pending tasks; after that the looper must have nothing left.
    repeat(2) { if (!mainLooper.isIdle) mainLooper.runOneTask() }
    assertTrue(mainLooper.isIdle)
  }

  @Test
  fun aFailedExportLeavesThePreviewPlaying() {
    // Two seconds, so the clock has room to advance while the test waits.
    load(clip("a.mp4", 2000, 1000))
    val videoState = state(VideoState::class.java)
    fun previewTime(): Long {
      renderPreview()
      return videoState.presentationTimeInNanoseconds
    }
    // The first render loads the composition.
    previewTime()
    videoState.isPlaying = true
    // No output Uri: the saver's exception reaches the caller, and export done is dispatched.
    assertThrows(RuntimeException::class.java) { RoxSaveOperation(operation).export() }
    // Export done comes a second later; from then on the clock runs.
    waitFor {
      val time = previewTime()
      Thread.sleep(20)
      previewTime() > time
    }
  }

  @Test
  @Config(shadows = [CodecWithoutInputSurface::class])
  fun anEncoderThatCannotBeMadeFailsTheExport() {
    load(clip("a.mp4", 200, 1000), clip("b.mp4", 200, 2000))
    // Two clips force rendering instead of a fast trim, which needs the input surface the shadow
    // refuses.
    assertThrows(IllegalStateException::class.java) { export() }
  }

  @Test
  fun copiesOrRendersAndMutes() {
    // A fast trim that fails (no video track to copy) falls back to rendering: the part's sound only.
    state(LoadSettings::class.java).source = clip("a.mp4", 200, 1000)
    state(VideoCompositionSettings::class.java).addVideo(CompositionPart(VideoSource.create(clip("b.wav", 200, 3000, video = false)), 0, 200_000_000L))
    // Rendered: 200 ms at 48 kHz stereo, every value the part's 3000.
    assertEquals(List(200 * 48 * 2) { 3000 }, samples(export()).toList())

    // One clip and nothing to render: muted, the video sample only.
    val clips = state(VideoCompositionSettings::class.java)
    // The sound-only part is removed so the next load holds one clip.
    clips.removeVideo(clips.videos[0])
    load(clip("c.mp4", 200, 1000))
    trim.isMuted = true
    assertArrayEquals(VIDEO, export())
    // An export size other than the source's renders; muted, it holds no sound.
    state(VideoEditorSaveSettings::class.java).exportSize = VideoEditorSaveSettings.ExportSize(16, 8)
    // The video encoder writes nothing here and the sound is muted, so the file is empty.
    assertEquals(0, export().size)
  }

  private companion object {
    /**
     * 400 bytes counting 0 upward; toByte wraps values past 127.
     */
    val VIDEO = ByteArray(400) { it.toByte() }
  }
}

/** A device's codec that refuses an input surface for the asked format. */
@Implements(MediaCodec::class)
class CodecWithoutInputSurface : ShadowMediaCodec() {
  /**
   * Replaces the real method, so every encoder that asks for an input surface fails.
   */
  @Implementation
  protected fun createInputSurface(): Surface = throw IllegalStateException("no input surface")
}
