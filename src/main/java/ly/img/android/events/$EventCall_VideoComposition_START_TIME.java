package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoComposition_START_TIME implements
        EventCall {

    static {
        // This registers the shared instance under "VideoComposition.START_TIME" when the class
        // loads. The key must match the event name string that the accessors list.
        ImglyEventDispatcher.eventInterfaces.put("VideoComposition.START_TIME", new $EventCall_VideoComposition_START_TIME());
    }


    @Override
    public void call(EventSetInterface eventCall, boolean isRevert) {
        // When the read lock cannot be taken the event is skipped. The unlock in finally balances
        // only a lock that succeeded.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                // Entries are delivered in index order from 0 up to the first null. isRevert is
                // passed through unchanged, and each handler decides what to do with it.
                while ((object = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_VideoComposition_START_TIME(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface eventCall, boolean isRevert) {
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                while ((object = eventCall.get(i++)) != null) {
                    ((MainThread) eventCall).$callEvent_VideoComposition_START_TIME_MAIN_TREAD(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callOnWorkerThread(EventSetInterface eventCall, boolean isRevert) {
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                while ((object = eventCall.get(i++)) != null) {
                    ((WorkerThread) eventCall).$callEvent_VideoComposition_START_TIME_WORKER_THREAD(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * Each nested interface matches one dispatch mode. The set passed to each method must
     * implement the matching interface, or the cast fails.
     */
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
