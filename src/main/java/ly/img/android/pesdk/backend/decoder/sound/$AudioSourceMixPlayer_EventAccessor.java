/*
 * Routes four synchronous events, mute state and the editor's resume, pause and shutdown, to
 * AudioSourceMixPlayer objects held in this set. A dispatcher walks the set and calls the matching
 * $callEvent method here, which forwards to a single player method. Both thread-bound name lists
 * are empty, and the class implements only Synchrony interfaces.
 */
package ly.img.android.pesdk.backend.decoder.sound;

import ly.img.android.events.$EventCall_EditorShowState_PAUSE;
import ly.img.android.events.$EventCall_EditorShowState_RESUME;
import ly.img.android.events.$EventCall_EditorShowState_SHUTDOWN;
import ly.img.android.events.$EventCall_TrimSettings_MUTE_STATE;

@SuppressWarnings("all")
@Deprecated
public class $AudioSourceMixPlayer_EventAccessor extends ly.img.android.pesdk.backend.model.state.manager.$EventSet implements
        $EventCall_TrimSettings_MUTE_STATE.Synchrony<ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayer>,
        $EventCall_EditorShowState_RESUME.Synchrony<ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayer>,
        $EventCall_EditorShowState_PAUSE.Synchrony<ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayer>,
        $EventCall_EditorShowState_SHUTDOWN.Synchrony<ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayer> {
    
    @Override
    public synchronized void add(Object rawObject) {
        // The cast rejects anything other than an AudioSourceMixPlayer with ClassCastException,
        // before the object reaches the set.
        ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayer object = (ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayer) rawObject;
        super.add(object);
    }

    /**
     * Each name here has a matching Synchrony interface and $callEvent method in this class; a
     * name without one would make a dispatcher's cast to that interface fail.
     */
    private static final String[] synchronyEventNames = new String[]{
            "TrimSettings.MUTE_STATE",
            "EditorShowState.RESUME",
            "EditorShowState.PAUSE",
            "EditorShowState.SHUTDOWN",
            };
    /**
     * Empty, so this set declares no handlers that run on the main thread or on a worker thread.
     */
    private static final String[] mainThreadEventNames = new String[]{
    };
    private static final String[] workerThreadEventNames = new String[]{
    };

    @Override
    public String[] getSynchronyEventNames() {
        return synchronyEventNames;
    }

    @Override
    public String[] getMainThreadEventNames() {
        return mainThreadEventNames;
    }

    @Override
    public String[] getWorkerThreadEventNames() {
        return workerThreadEventNames;
    }



/* Event Calls */


    @Override
    public void $callEvent_TrimSettings_MUTE_STATE(ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayer object, boolean isRevert) {
        // isRevert is ignored, so a reverted mute change also triggers onMuteChange.
        object.onMuteChange();
    }


    @Override
    public void $callEvent_EditorShowState_RESUME(ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayer object, boolean isRevert) {
        // Resume, pause and shutdown map one-to-one to onAppResume, onAppPause and onAppStop,
        // whether or not the event is a revert.
        object.onAppResume();
    }


    @Override
    public void $callEvent_EditorShowState_PAUSE(ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayer object, boolean isRevert) {
        object.onAppPause();
    }


    @Override
    public void $callEvent_EditorShowState_SHUTDOWN(ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayer object, boolean isRevert) {
        object.onAppStop();
    }


}
