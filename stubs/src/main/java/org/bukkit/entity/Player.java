// Stand-in for the game server's API: only what the plug-in calls, and what the stand-in server needs to run it.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Player extends Entity {
    private final UUID id; private boolean online = true;
    /** The same name always gets the same UUID, as on a server in offline mode. */
    public Player(String name, Location location) { super(name, location); id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    public UUID getUniqueId() { return id; }
    public World getWorld() { return location.getWorld(); }
    public boolean teleport(Location to) { location = to; return true; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
}
