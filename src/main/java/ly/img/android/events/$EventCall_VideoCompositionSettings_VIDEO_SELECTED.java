/*
 * Delivers the "VideoCompositionSettings.VIDEO_SELECTED" event. One instance is stored in the
 * dispatcher's map under that key when the class initializes, and the dispatcher then calls
 * whichever of the three routes fits. Each route holds the set's read lock while it hands every
 * entry before the first null, with the revert flag, to the set's own callback.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoCompositionSettings_VIDEO_SELECTED implements EventCall {
    public static interface Synchrony<T> {
        void $callEvent_VideoCompositionSettings_VIDEO_SELECTED(T target, boolean isRevert);
    }

    public static interface MainThread<T> {
        void $callEvent_VideoCompositionSettings_VIDEO_SELECTED_MAIN_TREAD(T target, boolean isRevert);
    }

    /**
     * Callback for the worker-thread route; the set receives each entry as target and the flag as
     * given.
     */
    public static interface WorkerThread<T> {
        void $callEvent_VideoCompositionSettings_VIDEO_SELECTED_WORKER_THREAD(T target, boolean isRevert);
    }

    static {
        ImglyEventDispatcher.eventInterfaces.put("VideoCompositionSettings.VIDEO_SELECTED", new $EventCall_VideoCompositionSettings_VIDEO_SELECTED());
    }

    @Override
    public void call(EventSetInterface subs, boolean isRevert) {
        if (subs.readLock()) {
            try {
                int i = 0;
                Object sub;
                // For a set holding one entry, get(0) produces a callback, then get(1) is null and
                // the loop ends.
                while ((sub = subs.get(i++)) != null) {
                    ((Synchrony) subs).$callEvent_VideoCompositionSettings_VIDEO_SELECTED(sub, isRevert);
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
                    ((MainThread) subs).$callEvent_VideoCompositionSettings_VIDEO_SELECTED_MAIN_TREAD(sub, isRevert);
                }
            } finally {
                // finally keeps the lock balanced when a callback throws, and the exception still
                // propagates to the caller.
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
                    ((WorkerThread) subs).$callEvent_VideoCompositionSettings_VIDEO_SELECTED_WORKER_THREAD(sub, isRevert);
                }
            } finally {
                subs.readUnlock();
            }
        }
    }
}
