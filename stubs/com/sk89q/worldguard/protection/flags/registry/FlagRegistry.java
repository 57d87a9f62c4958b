// Stand-in for WorldGuard's FlagRegistry: custom flags by name; a second flag of a name conflicts.
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;

import java.util.HashMap;
import java.util.Map;

public class FlagRegistry {
    private final Map<String, Flag<?>> flags = new HashMap<>();

    public void register(Flag<?> flag) {
        if (flags.putIfAbsent(flag.getName(), flag) != null) throw new FlagConflictException(flag.getName());
    }

    public Flag<?> get(String name) {
        return flags.get(name);
    }
}
