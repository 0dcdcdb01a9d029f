/*
 * Stores script values in ThreadCache under this class's name followed by the key, passing the
 * supplier to ThreadCache.get.
 */
package kd.fi.bcm.computing.bizabout.cach;

import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

/**
 * Values computed once per rule run.
 */
public class ScriptCache {

    public static Object getCacheOf(String key, Supplier<Object> supplier) {
        return ThreadCache.get(ScriptCache.class.getName() + key, supplier);
    }
}
