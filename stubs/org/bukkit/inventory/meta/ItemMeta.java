// Stand-in for Paper's ItemMeta: an item's data, compared and copied as a whole.
package org.bukkit.inventory.meta;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimap;
import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemMeta implements Cloneable {
    private Map<String, Object> data = new HashMap<>();
    private PersistentDataContainer pdc = new PersistentDataContainer();

    // Every meta handed out is of a subclass that is Damageable
    protected ItemMeta() {
    }

    @SuppressWarnings("unchecked")
    <T> T get(String key) { return (T) data.get(key); }

    void put(String key, Object value) {
        if (value == null) data.remove(key);
        else data.put(key, value);
    }

    // 0 when unset
    int number(String key) {
        Integer value = get(key);
        return value == null ? 0 : value;
    }

    // Clones in an unmodifiable list (null entries kept)
    static List<ItemStack> copies(List<ItemStack> items) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack item : items) out.add(item == null ? null : item.clone());
        return Collections.unmodifiableList(out);
    }

    public Component displayName() { return get("name"); }

    public void displayName(Component name) { put("name", name); }

    public boolean hasDisplayName() { return data.containsKey("name"); }

    public List<Component> lore() {
        List<Component> lore = get("lore");
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<Component> lore) { put("lore", lore == null ? null : List.copyOf(lore)); }

    public void setUnbreakable(boolean unbreakable) { put("unbreakable", unbreakable ? true : null); }

    public boolean isUnbreakable() { return data.containsKey("unbreakable"); }

    public void setEnchantmentGlintOverride(Boolean override) { put("glint", override); }

    public Boolean getEnchantmentGlintOverride() { return get("glint"); }

    /**
     * ignoreLevelRestriction is ignored, so any level is stored; Paper, given false, refuses a
     * level outside the enchantment's start and maximum levels and returns false.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        Map<Enchantment, Integer> enchants = new HashMap<>(getEnchants());
        Integer old = enchants.put(enchantment, level);
        put("enchants", Map.copyOf(enchants));
        return old == null || old != level;
    }

    public Map<Enchantment, Integer> getEnchants() {
        Map<Enchantment, Integer> enchants = get("enchants");
        return enchants == null ? Map.of() : enchants;
    }

    // A modifier key may appear once per attribute
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        Multimap<Attribute, AttributeModifier> old = getAttributeModifiers();
        ImmutableListMultimap.Builder<Attribute, AttributeModifier> all = ImmutableListMultimap.builder();
        if (old != null) {
            if (old.get(attribute).stream().anyMatch(m -> m.getKey().equals(modifier.getKey()))) {
                throw new IllegalArgumentException("Modifier " + modifier.getKey() + " is already applied");
            }
            all.putAll(old);
        }
        put("attributes", all.put(attribute, modifier).build());
        return true;
    }

    // Null when there are none, as in Paper
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() { return get("attributes"); }

    public void addItemFlags(ItemFlag... flags) {
        Set<ItemFlag> all = EnumSet.noneOf(ItemFlag.class);
        all.addAll(getItemFlags());
        Collections.addAll(all, flags);
        put("flags", all.isEmpty() ? null : Collections.unmodifiableSet(all));
    }

    public Set<ItemFlag> getItemFlags() {
        Set<ItemFlag> flags = get("flags");
        return flags == null ? Set.of() : flags;
    }

    public void setCustomModelData(Integer data) { put("modelData", data); }

    /**
     * Gives 0 when no custom model data is set, while Paper throws IllegalStateException then.
     */
    public int getCustomModelData() { return number("modelData"); }

    public CustomModelDataComponent getCustomModelDataComponent() {
        CustomModelDataComponent component = new CustomModelDataComponent();
        List<String> strings = get("modelStrings");
        if (strings != null) component.setStrings(strings);
        return component;
    }

    public void setCustomModelDataComponent(CustomModelDataComponent component) {
        boolean empty = component == null || component.getStrings().isEmpty();
        put("modelStrings", empty ? null : List.copyOf(component.getStrings()));
    }

    /**
     * Stores any size, zero or negative included; Paper accepts only null or a size from 1 to 99.
     */
    public void setMaxStackSize(Integer size) { put("maxStack", size); }

    public int getMaxStackSize() { return number("maxStack"); }

    public void setGlider(boolean glider) { put("glider", glider ? true : null); }

    public boolean isGlider() { return data.containsKey("glider"); }

    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    // Map values are immutable, so a new map suffices; the container is copied through a nested set/get
    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.data = new HashMap<>(data);
            PersistentDataContainer box = new PersistentDataContainer();
            NamespacedKey key = NamespacedKey.minecraft("copy");
            box.set(key, PersistentDataType.TAG_CONTAINER, pdc);
            copy.pdc = box.get(key, PersistentDataType.TAG_CONTAINER);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((ItemMeta) o).data.equals(data) && ((ItemMeta) o).pdc.equals(pdc);
    }

    @Override
    public int hashCode() { return data.hashCode() * 31 + pdc.hashCode(); }
}
