// Stand-in for the game server's API: only what the plug-in calls, and what the stand-in server needs to run it.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML file read and written with snakeyaml. */
public class YamlConfiguration extends ConfigurationSection {
    /** A missing file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) try (Reader in = Files.newBufferedReader(file.toPath())) { if (new Yaml().load(in) instanceof Map<?, ?> map) config.load(map); } catch (IOException e) { throw new IllegalStateException("Cannot read " + file, e); }
        return config;
    }
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions(); options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getAbsoluteFile().getParentFile().mkdirs(); Files.writeString(file.toPath(), new Yaml(options).dump(toMap()));
    }
}
