/*
 * Builds an ItemStack for a talisman in a fixed order: name, lore with the rarity line, glint,
 * enchantments, attributes, flags, model data, colour, durability, stack size and glider. It then
 * adds nbt as persistent data, the head texture, the type-specific data blocks, and finally the
 * plug-in's own tags. Optional parts run through apply, which logs a failure and carries on with
 * the rest. Text uses legacy & codes with italics off unless the text sets them. The builder reads
 * the rarity manager, the tag key from the config manager, and the talisman manager's reload
 * version and definition hash.
 */
package ft.keraune.funtalismans.items;

import com.google.common.collect.Multimap;
import com.typesafe.config.Config;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.api.TalismanAttribute;
import ft.keraune.funtalismans.api.TalismanEnchantment;
import ft.keraune.funtalismans.api.TalismanRarity;
import ft.keraune.funtalismans.manager.TalismanManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.MusicInstrument;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.MusicInstrumentMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Makes a talisman definition an item, tagged with its id, the reload version and the definition
 * hash. A part that cannot be applied is logged and left out; an unknown material gives null.
 */
public final class TalismanItemBuilder {

    private TalismanItemBuilder() {
    }

    public static ItemStack build(Talisman t, FunTalismans plugin) {
        Material material = Material.matchMaterial(t.getMaterial());
        // Air is rejected as well as unknown names, since an air stack has no meta to edit.
        if (material == null || material.isAir()) {
            plugin.getLogger().warning("Unknown material '" + t.getMaterial() + "' for talisman " + t.getId());
            return null;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        // With no name set, the material's own name stays.
        if (t.getName() != null) meta.displayName(text(t.getName()));
        List<Component> lore = new ArrayList<>();
        t.getLore().forEach(line -> lore.add(text(line)));
        // The rarity is shown as the last lore line, in its own colour
        TalismanRarity rarity = plugin.getRarityManager().getRarity(t.getRarityId());
        // The rarity's & colour code is prepended to its name before translation.
        if (rarity != null) lore.add(text(rarity.getColor() + rarity.getName()));
        // Lore is set only when there is at least one line, so an item with no lore and no rarity
        // gets none.
        if (!lore.isEmpty()) meta.lore(lore);

        if (t.isGlow()) meta.setEnchantmentGlintOverride(true);
        // This runs after the glow line, so when both are set the glint ends up forced off.
        if (t.isDisableEnchantGlow()) meta.setEnchantmentGlintOverride(false);
        if (t.isUnbreakable()) meta.setUnbreakable(true);
        for (TalismanEnchantment enchantment : t.getEnchantments()) {
            // true lifts the level restriction, so levels above the vanilla maximum are kept.
            meta.addEnchant(enchantment.getEnchantment(), enchantment.getLevel(), true);
        }
        applyAttributes(plugin, meta, material, t);
        for (String flag : t.getFlags()) {
            // An unknown flag name throws in valueOf, is logged by apply, and is skipped; the
            // other flags are still added.
            apply(plugin, t, "flag " + flag, () -> meta.addItemFlags(ItemFlag.valueOf(flag.toUpperCase(Locale.ROOT))));
        }

        Object modelData = t.getCustomModelData();
        // An Integer goes to the legacy custom model data. Any other value is stored as one string
        // in the component, for example 5L becomes ["5"].
        if (modelData instanceof Integer number) {
            meta.setCustomModelData(number);
        } else if (modelData != null) {
            CustomModelDataComponent component = meta.getCustomModelDataComponent();
            component.setStrings(List.of(modelData.toString()));
            meta.setCustomModelDataComponent(component);
        }
        if (t.getColor() != null) {
            apply(plugin, t, "color", () -> {
                // On other meta types the colour has no effect; a bad hex value throws inside
                // apply and is logged.
                if (meta instanceof LeatherArmorMeta leather) leather.setColor(color(t.getColor()));
                if (meta instanceof PotionMeta potion) potion.setColor(color(t.getColor()));
            });
        }
        applyDurability(meta, material, t);
        // maxStack is used only when useMaxStack is set.
        if (t.isUseMaxStack()) meta.setMaxStackSize(t.getMaxStack());
        if (t.isGlider()) meta.setGlider(true);

        applyNbt(plugin, meta, t);
        // The texture is applied as a skin only on head meta; on other items applyNbt stores it as
        // plain persistent data.
        if (meta instanceof SkullMeta skull && t.getNbt().get("texture") instanceof String texture) {
            SkullUtil.applyTexture(plugin, skull, texture);
        }
        applyDataBlocks(plugin, meta, t);

        TalismanManager manager = plugin.getTalismanManager();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // The tags are written last, to the same container applyNbt used, so an nbt entry under
        // one of these keys is overwritten.
        pdc.set(plugin.getConfigManager().talismansKey(), PersistentDataType.STRING, t.getId());
        // Version and hash are read at build time, so an item built before a reload keeps the
        // older values.
        pdc.set(manager.getReloadVersionKey(), PersistentDataType.INTEGER, manager.getCurrentReloadVersion());
        pdc.set(manager.getDefinitionHashKey(), PersistentDataType.STRING, manager.getDefinitionHash(t.getId()));
        // The edits are made on the meta copy and reach the item only here.
        item.setItemMeta(meta);
        return item;
    }

    /**
     * An item with modifiers of its own loses the material's defaults, so keepDefaultAttributes
     * adds them back (unless ignoreKeepDefaultAttributesFeature is set), and sumDefaultAttributes
     * folds a talisman modifier into the default of the same attribute, operation and slot.
     */
    private static void applyAttributes(FunTalismans plugin, ItemMeta meta, Material material, Talisman t) {
        // With no modifiers of its own the meta is left untouched, so the material's defaults stay
        // in effect.
        if (t.getAttributes().isEmpty()) return;
        List<TalismanAttribute> own = new ArrayList<>(t.getAttributes());
        if (t.isKeepDefaultAttributes() && !t.isIgnoreKeepDefaultAttributesFeature()) {
            // Default modifiers are gathered for every equipment slot.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                Multimap<Attribute, AttributeModifier> defaults = material.getDefaultAttributeModifiers(slot);
                for (Map.Entry<Attribute, AttributeModifier> entry : defaults.entries()) {
                    AttributeModifier base = entry.getValue();
                    double amount = base.getAmount();
                    Iterator<TalismanAttribute> it = own.iterator();
                    // With summing off, this loop never runs and each default is copied unchanged.
                    while (t.isSumDefaultAttributes() && it.hasNext()) {
                        TalismanAttribute attribute = it.next();
                        // For example, a default of amount A on mainhand and a talisman +3
                        // ADD_NUMBER on mainhand or any give a single modifier of A + 3.
                        if (attribute.getType() == entry.getKey()
                                && attribute.getOperation() == base.getOperation()
                                && attribute.getSlotGroup().test(slot)) {
                            amount += attribute.getAmount();
                            // Removing the matched entry merges it into only the first matching
                            // default and keeps it from being added again below.
                            it.remove();
                        }
                    }
                    // The default's key, operation and slot group are kept; only the amount can
                    // change.
                    meta.addAttributeModifier(entry.getKey(),
                            new AttributeModifier(base.getKey(), amount, base.getOperation(), base.getSlotGroup()));
                }
            }
        }
        // The remaining modifiers get keys attribute_0, attribute_1 and so on under the plug-in's
        // namespace, which keeps them distinct within the item.
        int index = 0;
        for (TalismanAttribute attribute : own) {
            meta.addAttributeModifier(attribute.getType(), new AttributeModifier(
                    new NamespacedKey(plugin, "attribute_" + index++),
                    attribute.getAmount(), attribute.getOperation(), attribute.getSlotGroup()));
        }
    }

