// Stand-in for the server API's PrepareAnvilEvent: the stand-in host has no anvils, plug-ins still listen.
package org.bukkit.event.inventory;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class PrepareAnvilEvent extends InventoryEvent {
    private ItemStack result;

    public PrepareAnvilEvent(InventoryView view) { super(view); }

    @Override public AnvilInventory getInventory() { return (AnvilInventory) view.getTopInventory(); }
    public void setResult(ItemStack result) { this.result = result; }
}
