/*
 * Dispatches the "VideoCompositionSettings.VIDEO_LIST_CHANGED" event through one instance that the
 * static block stores in the dispatcher's map under that key. Each route asks the set for a read
 * lock and skips delivery if it is refused. Otherwise it walks the entries by index, casting the
 * set to the route's callback interface and calling it once per entry with the revert flag.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoCompositionSettings_VIDEO_LIST_CHANGED implements EventCall {
    /**
     * A subscriber set implements these nested interfaces to receive this event; each route casts
     * to exactly one of them.
     */
    public static interface Synchrony<T> {
        void $callEvent_VideoCompositionSettings_VIDEO_LIST_CHANGED(T target, boolean isRevert);
    }

    public static interface MainThread<T> {
        void $callEvent_VideoCompositionSettings_VIDEO_LIST_CHANGED_MAIN_TREAD(T target, boolean isRevert);
    }

    public static interface WorkerThread<T> {
        void $callEvent_VideoCompositionSettings_VIDEO_LIST_CHANGED_WORKER_THREAD(T target, boolean isRevert);
    }

    static {
        ImglyEventDispatcher.eventInterfaces.put("VideoCompositionSettings.VIDEO_LIST_CHANGED", new $EventCall_VideoCompositionSettings_VIDEO_LIST_CHANGED());
    }

    @Override
    public void call(EventSetInterface subs, boolean isRevert) {
        if (subs.readLock()) {
            try {
                int i = 0;
                Object sub;
                while ((sub = subs.get(i++)) != null) {
                    ((Synchrony) subs).$callEvent_VideoCompositionSettings_VIDEO_LIST_CHANGED(sub, isRevert);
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
                // The cast is of subs rather than sub, so the set must implement MainThread, while
                // each entry is only passed along as target.
                while ((sub = subs.get(i++)) != null) {
                    ((MainThread) subs).$callEvent_VideoCompositionSettings_VIDEO_LIST_CHANGED_MAIN_TREAD(sub, isRevert);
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
                    ((WorkerThread) subs).$callEvent_VideoCompositionSettings_VIDEO_LIST_CHANGED_WORKER_THREAD(sub, isRevert);
                }
            } finally {
                // Runs even if the loop throws, so a lock taken above is released before the
                // method exits.
                subs.readUnlock();
            }
        }
    }
}
