/*
 * Keeps a set of listeners as keys of a ConcurrentHashMap whose values are always 1, and ignores
 * null and duplicate entries. The concurrent map lets subclasses iterate while listeners are added
 * or removed.
 */
package ai.dordevik.anurasdk.core.internal.listeners;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ListenerModel<T> {

    protected Map<T, Integer> listenerMap;

    @SuppressWarnings("unchecked")
    public ListenerModel() {
        // addListener skips the single null element, so this constructor starts with no listeners.
        this((T[]) new Object[]{null});
    }

    @SafeVarargs
    public ListenerModel(T ... listeners) {
        this.listenerMap = new ConcurrentHashMap<>();
        if (listeners != null) {
            for (T t :
                    listeners) {
                addListener(t);
            }
        }
    }

    public void addListener(T listener) {
        if (listener == null) {
            return;
        }
        if (listenerMap.containsKey(listener)) {
            return;
        }
        listenerMap.put(listener, 1);
    }

    public void removeAllListeners() {
        listenerMap.clear();
    }

    public boolean removeListener(T listener) {
        return listenerMap.remove(listener) != null;
    }
}
