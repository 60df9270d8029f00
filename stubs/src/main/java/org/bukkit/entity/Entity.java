// Stand-in for the game server's API: only what the plug-in calls, and what the stand-in server needs to run it.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Entity extends CommandSender {
    Location location;
    public Entity(String name, Location location) { super(name); this.location = location; }
    public Location getLocation() { return location; }
}
