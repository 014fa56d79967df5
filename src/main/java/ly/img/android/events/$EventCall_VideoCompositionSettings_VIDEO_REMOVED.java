/*
 * Fans the "VideoCompositionSettings.VIDEO_REMOVED" event out to the entries of a subscriber set.
 * The class registers itself with the dispatcher's map on initialization, and each of its three
 * routes performs one locked pass over the set. Entries are read by increasing index until a null,
 * and each is given to the set's callback for that route together with the unchanged revert flag.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoCompositionSettings_VIDEO_REMOVED implements EventCall {
    public static interface Synchrony<T> {
        void $callEvent_VideoCompositionSettings_VIDEO_REMOVED(T target, boolean isRevert);
    }

    public static interface MainThread<T> {
        void $callEvent_VideoCompositionSettings_VIDEO_REMOVED_MAIN_TREAD(T target, boolean isRevert);
    }

    public static interface WorkerThread<T> {
        void $callEvent_VideoCompositionSettings_VIDEO_REMOVED_WORKER_THREAD(T target, boolean isRevert);
    }

    static {
        // Registration is a side effect of class initialization, so this instance is not in the
        // map until the class is loaded.
        ImglyEventDispatcher.eventInterfaces.put("VideoCompositionSettings.VIDEO_REMOVED", new $EventCall_VideoCompositionSettings_VIDEO_REMOVED());
    }

    @Override
    public void call(EventSetInterface subs, boolean isRevert) {
        // Delivery happens only when readLock returns true; a false result leaves the set
        // untouched.
        if (subs.readLock()) {
            try {
                int i = 0;
                Object sub;
                while ((sub = subs.get(i++)) != null) {
                    ((Synchrony) subs).$callEvent_VideoCompositionSettings_VIDEO_REMOVED(sub, isRevert);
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
                    ((MainThread) subs).$callEvent_VideoCompositionSettings_VIDEO_REMOVED_MAIN_TREAD(sub, isRevert);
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
                // The null check is the only stopping rule and no size is read, so the walk ends
                // only when the set returns null past its last entry.
                while ((sub = subs.get(i++)) != null) {
                    ((WorkerThread) subs).$callEvent_VideoCompositionSettings_VIDEO_REMOVED_WORKER_THREAD(sub, isRevert);
                }
            } finally {
                subs.readUnlock();
            }
        }
    }
}
