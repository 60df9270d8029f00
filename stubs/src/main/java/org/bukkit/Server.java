// Stand-in for the game server's API: only what the plug-in calls, and what the stand-in server needs to run it.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/** The stand-in game server: loads plug-ins, keeps worlds and players, delivers events, runs the scheduler and reads console lines. */
public class Server {
    private record Handler(Listener listener, Method method, EventHandler info) {}
    private final File folder; private final Map<String, World> worlds = new LinkedHashMap<>(); private final Map<String, Player> players = new LinkedHashMap<>(); private final Map<String, PluginCommand> commands = new HashMap<>(); private final List<Handler> handlers = new ArrayList<>(); private final List<BukkitTask> tasks = new ArrayList<>(); private long tick;
    public final CommandSender console = new CommandSender("console") { @Override public boolean hasPermission(String permission) { return true; } };

    /** Plug-ins keep their data in plugins/ under the folder. The server starts with one world, "world". */
    public Server(File folder) { this.folder = folder; Bukkit.server = this; addWorld("world", Material.GRASS_BLOCK); }
    public File getFolder() { return folder; }
    public void addWorld(String name, Material top) { worlds.put(name, new World(name, top)); }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public World getWorld(String name) { return worlds.get(name); }
    /**
     * Bukkit returns a read-only view that tracks joins and quits; this stub returns a modifiable
     * snapshot.
     */
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    public PluginCommand getCommand(String name) { return commands.get(name); }
    public Player join(String name) { Player p = new Player(name, worlds.get("world").getSpawnLocation()); players.put(name.toLowerCase(Locale.ROOT), p); return p; }

    /** Reads plugin.yml through the loader, creates its main class and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description; try (InputStream in = loader.getResourceAsStream("plugin.yml")) { description = new Yaml().load(Objects.requireNonNull(in, "no plugin.yml")); }
        ((Map<?, ?>) description.get("commands")).keySet().forEach(name -> commands.put((String) name, new PluginCommand((String) name)));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, (String) description.get("name")); plugin.onEnable(); return plugin;
    }

    /** The server is its own plug-in manager: handlers run by priority, MONITOR last, and ignoreCancelled ones skip a cancelled event. */
    public Server getPluginManager() { return this; }
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Bukkit also registers non-public annotated methods and checks the handler's parameter;
        // this stub takes public methods only, so a private handler is never called.
        for (Method m : listener.getClass().getMethods()) { EventHandler info = m.getAnnotation(EventHandler.class); if (info != null) handlers.add(new Handler(listener, m, info)); }
        handlers.sort(Comparator.comparing(h -> h.info.priority()));
    }
    public <T extends Event> T callEvent(T event) throws Exception {
        // Bukkit's callEvent returns nothing and catches and logs exceptions from handlers, so the
        // remaining handlers still run. Here a handler's exception stops the loop and reaches the
        // caller wrapped in InvocationTargetException.
        for (Handler h : handlers) if (h.method.getParameterTypes()[0].isInstance(event) && !(h.info.ignoreCancelled() && event.isCancelled())) h.method.invoke(h.listener, event);
        return event;
    }

    /** The server is its own scheduler, counting ticks: a task never runs inside the call that schedules it. */
    public Server getScheduler() { return this; }
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, 0); }
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) { BukkitTask t = new BukkitTask(task, tick + Math.max(1, delay), period); tasks.add(t); return t; }
    public void tick(long count) {
        for (long i = 0; i < count; i++) {
            tick++;
            for (BukkitTask t : new ArrayList<>(tasks)) if (!t.isCancelled() && t.next <= tick) { t.task.run(); if (t.period > 0) t.next += t.period; else t.cancel(); }
            tasks.removeIf(BukkitTask::isCancelled);
        }
    }

    /** Runs a typed command, such as "/home base". */
    public void command(CommandSender sender, String text) {
        String[] parts = text.trim().substring(1).split("\\s+"); PluginCommand c = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (c == null) sender.sendMessage("Unknown command."); else c.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
    /** The suggestions for the last word; a trailing space, or the bare command, completes an empty word. */
    public List<String> tab(CommandSender sender, String text) {
        String[] parts = text.stripLeading().substring(1).split(" ", -1); PluginCommand c = commands.get(parts[0].toLowerCase(Locale.ROOT));
        return c == null ? List.of() : c.tabComplete(sender, parts[0], parts.length == 1 ? new String[] {""} : Arrays.copyOfRange(parts, 1, parts.length));
    }

    private World world(String name) { return Objects.requireNonNull(worlds.get(name), "no world " + name); }
    private Player player(String name) { return Objects.requireNonNull(getPlayerExact(name), "no player " + name + " online"); }
    /** Runs one console line, as README describes. */
    public void console(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "world" -> addWorld(w[1], w.length > 2 ? Material.valueOf(w[2]) : Material.GRASS_BLOCK);
            case "setblock" -> world(w[1]).setBlock(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Material.valueOf(w[5]));
            case "border" -> world(w[1]).getWorldBorder().setSize(Double.parseDouble(w[2]));
            case "join" -> join(w[1]);
            case "perm" -> player(w[1]).permissions.add(w[2]);
            case "as" -> command(player(w[1]), line.trim().split("\\s+", 3)[2]);
            case "tab" -> System.out.println(tab(player(w[1]), line.stripLeading().split("\\s+", 3)[2]));
            case "move" -> { Player p = player(w[1]); Location to = new Location(w.length > 5 ? world(w[5]) : p.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])); if (!callEvent(new PlayerMoveEvent(p, to)).isCancelled()) p.teleport(to); }
            case "hit" -> { Player victim = player(w[1]); Entity attacker = Objects.requireNonNullElseGet(getPlayerExact(w[2]), () -> new Entity(w[2], victim.getLocation())); callEvent(new EntityDamageByEntityEvent(w.length > 3 && w[3].equals("arrow") ? new Projectile(attacker) : attacker, victim)); }
            case "die" -> { Player p = player(w[1]); callEvent(new PlayerDeathEvent(p)); p.teleport(p.getWorld().getSpawnLocation()); }
            case "quit" -> { Player p = player(w[1]); callEvent(new PlayerQuitEvent(p)); p.setOnline(false); players.remove(w[1].toLowerCase(Locale.ROOT)); }
            case "where" -> System.out.println(player(w[1]).getName() + " is at " + player(w[1]).getLocation());
            case "wait" -> { for (long i = (long) (Double.parseDouble(w[1]) * 20); i > 0; i--) { Thread.sleep(50); tick(1); } }
            default -> { if (w[0].startsWith("/")) command(console, line); else System.out.println("Unknown line: " + line.trim()); }
        }
    }

    /** Loads the jars in plugins/, then runs console lines from standard input until "stop" or its end. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) try { server.console(line); } catch (Exception e) { System.out.println("Cannot run \"" + line.trim() + "\": " + (e.getCause() != null ? e.getCause() : e)); }
        }
    }
}
