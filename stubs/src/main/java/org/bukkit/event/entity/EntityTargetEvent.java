// Stand-in for the server API's EntityTargetEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityTargetEvent extends CancellableEntityEvent {
    /**
     * Final here; Bukkit's event has setTarget.
     */
    private final Entity target;

    public EntityTargetEvent(Entity entity, Entity target) {
        super(entity);
        this.target = target;
    }

    public Entity getTarget() { return target; }
}
