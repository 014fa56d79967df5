package ly.img.android.pesdk.backend.encoder.video

import ly.img.android.pesdk.backend.encoder.AudioCodec
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** Encodes the composition's mixed sound into the muxer. SKELETON: owner export. */
class CompositionAudioEncoder(
    stateHandler: StateHandler,
    muxer: NativeMediaMuxer,
    mediaCodec: AudioCodec,
    startAtNanosecond: Long,
    endAtNanosecond: Long
) {
  fun start(): Unit = TODO()
  fun decodeSource(timeInNanoseconds: Long): Unit = TODO()
  fun signalEndOfInputStream(): Unit = TODO()
  fun stop(): Unit = TODO()
}
