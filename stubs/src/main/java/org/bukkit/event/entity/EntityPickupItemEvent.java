// Stand-in for the server API's EntityPickupItemEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class EntityPickupItemEvent extends CancellableEntityEvent {
    /**
     * Carries no picked-up Item, unlike Bukkit's event.
     */
    public EntityPickupItemEvent(LivingEntity entity) { super(entity); }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
}
