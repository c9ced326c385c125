// Stand-in for the server API's Inventory: slots of item stacks, stacking as the game does.
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * A concrete class built with new here; in Bukkit, Inventory is an interface and inventories come
 * from the server, such as through Bukkit.createInventory.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public String getTitle() { return title; }
    public int getSize() { return slots.length; }
    public ItemStack getItem(int slot) { return slots[slot] == null || slots[slot].getAmount() > 0 ? slots[slot] : null; }
    public ItemStack[] getContents() { return slots.clone(); }
    public void clear() { java.util.Arrays.fill(slots, null); }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() ? null : item;
    }

    /** How many slots addItem fills, from the first (a player's armour slots are left out). */
    protected int storageSize() { return slots.length; }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null item fails here with a NullPointerException; Bukkit's addItem rejects it with
            // an IllegalArgumentException.
            ItemStack rest = items[i].clone();
            int max = rest.getType().getMaxStackSize();
            for (int pass = 0; pass < 2 && rest.getAmount() > 0; pass++) {
                for (int slot = 0; slot < storageSize() && rest.getAmount() > 0; slot++) {
                    ItemStack here = getItem(slot);
                    if (pass == 0 && here != null && here.isSimilar(rest) && here.getAmount() < max) {
                        int moved = Math.min(max - here.getAmount(), rest.getAmount());
                        here.setAmount(here.getAmount() + moved);
                        rest.setAmount(rest.getAmount() - moved);
                    } else if (pass == 1 && here == null) {
                        ItemStack put = rest.clone();
                        put.setAmount(Math.min(max, rest.getAmount()));
                        slots[slot] = put;
                        rest.setAmount(rest.getAmount() - put.getAmount());
                    }
                }
            }
            if (rest.getAmount() > 0) left.put(i, rest);
        }
        return left;
    }
}
