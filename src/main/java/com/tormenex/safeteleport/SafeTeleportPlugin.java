/*
 * Provides player teleport requests, named homes, home sharing, return to the last death location
 * and random teleport, all ending in a delayed warmup teleport. Each command runs through a
 * player-only wrapper to its handler. The handler validates input, calls checkStart to check
 * combat tags and cooldowns, then calls beginTeleport to schedule the move. Damage and movement
 * events cancel a pending warmup through three maps that must stay in step. Homes and death
 * locations persist in two YAML files as semicolon-joined strings, while requests, invites,
 * cooldowns and combat tags live only in memory.
 */
package com.tormenex.safeteleport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class SafeTeleportPlugin extends JavaPlugin implements Listener, TabCompleter {
    @FunctionalInterface private interface PlayerAction { void run(Player player, String[] args); }
    /**
     * player is the requester's UUID, and the record is stored under the target's UUID. When here
     * is true the target travels to the requester. expires is epoch milliseconds.
     */
    private record Request(UUID player, boolean here, long expires) {}
    /**
     * Stored under the recipient's UUID, so a recipient holds at most one invite and a new one
     * replaces it. location is a clone taken when the invite is sent.
     */
    private record SharedHomeInvite(UUID sender, String homeName, Location location, long expires) {}
    private YamlConfiguration homes, deaths; private File homesFile, deathsFile;
    /**
     * Expiry values are epoch milliseconds. cooldowns keys are the UUID string followed by a delay
     * key, for example "<uuid>home-seconds". warming, warmupTasks and warmupOrigins together
     * describe one pending teleport per player and are cleared as a set by cancelWarmup.
     */
    private final Map<UUID, Request> requests = new HashMap<>(); private final Map<UUID, Long> requestCooldowns = new HashMap<>(), combat = new HashMap<>(); private final Map<String, Long> cooldowns = new HashMap<>(); private final Set<UUID> warming = new HashSet<>(); private final Map<UUID, BukkitTask> warmupTasks = new HashMap<>(); private final Map<UUID, Location> warmupOrigins = new HashMap<>();
    private final Map<UUID, SharedHomeInvite> shareInvites = new HashMap<>();
    /**
     * saveDefaultConfig runs before any getConfig read. The repeating task starts after 1200 ticks
     * and repeats every 1200 ticks, which is one minute at 20 ticks per second. It drops expired
     * entries from combat, requestCooldowns, cooldowns and requests.
     */
    @Override public void onEnable(){saveDefaultConfig(); homesFile=new File(getDataFolder(),"homes.yml"); deathsFile=new File(getDataFolder(),"deaths.yml"); homes=YamlConfiguration.loadConfiguration(homesFile); deaths=YamlConfiguration.loadConfiguration(deathsFile); getServer().getPluginManager().registerEvents(this,this); getServer().getScheduler().runTaskTimer(this,()->{long c=System.currentTimeMillis(); combat.values().removeIf(v->v<=c); requestCooldowns.values().removeIf(v->v<=c); cooldowns.values().removeIf(v->v<=c); requests.values().removeIf(r->r.expires<=c);},1200,1200); bind("tpa",(p,a)->request(p,a,false)); bind("tpahere",(p,a)->request(p,a,true)); bind("tpaccept",(p,a)->accept(p)); bind("tpdeny",(p,a)->deny(p)); bind("sethome",(p,a)->setHome(p,a)); bind("home",(p,a)->goHome(p,a)); bind("homes",(p,a)->listHomes(p)); bind("delhome",(p,a)->deleteHome(p,a)); bind("sharehome",(p,a)->shareHome(p,a)); bind("back",(p,a)->goBack(p)); bind("rtp",(p,a)->randomTeleport(p,a));
        // reload needs exactly one argument and the admin permission, and cancel works only for
        // players. Every other input gets the usage text if the sender is an admin and the
        // no-permission text otherwise. The command always returns true.
        Objects.requireNonNull(getCommand("safetp")).setExecutor((s,c,l,a)->{if(a.length==1&&a[0].equalsIgnoreCase("reload")&&s.hasPermission("safeteleport.admin")){reloadConfig();s.sendMessage(msg("reloaded", "&aSafe Teleport reloaded."));return true;} if(a.length==1&&a[0].equalsIgnoreCase("cancel")&&s instanceof Player p){cancelWarmup(p);p.sendMessage(msg("cancelled", "&ePending teleport cancelled."));return true;} s.sendMessage(msg(s.hasPermission("safeteleport.admin")?"admin-usage":"no-permission", s.hasPermission("safeteleport.admin")?"&e/safetp reload | cancel":"&cNo permission.")); return true;}); Objects.requireNonNull(getCommand("safetp")).setTabCompleter(this);}
    /**
     * getCommand returns null for a command missing from plugin.yml, so requireNonNull fails
     * enabling early. The executor returns true even for console senders, which suppresses
     * Bukkit's usage reply.
     */
    private void bind(String name,PlayerAction a){PluginCommand cmd=Objects.requireNonNull(getCommand(name)); cmd.setExecutor((s,c,l,args)->{if(s instanceof Player p){a.run(p,args);return true;}s.sendMessage(msg("players-only", "&cPlayers only."));return true;}); cmd.setTabCompleter(this);}
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For sharehome, the first argument offers accept, deny and the other online players. The
        // second argument offers the pending invite's home name after accept, the sender's own
        // home names after a player name, and nothing after deny.
        String name=command.getName().toLowerCase(Locale.ROOT); if(name.equals("sharehome")&&sender instanceof Player player){if(args.length==1){List<String> values=new ArrayList<>(List.of("accept","deny")); Bukkit.getOnlinePlayers().stream().filter(p->!p.equals(player)).map(Player::getName).forEach(values::add); return values.stream().filter(v->v.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT))).sorted(String.CASE_INSENSITIVE_ORDER).toList();} if(args.length==2){List<String> values=new ArrayList<>(); if(args[0].equalsIgnoreCase("accept")){SharedHomeInvite invite=shareInvites.get(player.getUniqueId()); if(invite!=null)values.add(invite.homeName);} else if(!args[0].equalsIgnoreCase("deny"))values.addAll(savedHomeNames(player)); return values.stream().filter(v->v.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))).sorted(String.CASE_INSENSITIVE_ORDER).toList();} return List.of();} if(args.length!=1)return List.of(); String prefix=args[0].toLowerCase(Locale.ROOT); List<String> values=new ArrayList<>();
        // The rtp case mirrors the checks in randomTeleport. A world is listed when it is
        // configured, or when unconfigured worlds are allowed, and when the player is in it or
        // holds the per-world or admin permission. Non-player senders see every configured world.
        // Commands not listed here get no suggestions.
        switch(name){case "tpa","tpahere"->{if(sender instanceof Player player)Bukkit.getOnlinePlayers().stream().filter(p->!p.equals(player)).map(Player::getName).forEach(values::add); else Bukkit.getOnlinePlayers().stream().map(Player::getName).forEach(values::add);} case "sethome"->{values.add("home"); if(sender instanceof Player player)values.addAll(savedHomeNames(player));} case "home","delhome"->{if(sender instanceof Player player)values.addAll(savedHomeNames(player));} case "rtp"->{boolean fallback=getConfig().getBoolean("rtp.allow-unconfigured-worlds",false); for(World world:Bukkit.getWorlds()){String worldName=world.getName(); boolean configured=fallback||getConfig().contains("rtp.worlds."+worldName); boolean allowed=!(sender instanceof Player player)||player.getWorld().equals(world)||player.hasPermission("safeteleport.rtp."+worldName)||player.hasPermission("safeteleport.admin"); if(configured&&allowed)values.add(worldName);}} case "safetp"->{if(sender instanceof Player)values.add("cancel"); if(sender.hasPermission("safeteleport.admin"))values.add("reload");} default->{return List.of();}}
        // Matching is a case-insensitive prefix test. distinct removes repeats such as "home"
        // added both literally and as a saved name for sethome.
        return values.stream().filter(value->value.toLowerCase(Locale.ROOT).startsWith(prefix)).distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }
    /**
     * Home names are the direct keys under the player's UUID section. The result is empty when the
     * player has no section.
     */
    List<String> savedHomeNames(Player player){ConfigurationSection section=homes.getConfigurationSection(player.getUniqueId().toString()); return section==null?List.of():section.getKeys(false).stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();}
    /**
     * MONITOR priority with ignoreCancelled means only damage that actually goes through tags
     * combat. Both the victim and the attacker are tagged, and a projectile counts for its shooter
     * when the shooter is an entity. With combat-seconds 10 the tag lasts until now plus 10000 ms,
     * and negative settings become 0.
     */
    @EventHandler(priority=EventPriority.MONITOR, ignoreCancelled=true) public void damage(EntityDamageByEntityEvent e){long duration=System.currentTimeMillis()+Math.max(0,getConfig().getLong("combat-seconds",10))*1000; if(e.getEntity() instanceof Player p)markCombat(p,duration); Entity damager=e.getDamager(); if(damager instanceof Projectile projectile&&projectile.getShooter() instanceof Entity shooter)damager=shooter; if(damager instanceof Player p)markCombat(p,duration);}
    /**
     * Overwrites any earlier tag and aborts a running warmup, so a player can't finish a teleport
     * while fighting.
     */
    private void markCombat(Player p,long until){UUID id=p.getUniqueId(); combat.put(id,until); if(warming.contains(id)){cancelWarmup(p); p.sendMessage(msg("combat"));}}
    /**
     * Writing under "<uuid>.location" matches what decode reads from the UUID section in goBack.
     * Only the latest death is kept, and the file is saved on every death.
     */
    @EventHandler public void death(PlayerDeathEvent e){deaths.set(e.getEntity().getUniqueId()+".location",encode(e.getEntity().getLocation())); save(deaths,deathsFile);}
    /**
     * Removes the request addressed to the quitting player and all invites to or from them.
     * Requests the quitter sent stay stored, and accept reports them as offline.
     */
    @EventHandler public void quit(PlayerQuitEvent e){UUID id=e.getPlayer().getUniqueId(); requests.remove(id); cancelWarmup(e.getPlayer()); shareInvites.remove(id); shareInvites.entrySet().removeIf(entry->entry.getValue().sender.equals(id));}
    /**
     * Distances are compared squared to avoid a square root. For example, 0.5 blocks allows a
     * squared distance of 0.25. Turning in place keeps the distance at zero and does not cancel,
     * but changing worlds always cancels.
     */
    @EventHandler public void movement(PlayerMoveEvent e){UUID id=e.getPlayer().getUniqueId(); Location origin=warmupOrigins.get(id), to=e.getTo(); if(origin==null||to==null)return; double allowed=Math.max(0,getConfig().getDouble("movement-cancel-distance",.5)); if(origin.getWorld()!=to.getWorld()||origin.distanceSquared(to)>allowed*allowed){cancelWarmup(e.getPlayer()); e.getPlayer().sendMessage(msg("moved"));}}
    /**
     * The request cooldown is set as soon as the request is sent, whatever the target answers.
     * Remaining seconds round up: 1500 ms left gives (1500+999)/1000 = 2. A new request to the
     * same target replaces the old one.
     */
    private void request(Player from,String[] a,boolean here){if(a.length!=1){from.sendMessage(msg("request-usage", "&eUsage: /{command} <player>").replace("{command}", here?"tpahere":"tpa"));return;} Player to=Bukkit.getPlayerExact(a[0]); if(to==null||to.equals(from)){from.sendMessage(msg("player-not-found", "&cPlayer not found."));return;} long now=System.currentTimeMillis(), end=requestCooldowns.getOrDefault(from.getUniqueId(),0L); if(end>now){from.sendMessage(msg("cooldown").replace("{seconds}",String.valueOf((end-now+999)/1000)));return;} requestCooldowns.put(from.getUniqueId(),now+Math.max(0,getConfig().getLong("cooldowns.tpa-seconds",30))*1000); requests.put(to.getUniqueId(),new Request(from.getUniqueId(),here,System.currentTimeMillis()+getConfig().getLong("request-expiry-seconds",60)*1000)); from.sendMessage(msg("request-sent", "&aTeleport request sent to {player}.").replace("{player}", to.getName())); to.sendMessage(msg("request-received", "&e{player} {request}. Use /tpaccept or /tpdeny.").replace("{player}", from.getName()).replace("{request}", here?"wants you to teleport to them":"wants to teleport to you"));}
    /**
     * The request is removed before any check, so it can be used only once, even when it has
     * expired. The destination is the other player's position at accept time. The tpa-seconds
     * combat and cooldown check applies to whichever player moves.
     */
    private void accept(Player target){Request r=requests.remove(target.getUniqueId()); if(r==null||r.expires<System.currentTimeMillis()){target.sendMessage(msg("no-request"));return;} Player requester=Bukkit.getPlayer(r.player); if(requester==null){target.sendMessage(msg("request-offline", "&cThat player is offline."));return;} Player mover=r.here?target:requester; Location dest=(r.here?requester:target).getLocation().clone(); if(checkStart(mover,"tpa-seconds"))beginTeleport(mover,dest,"tpa-seconds");}
    /**
     * Only the target is told, and the requester receives no message.
     */
    private void deny(Player p){if(requests.remove(p.getUniqueId())==null)p.sendMessage(msg("no-request")); else p.sendMessage(msg("request-denied", "&eRequest denied."));}
    /**
     * With no argument the name is "home". Names are lowercased before saving, so lookups
     * elsewhere lowercase too.
     */
    private void setHome(Player p,String[] a){String name=a.length==0?"home":a[0].toLowerCase(Locale.ROOT); saveHome(p,name,p.getLocation());}
    /**
     * Checks run in order: name format, duplicate name, existing home on the same block in the
     * same world, then the home limit. The limit starts at max-homes (at least 1) and rises to the
     * highest N up to 100 with safeteleport.homes.N. For example, a base of 3 with homes.5 and
     * homes.8 gives 8. Admins skip the limit, and stored homes whose world can't be decoded are
     * ignored by the location check.
     */
    private boolean saveHome(Player p,String name,Location location){if(!validHomeName(name)){p.sendMessage(msg("invalid-home-name", "&cUse a home name with letters, numbers, _ or - (up to 24 characters)."));return false;} String base=p.getUniqueId().toString(); ConfigurationSection existing=homes.getConfigurationSection(base); Set<String> names=existing==null?new HashSet<>():existing.getKeys(false); if(names.contains(name)){p.sendMessage(msg("duplicate-home-name","&cYou already have a home with that name."));return false;} for(String stored:names){Location loc=decode(existing.getConfigurationSection(stored)); if(loc!=null&&sameHomeBlock(loc,location)){p.sendMessage(msg("duplicate-home-location","&cYou already have a home at this location."));return false;}} String loc=encode(location); int max=Math.max(1,getConfig().getInt("max-homes",3)); for(int i=max+1;i<=100;i++)if(p.hasPermission("safeteleport.homes."+i))max=i; if(names.size()>=max&&!p.hasPermission("safeteleport.admin")){p.sendMessage(msg("home-limit", "&cYou have reached your home limit."));return false;} homes.set(base+"."+name+".location",loc); save(homes,homesFile); p.sendMessage(msg("home-saved", "&aHome saved: &f{name}").replace("{name}", name));return true;}
    /**
     * Three forms are accepted: "deny", "accept [newname]" and "<player> <home>". An invite
     * expires after at least 10 seconds. Accepting saves through saveHome, so the recipient's
     * name, duplicate and limit rules apply. The invite is removed before saving, so it is used up
     * even if saveHome refuses it.
     */
    private void shareHome(Player sender,String[] a){if(a.length==1&&a[0].equalsIgnoreCase("deny")){SharedHomeInvite invite=shareInvites.remove(sender.getUniqueId()); if(invite==null||invite.expires<System.currentTimeMillis()){sender.sendMessage(msg("share-no-invite"));return;} Player owner=Bukkit.getPlayer(invite.sender); sender.sendMessage(msg("share-denied"));if(owner!=null)owner.sendMessage(msg("share-denied-sender").replace("{player}",sender.getName()));return;} if((a.length!=1&&a.length!=2)||!a[0].equalsIgnoreCase("accept")){if(a.length!=2){sender.sendMessage(msg("share-usage"));return;} Player target=Bukkit.getPlayerExact(a[0]); if(target==null||target.equals(sender)){sender.sendMessage(msg("player-not-found","&cPlayer not found."));return;} String name=a[1].toLowerCase(Locale.ROOT); Location home=decode(homes.getConfigurationSection(sender.getUniqueId()+"."+name)); if(home==null){sender.sendMessage(msg("home-not-found", "&cHome not found."));return;} long expires=System.currentTimeMillis()+Math.max(10,getConfig().getLong("share-expiry-seconds",60))*1000; shareInvites.put(target.getUniqueId(),new SharedHomeInvite(sender.getUniqueId(),name,home.clone(),expires)); sender.sendMessage(msg("share-sent").replace("{player}",target.getName()).replace("{home}",name)); target.sendMessage(msg("share-received").replace("{player}",sender.getName()).replace("{home}",name)); return;} SharedHomeInvite invite=shareInvites.remove(sender.getUniqueId()); if(invite==null||invite.expires<System.currentTimeMillis()){sender.sendMessage(msg("share-no-invite"));return;} String name=a.length==2?a[1].toLowerCase(Locale.ROOT):invite.homeName; saveHome(sender,name,invite.location);}
    /**
     * The name check keeps input to characters without '.', the config path separator, so the
     * lookup can't reach a nested or foreign section.
     */
    private void goHome(Player p,String[] a){String name=a.length==0?"home":a[0].toLowerCase(Locale.ROOT); if(!validHomeName(name)){p.sendMessage(msg("invalid-home", "&cInvalid home name."));return;} Location loc=decode(homes.getConfigurationSection(p.getUniqueId()+"."+name)); if(loc==null){p.sendMessage(msg("home-not-found", "&cHome not found."));return;} if(checkStart(p,"home-seconds"))beginTeleport(p,loc,"home-seconds");}
    /**
     * Keys are listed in stored order, not sorted as tab completion sorts them.
     */
    private void listHomes(Player p){ConfigurationSection s=homes.getConfigurationSection(p.getUniqueId().toString()); p.sendMessage(msg("homes-list", "&eHomes: &f{homes}").replace("{homes}", s==null?"none":String.join(", ",s.getKeys(false))));}
    /**
     * Setting the section to null removes the whole home entry. The same reply is sent whether or
     * not the home existed.
     */
    private void deleteHome(Player p,String[] a){if(a.length!=1){p.sendMessage(msg("delete-home-usage", "&eUsage: /delhome <name>"));return;} String name=a[0].toLowerCase(Locale.ROOT); if(!validHomeName(name)){p.sendMessage(msg("invalid-home", "&cInvalid home name."));return;} homes.set(p.getUniqueId()+"."+name,null); save(homes,homesFile); p.sendMessage(msg("home-deleted", "&aHome deleted if it existed."));}
    /**
     * The death location stays stored after use, so /back can be repeated until the next death
     * replaces it.
     */
    private void goBack(Player p){Location loc=decode(deaths.getConfigurationSection(p.getUniqueId().toString())); if(loc==null){p.sendMessage(msg("no-death-location", "&cNo death location saved."));return;} if(checkStart(p,"back-seconds"))beginTeleport(p,loc,"back-seconds");}
    /**
     * The player's current world never needs a per-world permission. The radius is at least 1, and
     * the minimum is clamped to 0..radius-1, so radius 5000 with min 100 picks distances in [100,
     * 5000) around spawn. checkStart runs before the search so a blocked player causes no block
     * lookups. Candidates outside the world border are skipped, and a hit stands on the block
     * centre one above the highest block.
     */
    private void randomTeleport(Player p,String[] a){if(!p.hasPermission("safeteleport.rtp")){p.sendMessage(msg("rtp-no-permission", "&cNo permission."));return;} String name=a.length==0?p.getWorld().getName():a[0]; World w=Bukkit.getWorld(name); if(w==null){p.sendMessage(msg("unknown-world","&cUnknown world."));return;} if(!getConfig().getBoolean("rtp.allow-unconfigured-worlds",false)&&!getConfig().contains("rtp.worlds."+name)){p.sendMessage(msg("rtp-not-configured","&cRandom teleport is not configured for that world."));return;} if(!p.hasPermission("safeteleport.rtp."+name)&&!p.hasPermission("safeteleport.admin")&&!w.equals(p.getWorld())){p.sendMessage(msg("rtp-world-permission", "&cYou cannot random teleport to that world."));return;} int radius=Math.max(1,getConfig().getInt("rtp.worlds."+name+".radius",5000)); int minimum=Math.max(0,Math.min(radius-1,getConfig().getInt("rtp.worlds."+name+".min-radius",100))); if(!checkStart(p,"rtp-seconds"))return; Random r=new Random(); Location found=null; List<String> bad=getConfig().getStringList("rtp.unsafe-blocks"); Location center=w.getSpawnLocation(); for(int i=0;i<Math.max(1,Math.min(1000,getConfig().getInt("rtp.attempts",24)));i++){double t=r.nextDouble()*Math.PI*2, d=minimum+r.nextDouble()*(radius-minimum); int[] xz=rtpCandidate(center.getBlockX(),center.getBlockZ(),t,d); int x=xz[0], z=xz[1]; WorldBorder border=w.getWorldBorder(); if(Math.abs(x-border.getCenter().getBlockX())>border.getSize()/2||Math.abs(z-border.getCenter().getBlockZ())>border.getSize()/2)continue; int y=w.getHighestBlockYAt(x,z); Block ground=w.getBlockAt(x,y,z), feet=w.getBlockAt(x,y+1,z), head=w.getBlockAt(x,y+2,z); if(isSafeRtpMaterialSpace(ground.getType(),feet.getType(),head.getType(),bad)&&feet.isPassable()&&head.isPassable()){found=new Location(w,x+0.5,y+1,z+0.5); break;}} if(found==null){p.sendMessage(msg("rtp-no-location", "&cNo safe location found; try again."));return;} beginTeleport(p,found,"rtp-seconds");}
    /**
     * The combat check is skipped with the bypass permission, but the cooldown applies to
     * everyone. The method returns true only when both checks pass.
     */
    private boolean checkStart(Player p,String key){if(!p.hasPermission("safeteleport.bypass")){Long until=combat.get(p.getUniqueId()); if(until!=null&&until>System.currentTimeMillis()){p.sendMessage(msg("combat"));return false;}} long now=System.currentTimeMillis(), end=cooldowns.getOrDefault(p.getUniqueId()+key,0L); if(end>now){p.sendMessage(msg("cooldown").replace("{seconds}",String.valueOf((end-now+999)/1000)));return false;} return true;}

    /** Starts a delayed teleport that is cancelled by movement or combat. */
    public boolean requestSafeTeleport(Player player, Location destination, String action) {
        // Returns false rather than throwing on null input or a destination without a world.
        if (player == null || destination == null || destination.getWorld() == null || action == null) return false;
        String key = switch (action.toLowerCase(Locale.ROOT)) {
            // Maps an action, in any case, to its delay and cooldown key, for example "Home" to
            // "home-seconds". Any other action is refused.
            case "home", "tpa", "rtp", "back" -> action.toLowerCase(Locale.ROOT) + "-seconds";
            default -> null;
        };
        if (key == null || !checkStart(player, key)) return false;
        // The clone keeps later changes to the caller's Location from affecting the scheduled
        // teleport.
        return beginTeleport(player, destination.clone(), key);
    }

    private boolean beginTeleport(Player p,Location dest,String key){
        // warming.add returning false means a teleport is already pending, so only one runs per
        // player. The delay reads delays.<key>, falls back to delay-seconds (default 5), is
        // clamped at 0 and is converted to ticks, so 3 seconds becomes 60 ticks.
        UUID id=p.getUniqueId(); if(!warming.add(id)){p.sendMessage(msg("already-pending", "&cA teleport is already pending."));return false;} Location origin=p.getLocation().clone(); warmupOrigins.put(id,origin); long delay=Math.max(0,getConfig().getLong("delays."+key,getConfig().getLong("delay-seconds",5)))*20L; p.sendMessage(msg("warmup").replace("{seconds}",String.valueOf(delay/20)));
        // A one-element array lets the task compare against its own handle, which exists only
        // after runTaskLater returns.
        final BukkitTask[] current=new BukkitTask[1];
        current[0]=Bukkit.getScheduler().runTaskLater(this,()->{
            // The run goes ahead only if this exact task is still registered. It stops if
            // cancelWarmup removed it or a later warmup replaced it. The put below runs before the
            // task's first possible tick.
            if(!warmupTasks.remove(id,current[0]))return;
            warming.remove(id); warmupOrigins.remove(id);
            if(!p.isOnline())return;
            // Movement and combat are checked again when the task fires, because the player may
            // have moved or been tagged without an event cancelling the warmup.
            if(!p.hasPermission("safeteleport.bypass")){
                if(origin.getWorld()!=p.getWorld()||origin.distanceSquared(p.getLocation())>Math.pow(getConfig().getDouble("movement-cancel-distance",.5),2)){p.sendMessage(msg("moved"));return;}
                Long until=combat.get(id); if(until!=null&&until>System.currentTimeMillis()){p.sendMessage(msg("combat"));return;}
            }
            if(dest.getWorld()==null){p.sendMessage(msg("world-unavailable", "&cThat destination world is unavailable."));return;}
            // Shifting block coordinates right by 4 gives chunk coordinates, since chunks are 16
            // blocks wide. The chunk is loaded before teleporting.
            if(!dest.getWorld().isChunkLoaded(dest.getBlockX()>>4,dest.getBlockZ()>>4))dest.getWorld().getChunkAt(dest);
            // The cooldown starts only after a successful teleport and reads cooldowns.<key>. For
            // tpa this is the same cooldowns.tpa-seconds setting that limits sending requests.
            if(p.teleport(dest)){cooldowns.put(id+key,System.currentTimeMillis()+getConfig().getLong("cooldowns."+key,30L)*1000); p.sendMessage(msg("complete"));}
        },delay);
        warmupTasks.put(id,current[0]); return true;
    }
    /**
     * Clears all three warmup maps together. When nothing is pending, each removal finds nothing
     * and no task is cancelled.
     */
    private void cancelWarmup(Player p){UUID id=p.getUniqueId(); warming.remove(id); warmupOrigins.remove(id); BukkitTask t=warmupTasks.remove(id); if(t!=null)t.cancel();}
    /**
     * rtpCandidate converts an angle and distance to block offsets, with the cast truncating
     * toward zero. For example, centre (0,0), angle 0 and distance 150.7 give (150,0). The space
     * counts as usable when the ground is solid and none of the three material names appears in
     * the unsafe list.
     */
    static int[] rtpCandidate(int centerX,int centerZ,double angle,double distance){return new int[]{centerX+(int)(Math.cos(angle)*distance),centerZ+(int)(Math.sin(angle)*distance)};} static boolean isSafeRtpMaterialSpace(Material ground,Material feet,Material head,List<String> bad){return ground.isSolid()&&!bad.contains(ground.name())&&!bad.contains(feet.name())&&!bad.contains(head.name());}
    /**
     * The stored format is "world;x;y;z;yaw;pitch". decode returns null for a missing section, a
     * wrong field count, an unloaded world or any parse failure. sameHomeBlock compares block
     * coordinates only, so positions within one block match.
     */
    private String encode(Location l){return l.getWorld().getName()+";"+l.getX()+";"+l.getY()+";"+l.getZ()+";"+l.getYaw()+";"+l.getPitch();} private static boolean sameHomeBlock(Location a,Location b){return a.getWorld().equals(b.getWorld())&&a.getBlockX()==b.getBlockX()&&a.getBlockY()==b.getBlockY()&&a.getBlockZ()==b.getBlockZ();} private Location decode(ConfigurationSection s){if(s==null)return null; String[] p=s.getString("location","").split(";"); if(p.length!=6)return null; World w=Bukkit.getWorld(p[0]); if(w==null)return null; try{return new Location(w,Double.parseDouble(p[1]),Double.parseDouble(p[2]),Double.parseDouble(p[3]),Float.parseFloat(p[4]),Float.parseFloat(p[5]));}catch(Exception e){return null;}}
    /**
     * A failed write is logged and not rethrown, leaving the in-memory data ahead of the file.
     */
    private void save(YamlConfiguration y,File f){try{y.save(f);}catch(Exception e){getLogger().severe("Could not save data: "+e.getMessage());}}
    /**
     * Without a configured message the key itself is shown in red, for example "&cmoved".
     */
    private String msg(String key){return msg(key,"&c"+key);}
    /**
     * Reads messages.<key> from the config and falls back to the given text before translating
     * colour codes.
     */
    private String msg(String key,String fallback){return color(getConfig().getString("messages."+key,fallback));}
    /**
     * Callers lowercase names first, so uppercase input passes. The pattern allows 1 to 24
     * characters from a-z, 0-9, _ and -.
     */
    private static boolean validHomeName(String value){return value.matches("[a-z0-9_-]{1,24}");}
    /**
     * Turns '&' colour codes into the section-sign codes the chat client renders.
     */
    private static String color(String s){return ChatColor.translateAlternateColorCodes('&',s);} }
