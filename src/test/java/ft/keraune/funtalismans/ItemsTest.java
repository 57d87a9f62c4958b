/*
 * Builds talisman items on a test server and checks the resulting item meta. It covers name, lore,
 * glint, enchantments, attribute modifiers, flags, model data, durability and persistent data
 * tags. It also covers the meta specific to leather armour, heads, fireworks, horns and books. A
 * second test covers how default attributes combine with defined ones, how durability becomes
 * damage, and what invalid flags and materials do.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.*;
import static org.bukkit.attribute.Attribute.*;
import static org.bukkit.persistence.PersistentDataType.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.*;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.*;
import org.bukkit.inventory.meta.trim.*;
import org.bukkit.persistence.PersistentDataContainer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemsTest {
    @TempDir Path dir;
    TestServer s;

    @AfterEach void stop() { s.server.shutdown(); }

    /**
     * Serialises text with & colour codes, so expectations can be written as plain strings like
     * &5Epic.
     */
    static String t(Component c) {
        return LegacyComponentSerializer.legacyAmpersand().serialize(c);
    }

    /**
     * The amounts of every modifier on one attribute, in the order the meta returns them.
     */
    static List<Double> amounts(ItemMeta m, Attribute a) {
        return m.getAttributeModifiers().get(a).stream().map(AttributeModifier::getAmount).toList();
    }

    ItemMeta meta(String id) {
        return s.item(id).getItemMeta();
    }

    @Test
    void job4_itemHasEveryLookAndTag() {
        s = new TestServer(dir).start();
        ItemMeta m = meta("tal-krush");
        assertEquals("&5Talisman of the Crusher", t(m.displayName()));
        // The lore is the description line, then the slot line, then the rarity name in the
        // rarity's colour.
        assertEquals(List.of("&7Crushes whatever it hits.", "&8Main hand", "&5Epic"), m.lore().stream().map(ItemsTest::t).toList());
        assertEquals(true, m.getEnchantmentGlintOverride());
        assertEquals(Map.of(Enchantment.SHARPNESS, 3, Enchantment.UNBREAKING, 2), m.getEnchants());
        // The sword's default attack damage of 6 and the defined 4 are summed into one 10.0
        // modifier, while the default attack speed of -2.4 is kept.
        assertEquals(List.of(10.0), amounts(m, ATTACK_DAMAGE));
        assertEquals(List.of(-2.4), amounts(m, ATTACK_SPEED));
        assertEquals(Set.of(ItemFlag.HIDE_ATTRIBUTES), m.getItemFlags());
        assertEquals(1001, m.getCustomModelData());
        assertEquals(500, ((Damageable) m).getMaxDamage());
        PersistentDataContainer pdc = m.getPersistentDataContainer();
        assertEquals(5, pdc.get(new NamespacedKey(s.plugin, "power"), INTEGER));
        assertEquals("crusher", pdc.get(new NamespacedKey(s.plugin, "talisman_owner"), STRING));
        // The id tag names the definition, and the version tag carries the manager's current
        // reload version.
        assertEquals("tal-krush", pdc.get(s.plugin.getConfigManager().talismansKey(), STRING));
        assertEquals(s.manager().getCurrentReloadVersion(), pdc.get(s.manager().getReloadVersionKey(), INTEGER));
        assertTrue(s.current(s.item("tal-krush")));

        LeatherArmorMeta l = (LeatherArmorMeta) meta("tal-mraka");
        assertEquals(Color.fromRGB(0x1E1E2E), l.getColor());
        assertTrue(l.isUnbreakable() && l.isGlider());
        // disableEnchantGlow sets the override to false rather than leaving it unset.
        assertEquals(false, l.getEnchantmentGlintOverride());
        assertEquals(10, l.getDamage());
        assertEquals(new ArmorTrim(TrimMaterial.GOLD, TrimPattern.COAST), l.getTrim());
        assertEquals(List.of(6.0), amounts(l, ARMOR));
        assertEquals(List.of(0.1, 0.1), amounts(l, MAX_HEALTH));

        SkullMeta h = (SkullMeta) meta("sphere-ikara");
        String texture = s.manager().getTalisman("sphere-ikara").getNbt().get("texture").toString();
        // The head's texture comes from the nbt texture value and is stored as a textures profile
        // property.
        assertEquals(Set.of(new com.destroystokyo.paper.profile.ProfileProperty("textures", texture)), h.getPlayerProfile().getProperties());
        assertEquals(List.of("sphere_ikara"), h.getCustomModelDataComponent().getStrings());
        assertEquals(16, h.getMaxStackSize());

        FireworkMeta f = (FireworkMeta) meta("tal-vihrya");
        assertEquals(2, f.getPower());
        assertEquals(List.of(FireworkEffect.builder().with(FireworkEffect.Type.BALL_LARGE).withColor(Color.fromRGB(0xFF0000), Color.fromRGB(0xFFAA00))
                .withFade(Color.fromRGB(0xFFFF00)).flicker(true).trail(true).build()), f.getEffects());
        assertEquals(MusicInstrument.PONDER_GOAT_HORN, ((MusicInstrumentMeta) meta("tal-yarosti")).getInstrument());
        BookMeta b = (BookMeta) meta("sphere-erida");
        // Page two keeps its &0 colour code.
        assertEquals(List.of("Discord", "Erida", "&0The second page."), List.of(b.getTitle(), b.getAuthor(), t(b.pages().get(1))));
    }

    @Test
    void job4_defaultAttributesDurabilityAndBadParts() throws Exception {
        String attr = "attributes = [{ type = attack_damage, amount = 4, slot = mainhand }]";
        s = new TestServer(dir).file("talismans.conf", "a { material = DIAMOND_SWORD, " + attr + " }\n"
                + "b { material = DIAMOND_SWORD, ignoreKeepDefaultAttributesFeature = true, maxDurability = 100, durability = 40,"
                + " flags = [NOPE, HIDE_DYE], " + attr + " }\nc { material = NOPE }").start();
        // Without summing, the default 6.0 and the defined 4.0 stay separate modifiers. Item b
        // ignores defaults and has only 4.0.
        assertEquals(List.of(6.0, 4.0), amounts(meta("a"), ATTACK_DAMAGE));
        ItemMeta b = meta("b");
        assertEquals(List.of(4.0), amounts(b, ATTACK_DAMAGE));
        // maxDurability 100 with durability 40 gives damage 100 - 40 = 60.
        assertEquals(60, ((Damageable) b).getDamage());
        // The unknown flag NOPE is logged and skipped, while HIDE_DYE is kept.
        assertEquals(Set.of(ItemFlag.HIDE_DYE), b.getItemFlags());
        // An unknown material yields no item at all, along with a warning.
        assertNull(s.item("c"));
        assertTrue(s.console().contains("WARN [FunTalismans] Unknown material 'NOPE' for talisman c"));
        assertTrue(s.console().stream().anyMatch(x -> x.startsWith("WARN [FunTalismans] Failed to apply flag NOPE for talisman b")));
    }
}
