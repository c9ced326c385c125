// Stand-in for the server API's PlayerInventory: 0-8 hotbar, 9-35 storage, 36-39 boots to helmet, 40 off hand.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    /**
     * The main hand is always slot 0 here, while Bukkit uses whichever hotbar slot the player
     * currently holds.
     */
    private final int held = 0;

    public PlayerInventory(InventoryHolder holder) { super(holder, 41, "Inventory"); }

    @Override
    protected int storageSize() { return 36; }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(held);
        return item == null ? new ItemStack(org.bukkit.Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    public ItemStack getItem(EquipmentSlot slot) { return getItem(index(slot)); }
    public void setItem(EquipmentSlot slot, ItemStack item) { setItem(index(slot), item); }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> held;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case OFF_HAND -> 40;
            case BODY -> throw new IllegalArgumentException("BODY is not a player's slot");
        };
    }
}
