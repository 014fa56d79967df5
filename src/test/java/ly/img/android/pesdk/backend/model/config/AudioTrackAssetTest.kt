/*
 * Checks that an AudioTrackAsset reads its title, artist and duration from the file's metadata and
 * track format. It also checks that a parcel round trip keeps its id, title, Uri and duration.
 */
package ly.img.android.pesdk.backend.model.config

import android.media.MediaMetadataRetriever
import android.os.Parcel
import ly.img.android.pesdk.addPcmTrack
import ly.img.android.pesdk.backend.decoder.AudioSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioTrackAssetTest {
  @Test
  fun readsTitleArtistAndDurationOfItsFileAndSurvivesAParcel() {
    val path = "/music/song.raw"
    val uri = addPcmTrack(path, 48000, 1, ShortArray(64), durationUs = 2_500_000)
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song")
    val asset = AudioTrackAsset(AudioSource.create(uri))

    assertEquals("Song", asset.fetchTitle())
    // No artist metadata is registered, so the artist comes back empty.
    assertEquals("", asset.fetchArtist())
    // The 2.5 s duration gives 2 whole seconds.
    assertEquals(2, asset.durationInSeconds)
    assertEquals(2, asset.fetchDuration())

    val parcel = Parcel.obtain()
    asset.writeToParcel(parcel, 0)
    // Rewinds the parcel so reading starts where writing began.
    parcel.setDataPosition(0)
    val copy = AudioTrackAsset.CREATOR.createFromParcel(parcel)
    assertEquals(asset.id, copy.id)
    assertEquals("Song", copy.fetchTitle())
    assertEquals(uri, copy.audioSource.uri)
    assertEquals(2_500_000L, copy.audioSource.durationInMicroseconds)
  }
}
