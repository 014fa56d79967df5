/*
 * Carries the "VideoCompositionSettings.STATE_REVERTED" event from the dispatcher to a subscriber
 * set. The dispatcher finds it through the key added to its map at class initialization and picks
 * call, callInMainThread or callOnWorkerThread. None of them switch threads themselves: all three
 * perform the same locked, index-ordered walk and differ only in the callback invoked.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoCompositionSettings_STATE_REVERTED implements EventCall {
    public static interface Synchrony<T> {
        void $callEvent_VideoCompositionSettings_STATE_REVERTED(T target, boolean isRevert);
    }

    /**
     * Callback for the main-thread route; its target is one entry of the set and isRevert is
     * passed through unchanged.
     */
    public static interface MainThread<T> {
        void $callEvent_VideoCompositionSettings_STATE_REVERTED_MAIN_TREAD(T target, boolean isRevert);
    }

    public static interface WorkerThread<T> {
        void $callEvent_VideoCompositionSettings_STATE_REVERTED_WORKER_THREAD(T target, boolean isRevert);
    }

    static {
        ImglyEventDispatcher.eventInterfaces.put("VideoCompositionSettings.STATE_REVERTED", new $EventCall_VideoCompositionSettings_STATE_REVERTED());
    }

    @Override
    public void call(EventSetInterface subs, boolean isRevert) {
        if (subs.readLock()) {
            try {
                int i = 0;
                Object sub;
                while ((sub = subs.get(i++)) != null) {
                    ((Synchrony) subs).$callEvent_VideoCompositionSettings_STATE_REVERTED(sub, isRevert);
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
                    ((MainThread) subs).$callEvent_VideoCompositionSettings_STATE_REVERTED_MAIN_TREAD(sub, isRevert);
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
                // i is incremented after each read, so entries are visited as get(0), get(1) and
                // onward in order, and a null in the middle hides all entries after it.
                while ((sub = subs.get(i++)) != null) {
                    ((WorkerThread) subs).$callEvent_VideoCompositionSettings_STATE_REVERTED_WORKER_THREAD(sub, isRevert);
                }
            } finally {
                subs.readUnlock();
            }
        }
    }
}
