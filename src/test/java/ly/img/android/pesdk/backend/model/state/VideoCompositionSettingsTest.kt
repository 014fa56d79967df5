package ly.img.android.pesdk.backend.model.state

import android.media.MediaFormat
import android.net.Uri
import android.util.Size
import java.io.File
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings.CompositionPart
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoCompositionSettingsTest {
  private val s = 1_000_000_000L
  private val handler = StateHandler()
  private val composition = handler.getStateModel(VideoCompositionSettings::class.java)

  /** A 4 s, 640 x 360 video file. */
  private fun uri(): Uri {
    val path = File.createTempFile("clip", ".mp4").path
    val format = MediaFormat.createVideoFormat("video/avc", 640, 360).apply {
      setLong(MediaFormat.KEY_DURATION, 4_000_000)
      setInteger(MediaFormat.KEY_FRAME_RATE, 30)
    }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, ByteArray(64))
    return Uri.fromFile(File(path))
  }

  private val video by lazy { VideoSource.create(uri()) }

  @Test
  fun partsFollowOneAnotherByTrimmedLength() {
    val a = CompositionPart(video, 1 * s, 3 * s)
    val b = CompositionPart(video)
    val c = CompositionPart(video, 0, 1 * s)
    listOf(a, b, c).forEach { composition.addVideo(it) }

    assertEquals(listOf(0L, 2 * s, 6 * s), composition.videos.map { it.globalStartInNanoseconds })
    assertEquals(7 * s, composition.stopInNanoseconds)
    assertEquals(listOf(a, a, b, c), listOf(-s, 0, 2 * s, 6 * s).map { composition.getPartAtNanoTime(it, 0, false) })
    assertNull(composition.getPartAtNanoTime(7 * s, 0, false))
    assertSame(b, composition.getPartAtNanoTime(9 * s, 0, true))
    assertSame(b, composition.getPartAtNanoTime(0, 1, true))
    assertSame(a, composition.getPartAtNanoTime(6 * s, 1, true))
    assertNull(composition.getPartAtNanoTime(6 * s, 1, false))
    assertTrue(c.isLast && !a.isLast)

    assertEquals(2 * s, a.getInternalPresentationTimeInNano(1 * s))
    assertEquals(1 * s, b.getInternalPresentationTimeInNano(3 * s))
    assertEquals(6 * s + s / 2, c.getGlobalPresentationTimeInNano(s / 2))

    a.trimEndInNanoseconds = 2 * s
    composition.moveVideo(2, 0)
    assertEquals(listOf(c, a, b), composition.videos)
    assertEquals(listOf(0L, 1 * s, 2 * s), composition.videos.map { it.globalStartInNanoseconds })
    assertEquals(3 * s, composition.videos.last().getGlobalPresentationTimeInNano(1 * s))
  }

  @Test
  fun changesDispatchTheirEvents() {
    val probe = Probe()
    handler.registerListener(probe)
    val a = CompositionPart(video)
    val b = CompositionPart(video)
    composition.addVideo(a)
    composition.addVideo(b)
    a.trimStartInNanoseconds = s
    composition.moveVideo(0, 1)
    composition.selectedVideo = b
    composition.removeVideo(a)
    assertEquals(listOf("added", "list", "added", "list", "trim", "list", "selected", "removed", "list"), probe.events)
  }

  @Test
  fun exportRendersOnlyWhenItMustChangeTheSource() {
    handler.getStateModel(LoadSettings::class.java).source = uri()
    val loadState = handler.getStateModel(LoadState::class.java)
    assertSame(loadState.videoSource, loadState.videoSource)
    assertEquals(Size(640, 360), loadState.sourceSize)

    val save = handler.getStateModel(EditorSaveState::class.java)
    val exportSettings = handler.getStateModel(VideoEditorSaveSettings::class.java)
    val transform = handler.getStateModel(TransformSettings::class.java)
    assertFalse(save.hasOperations(true))
    assertTrue(save.hasOperations(false))
    exportSettings.exportSize = VideoEditorSaveSettings.ExportSize(640, 360)
    transform.aspectConfig = TransformSettings.AspectConfig(640, 360)
    assertFalse(save.hasOperations(true))
    exportSettings.exportSize = VideoEditorSaveSettings.ExportSize(320, 180)
    assertTrue(save.hasOperations(true))
    exportSettings.exportSize = VideoEditorSaveSettings.ExportSize()
    transform.aspectConfig = TransformSettings.AspectConfig(360, 360)
    assertTrue(save.hasOperations(true))
  }
}
