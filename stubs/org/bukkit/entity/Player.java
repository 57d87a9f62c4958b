// Stand-in for Paper's Player: an online player with inventories and chat.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.*;

public class Player extends LivingEntity implements OfflinePlayer, CommandSender, InventoryHolder {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(InventoryType.ENDER_CHEST, 27);
    private final Inventory crafting = new Inventory(InventoryType.CRAFTING, 5);
    private final List<String> receivedMessages = new ArrayList<>();
    private Inventory top = crafting;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    // A player's equipment is its inventory's equipment slots
    private final EntityEquipment equipment = new EntityEquipment() {
        @Override
        public ItemStack getItem(EquipmentSlot slot) { return inventory.getItem(slot); }

        @Override
        public void setItem(EquipmentSlot slot, ItemStack item) { inventory.setItem(slot, item); }
    };

    public Player(String name, Location location) {
        super(location);
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public EntityEquipment getEquipment() { return equipment; }

    public Inventory getEnderChest() { return enderChest; }

    public InventoryView getOpenInventory() {
        Inventory shown = top;
        return new InventoryView() {
            @Override
            public Inventory getTopInventory() { return shown; }

            @Override
            public Inventory getBottomInventory() { return inventory; }
        };
    }

    /**
     * Fires no InventoryOpenEvent here and never returns null, unlike Paper, which returns null
     * when the opening is cancelled.
     */
    public InventoryView openInventory(Inventory inventory) {
        top = inventory;
        return getOpenInventory();
    }

    /**
     * Only switches the top inventory back; the cursor item stays on the cursor here, while Paper
     * gives it back to the player on close.
     */
    public void closeInventory() { top = crafting; }

    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor.clone(); }

    public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item.clone(); }

    public GameMode getGameMode() { return gameMode; }

    /**
     * Fires no game mode change event, so nothing can cancel the change.
     */
    public void setGameMode(GameMode mode) { gameMode = mode; }

    public boolean isOnline() { return Bukkit.getPlayer(getUniqueId()) == this; }

    @Override
    public void sendMessage(String message) { receivedMessages.add(message); }

    // Host-only: every message sent to this player, live
    public List<String> getReceivedMessages() { return receivedMessages; }
}
