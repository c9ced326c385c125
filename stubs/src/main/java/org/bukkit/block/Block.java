// Stand-in for the server API's Block: a position in a stand-in world.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return world.typeAt(x, y, z); }
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }
    public Block getRelative(int dx, int dy, int dz) { return new Block(world, x + dx, y + dy, z + dz); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }

    /** A container's state holds its inventory; other blocks give a plain state. */
    public BlockState getState() {
        return getType().isContainer() ? new Container(this, world.containerAt(this)) : new BlockState(this);
    }
}
