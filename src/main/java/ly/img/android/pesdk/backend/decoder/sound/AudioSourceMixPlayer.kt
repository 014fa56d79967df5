package ly.img.android.pesdk.backend.decoder.sound

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** Plays the composition's mixed sound on an AudioTrack thread. SKELETON: owner media. */
class AudioSourceMixPlayer(stateHandler: StateHandler) {
  val isPlaying: Boolean
    get() = TODO()

  fun play(): Unit = TODO()
  fun pause(): Unit = TODO()
  fun stop(): Unit = TODO()
  fun seek(timeInNanoseconds: Long): Unit = TODO()
  fun release(): Unit = TODO()
  fun onMuteChange(): Unit = TODO()
  fun onAppResume(): Unit = TODO()
  fun onAppPause(): Unit = TODO()
  fun onAppStop(): Unit = TODO()
}
