/*
 * Delivers the "VideoComposition.AUDIO_LEVEL" event through one instance that the static block
 * places in the dispatcher's map under that key. Each route locks the set for reading, feeds every
 * entry before the first null to the set's callback for that route along with the revert flag, and
 * unlocks in finally. If the lock is refused, nothing happens.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoComposition_AUDIO_LEVEL implements EventCall {
    public static interface Synchrony<T> {
        void $callEvent_VideoComposition_AUDIO_LEVEL(T target, boolean isRevert);
    }

    public static interface MainThread<T> {
        void $callEvent_VideoComposition_AUDIO_LEVEL_MAIN_TREAD(T target, boolean isRevert);
    }

    public static interface WorkerThread<T> {
        void $callEvent_VideoComposition_AUDIO_LEVEL_WORKER_THREAD(T target, boolean isRevert);
    }

    static {
        // The class has no fields, so the one instance registered here can serve every dispatch of
        // this event.
        ImglyEventDispatcher.eventInterfaces.put("VideoComposition.AUDIO_LEVEL", new $EventCall_VideoComposition_AUDIO_LEVEL());
    }

    @Override
    public void call(EventSetInterface subs, boolean isRevert) {
        if (subs.readLock()) {
            try {
                int i = 0;
                Object sub;
                while ((sub = subs.get(i++)) != null) {
                    ((Synchrony) subs).$callEvent_VideoComposition_AUDIO_LEVEL(sub, isRevert);
                }
            } finally {
                subs.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface subs, boolean isRevert) {
        // Nothing in the loop checks isRevert; it is forwarded unchanged to each callback.
        if (subs.readLock()) {
            try {
                int i = 0;
                Object sub;
                while ((sub = subs.get(i++)) != null) {
                    ((MainThread) subs).$callEvent_VideoComposition_AUDIO_LEVEL_MAIN_TREAD(sub, isRevert);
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
                Object sub;
                // Entries are read by index with i incremented after each get, so order follows
                // the set's indexing, and an empty set yields no callbacks.
                while ((sub = subs.get(i++)) != null) {
                    ((WorkerThread) subs).$callEvent_VideoComposition_AUDIO_LEVEL_WORKER_THREAD(sub, isRevert);
                }
            } finally {
                subs.readUnlock();
            }
        }
    }
}