    /** damage is the damage taken; durability is what is left of the maximum. */
    private static void applyDurability(ItemMeta meta, Material material, Talisman t) {
        if (!(meta instanceof Damageable damageable)) return;
        // A positive maxDurability overrides the material's maximum and is written to the meta;
        // otherwise the material's value is used.
        int max = t.getMaxDurability() > 0 ? t.getMaxDurability() : material.getMaxDurability();
        if (t.getMaxDurability() > 0) damageable.setMaxDamage(max);
        // A negative damage counts as unset, and damage takes precedence over durability. With max
        // 100, durability 30 gives damage 70, and durability 150 gives 0. A maximum of 0 ignores
        // durability.
        if (t.getDamage() >= 0) {
            damageable.setDamage(t.getDamage());
        } else if (t.getDurability() >= 0 && max > 0) {
            damageable.setDamage(Math.max(0, max - t.getDurability()));
        }
    }

    /** nbt entries become persistent data under the plug-in's namespace unless they name their own. */
    private static void applyNbt(FunTalismans plugin, ItemMeta meta, Talisman t) {
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        t.getNbt().forEach((name, value) -> {
            // A head's texture is applied as its skin
            if (name.equals("texture") && meta instanceof SkullMeta) return;
            // The name is lower-cased because keys must be lowercase. The plug-in is the default
            // namespace, so "power" gets the plug-in's namespace and "other:power" keeps its own.
            // A name with invalid characters gives null.
            NamespacedKey key = NamespacedKey.fromString(name.toLowerCase(Locale.ROOT), plugin);
            if (key == null) {
                plugin.getLogger().warning("Invalid nbt key '" + name + "' in talisman " + t.getId());
            } else if (value instanceof Integer number) {
                pdc.set(key, PersistentDataType.INTEGER, number);
            } else if (value instanceof Long number) {
                pdc.set(key, PersistentDataType.LONG, number);
            } else if (value instanceof Number number) {
                pdc.set(key, PersistentDataType.DOUBLE, number.doubleValue());
            } else if (value instanceof Boolean flag) {
                pdc.set(key, PersistentDataType.BOOLEAN, flag);
            } else {
                pdc.set(key, PersistentDataType.STRING, String.valueOf(value));
            }
        });
    }

