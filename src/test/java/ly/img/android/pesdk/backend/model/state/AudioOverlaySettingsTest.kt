package ly.img.android.pesdk.backend.model.state

import android.os.Looper
import android.os.Parcel
import ly.img.android.events.`$EventCall_VideoComposition_AUDIO_LEVEL`
import ly.img.android.events.`$EventCall_VideoComposition_AUDIO_OVERLAY_SELECTED`
import ly.img.android.events.`$EventCall_VideoComposition_START_TIME`
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings.Event
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.`$EventSet`
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class Probe {
  val events = mutableListOf<String>()
}

/** Overlay and start time synchronously, the level on the main thread. */
@Suppress("ClassName")
class `$Probe_EventAccessor` : `$EventSet`(),
    `$EventCall_VideoComposition_AUDIO_OVERLAY_SELECTED`.Synchrony<Probe>,
    `$EventCall_VideoComposition_START_TIME`.Synchrony<Probe>,
    `$EventCall_VideoComposition_AUDIO_LEVEL`.MainThread<Probe> {
  override fun getSynchronyEventNames() = arrayOf(Event.AUDIO_OVERLAY_SOURCE, Event.START_TIME)
  override fun getMainThreadEventNames() = arrayOf(Event.AUDIO_LEVEL)
  override fun getWorkerThreadEventNames() = emptyArray<String>()
  override fun `$callEvent_VideoComposition_AUDIO_OVERLAY_SELECTED`(target: Probe, isRevert: Boolean) {
    target.events += "overlay"
  }
  override fun `$callEvent_VideoComposition_START_TIME`(target: Probe, isRevert: Boolean) {
    target.events += "start"
  }
  override fun `$callEvent_VideoComposition_AUDIO_LEVEL_MAIN_TREAD`(target: Probe, isRevert: Boolean) {
    target.events += "level"
  }
}

@RunWith(RobolectricTestRunner::class)
class AudioOverlaySettingsTest {
  @Test
  fun storesClampsDispatchesOnChangeAndParcels() {
    val handler = StateHandler()
    val probe = Probe()
    handler.registerListener(probe)
    val settings = handler.getStateModel(AudioOverlaySettings::class.java)

    settings.startInNanoseconds = 7
    settings.startInNanoseconds = 7
    settings.audioLevel = 1.7f
    assertEquals(listOf("start"), probe.events)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("start", "level"), probe.events)
    assertEquals(1f, settings.audioLevel)
    settings.audioLevel = -3f
    assertEquals(-1f, settings.audioLevel)

    val parcel = Parcel.obtain()
    settings.writeToParcel(parcel, 0)
    parcel.setDataPosition(0)
    val copy = AudioOverlaySettings.CREATOR.createFromParcel(parcel)
    assertEquals(7L, copy.startInNanoseconds)
    assertEquals(-1f, copy.audioLevel)
    assertNull(copy.audioOverlay)
  }
}
