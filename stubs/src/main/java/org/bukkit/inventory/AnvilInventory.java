// Stand-in for the server API's AnvilInventory: the stand-in host opens no anvils.
package org.bukkit.inventory;

public class AnvilInventory extends Inventory {
    private String renameText;

    public AnvilInventory(InventoryHolder holder, String title) { super(holder, 3, title); }

    public String getRenameText() { return renameText; }
}
