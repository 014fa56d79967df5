/*
 * Registers one dispatcher for "VideoComposition.STATE_REVERTED" and delivers that event to each
 * subscriber in an EventSetInterface. Each delivery method holds the read lock while it reads
 * entries by rising index until get returns null. It hands each entry, with the isRevert flag, to
 * the set's own handler for the chosen thread mode, declared by the nested interfaces.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoComposition_STATE_REVERTED implements
        EventCall {

    static {
        // Performed once, as the class is initialised, so this dispatcher is only reachable
        // through the map from then on.
        ImglyEventDispatcher.eventInterfaces.put("VideoComposition.STATE_REVERTED", new $EventCall_VideoComposition_STATE_REVERTED());
    }


    @Override
    public void call(EventSetInterface subs, boolean isRevert) {
        if (subs.readLock()) {
            try {
                int i = 0;
                Object object;
                // The loop relies on get returning null past the last entry; isRevert is passed
                // through unchanged to every subscriber.
                while ((object = subs.get(i++)) != null) {
                    ((Synchrony) subs).$callEvent_VideoComposition_STATE_REVERTED(object, isRevert);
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
                while ((object = subs.get(i++)) != null) {
                    ((MainThread) subs).$callEvent_VideoComposition_STATE_REVERTED_MAIN_TREAD(object, isRevert);
                }
            } finally {
                // Unlocking in finally keeps the lock balanced even if a main-thread handler
                // throws partway through the set.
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
                // Casting to WorkerThread requires the set to implement that interface for this
                // event, or ClassCastException is thrown.
                while ((object = subs.get(i++)) != null) {
                    ((WorkerThread) subs).$callEvent_VideoComposition_STATE_REVERTED_WORKER_THREAD(object, isRevert);
                }
            } finally {
                subs.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_VideoComposition_STATE_REVERTED(T object, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_VideoComposition_STATE_REVERTED_MAIN_TREAD(T object, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_VideoComposition_STATE_REVERTED_WORKER_THREAD(T object, boolean isRevert);
    }

}
