// Stand-in for the server API's InventoryView: an open top inventory above the player's own.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final Inventory top;
    private final HumanEntity player;

    public InventoryView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }
    public HumanEntity getPlayer() { return player; }

    /** The inventory a raw slot belongs to: the top ones first, then the player's 27 storage and 9 hotbar slots. */
    public Inventory getInventory(int rawSlot) {
        return rawSlot < 0 || rawSlot >= top.getSize() + 36 ? null
                : rawSlot < top.getSize() ? top : getBottomInventory();
    }

    /** A raw slot as the index within its own inventory. */
    public int convertSlot(int rawSlot) {
        int own = rawSlot - top.getSize();
        return own < 0 ? rawSlot : own < 27 ? own + 9 : own - 27;
    }
}
