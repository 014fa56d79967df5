/*
 * Routes the "VideoCompositionSettings.VIDEO_ADDED" event to each entry of a subscriber set up to
 * the first null. Loading the class puts one shared instance into the dispatcher's map. Each route
 * then brackets its walk with readLock and readUnlock and calls the set's own callback once per
 * entry, passing the entry and the revert flag.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoCompositionSettings_VIDEO_ADDED implements EventCall {
    public static interface Synchrony<T> {
        void $callEvent_VideoCompositionSettings_VIDEO_ADDED(T target, boolean isRevert);
    }

    public static interface MainThread<T> {
        void $callEvent_VideoCompositionSettings_VIDEO_ADDED_MAIN_TREAD(T target, boolean isRevert);
    }

    public static interface WorkerThread<T> {
        void $callEvent_VideoCompositionSettings_VIDEO_ADDED_WORKER_THREAD(T target, boolean isRevert);
    }

    static {
        ImglyEventDispatcher.eventInterfaces.put("VideoCompositionSettings.VIDEO_ADDED", new $EventCall_VideoCompositionSettings_VIDEO_ADDED());
    }

    /**
     * Synchronous route: callbacks run on the calling thread, in index order, before this method
     * returns.
     */
    @Override
    public void call(EventSetInterface subs, boolean isRevert) {
        if (subs.readLock()) {
            try {
                int i = 0;
                Object sub;
                while ((sub = subs.get(i++)) != null) {
                    ((Synchrony) subs).$callEvent_VideoCompositionSettings_VIDEO_ADDED(sub, isRevert);
                }
            } finally {
                subs.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface subs, boolean isRevert) {
        if (subs.readLock()) {
            try {
                int i = 0;
                Object sub;
                while ((sub = subs.get(i++)) != null) {
                    ((MainThread) subs).$callEvent_VideoCompositionSettings_VIDEO_ADDED_MAIN_TREAD(sub, isRevert);
                }
            } finally {
                // This unlock pairs only with a successful readLock above, and it runs on both
                // normal exit and a thrown callback.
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
                // With three entries the loop makes three callbacks and ends when get(3) returns
                // null, leaving i at 4.
                while ((sub = subs.get(i++)) != null) {
                    ((WorkerThread) subs).$callEvent_VideoCompositionSettings_VIDEO_ADDED_WORKER_THREAD(sub, isRevert);
                }
            } finally {
                subs.readUnlock();
            }
        }
    }
}
