package ly.img.android.pesdk.backend.model.state.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.img.android.pesdk.backend.model.EventCall;

/**
 * Event name to EventCall; filled by the static blocks of the ly.img.android.events.$EventCall_ classes.
 */
public class ImglyEventDispatcher {
    /**
     * Concurrent map: the static blocks fill it from whichever thread first dispatches an event.
     */
    public static final Map<String, EventCall> eventInterfaces = new ConcurrentHashMap<>();
}
