package ft.keraune.funtalismans.items;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import ft.keraune.funtalismans.FunTalismans;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Sets a player head's texture from its base64 value.
 */
public final class SkullUtil {

    // One warning until the next reload, so a broken head does not flood the console
    private static boolean warned;

    private SkullUtil() {
    }

    /**
     * The profile id is derived from the texture, so the same texture always gives an equal head.
     */
    public static void applyTexture(FunTalismans plugin, SkullMeta meta, String texture) {
        try {
            PlayerProfile profile = Bukkit.createProfile(
                    UUID.nameUUIDFromBytes(texture.getBytes(StandardCharsets.UTF_8)), null);
            profile.setProperty(new ProfileProperty("textures", texture));
            meta.setPlayerProfile(profile);
        } catch (Exception e) {
            if (!warned) {
                warned = true;
                plugin.getLogger().warning("Could not apply a head texture: " + e.getMessage());
            }
        }
    }

    public static void resetWarning() {
        warned = false;
    }
}
