/*
 * A HashMap of Info values kept to at most eight entries by least-recently-used eviction. put and
 * get stamp the value with the current time, and trim removes the entries with the oldest stamps.
 * Every operation here holds the map's own lock.
 */
package com.rendador.info;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class InfoMap<K, V extends Info> extends HashMap<K, V> {
  private static final int INITIAL_MEMORY_CACHE = 8;
  /**
   * Each put trims to one below this before inserting, so the map holds at most this many entries
   * afterwards.
   */
  private static final int MAX_MEMORY_CACHE = 8;
  private static final Logger log = Logger.getRootLogger();
  
  private String tag = "";

  @Override
  public V put(K key, V value) {
    return put(key, value, true);
  }

  private V put(K key, V value, boolean toDisk) {
    V result = null;
    synchronized (this) {
      // value must not be null, since it is stamped before it is stored.
      value.setTime(System.currentTimeMillis());
      // With 8 entries, the oldest is removed, leaving 7, and the put brings the count back to 8.
      trim(MAX_MEMORY_CACHE - 1);
      result = super.put(key, value);
    }
    return result;
  }

  @Override
  public V get(Object key) {
    V result = null;
    synchronized (this) {
      result = super.get(key);
      boolean toDisk = false;
      if (result == null && toDisk) {
        if (result != null) {
          try {
            put((K)key, result, false);
          }
          catch (java.lang.ClassCastException e) {
            log.error(String.format("InfoMap<%s>.get: key type is %s", tag, key.getClass().getName()), e);
          }
        }
      }
      if (result != null) {
        // A read renews the stamp, so recently read entries are evicted last.
        result.setTime(System.currentTimeMillis());
      }
    }
    return result;
  }

  // removes the least recently used entries until at most count remain
  public void trim(int count) {
    synchronized (this) {
      // A negative count is treated as zero, which empties the map.
      if (count < 0) {
        count = 0;
      }
      // Each pass scans every key to find one victim, so trimming many entries costs time that
      // grows with the square of the size.
      while (size() > count) {
        K winner = null;
        long oldest = Long.MAX_VALUE;
        for (K elem : keySet()) {
          V value = super.get(elem);
          long time = value.getTime();
          // Strict less-than means that, among equal stamps, the first key met in iteration order
          // is removed.
          if (time < oldest) {
            oldest = time;
            winner = elem;
          }
        }
        if (winner != null) {
          remove(winner);
        }
      }
    }
  }

}
