/*
 * Stand-in for the host platform's per-thread cache, which the platform clears when a request ends.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    /**
     * The cached value of the key, computed by the supplier on the first call of this thread.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> supplier) {
        Map<Object, Object> map = CACHE.get();
        if (!map.containsKey(key)) {
            map.put(key, supplier.get());
        }
        return (T) map.get(key);
    }

    /**
     * Drops what this thread has cached, as the platform does when a request ends.
     */
    public static void clear() {
        CACHE.get().clear();
    }
}
