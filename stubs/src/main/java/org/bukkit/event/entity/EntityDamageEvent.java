// Stand-in for the server API's EntityDamageEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends CancellableEntityEvent {
    public EntityDamageEvent(Entity damagee) { super(damagee); }
}
