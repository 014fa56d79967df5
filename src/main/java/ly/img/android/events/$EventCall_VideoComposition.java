/*
 * Delivers the "VideoComposition" event to a subscriber set by three routes that differ only in
 * which callback interface they use. Class initialization registers one instance in the
 * dispatcher's map under that key. Each route read-locks the set, walks its entries by index until
 * a null, and passes each entry with the revert flag to the set's own callback.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoComposition implements EventCall {
    /**
     * Implemented by the set, not by its entries: call casts subs to this type and passes each
     * entry as target, so a set lacking it throws ClassCastException on the first entry.
     */
    public static interface Synchrony<T> {
        void $callEvent_VideoComposition(T target, boolean isRevert);
    }

    public static interface MainThread<T> {
        void $callEvent_VideoComposition_MAIN_TREAD(T target, boolean isRevert);
    }

    public static interface WorkerThread<T> {
        void $callEvent_VideoComposition_WORKER_THREAD(T target, boolean isRevert);
    }

    static {
        ImglyEventDispatcher.eventInterfaces.put("VideoComposition", new $EventCall_VideoComposition());
    }

    @Override
    public void call(EventSetInterface subs, boolean isRevert) {
        if (subs.readLock()) {
            try {
                int i = 0;
                Object sub;
                // The first null ends the walk: entries A, B, null yield two callbacks and stop
                // after get(2), and an empty set yields none.
                while ((sub = subs.get(i++)) != null) {
                    ((Synchrony) subs).$callEvent_VideoComposition(sub, isRevert);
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
                    ((MainThread) subs).$callEvent_VideoComposition_MAIN_TREAD(sub, isRevert);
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
                    ((WorkerThread) subs).$callEvent_VideoComposition_WORKER_THREAD(sub, isRevert);
                }
            } finally {
                subs.readUnlock();
            }
        }
    }
}
