// Stand-in for Paper's PersistentDataContainer: keyed persistent values.
package org.bukkit.persistence;

import java.util.*;
import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // Only BOOLEAN is converted here; Paper converts every type through its toPrimitive
        // method. A null value is stored here, where Paper rejects it.
        Object primitive = type == PersistentDataType.BOOLEAN ? (Object) (byte) ((Boolean) value ? 1 : 0) : value;
        values.put(key, own(primitive));
    }

    // Null when missing; a value stored as another primitive type is an error, as in Paper
    @SuppressWarnings("unchecked")
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException(key + " does not hold a " + type.getPrimitiveType().getSimpleName());
        }
        return (C) (type == PersistentDataType.BOOLEAN ? (Object) ((Byte) value != 0) : own(value));
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    public boolean has(NamespacedKey key) { return values.containsKey(key); }

    public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }

    public void remove(NamespacedKey key) { values.remove(key); }

    public boolean isEmpty() { return values.isEmpty(); }

    // Stored values are never handed out, so a copy may share them
    private static Object own(Object value) {
        if (value instanceof byte[] a) return a.clone();
        if (value instanceof int[] a) return a.clone();
        if (value instanceof long[] a) return a.clone();
        if (value instanceof PersistentDataContainer c) {
            PersistentDataContainer copy = new PersistentDataContainer();
            copy.values.putAll(c.values);
            return copy;
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PersistentDataContainer c) || !c.values.keySet().equals(values.keySet())) return false;
        return values.keySet().stream().allMatch(k -> Objects.deepEquals(values.get(k), c.values.get(k)));
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            hash += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {e.getValue()});
        }
        return hash;
    }
}
