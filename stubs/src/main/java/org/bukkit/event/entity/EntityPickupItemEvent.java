// Stand-in for the server API's EntityPickupItemEvent (the item on the ground as a stack).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public class EntityPickupItemEvent extends CancellableEntityEvent {
    private final ItemStack item;

    public EntityPickupItemEvent(LivingEntity entity, ItemStack item) {
        super(entity);
        this.item = item;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public ItemStack getItemStack() { return item; }
}
