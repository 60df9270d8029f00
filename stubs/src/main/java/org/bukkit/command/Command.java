// Stand-in for the game server's API: only what the plug-in calls, and what the stand-in server needs to run it.
package org.bukkit.command;

public class Command {
    private final String name;
    Command(String name) { this.name = name; }
    public String getName() { return name; }
}
