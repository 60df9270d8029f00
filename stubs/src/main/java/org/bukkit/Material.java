// Stand-in for the game server's API: only what the plug-in calls, and what the stand-in server needs to run it.
package org.bukkit;

public enum Material {
    AIR, WATER, LAVA, GRASS_BLOCK, STONE, SAND, MAGMA_BLOCK, CACTUS;
    /** The blocks after LAVA are solid. */
    public boolean isSolid() { return ordinal() > LAVA.ordinal(); }
}
