/*
 * Registers one dispatcher for the event key "VideoComposition.AUDIO_OVERLAY_SELECTED" and
 * delivers that event to each subscriber held in an EventSetInterface. Each of the three delivery
 * methods takes the set's read lock and walks its entries by index. It passes each entry to a
 * per-event method that the set itself implements through one of the nested interfaces, which one
 * depending on the thread mode.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoComposition_AUDIO_OVERLAY_SELECTED implements
        EventCall {

    static {
        // Runs once, when the class is initialised; until then the dispatcher's map has no entry
        // under this key.
        ImglyEventDispatcher.eventInterfaces.put("VideoComposition.AUDIO_OVERLAY_SELECTED", new $EventCall_VideoComposition_AUDIO_OVERLAY_SELECTED());
    }


    @Override
    public void call(EventSetInterface subs, boolean isRevert) {
        // If the read lock is not granted, no subscriber is called and the method returns without
        // doing anything.
        if (subs.readLock()) {
            try {
                int i = 0;
                Object object;
                // Iteration stops at the first null from get, so a null at index 0 means no calls.
                // The set must implement Synchrony, or the cast throws ClassCastException.
                while ((object = subs.get(i++)) != null) {
                    ((Synchrony) subs).$callEvent_VideoComposition_AUDIO_OVERLAY_SELECTED(object, isRevert);
                }
            } finally {
                // Released in finally, so an exception thrown by a subscriber's handler cannot
                // leave the read lock held.
                subs.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface subs, boolean isRevert) {
        if (subs.readLock()) {
            try {
                int i = 0;
                Object object;
                while ((object = subs.get(i++)) != null) {
                    ((MainThread) subs).$callEvent_VideoComposition_AUDIO_OVERLAY_SELECTED_MAIN_TREAD(object, isRevert);
                }
            } finally {
                subs.readUnlock();
            }
        }
    }

    @Override
    public void callOnWorkerThread(EventSetInterface subs, boolean isRevert) {
        if (subs.readLock()) {
            try {
                int i = 0;
                Object object;
                while ((object = subs.get(i++)) != null) {
                    ((WorkerThread) subs).$callEvent_VideoComposition_AUDIO_OVERLAY_SELECTED_WORKER_THREAD(object, isRevert);
                }
            } finally {
                subs.readUnlock();
            }
        }
    }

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
