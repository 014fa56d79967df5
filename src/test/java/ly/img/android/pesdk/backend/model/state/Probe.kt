/*
 * A test listener, plus an event accessor shaped for the state handler's event system. The
 * accessor declares which settings events reach a Probe synchronously and which reach it on the
 * main thread. On each call it appends a short name to the Probe's list. Tests register a Probe on
 * a StateHandler, make changes, and compare the list with the order of events they expect.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.events.`$EventCall_VideoComposition_AUDIO_LEVEL` as Level
import ly.img.android.events.`$EventCall_VideoComposition_AUDIO_OVERLAY_SELECTED` as Overlay
import ly.img.android.events.`$EventCall_VideoComposition_START_TIME` as Start
import ly.img.android.events.`$EventCall_VideoCompositionSettings_VIDEO_ADDED` as Added
import ly.img.android.events.`$EventCall_VideoCompositionSettings_VIDEO_LIST_CHANGED` as ListChanged
import ly.img.android.events.`$EventCall_VideoCompositionSettings_VIDEO_REMOVED` as Removed
import ly.img.android.events.`$EventCall_VideoCompositionSettings_VIDEO_SELECTED` as Selected
import ly.img.android.events.`$EventCall_VideoCompositionSettings_VIDEO_START_TIME` as TrimTime
import ly.img.android.pesdk.backend.model.state.manager.`$EventSet`

/** A listener that notes the settings events it gets. */
class Probe {
  /**
   * Event names in the order the accessor's calls arrive.
   */
  val events = mutableListOf<String>()
}

/** The audio level on the main thread, the rest synchronously. */
@Suppress("ClassName")
class `$Probe_EventAccessor` : `$EventSet`(), Overlay.Synchrony<Probe>, Start.Synchrony<Probe>,
    Level.MainThread<Probe>, Added.Synchrony<Probe>, Removed.Synchrony<Probe>,
    ListChanged.Synchrony<Probe>, Selected.Synchrony<Probe>, TrimTime.Synchrony<Probe> {
  /**
   * Each name pairs with one Synchrony interface above; these events are delivered on the thread
   * that triggers them.
   */
  override fun getSynchronyEventNames() = arrayOf("VideoComposition.AUDIO_OVERLAY_SELECTED",
      "VideoComposition.START_TIME", "VideoCompositionSettings.VIDEO_ADDED",
      "VideoCompositionSettings.VIDEO_REMOVED", "VideoCompositionSettings.VIDEO_LIST_CHANGED",
      "VideoCompositionSettings.VIDEO_SELECTED", "VideoCompositionSettings.VIDEO_START_TIME")
  /**
   * Only the audio level goes to the main thread, which is why tests idle the main looper before
   * they see it.
   */
  override fun getMainThreadEventNames() = arrayOf("VideoComposition.AUDIO_LEVEL")
  /**
   * No event is delivered on a worker thread.
   */
  override fun getWorkerThreadEventNames() = emptyArray<String>()

  override fun `$callEvent_VideoComposition_AUDIO_OVERLAY_SELECTED`(target: Probe, isRevert: Boolean) { target.events += "overlay" }
  override fun `$callEvent_VideoComposition_START_TIME`(target: Probe, isRevert: Boolean) { target.events += "start" }
  override fun `$callEvent_VideoComposition_AUDIO_LEVEL_MAIN_TREAD`(target: Probe, isRevert: Boolean) { target.events += "level" }
  override fun `$callEvent_VideoCompositionSettings_VIDEO_ADDED`(target: Probe, isRevert: Boolean) { target.events += "added" }
  override fun `$callEvent_VideoCompositionSettings_VIDEO_REMOVED`(target: Probe, isRevert: Boolean) { target.events += "removed" }
  override fun `$callEvent_VideoCompositionSettings_VIDEO_LIST_CHANGED`(target: Probe, isRevert: Boolean) { target.events += "list" }
  override fun `$callEvent_VideoCompositionSettings_VIDEO_SELECTED`(target: Probe, isRevert: Boolean) { target.events += "selected" }
  override fun `$callEvent_VideoCompositionSettings_VIDEO_START_TIME`(target: Probe, isRevert: Boolean) { target.events += "trim" }
}