    private static void applyDataBlocks(FunTalismans plugin, ItemMeta meta, Talisman t) {
        Config trim = t.getArmorTrim();
        // Each block applies only when the meta is of the matching kind; otherwise it is ignored
        // without a message.
        if (trim != null && meta instanceof ArmorMeta armor) {
            apply(plugin, t, "armorTrim", () -> {
                // key() lower-cases the name and uses the minecraft namespace, so "Gold" is looked
                // up as minecraft:gold.
                TrimMaterial trimMaterial = Registry.TRIM_MATERIAL.get(key(trim.getString("material")));
                TrimPattern pattern = Registry.TRIM_PATTERN.get(key(trim.getString("pattern")));
                // An unknown entry is thrown so that apply logs it and leaves the trim off.
                if (trimMaterial == null || pattern == null) throw new IllegalArgumentException("unknown trim");
                armor.setTrim(new ArmorTrim(trimMaterial, pattern));
            });
        }
        Config firework = t.getFireworkData();
        if (firework != null && meta instanceof FireworkMeta fireworkMeta) {
            apply(plugin, t, "fireworkData", () -> {
                if (firework.hasPath("power")) fireworkMeta.setPower(firework.getInt("power"));
                if (!firework.hasPath("effects")) return;
                for (Config effect : firework.getConfigList("effects")) {
                    FireworkEffect.Builder builder = FireworkEffect.builder()
                            .with(FireworkEffect.Type.valueOf(
                                    effect.hasPath("type") ? effect.getString("type").toUpperCase(Locale.ROOT) : "BALL"))
                            .flicker(effect.hasPath("flicker") && effect.getBoolean("flicker"))
                            .trail(effect.hasPath("trail") && effect.getBoolean("trail"));
                    // A bad colour throws and ends the whole block at that point; effects already
                    // added stay on the meta.
                    if (effect.hasPath("colors")) builder.withColor(colors(effect.getStringList("colors")));
                    if (effect.hasPath("fadeColors")) builder.withFade(colors(effect.getStringList("fadeColors")));
                    fireworkMeta.addEffect(builder.build());
                }
            });
        }
        Config instrument = t.getInstrumentData();
        if (instrument != null && meta instanceof MusicInstrumentMeta horn) {
            apply(plugin, t, "instrumentData", () -> {
                MusicInstrument found = Registry.INSTRUMENT.get(key(instrument.getString("instrument")));
                if (found == null) throw new IllegalArgumentException("unknown instrument");
                horn.setInstrument(found);
            });
        }
        Config book = t.getBookData();
        if (book != null && meta instanceof BookMeta bookMeta) {
            apply(plugin, t, "bookData", () -> {
                if (book.hasPath("title")) bookMeta.setTitle(book.getString("title"));
                if (book.hasPath("author")) bookMeta.setAuthor(book.getString("author"));
                if (book.hasPath("pages")) {
                    // Pages go through text, so & codes in them are translated.
                    bookMeta.addPages(book.getStringList("pages").stream().map(TalismanItemBuilder::text).toArray(Component[]::new));
                }
            });
        }
    }

    /**
     * Catches any Exception, logs the part name with the talisman id, and returns; changes made
     * before the throw remain on the meta.
     */
    private static void apply(FunTalismans plugin, Talisman t, String part, Runnable action) {
        try {
            action.run();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to apply " + part + " for talisman " + t.getId() + ": " + e.getMessage());
        }
    }

    private static Component text(String legacy) {
        // Item names and lore otherwise show in italics, so italic is set to false unless the text
        // sets it itself, for example with &o.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(legacy)
                .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    private static NamespacedKey key(String name) {
        return NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
    }

    /** "#RRGGBB" */
    private static Color color(String hex) {
        // Removes every '#' and reads the rest as hexadecimal, so "#FF8800" gives 0xFF8800.
        // Invalid text throws NumberFormatException, and every caller here runs inside apply.
        return Color.fromRGB(Integer.parseInt(hex.trim().replace("#", ""), 16));
    }

    private static Color[] colors(List<String> hexes) {
        return hexes.stream().map(TalismanItemBuilder::color).toArray(Color[]::new);
    }
}
