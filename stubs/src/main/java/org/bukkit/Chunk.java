// Stand-in for the server API's Chunk: flat worlds need no loading.
package org.bukkit;

public record Chunk(World world, int x, int z) {
}
