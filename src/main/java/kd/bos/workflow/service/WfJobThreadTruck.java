/*
 * Holds values per thread, so what one thread puts is invisible to all others and has to be read,
 * and removed, on the thread that put it.
 */
package kd.bos.workflow.service;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前线程携带的值，按 key 保存
 */
public class WfJobThreadTruck {

    /**
     * Each thread's map is made on its first use; only remove drops a key, nothing here clears the
     * map.
     */
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    /**
     * True even for a key held with a null value, a case that get alone cannot tell apart from an
     * absent key.
     */
    public static boolean exists(String key) {
        return VALUES.get().containsKey(key);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }
}
