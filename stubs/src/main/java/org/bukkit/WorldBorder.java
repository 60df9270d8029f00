// Stand-in for the game server's API: only what the plug-in calls, and what the stand-in server needs to run it.
package org.bukkit;

public class WorldBorder {
    private final Location center; private double size = 60_000_000;
    WorldBorder(Location center) { this.center = center; }
    public Location getCenter() { return center; }
    public double getSize() { return size; }
    public void setSize(double size) { this.size = size; }
}
