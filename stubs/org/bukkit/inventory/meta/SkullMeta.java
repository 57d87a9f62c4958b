// Stand-in for Paper's SkullMeta: a head's profile.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

public class SkullMeta extends ItemMeta implements Damageable {
    public void setPlayerProfile(PlayerProfile profile) { put("profile", copy(profile)); }

    public PlayerProfile getPlayerProfile() { return copy(get("profile")); }

    private static PlayerProfile copy(PlayerProfile profile) {
        if (profile == null) return null;
        PlayerProfile copy = new PlayerProfile(profile.getId(), profile.getName());
        profile.getProperties().forEach(copy::setProperty);
        return copy;
    }
}
