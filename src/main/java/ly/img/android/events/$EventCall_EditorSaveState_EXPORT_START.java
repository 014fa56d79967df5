/*
 * Holds the dispatch code for "EditorSaveState.EXPORT_START" and adds an instance to
 * ImglyEventDispatcher.eventInterfaces when the class initializes. Each entry point locks the set
 * for reading and walks it by index. It calls back into the set once per subscriber, through
 * Synchrony, MainThread or WorkerThread, on whatever thread the caller uses.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Dispatcher for "EditorSaveState.EXPORT_START"; it notifies every subscriber under the set's read lock.
 */
public class $EventCall_EditorSaveState_EXPORT_START implements EventCall {
    public static interface Synchrony<T> {
        void $callEvent_EditorSaveState_EXPORT_START(T target, boolean isRevert);
    }

    public static interface MainThread<T> {
        void $callEvent_EditorSaveState_EXPORT_START_MAIN_TREAD(T target, boolean isRevert);
    }

    public static interface WorkerThread<T> {
        void $callEvent_EditorSaveState_EXPORT_START_WORKER_THREAD(T target, boolean isRevert);
    }

    static {
        // Executed by the static initializer, once per class loader that initializes this class.
        ImglyEventDispatcher.eventInterfaces.put("EditorSaveState.EXPORT_START", new $EventCall_EditorSaveState_EXPORT_START());
    }

    @Override
    public void call(EventSetInterface subs, boolean isRevert) {
        if (subs.readLock()) {
            try {
                int i = 0;
                Object sub;
                while ((sub = subs.get(i++)) != null) {
                    ((Synchrony) subs).$callEvent_EditorSaveState_EXPORT_START(sub, isRevert);
                }
            } finally {
                subs.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface subs, boolean isRevert) {
        // The lock is released below only when this returns true.
        if (subs.readLock()) {
            try {
                int i = 0;
                Object sub;
                // An empty set ends at get(0). subs must implement MainThread, otherwise the cast
                // throws ClassCastException before any callback has run.
                while ((sub = subs.get(i++)) != null) {
                    ((MainThread) subs).$callEvent_EditorSaveState_EXPORT_START_MAIN_TREAD(sub, isRevert);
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
                    ((WorkerThread) subs).$callEvent_EditorSaveState_EXPORT_START_WORKER_THREAD(sub, isRevert);
                }
            } finally {
                // finally keeps the read lock from staying held if a WorkerThread callback throws.
                subs.readUnlock();
            }
        }
    }
}
