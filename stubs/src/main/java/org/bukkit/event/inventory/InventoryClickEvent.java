// Stand-in for the server API's InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final boolean right;
    private final boolean shift;
    private boolean cancelled;

    /**
     * Right and shift are plain flags here; Bukkit's event derives them from a ClickType.
     */
    public InventoryClickEvent(InventoryView view, int rawSlot, boolean right, boolean shift) {
        super(view);
        this.rawSlot = rawSlot;
        this.right = right;
        this.shift = shift;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public Inventory getClickedInventory() { return view.getInventory(rawSlot); }
    public int getSlot() { return view.convertSlot(rawSlot); }
    public boolean isRightClick() { return right; }
    public boolean isShiftClick() { return shift; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
