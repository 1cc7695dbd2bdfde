package com.rendador.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A bounded, thread-safe in-memory cache. Every put and every hit stamps the value with the
 * current time; a put that takes the map past its maximum drops the value used longest ago.
 */
public class MemoryCacheMap<K, V extends MemoryCacheObject> {

    private final int max;
    private final HashMap<K, V> map;
    private long lastStamp;

    public MemoryCacheMap(int max) {
        this.max = max;
        this.map = new HashMap<K, V>();
    }

    public synchronized V get(K key) {
        V value = map.get(key);
        if (value != null) {
            value.setTime(stamp());
        }
        return value;
    }

    public synchronized V put(K key, V value) {
        if (value != null) {
            value.setTime(stamp());
        }
        V old = map.put(key, value);
        while (map.size() > max) {
            removeOldest();
        }
        return old;
    }

    public synchronized V remove(K key) {
        return map.remove(key);
    }

    public synchronized boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public synchronized void clear() {
        map.clear();
    }

    /**
     * Stamps strictly increase, so two uses within the same millisecond still have an order.
     */
    private long stamp() {
        long now = System.currentTimeMillis();
        lastStamp = now > lastStamp ? now : lastStamp + 1;
        return lastStamp;
    }

    private void removeOldest() {
        K oldestKey = null;
        long oldest = Long.MAX_VALUE;
        for (Iterator<Map.Entry<K, V>> it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry<K, V> e = it.next();
            long t = e.getValue() == null ? Long.MIN_VALUE : e.getValue().getTime();
            if (oldestKey == null || t < oldest) {
                oldestKey = e.getKey();
                oldest = t;
            }
        }
        map.remove(oldestKey);
    }
}
