/*
 * Checks how VideoCompositionSettings places parts one after another by their trimmed length. It
 * maps global times to parts and back, moves parts and fires events for each change. It also
 * checks when an export counts as having operations: a size, an aspect or an audio overlay that
 * differs from the source. Every part uses one 4 s, 64 x 64 video.
 */
package ly.img.android.pesdk.backend.model.state

import android.util.Size
import ly.img.android.pesdk.addPcmTrack
import ly.img.android.pesdk.addVideoTrack
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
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

@RunWith(RobolectricTestRunner::class)
class VideoCompositionSettingsTest {
  private val s = 1_000_000_000L
  private val handler = StateHandler()
  private val composition = handler.getStateModel(VideoCompositionSettings::class.java)

  /** A 4 s, 64 x 64 video. */
  private fun uri() = addVideoTrack("/clips/a.mp4", 4_000_000)

  private val video by lazy { VideoSource.create(uri()) }

  @Test
  fun partsFollowOneAnotherByTrimmedLength() {
    val a = CompositionPart(video, 1 * s, 3 * s)
    val b = CompositionPart(video)
    val c = CompositionPart(video, 0, 1 * s)
    listOf(a, b, c).forEach { composition.addVideo(it) }

    // a is trimmed to 1-3 s (2 s), b keeps all 4 s and c is 0-1 s, so they start at 0, 2 and 6 s
    // and end at 7 s.
    assertEquals(listOf(0L, 2 * s, 6 * s), composition.videos.map { it.globalStartInNanoseconds })
    assertEquals(7 * s, composition.stopInNanoseconds)
    // -1 s still maps to the first part, and a part's end is exclusive: 2 s falls in b.
    assertEquals(listOf(a, a, b, c), listOf(-s, 0, 2 * s, 6 * s).map { composition.getPartAtNanoTime(it, 0, false) })
    assertNull(composition.getPartAtNanoTime(7 * s, 0, false))
    // With the last argument true, 9 s wraps to 9 - 7 = 2 s, which is in b.
    assertSame(b, composition.getPartAtNanoTime(9 * s, 0, true))
    // The middle argument steps parts on: one on from a is b, and one on from c wraps to a only
    // when wrapping is allowed.
    assertSame(b, composition.getPartAtNanoTime(0, 1, true))
    assertSame(a, composition.getPartAtNanoTime(6 * s, 1, true))
    assertNull(composition.getPartAtNanoTime(6 * s, 1, false))
    assertTrue(c.isLast && !a.isLast)

    // 1 s into a is 1 + 1 = 2 s of source; 3 s global is 1 s into b; c's 0.5 s is 6.5 s global.
    assertEquals(2 * s, a.getInternalPresentationTimeInNano(1 * s))
    assertEquals(1 * s, b.getInternalPresentationTimeInNano(3 * s))
    assertEquals(6 * s + s / 2, c.getGlobalPresentationTimeInNano(s / 2))

    // With a cut to 1-2 s and c moved first, the parts span 0-1, 1-2 and 2-6 s, so 1 s into b is 3
    // s global.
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
    // Adds and moves fire their event and then a list change; a trim fires trim then list; a
    // selection fires only selected.
    assertEquals(listOf("added", "list", "added", "list", "trim", "list", "selected", "removed", "list"), probe.events)
  }

  @Test
  fun exportRendersOnlyWhenItMustChangeTheSource() {
    handler.getStateModel(LoadSettings::class.java).source = uri()
    val loadState = handler.getStateModel(LoadState::class.java)
    assertSame(loadState.videoSource, loadState.videoSource)
    assertEquals(Size(64, 64), loadState.sourceSize)

    val save = handler.getStateModel(EditorSaveState::class.java)
    val exportSettings = handler.getStateModel(VideoEditorSaveSettings::class.java)
    val transform = handler.getStateModel(TransformSettings::class.java)
    // With true, an untouched export needs nothing; with false, the same state already counts as
    // having operations.
    assertFalse(save.hasOperations(true))
    assertTrue(save.hasOperations(false))
    // A size and aspect equal to the 64 x 64 source need nothing; 32 x 32, a 32:64 aspect or an
    // overlay do.
    exportSettings.exportSize = VideoEditorSaveSettings.ExportSize(64, 64)
    transform.aspectConfig = TransformSettings.AspectConfig(64, 64)
    assertFalse(save.hasOperations(true))
    exportSettings.exportSize = VideoEditorSaveSettings.ExportSize(32, 32)
    assertTrue(save.hasOperations(true))
    exportSettings.exportSize = VideoEditorSaveSettings.ExportSize()
    transform.aspectConfig = TransformSettings.AspectConfig(32, 64)
    assertTrue(save.hasOperations(true))
    transform.aspectConfig = TransformSettings.AspectConfig()
    assertFalse(save.hasOperations(true))
    handler.getStateModel(AudioOverlaySettings::class.java).audioOverlay =
        AudioTrackAsset(AudioSource.create(addPcmTrack("/music/a.raw", 48000, 1, ShortArray(64))))
    assertTrue(save.hasOperations(true))
  }
}
