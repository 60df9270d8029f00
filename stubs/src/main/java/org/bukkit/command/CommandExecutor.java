// Stand-in for the game server's API: only what the plug-in calls, and what the stand-in server needs to run it.
package org.bukkit.command;

public interface CommandExecutor { boolean onCommand(CommandSender sender, Command command, String label, String[] args); }
