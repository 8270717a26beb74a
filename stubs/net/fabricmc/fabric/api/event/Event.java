// Stand-in for Fabric API (stubs/, see README): listeners registered for one event.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** What the stand-in client fires. */
    public List<T> listeners() {
        return listeners;
    }
}
