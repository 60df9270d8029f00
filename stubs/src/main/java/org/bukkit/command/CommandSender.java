// Stand-in for the game server's API: only what the plug-in calls, and what the stand-in server needs to run it.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Keeps the messages it gets and prints each as "[NAME] text" without colour codes; has the permissions the console granted. */
public class CommandSender {
    private final String name; public final List<String> messages = new ArrayList<>(); public final Set<String> permissions = new HashSet<>();
    public CommandSender(String name) { this.name = name; }
    public String getName() { return name; }
    public void sendMessage(String message) { message = message.replaceAll("§.", ""); messages.add(message); System.out.println("[" + name + "] " + message); }
    public boolean hasPermission(String permission) { return permissions.contains(permission); }
}
