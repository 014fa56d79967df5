/*
 * Dispatches the "VideoCompositionSettings" event, registered under that key in the dispatcher's
 * shared map when the class is initialized. Each of the three routes holds the set's read lock for
 * the whole walk. It fetches entries by rising index and hands each one to the matching callback
 * method that the set itself implements.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoCompositionSettings implements EventCall {
    public static interface Synchrony<T> {
        void $callEvent_VideoCompositionSettings(T target, boolean isRevert);
    }

    public static interface MainThread<T> {
        void $callEvent_VideoCompositionSettings_MAIN_TREAD(T target, boolean isRevert);
    }

    public static interface WorkerThread<T> {
        void $callEvent_VideoCompositionSettings_WORKER_THREAD(T target, boolean isRevert);
    }

    static {
        // This is a static block, so the map gains this entry only once the class is loaded, and
        // it runs once per class initialization.
        ImglyEventDispatcher.eventInterfaces.put("VideoCompositionSettings", new $EventCall_VideoCompositionSettings());
    }

    @Override
    public void call(EventSetInterface subs, boolean isRevert) {
        if (subs.readLock()) {
            try {
                int i = 0;
                Object sub;
                while ((sub = subs.get(i++)) != null) {
                    ((Synchrony) subs).$callEvent_VideoCompositionSettings(sub, isRevert);
                }
            } finally {
                subs.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface subs, boolean isRevert) {
        // A false result means no lock is held, so the set is skipped and readUnlock is not
        // called.
        if (subs.readLock()) {
            try {
                int i = 0;
                Object sub;
                while ((sub = subs.get(i++)) != null) {
                    ((MainThread) subs).$callEvent_VideoCompositionSettings_MAIN_TREAD(sub, isRevert);
                }
            } finally {
                // Released in finally so a callback that throws still frees the lock.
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
                    ((WorkerThread) subs).$callEvent_VideoCompositionSettings_WORKER_THREAD(sub, isRevert);
                }
            } finally {
                subs.readUnlock();
            }
        }
    }
}
