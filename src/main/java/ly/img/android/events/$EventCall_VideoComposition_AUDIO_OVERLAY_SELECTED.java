package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoComposition_AUDIO_OVERLAY_SELECTED implements
        EventCall {

    static {
        // The static block runs once, when the class is loaded, and registers the one shared
        // instance under the key "VideoComposition.AUDIO_OVERLAY_SELECTED". Dispatch through that
        // key finds nothing until something loads this class.
        ImglyEventDispatcher.eventInterfaces.put("VideoComposition.AUDIO_OVERLAY_SELECTED", new $EventCall_VideoComposition_AUDIO_OVERLAY_SELECTED());
    }


    @Override
    public void call(EventSetInterface eventCall, boolean isRevert) {
        // When readLock returns false the event is dropped without delivery. The unlock in finally
        // runs only after a lock was actually taken.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                // The loop stops at the first null from get, so a set holding nothing calls no
                // listener. A null slot ends delivery for every entry after it.
                while ((object = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_VideoComposition_AUDIO_OVERLAY_SELECTED(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface eventCall, boolean isRevert) {
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                while ((object = eventCall.get(i++)) != null) {
                    ((MainThread) eventCall).$callEvent_VideoComposition_AUDIO_OVERLAY_SELECTED_MAIN_TREAD(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callOnWorkerThread(EventSetInterface eventCall, boolean isRevert) {
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                while ((object = eventCall.get(i++)) != null) {
                    ((WorkerThread) eventCall).$callEvent_VideoComposition_AUDIO_OVERLAY_SELECTED_WORKER_THREAD(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * An accessor implements the interface that matches its thread mode. The casts in call,
     * callInMainThread and callOnWorkerThread throw ClassCastException for any set that does not.
     */
    public interface Synchrony<T> {
        void $callEvent_VideoComposition_AUDIO_OVERLAY_SELECTED(T object, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_VideoComposition_AUDIO_OVERLAY_SELECTED_MAIN_TREAD(T object, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_VideoComposition_AUDIO_OVERLAY_SELECTED_WORKER_THREAD(T object, boolean isRevert);
    }

}
