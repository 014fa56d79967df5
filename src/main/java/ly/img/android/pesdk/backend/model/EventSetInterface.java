package ly.img.android.pesdk.backend.model;

/**
 * The listeners of one class, read under a lock while an event is delivered.
 */
public interface EventSetInterface {
    /** Takes the read lock; false when the set can not be read and the event is dropped. */
    boolean readLock();

    /** The listener at this index, or null past the end. */
    Object get(int index);

    /**
     * Must follow each readLock that returned true.
     */
    void readUnlock();
}
