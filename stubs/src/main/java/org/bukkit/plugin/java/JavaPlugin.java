// Stand-in for the game server's API: only what the plug-in calls, and what the stand-in server needs to run it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;

public class JavaPlugin {
    private Server server; private String name; private YamlConfiguration config;
    /** Called by the server after it creates the plug-in, before onEnable. */
    public void init(Server server, String name) { this.server = server; this.name = name; }
    public void onEnable() {}
    public Server getServer() { return server; }
    public Logger getLogger() { return Logger.getLogger(name); }
    public PluginCommand getCommand(String name) { return server.getCommand(name); }
    public File getDataFolder() { return new File(server.getFolder(), "plugins/" + name); }
    /** Copies config.yml out of the plug-in when the file is absent. */
    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml"); if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) { getDataFolder().mkdirs(); Files.copy(in, file.toPath()); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public YamlConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml")); }
}
