package ly.img.android.pesdk.backend.model.state.manager;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ly.img.android.pesdk.backend.model.EventSetInterface;

/**
 * Base of the generated $..._EventAccessor classes: holds the listeners of one class.
 */
public abstract class $EventSet implements EventSetInterface {

    /** The event names already dispatched on the StateHandler, so add can replay them. */
    protected Set<String> initStates;

    private StateHandler stateHandler;
    private final ArrayList<Object> listeners = new ArrayList<>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /** Called by the StateHandler before the first add. */
    void bind(StateHandler stateHandler, Set<String> initStates) {
        // Keeps the handler's own live set, so names dispatched later are seen too.
        this.stateHandler = stateHandler;
        this.initStates = initStates;
    }

    /**
     * The monitor orders add and remove; the write lock waits until no reader is between readLock
     * and readUnlock.
     */
    public synchronized void add(Object object) {
        lock.writeLock().lock();
        try {
            listeners.add(object);
        } finally {
            lock.writeLock().unlock();
        }
    }

    synchronized void remove(Object object) {
        lock.writeLock().lock();
        try {
            listeners.remove(object);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public abstract String[] getSynchronyEventNames();

    public abstract String[] getMainThreadEventNames();

    public abstract String[] getWorkerThreadEventNames();

    @SuppressWarnings("unchecked")
    public <T> T getStateModel(Class<T> stateClass) {
        // The cast through Class<?> only satisfies the generic bound; StateHandler.getStateModel
        // casts to the class it was asked for.
        return (T) stateHandler.getStateModel((Class<ImglyState>) (Class<?>) stateClass);
    }

    @Override
    public boolean readLock() {
        lock.readLock().lock();
        return true;
    }

    @Override
    public Object get(int index) {
        // Null past the end lets callers walk indices until null. Call only between readLock and
        // readUnlock.
        return index < listeners.size() ? listeners.get(index) : null;
    }

    @Override
    public void readUnlock() {
        lock.readLock().unlock();
    }
}
