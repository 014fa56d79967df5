package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoComposition_STATE_REVERTED implements
        EventCall {

    static {
        // This registers under "VideoComposition.STATE_REVERTED" when the class loads. No dispatch
        // can reach this event before the class is loaded.
        ImglyEventDispatcher.eventInterfaces.put("VideoComposition.STATE_REVERTED", new $EventCall_VideoComposition_STATE_REVERTED());
    }


    @Override
    public void call(EventSetInterface eventCall, boolean isRevert) {
        // When readLock fails the event is skipped for this set and no unlock is attempted.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                // Iteration ends at the first null entry. An empty set delivers nothing, and
                // entries after a null hole are never reached.
                while ((object = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_VideoComposition_STATE_REVERTED(object, isRevert);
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
                    ((MainThread) eventCall).$callEvent_VideoComposition_STATE_REVERTED_MAIN_TREAD(object, isRevert);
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
                    ((WorkerThread) eventCall).$callEvent_VideoComposition_STATE_REVERTED_WORKER_THREAD(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * The set passed in must implement the interface for its mode. Otherwise the cast inside call,
     * callInMainThread or callOnWorkerThread throws.
     */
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
