/*
 * Feeds two synthetic clips and one synthetic audio file to the library through Robolectric's
 * media shadows and builds a two-part composition with an audio overlay from them. It then renders
 * preview frames while playing, after a seek and with a part selected, and finally exports on a
 * worker thread. preview() and the export share one operation and one StateHandler. The main
 * looper is pumped by hand while the export runs.
 */
package ly.img.android.pesdk.example

import android.media.AudioFormat
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import java.io.File
import java.nio.file.Files
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings.CompositionPart
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * Starts the library under Robolectric, its host here: the host registers two clips and one
 * audio file with Robolectric's media stand-ins, everything else goes through the library.
 * It prints what came back and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class CompositionExample {

  @Test
  fun run() {
    val folder = Files.createTempDirectory("composition").toFile()
    // Durations are in microseconds: 1 s and 0.6 s, so 1.6 s of source in all.
    val clips = listOf(clip(File(folder, "first.mp4"), 1_000_000L), clip(File(folder, "second.mp4"), 600_000L))
    // A null height selects the ramp, so the overlay sound differs from the clips' square wave.
    val music = pcmTrack(File(folder, "music.wav"), 2_500_000L, null)
    // Metadata is registered per path, so a retriever opened on music.path under Robolectric
    // returns these values.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(music.path), MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning")
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(music.path), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Examples")

    val stateHandler = StateHandler()
    stateHandler.getStateModel(LoadSettings::class.java).source = Uri.fromFile(clips[0])
    val composition = stateHandler.getStateModel(VideoCompositionSettings::class.java)
    clips.forEach { composition.addVideo(CompositionPart(VideoSource.create(Uri.fromFile(it)))) }
    val overlay = stateHandler.getStateModel(AudioOverlaySettings::class.java)
    val asset = AudioTrackAsset(AudioSource.create(Uri.fromFile(music)))
    overlay.audioOverlay = asset
    overlay.audioLevel = 0.25f
    println("audio overlay: \"${asset.fetchTitle()}\" by ${asset.fetchArtist()}, ${asset.fetchDuration()} s, level ${overlay.audioLevel}")

    val operation = RoxVideoCompositionOperation()
    operation.bindStateHandler(stateHandler)
    val videoState = stateHandler.getStateModel(VideoState::class.java)
    videoState.isPlaying = true

    // Renders at 320x180, the size declared in clip(), and prints the time in ms (1_300_000_000 ns
    // prints as 1300) and the 1-based part. A set selectedVideo wins over the time lookup, and a
    // part not found in videos prints as part 0.
    fun preview(label: String, frames: Int) {
      repeat(frames) {
        val texture = operation.render(Requested(true, 320, 180, MultiRect.obtain(0, 0, 320, 180)))
        val time = videoState.presentationTimeInNanoseconds
        val part = composition.selectedVideo ?: composition.getPartAtNanoTime(time, 0, true)
        println("$label frame: ${time / 1_000_000} ms, part ${composition.videos.indexOf(part) + 1}" +
            if (texture == null) ", no texture" else "")
        Thread.sleep(150)
      }
    }

    preview("playing", 8)
    // 1.3 s lies past the end of the 1 s first clip.
    videoState.seekTimeInNanoseconds = 1_300_000_000L
    Thread.sleep(300)
    preview("after seek", 3)
    composition.selectedVideo = composition.videos[1]
    preview("second part selected", 3)
    composition.selectedVideo = null

    val output = File(folder, "export.mp4")
    stateHandler.getStateModel(EditorSaveState::class.java).outputUri = Uri.fromFile(output)
    val progress = stateHandler.getStateModel(ProgressState::class.java)
    val export = Thread { RoxSaveOperation(operation).export() }
    export.start()
    var shown = -1
    // Loops until the export thread has ended and the main looper has no queued task; each pass
    // runs one queued main-looper task on the test thread.
    while (export.isAlive || !shadowOf(Looper.getMainLooper()).isIdle) {
      if (!shadowOf(Looper.getMainLooper()).isIdle) shadowOf(Looper.getMainLooper()).runOneTask()
      // A progress of 0.456 gives 45. shown starts at -1, so the first value, even 0, is printed,
      // and later values only when they change.
      val percent = (progress.exportProgress * 100).toInt()
      if (percent != shown) println("export progress: $percent %")
      shown = percent
      Thread.sleep(10)
    }
    // File.length() gives 0 when no file was written.
    println("exported ${output.name}: ${output.length()} bytes")
    stateHandler.getStateModel(VideoState::class.java).isPlaying = false
    operation.release()
  }

  /** A clip: a video track of some hundred bytes and a 16-bit PCM sound track. */
  private fun clip(file: File, durationInMicroseconds: Long): File {
    val video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 180).apply {
      setLong(MediaFormat.KEY_DURATION, durationInMicroseconds)
      setInteger(MediaFormat.KEY_FRAME_RATE, 10)
      setInteger(MediaFormat.KEY_BIT_RATE, 800_000)
    }
    // 400 bytes counting 0, 1, 2 and so on, wrapping to negative signed bytes after 127.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), video, ByteArray(400) { it.toByte() })
    // Adds a second, audio track under the same path; 0x1000 is the square-wave height.
    return pcmTrack(file, durationInMicroseconds, 0x1000)
  }

  /** A 16-bit mono PCM track at 8 kHz, a square wave of the given height (or a ramp). */
  private fun pcmTrack(file: File, durationInMicroseconds: Long, height: Int?): File {
    val sampleRate = 8000
    // Computed in Long before toInt: 1_000_000 µs × 8000 / 1_000_000 = 8000 samples, which is
    // 16000 bytes.
    val samples = (durationInMicroseconds * sampleRate / 1_000_000).toInt()
    val bytes = ByteArray(samples * 2)
    for (i in 0 until samples) {
      // The square wave flips sign every 40 samples, which is 100 Hz at 8 kHz. The ramp runs from
      // -10000 to 9900 in steps of 100 and repeats every 200 samples.
      val value = height?.let { if (i / 40 % 2 == 0) it else -it } ?: ((i % 200) * 100 - 10_000)
      // Little-endian: the low byte comes first, so 0x1000 is stored as 0x00, 0x10.
      bytes[2 * i] = value.toByte()
      bytes[2 * i + 1] = (value shr 8).toByte()
    }
    val sound = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, 1).apply {
      setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
      setLong(MediaFormat.KEY_DURATION, durationInMicroseconds)
    }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), sound, bytes)
    // Only creates an empty file at the path; the sample bytes live in the shadow, not on disk.
    file.createNewFile()
    return file
  }
}
