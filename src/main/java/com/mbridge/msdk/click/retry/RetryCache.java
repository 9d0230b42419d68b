/*
 * Keeps pending retry entries keyed by URL in insertion order and caps them at the size given to
 * the constructor, dropping the oldest on overflow. Every method synchronizes on the cache, so
 * different threads can add, read and remove entries. getKeys hands out a copy for walking the
 * keys.
 */
package com.mbridge.msdk.click.retry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Entries waiting for a retry, by clean URL; past size entries, the oldest leaves first. */
public class RetryCache {
    private final LinkedHashMap<String, RetryEntry> entries;

    public RetryCache(final int size) {
        // The map keeps insertion order. Putting a key that is already present replaces its entry
        // but keeps its place, so that entry is still the first one dropped.
        entries = new LinkedHashMap<String, RetryEntry>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, RetryEntry> eldest) {
                // size() is the map's count and size is the constructor argument. With size 2,
                // putting a, b and c drops a.
                return size() > size;
            }
        };
    }

    public synchronized void put(String key, RetryEntry entry) {
        entries.put(key, entry);
    }

    public synchronized RetryEntry get(String key) {
        return entries.get(key);
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }

    /** A copy, so the caller may remove entries while it walks the keys. */
    public synchronized List<String> getKeys() {
        return new ArrayList<>(entries.keySet());
    }
}
