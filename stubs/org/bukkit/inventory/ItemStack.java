// Stand-in for Paper's ItemStack: a material, an amount and a private meta.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.*;

public class ItemStack {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public boolean hasItemMeta() { return meta != null; }

    // A copy; a fresh meta of the material's kind when none is set; null for air
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : freshMeta(); }

    public boolean setItemMeta(ItemMeta meta) {
        if (type.isAir()) return false;
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    private ItemMeta freshMeta() {
        class PlainMeta extends ItemMeta implements Damageable {
        }
        // Only the listed materials get their own meta kind here; any other non-air material gets
        // a plain meta that is only Damageable, while Paper gives LEATHER_BOOTS a
        // LeatherArmorMeta, for example.
        return switch (type) {
            case AIR -> null;
            case BUNDLE -> new BundleMeta();
            case SHULKER_BOX -> new BlockStateMeta();
            case PLAYER_HEAD -> new SkullMeta();
            case DIAMOND_CHESTPLATE -> new ArmorMeta();
            case LEATHER_CHESTPLATE -> new LeatherArmorMeta();
            case POTION -> new PotionMeta();
            case FIREWORK_ROCKET -> new FireworkMeta();
            case GOAT_HORN -> new MusicInstrumentMeta();
            case WRITTEN_BOOK -> new BookMeta();
            default -> new PlainMeta();
        };
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    // No meta counts the same as an empty one
    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.type == type && s.amount == amount
                && Objects.equals(s.getItemMeta(), getItemMeta());
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, getItemMeta()); }
}
