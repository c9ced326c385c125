// Stand-in for the server API's WorldBorder: a square around the centre.
package org.bukkit;

public class WorldBorder {
    private final World world;
    private double size = 60_000_000;

    WorldBorder(World world) { this.world = world; }

    public Location getCenter() { return new Location(world, 0, 0, 0); }
    public void setSize(double size) { this.size = size; }

    public boolean isInside(Location location) {
        return location.getWorld() == world && Math.abs(location.getX()) <= size / 2 && Math.abs(location.getZ()) <= size / 2;
    }
}
