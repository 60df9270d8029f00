// Stand-in for the game server's API: only what the plug-in calls, and what the stand-in server needs to run it.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values under dotted paths; a map value is a nested section. Keys keep their insertion order. */
public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();
    public Object get(String path) { int dot = path.indexOf('.'); if (dot < 0) return values.get(path); return values.get(path.substring(0, dot)) instanceof ConfigurationSection s ? s.get(path.substring(dot + 1)) : null; }
    /** Creates the sections on the path; a null value removes the entry. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) { if (value == null) values.remove(path); else values.put(path, value); return; }
        Object section = values.get(path.substring(0, dot));
        if (!(section instanceof ConfigurationSection)) { if (value == null) return; values.put(path.substring(0, dot), section = new ConfigurationSection()); }
        ((ConfigurationSection) section).set(path.substring(dot + 1), value);
    }
    /** Only the keys of this section: the stand-in has no deep listing. */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(values.keySet()); }
    public boolean contains(String path) { return get(path) != null; }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }
    public String getString(String path, String def) { Object v = get(path); return v == null || v instanceof ConfigurationSection ? def : v.toString(); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public List<String> getStringList(String path) { return get(path) instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of(); }
    protected void load(Map<?, ?> map) { map.forEach((k, v) -> { if (v instanceof Map<?, ?> m) { ConfigurationSection s = new ConfigurationSection(); s.load(m); values.put(String.valueOf(k), s); } else values.put(String.valueOf(k), v); }); }
    protected Map<String, Object> toMap() { Map<String, Object> map = new LinkedHashMap<>(); values.forEach((k, v) -> map.put(k, v instanceof ConfigurationSection s ? s.toMap() : v)); return map; }
}
