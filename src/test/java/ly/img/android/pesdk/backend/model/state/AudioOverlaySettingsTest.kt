package ly.img.android.pesdk.backend.model.state

import android.os.Looper
import android.os.Parcel
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
