/*
 * A LinkedHashMap with String keys. Its kind is fixed at construction and sets two things: which
 * value class lookups accept, and how many entries stay before the eldest is evicted. Each query
 * method checks the types of its arguments first. On a mismatch it answers false, null or the
 * default instead of calling the underlying map. put is not overridden, so writes keep plain
 * LinkedHashMap behaviour.
 */
package app.core;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

/**
 * LinkedHashMap with String keys whose value type and size cap depend on kind. Kind 0 holds
 * Boolean, 1 holds Map, and others hold Pair.
 */
public final class BoundedLinkedMap extends LinkedHashMap {
    /**
     * Picks the value class and the size cap. Kinds 0 and 1 keep up to 400 entries; any other
     * value keeps 20 entries and expects Pair values.
     */
    public final int kind;

    /**
     * The first three arguments go straight to LinkedHashMap as initial capacity, load factor and
     * access order. Passing true for z makes get move entries to the end, so eviction drops the
     * least recently used entry rather than the oldest insert.
     */
    public BoundedLinkedMap(int i, float f, boolean z, int i2) {
        super(i, f, z);
        this.kind = i2;
    }

    @Override // java.util.AbstractMap, java.util.Map
    public final boolean containsKey(Object key) {
        // All three branches are identical, so any non-String key, including null, reports absent
        // whatever the kind.
        switch (this.kind) {
            case 0:
                return !(key instanceof String) ? false : super.containsKey((String) key);
            case 1:
                return !(key instanceof String) ? false : super.containsKey((String) key);
            default:
                return !(key instanceof String) ? false : super.containsKey((String) key);
        }
    }

    @Override // java.util.AbstractMap, java.util.Map
    public final boolean containsValue(Object value) {
        // A null value or one of the wrong class reports false without scanning entries, such as a
        // Map passed to a kind 0 map.
        switch (this.kind) {
            case 0:
                return !(value instanceof Boolean) ? false : super.containsValue((Boolean) value);
            case 1:
                return !(value instanceof Map) ? false : super.containsValue((Map) value);
            default:
                return !(value instanceof Pair) ? false : super.containsValue((Pair) value);
        }
    }

    @Override // java.util.HashMap, java.util.AbstractMap, java.util.Map
    public final Object get(Object key) {
        // A non-String key yields null, the same result as a missing key, so callers cannot tell
        // the two apart.
        switch (this.kind) {
            case 0:
                return !(key instanceof String) ? null : (Boolean) super.get((String) key);
            case 1:
                return !(key instanceof String) ? null : (Map) super.get((String) key);
            default:
                return !(key instanceof String) ? null : (Pair) super.get((String) key);
        }
    }

    @Override // java.util.HashMap, java.util.Map
    public final Object getOrDefault(Object key, Object defaultValue) {
        // A non-String key returns defaultValue untouched. For a String key, defaultValue is cast
        // to the kind's value class first, so a default of another class throws ClassCastException
        // even when the key is present.
        switch (this.kind) {
            case 0:
                return key instanceof String ? (Boolean) super.getOrDefault((String) key, (Boolean) defaultValue) : defaultValue;
            case 1:
                return key instanceof String ? (Map) super.getOrDefault((String) key, (Map) defaultValue) : defaultValue;
            default:
                return key instanceof String ? (Pair) super.getOrDefault((String) key, (Pair) defaultValue) : defaultValue;
        }
    }

    @Override // java.util.HashMap, java.util.AbstractMap, java.util.Map
    public final Object remove(Object key) {
        // The mapping is removed and returned only for String keys; any other key leaves the map
        // unchanged and returns null.
        switch (this.kind) {
            case 0:
                return !(key instanceof String) ? null : (Boolean) super.remove((String) key);
            case 1:
                return !(key instanceof String) ? null : (Map) super.remove((String) key);
            default:
                return !(key instanceof String) ? null : (Pair) super.remove((String) key);
        }
    }

    @Override // java.util.HashMap, java.util.Map
    public final boolean remove(Object key, Object value) {
        // Both key and value must match the kind's types, or false is returned with no change. The
        // inherited call then removes the entry only when the stored value equals value.
        switch (this.kind) {
            case 0:
                return key instanceof String ? value instanceof Boolean ? super.remove((String) key, (Boolean) value) : false : false;
            case 1:
                return key instanceof String ? value instanceof Map ? super.remove((String) key, (Map) value) : false : false;
            default:
                return key instanceof String ? value instanceof Pair ? super.remove((String) key, (Pair) value) : false : false;
        }
    }

    // Caps the map size, dropping the eldest entry once the limit is passed.
    @Override // java.util.LinkedHashMap
    public final boolean removeEldestEntry(Map.Entry entry) {
        // Called after each insertion. With a cap of 20, adding the 21st entry makes size() 21,
        // which is greater than 20, so the eldest entry is dropped and the size returns to 20.
        switch (this.kind) {
            case 0:
                return size() > 400;
            case 1:
                return size() > 400;
            default:
                return size() > 20;
        }
    }
}
