// Stand-in for Paper's PlayerProfile: a profile with properties.
package com.destroystokyo.paper.profile;

import java.util.*;

/**
 * A class with a public constructor; Paper's PlayerProfile is an interface from
 * Bukkit.createProfile.
 */
public class PlayerProfile {
    private final UUID id;
    private final String name;
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }

    public String getName() { return name; }

    // Replaces the property of that name
    public void setProperty(ProfileProperty property) { properties.put(property.getName(), property); }

    public Set<ProfileProperty> getProperties() { return Set.copyOf(properties.values()); }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlayerProfile p && Objects.equals(p.id, id) && Objects.equals(p.name, name)
                && p.properties.equals(properties);
    }

    @Override
    public int hashCode() { return Objects.hash(id, name, properties); }
}
