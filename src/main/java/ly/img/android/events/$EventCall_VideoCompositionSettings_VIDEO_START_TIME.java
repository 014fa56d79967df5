/*
 * Sends the "VideoCompositionSettings.VIDEO_START_TIME" event to a subscriber set. Static
 * initialization adds one instance to the dispatcher's map, and its three routes share one
 * pattern. Each takes the read lock or does nothing, reads entries at index 0, 1, 2 and onward
 * until a null, calls the set's route-specific callback for each, and releases the lock in
 * finally.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoCompositionSettings_VIDEO_START_TIME implements EventCall {
    /**
     * Synchronous callback used by call; the set must implement it or the first callback throws
     * ClassCastException.
     */
    public static interface Synchrony<T> {
        void $callEvent_VideoCompositionSettings_VIDEO_START_TIME(T target, boolean isRevert);
    }

    public static interface MainThread<T> {
        void $callEvent_VideoCompositionSettings_VIDEO_START_TIME_MAIN_TREAD(T target, boolean isRevert);
    }

    public static interface WorkerThread<T> {
        void $callEvent_VideoCompositionSettings_VIDEO_START_TIME_WORKER_THREAD(T target, boolean isRevert);
    }

    static {
        ImglyEventDispatcher.eventInterfaces.put("VideoCompositionSettings.VIDEO_START_TIME", new $EventCall_VideoCompositionSettings_VIDEO_START_TIME());
    }

    @Override
    public void call(EventSetInterface subs, boolean isRevert) {
        if (subs.readLock()) {
            try {
                int i = 0;
                Object sub;
                while ((sub = subs.get(i++)) != null) {
                    ((Synchrony) subs).$callEvent_VideoCompositionSettings_VIDEO_START_TIME(sub, isRevert);
                }
            } finally {
                subs.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface subs, boolean isRevert) {
        // Same locked walk as call; only the interface cast and method differ, so it runs on
        // whatever thread calls it.
        if (subs.readLock()) {
            try {
                int i = 0;
                Object sub;
                while ((sub = subs.get(i++)) != null) {
                    ((MainThread) subs).$callEvent_VideoCompositionSettings_VIDEO_START_TIME_MAIN_TREAD(sub, isRevert);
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
                while ((sub = subs.get(i++)) != null) {
                    ((WorkerThread) subs).$callEvent_VideoCompositionSettings_VIDEO_START_TIME_WORKER_THREAD(sub, isRevert);
                }
            } finally {
                // Paired with the readLock at the top of this method and reached on every exit
                // from the try.
                subs.readUnlock();
            }
        }
    }
}
