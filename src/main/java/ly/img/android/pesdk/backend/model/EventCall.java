package ly.img.android.pesdk.backend.model;

/**
 * Delivers one event to every listener of an event set, in one of the three thread modes.
 */
public interface EventCall {
    /**
     * Delivers on the calling thread.
     */
    void call(EventSetInterface eventSet, boolean isRevert);

    /**
     * Delivers on the main thread.
     */
    void callInMainThread(EventSetInterface eventSet, boolean isRevert);

    /**
     * Delivers on a worker thread.
     */
    void callOnWorkerThread(EventSetInterface eventSet, boolean isRevert);
}
