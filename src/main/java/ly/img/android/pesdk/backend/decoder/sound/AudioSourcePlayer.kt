package ly.img.android.pesdk.backend.decoder.sound

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.support.annotation.RequiresApi
import java.util.concurrent.locks.ReentrantLock
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.kotlin_extension.AtomicSleep
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

/**
 * A [AudioSourcePlayer] can play a [AudioSource] on a thread.
 *
 * @param shouldPlay Start with playing the [AudioSource]
 */
@Suppress("DEPRECATION")
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
class AudioSourcePlayer(shouldPlay: Boolean = true) {
    var audioSource: AudioSource? = null
        set(value) {
            // A copy is made through AudioSource.create, and the seek position is reset to 0 so
            // the decoder thread starts the new source from its beginning.
            field = value?.let { AudioSource.create(it) }
            this.seekTime = 0
            updateShouldDecodeAndPlay()
        }

    private var appIsInForeground = true
        set(value) {
            field = value
            updateShouldDecodeAndPlay()
        }

    var isPlaying = false
        private set(value) {
            field = value
            updateShouldDecodeAndPlay()
        }

    /**
     * Compares its PCM data's source with the current audioSource. The old data is released
     * through onDestroy.
     */
    private val pcmPart = SingletonReference(
        onValidate = { it?.source != audioSource },
        onDestroy = { it?.release() },
        onCreate = { audioSource?.let { PCMAudioData(it) } }
    )
    /**
     * Fair lock guarding the start of the decoder thread
     */
    private val startLock = ReentrantLock(true)
    /**
     * This is only a starting value. The init block calls play, which recomputes it from
     * isPlaying.
     */
    private var doDecodeAndPlay = AtomicSleep(appIsInForeground && shouldPlay && audioSource != null)
    /**
     * The first frame to play
     */
    @Volatile
    private var seekTime = -1L

    /**
     * A Runnable with all of the logic used to decode and play the [AudioSource]
     */
    private val audioDecoderRunnable: TerminableLoop.() -> Unit = {
        val track = AudioTrack(
            AudioManager.STREAM_MUSIC,
            SAMPLE_RATE,
            if (CHANNEL_COUNT == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize,
            AudioTrack.MODE_STREAM
        )

        while (isAlive) {

            // Blocks here while the app is in the background, paused, or has no source. onDestroy
            // sets this true so a waiting thread can reach its isAlive check and end.
            doDecodeAndPlay.waitUntilTrue()
            if (appIsInForeground && isPlaying) {
                // Make sure the track is running
                if (track.playState != AudioTrack.PLAYSTATE_PLAYING) track.play()

                var time = currentGlobalTimeNanoseconds
                // A non-negative seekTime is a one-shot request: it overrides the running time
                // once, then -1 marks it as consumed.
                if (seekTime >= 0) {
                    time = seekTime
                    seekTime = -1L
                }
                currentGlobalTimeNanoseconds = playAudioAt(track, time)
            }

            synchronized(pauseLock) {
                // Waits at most one second, so a missed notify only delays the next pass.
                if (isAlive && sleepEnacted) {
                    try {
                        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
                        (pauseLock as java.lang.Object).wait(1000)
                    } catch (ignore: InterruptedException) {
                    }
                }
            }
        }
        track.flush()
        track.release()
    }

    /**
     * This is the Thread which constantly trying to render the next audio buffer.
     */
    private var decoderThread = SingletonReference(
        onDestroy = {
            doDecodeAndPlay.set(true)
            it.terminateSync(true)
        },
        onCreate = {
            TerminableThread("audio mix decoder", audioDecoderRunnable).apply {
                start()
            }
        })

    private var currentGlobalTimeNanoseconds = 0L

    init {
        if (shouldPlay) {
            play()
        }
    }

    /**
     * This calculates if the player should be [doDecodeAndPlay]
     */
    private fun updateShouldDecodeAndPlay() {
        doDecodeAndPlay.set(appIsInForeground && isPlaying && audioSource != null)
    }

    /**
     * Reads the next decoded audio data directly into the AudioTrack.
     *
     * @param audioTrack Android audio track to write in
     * @param globalTimeInNanoseconds The time in nanoseconds to render next
     * @return The next time in nanoseconds or -1 if there is no audio data
     */
    private fun playAudioAt(audioTrack: AudioTrack, globalTimeInNanoseconds: Long = Long.MAX_VALUE): Long {
        return try {
            // bufferSize is in bytes and each 16-bit sample takes two bytes, so the buffer holds
            // half as many shorts.
            val sourceSampleBuffer = ShortArray(bufferSize / 2)
            val pcmPart = pcmPart.value

            val newGlobalPresentationTime: Long
            if (pcmPart != null) {
                // A time past the source duration restarts at 0, which is what makes playback
                // loop.
                val time = if (globalTimeInNanoseconds > pcmPart.source.durationInNanoseconds) {
                    0L
                } else {
                    globalTimeInNanoseconds
                }

                newGlobalPresentationTime = pcmPart.readData(sourceSampleBuffer, time, SAMPLE_RATE, CHANNEL_COUNT)
            } else {
                // With no PCM data the buffer stays all zeros, so silence is still written and the
                // thread keeps its pace. The -1 result is stored as the current time.
                newGlobalPresentationTime = -1L
            }

            // Stream the filled buffer.
            audioTrack.write(sourceSampleBuffer, 0, sourceSampleBuffer.size)

            // Return the next time to play
            newGlobalPresentationTime
        } catch (e: Exception) {
            // On failure the current time is returned unchanged, so the next loop pass retries the
            // same position.
            e.printStackTrace()
            // Return the current global time
            currentGlobalTimeNanoseconds
        }
    }

    /**
     * Start playing the [AudioSource].
     * The audioSource will loop.
     */
    fun play() {
        // Set before the thread starts so that its first wait already sees the playing state.
        isPlaying = true
        // Ensures that concurrent play calls start only one decoder thread.
        startLock.lock()
        try {
            // Start the thread
            decoderThread.value
        } finally {
            startLock.unlock()
        }
    }

    /**
     * Pause the audio playback
     */
    fun pause() {
        isPlaying = false
    }

    /**
     * Stop the audio playback and destroy all resources.
     * This will be done on its own thread to avoid blocking the call
     */
    fun stop() {
        // A new thread to stop this because this may take sometime and will free resources
        Thread() {
            // Clearing isPlaying first keeps the loop from writing more audio while the thread is
            // being terminated. The source is released only after the thread has stopped using it.
            isPlaying = false
            decoderThread.forceDestroy()
            pcmPart.forceDestroy()
            audioSource?.release()
        }.start()
    }

    /**
     * Used to call from the App when the application go to the foreground
     */
    fun onAppResume() {
        appIsInForeground = true
    }

    /**
     * Used to call from the App when the application go to the background
     */
    fun onAppPause() {
        appIsInForeground = false
    }

    /**
     * Used to call from the App when the application close
     */
    fun onAppStop() {
        stop()
    }

    companion object {
        const val SAMPLE_RATE = 48000
        const val CHANNEL_COUNT = 2
        /**
         * The minimum size is queried for mono and doubled to hold data for the two stereo
         * channels.
         */
        private val bufferSize = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            ) * 2  // mind that we have to mul the buffer to get some data
        @Suppress("unused")
        private val bufferTime = PCMAudioData.bufferTimeInNanoseconds(bufferSize, SAMPLE_RATE, CHANNEL_COUNT)
    }
}
