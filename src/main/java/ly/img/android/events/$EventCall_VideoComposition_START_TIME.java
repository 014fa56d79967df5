/*
 * Registers one dispatcher for the "VideoComposition.START_TIME" event and fans it out to the
 * subscribers in an EventSetInterface. Each of the synchronous, main-thread and worker-thread
 * methods takes the read lock, walks the set by index until get returns null, and calls the
 * matching per-event method. That method is implemented by the set itself through the nested
 * interface for that mode.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoComposition_START_TIME implements
        EventCall {

    static {
        // Executed once, on class initialisation, which is when the "VideoComposition.START_TIME"
        // key first appears in the dispatcher's map.
        ImglyEventDispatcher.eventInterfaces.put("VideoComposition.START_TIME", new $EventCall_VideoComposition_START_TIME());
    }


    @Override
    public void call(EventSetInterface subs, boolean isRevert) {
        // A refused read lock skips the whole delivery, so a call can deliver nothing without any
        // error.
        if (subs.readLock()) {
            try {
                int i = 0;
                Object object;
                while ((object = subs.get(i++)) != null) {
                    ((Synchrony) subs).$callEvent_VideoComposition_START_TIME(object, isRevert);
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
                Object object;
                // Same walk as in call, but the set is cast to MainThread; a set lacking that
                // interface fails here with ClassCastException.
                while ((object = subs.get(i++)) != null) {
                    ((MainThread) subs).$callEvent_VideoComposition_START_TIME_MAIN_TREAD(object, isRevert);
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
                Object object;
                while ((object = subs.get(i++)) != null) {
                    ((WorkerThread) subs).$callEvent_VideoComposition_START_TIME_WORKER_THREAD(object, isRevert);
                }
            } finally {
                subs.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_VideoComposition_START_TIME(T object, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_VideoComposition_START_TIME_MAIN_TREAD(T object, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_VideoComposition_START_TIME_WORKER_THREAD(T object, boolean isRevert);
    }

}
