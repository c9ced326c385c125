// Stand-in for the server API's World: flat ground generated on demand, placed blocks and containers kept in memory.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class World {
    public enum Environment { NORMAL, NETHER }

    /** The top layer of the flat ground; players spawn on it. */
    public static final int GROUND = 63;

    private final String name;
    private final Environment environment;
    private final UUID id;
    private final Map<String, Material> placed = new HashMap<>();
    private final Map<String, Inventory> containers = new HashMap<>();
    private final WorldBorder border = new WorldBorder(this);

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        this.id = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public UUID getUID() { return id; }
    public Environment getEnvironment() { return environment; }
    public WorldBorder getWorldBorder() { return border; }
    public Location getSpawnLocation() { return new Location(this, 0.5, GROUND + 1, 0.5); }
    public Chunk getChunkAt(int x, int z) { return new Chunk(this, x, z); }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** The item falls to the ground; nothing in the plug-ins picks it up again, so it is not kept. */
    public void dropItemNaturally(Location location, ItemStack item) {
    }

    public int getHighestBlockYAt(int x, int z) {
        int top = GROUND;
        for (var entry : placed.entrySet()) {
            String[] at = entry.getKey().split(",");
            if (Integer.parseInt(at[0]) == x && Integer.parseInt(at[2]) == z && !entry.getValue().isAir()) {
                top = Math.max(top, Integer.parseInt(at[1]));
            }
        }
        return top;
    }

    /** The type at a position: a placed block, else bedrock at 0, dirt (netherrack) up to the ground, grass on top. */
    public Material typeAt(int x, int y, int z) {
        Material set = placed.get(x + "," + y + "," + z);
        if (set != null) return set;
        if (y == 0) return Material.BEDROCK;
        if (y < 0 || y > GROUND) return Material.AIR;
        if (environment == Environment.NETHER) return Material.NETHERRACK;
        return y == GROUND ? Material.GRASS_BLOCK : Material.DIRT;
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        placed.put(x + "," + y + "," + z, type);
        containers.remove(x + "," + y + "," + z);
    }

    /** The inventory of a container block, made when first asked for. */
    public Inventory containerAt(Block block) {
        return containers.computeIfAbsent(block.getX() + "," + block.getY() + "," + block.getZ(),
                key -> new Inventory(null, block.getType() == Material.HOPPER ? 5 : 27, block.getType().name()));
    }
}
