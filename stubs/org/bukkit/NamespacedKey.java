// Stand-in for Paper's NamespacedKey: "namespace:key" names.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    private NamespacedKey(String namespace, String key) {
        // No length is checked; Bukkit rejects a namespace and key of 256 or more characters
        // together.
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    // "key" or "ns:key"; an empty or missing namespace is the plug-in's (minecraft without one); null when invalid
    public static NamespacedKey fromString(String text, Plugin defaultNamespace) {
        String[] parts = text.split(":", -1);
        // Empty text gives null here; Bukkit's fromString throws IllegalArgumentException.
        if (parts.length > 2 || parts[parts.length - 1].isEmpty()) return null;
        String ns = parts.length == 2 && !parts[0].isEmpty() ? parts[0]
                : defaultNamespace == null ? "minecraft" : defaultNamespace.getName().toLowerCase(Locale.ROOT);
        try {
            return new NamespacedKey(ns, parts[parts.length - 1]);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getNamespace() { return namespace; }

    public String getKey() { return key; }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && namespace.equals(k.namespace) && key.equals(k.key);
    }

    @Override
    public int hashCode() { return Objects.hash(namespace, key); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
