package ly.img.android.pesdk.backend.model.state.manager;

import java.util.Set;

import ly.img.android.pesdk.backend.model.EventSetInterface;

/**
 * Base of the generated $..._EventAccessor classes: holds the listeners of one class.
 * SKELETON: owner events-core.
 */
public abstract class $EventSet implements EventSetInterface {

    /** The event names already dispatched on the StateHandler, so add can replay them. */
    protected Set<String> initStates;

    public synchronized void add(Object object) {
        throw new UnsupportedOperationException("TODO");
    }

    public abstract String[] getSynchronyEventNames();

    public abstract String[] getMainThreadEventNames();

    public abstract String[] getWorkerThreadEventNames();

    public <T> T getStateModel(Class<T> stateClass) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public boolean readLock() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public Object get(int index) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void readUnlock() {
        throw new UnsupportedOperationException("TODO");
    }
}
