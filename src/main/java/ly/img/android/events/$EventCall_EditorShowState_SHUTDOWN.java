/*
 * Event call for "EditorShowState.SHUTDOWN", entered into ImglyEventDispatcher.eventInterfaces by
 * its static initializer. call, callInMainThread and callOnWorkerThread each walk the subscriber
 * set by index under its read lock. They invoke Synchrony, MainThread or WorkerThread on the set
 * once per subscriber, and nothing here posts work to another thread.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Dispatcher for "EditorShowState.SHUTDOWN"; it notifies every subscriber under the set's read lock.
 */
public class $EventCall_EditorShowState_SHUTDOWN implements EventCall {
    public static interface Synchrony<T> {
        void $callEvent_EditorShowState_SHUTDOWN(T target, boolean isRevert);
    }

    /**
     * Used only by callInMainThread; the name does not move work to the main thread by itself.
     */
    public static interface MainThread<T> {
        void $callEvent_EditorShowState_SHUTDOWN_MAIN_TREAD(T target, boolean isRevert);
    }

    public static interface WorkerThread<T> {
        void $callEvent_EditorShowState_SHUTDOWN_WORKER_THREAD(T target, boolean isRevert);
    }

    static {
        ImglyEventDispatcher.eventInterfaces.put("EditorShowState.SHUTDOWN", new $EventCall_EditorShowState_SHUTDOWN());
    }

    @Override
    public void call(EventSetInterface subs, boolean isRevert) {
        // A refused read lock means zero callbacks and no unlock.
        if (subs.readLock()) {
            try {
                int i = 0;
                Object sub;
                // With subscribers A and B, the set is called with A, then with B, and the loop
                // stops when get(2) returns null.
                while ((sub = subs.get(i++)) != null) {
                    ((Synchrony) subs).$callEvent_EditorShowState_SHUTDOWN(sub, isRevert);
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
                    ((MainThread) subs).$callEvent_EditorShowState_SHUTDOWN_MAIN_TREAD(sub, isRevert);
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
                    ((WorkerThread) subs).$callEvent_EditorShowState_SHUTDOWN_WORKER_THREAD(sub, isRevert);
                }
            } finally {
                // In finally, so an exception from a callback still releases the read lock before
                // it propagates.
                subs.readUnlock();
            }
        }
    }
}
