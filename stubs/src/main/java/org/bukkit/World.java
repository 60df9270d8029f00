// Stand-in for the game server's API: only what the plug-in calls, and what the stand-in server needs to run it.
package org.bukkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;

/** A flat world: every block up to y 64 is the top material, air above; setBlock changes one block. */
public class World {
    private final String name; private final Material top; private final Map<List<Integer>, Material> blocks = new HashMap<>(); private final Set<List<Integer>> chunks = new HashSet<>(); private final WorldBorder border = new WorldBorder(new Location(this, 0, 0, 0));
    public World(String name, Material top) { this.name = name; this.top = top; }
    public String getName() { return name; }
    public Location getSpawnLocation() { return new Location(this, 0, 65, 0); }
    public WorldBorder getWorldBorder() { return border; }
    public void setBlock(int x, int y, int z, Material type) { blocks.put(List.of(x, y, z), type); }
    public Block getBlockAt(int x, int y, int z) { return new Block(blocks.getOrDefault(List.of(x, y, z), y <= 64 ? top : Material.AIR)); }
    public int getHighestBlockYAt(int x, int z) { int y = 319; while (y > -64 && getBlockAt(x, y, z).getType() == Material.AIR) y--; return y; }
    public boolean isChunkLoaded(int x, int z) { return chunks.contains(List.of(x, z)); }
    public void getChunkAt(Location l) { chunks.add(List.of(l.getBlockX() >> 4, l.getBlockZ() >> 4)); }
}
