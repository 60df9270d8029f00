// Stand-in for the game server's API: only what the plug-in calls, and what the stand-in server needs to run it.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter { List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args); }
