// Stand-in for the game server's API: only what the plug-in calls, and what the stand-in server needs to run it.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    /** The given character before a colour (0-9, a-f) or format (k-o, r) code becomes '§'. */
    public static String translateAlternateColorCodes(char alt, String text) { return text.replaceAll(Pattern.quote(String.valueOf(alt)) + "(?=[0-9a-fk-orA-FK-OR])", "§"); }
}
