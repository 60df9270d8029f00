/*
 * Drives the SafeTeleport plug-in end to end through the Server class's console lines. "join",
 * "move", "perm", "world", "hit", "die" and "quit" change the game state, "as NAME /cmd" runs a
 * player command, and a bare "/cmd" runs a console command. Each check reads the last chat line a
 * player got, or where the player stands after server.tick, because scheduled teleports run no
 * sooner than the next tick. start() leaves Alice at spawn 0 65 0 and Bob at 20 65 -5, so the two
 * positions can be told apart. A test may call enable() again to restart over the same temporary
 * folder.
 */
package com.tormenex.safeteleport;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test runs the plug-in on the stand-in server, loaded through plugin.yml, with no warmup unless it sets one. */
class SafeTeleportPluginTest {
    /**
     * enable() replaces server and plugin, so after a restart these fields point at the new
     * instances while older Player references stay with the old server.
     */
    @TempDir File dir; Server server; SafeTeleportPlugin plugin;

    /**
     * Bob is moved away from spawn so that a teleport to him and a teleport to spawn land on
     * different coordinates.
     */
    @BeforeEach void start() throws Exception { enable(); run("join Alice", "join Bob", "move Bob 20 65 -5"); }
    /** Starts a server in the test's folder, as after a restart, and loads the plug-in into it. */
    void enable() throws Exception { server = new Server(dir); plugin = (SafeTeleportPlugin) server.load(getClass().getClassLoader()); plugin.getConfig().set("delay-seconds", 0); }
    /**
     * Lines run in order and synchronously, so a message check right after run sees every message
     * the lines produced.
     */
    void run(String... lines) throws Exception { for (String line : lines) server.console(line); }
    /**
     * Returns the Player object currently registered under the name; after quit and join this is a
     * new object.
     */
    Player p(String name) { return server.getPlayerExact(name); }
    /**
     * Gives "" when the player got no message, so an equality check fails with a readable value
     * instead of an index error.
     */
    String last(String name) { List<String> m = p(name).messages; return m.isEmpty() ? "" : m.get(m.size() - 1); }
    /**
     * Comparing the three coordinates as one list makes a failure show the whole position, for
     * example [20.0, 65.0, -5.0] against [30.0, 65.0, 0.0].
     */
    void assertAt(String name, double x, double y, double z) { Location l = p(name).getLocation(); assertEquals(List.of(x, y, z), List.of(l.getX(), l.getY(), l.getZ())); }

    /**
     * The request is accepted at Bob's position 20 65 -5. Bob then moves to 30 65 0 before the
     * tick runs, so Alice landing at 20 65 -5 shows the destination is fixed when Bob accepts.
     */
    @Test void tpaMovesTheRequesterToWhereTheTargetStoodAtAccept() throws Exception {
        // tick(1) is needed even with a zero delay, because the scheduler never runs a task inside
        // the call that schedules it.
        run("as Alice /tpa Bob", "as Bob /tpaccept", "move Bob 30 65 0"); server.tick(1);
        assertAt("Alice", 20, 65, -5); assertEquals("Teleported.", last("Alice"));
    }
    @Test void tpahereMovesTheTarget() throws Exception {
        // With /tpahere the target moves instead, so Bob ends at Alice's spawn position 0 65 0 and
        // Alice stays there.
        run("as Alice /tpahere Bob", "as Bob /tpaccept"); server.tick(1);
        assertAt("Bob", 0, 65, 0); assertAt("Alice", 0, 65, 0);
    }
    @Test void tpdenyDropsTheRequest() throws Exception {
        run("as Alice /tpa Bob", "as Bob /tpdeny"); assertEquals("Request denied.", last("Bob"));
        run("as Bob /tpaccept"); assertEquals("You have no pending request.", last("Bob"));
    }
    @Test void requestErrors() throws Exception {
        run("as Alice /tpa"); assertEquals("Usage: /tpa <player>", last("Alice"));
        // Naming yourself is answered the same way as an unknown player.
        run("as Alice /tpa Alice"); assertEquals("Player not found.", last("Alice"));
        // The first /tpa already starts the 30-second cooldown, so the second, issued at once, is
        // refused.
        run("as Alice /tpa Bob", "as Alice /tpa Bob"); assertEquals("Wait 30 seconds before teleporting again.", last("Alice"));
        // The request was made before Alice quit, so accepting it reports the requester offline
        // rather than reporting no request.
        run("quit Alice", "as Bob /tpaccept"); assertEquals("That player is offline.", last("Bob"));
    }
    @Test void setHomeThenHome() throws Exception {
        // The home is set as "Base" and found as "base", and the saved file contains the
        // lower-case form, so names are matched and stored without case.
        run("as Alice /sethome Base", "move Alice 10 65 10", "as Alice /home base"); server.tick(1);
        assertAt("Alice", 0, 65, 0); assertTrue(Files.readString(new File(dir, "plugins/SafeTeleport/homes.yml").toPath()).contains("base"));
    }
    @Test void homesListsSavedHomes() throws Exception {
        run("as Alice /homes"); assertEquals("Homes: none", last("Alice"));
        // A bare /sethome names the home "home". Alice moves first because a second home on the
        // same spot is refused. The listing keeps the order the homes were created.
        run("as Alice /sethome", "move Alice 5 65 5", "as Alice /sethome b", "as Alice /homes"); assertEquals("Homes: home, b", last("Alice"));
    }
    @Test void delhomeDeletes() throws Exception {
        run("as Alice /delhome"); assertEquals("Usage: /delhome <name>", last("Alice"));
        run("as Alice /sethome x", "as Alice /delhome x", "as Alice /home x"); assertEquals("Home not found.", last("Alice"));
    }
    /**
     * With max-homes 1 and home "a" already saved, several checks would fail at once. Each message
     * shows which check comes first: name format, then duplicate name, then duplicate location,
     * then limit.
     */
    @Test void sethomeChecksInOrder() throws Exception {
        plugin.getConfig().set("max-homes", 1);
        run("as Alice /sethome a", "as Alice /sethome bad.name"); assertTrue(last("Alice").startsWith("Use a home name"));
        run("as Alice /sethome a"); assertEquals("You already have a home with that name.", last("Alice"));
        // Alice is still on home a's spot and already at the limit, yet the location message wins.
        run("as Alice /sethome b"); assertEquals("You already have a home at this location.", last("Alice"));
        run("move Alice 5 65 5", "as Alice /sethome b"); assertEquals("You have reached your home limit.", last("Alice"));
        // safeteleport.homes.2 raises the limit from 1 to 2, so b is saved, and a third home is
        // refused again.
        run("perm Alice safeteleport.homes.2", "as Alice /sethome b"); assertEquals("Home saved: b", last("Alice"));
        run("move Alice 7 65 5", "as Alice /sethome c"); assertEquals("You have reached your home limit.", last("Alice"));
        // safeteleport.admin lifts the limit, at least past the 2 homes Alice already has.
        run("perm Alice safeteleport.admin", "as Alice /sethome c"); assertEquals("Home saved: c", last("Alice"));
    }
    @Test void shareHomeSendAccept() throws Exception {
        run("as Alice /sethome base", "as Alice /sharehome Bob base"); assertEquals("Alice shared the home base with you. Use /sharehome accept [name] or /sharehome deny.", last("Bob"));
        // "accept mine" stores the shared home under Bob's own name "mine", and it leads to
        // Alice's spawn spot 0 65 0.
        run("as Bob /sharehome accept mine", "as Bob /home mine"); server.tick(1); assertAt("Bob", 0, 65, 0);
        // A second accept finds nothing, so an invite is used up once it is accepted.
        run("as Bob /sharehome accept"); assertEquals("You have no pending home invite.", last("Bob"));
        run("as Alice /sharehome Bob"); assertTrue(last("Alice").startsWith("Usage"));
        run("as Alice /sharehome Bob nope"); assertEquals("Home not found.", last("Alice"));
    }
    @Test void shareHomeDenyTellsTheSender() throws Exception {
        run("as Alice /sethome", "as Alice /sharehome Bob home", "as Bob /sharehome deny");
        assertEquals("Home invite denied.", last("Bob")); assertEquals("Bob denied your home invite.", last("Alice"));
    }
    @Test void quitDropsRequestsToThePlayerAndInvitesToAndFromThem() throws Exception {
        // The request to Bob does not survive his quit and rejoin, even though the new Bob has the
        // same name.
        Player bob = p("Bob"); run("as Alice /tpa Bob", "quit Bob", "join Bob", "as Bob /tpaccept"); assertEquals("You have no pending request.", last("Bob"));
        // An invite is dropped when its sender quits; the next line checks the same when its
        // receiver quits.
        run("as Alice /sethome", "as Alice /sharehome Bob home", "quit Alice", "as Bob /sharehome accept"); assertEquals("You have no pending home invite.", last("Bob"));
        run("join Alice", "as Alice /sharehome Bob home", "quit Bob", "join Bob", "as Bob /sharehome accept"); assertEquals("You have no pending home invite.", last("Bob"));
        // The Player object captured before the first quit stays offline, since join creates a new
        // object.
        assertFalse(bob.isOnline());
    }
    @Test void expiredRequestsAndInvitesAreUsedUp() throws Exception {
        plugin.getConfig().set("request-expiry-seconds", 0); plugin.getConfig().set("share-expiry-seconds", 0);
        // No ticks run here, so only wall-clock time passes. The sleep of just over ten seconds
        // has to expire both items even though 0 seconds is configured.
        run("as Alice /tpa Bob", "as Alice /sethome", "as Alice /sharehome Bob home"); Thread.sleep(10_050);
        run("as Bob /tpaccept"); assertEquals("You have no pending request.", last("Bob"));
        run("as Bob /sharehome accept"); assertEquals("You have no pending home invite.", last("Bob"));
    }
    @Test void backGoesToTheLastDeath() throws Exception {
        run("as Alice /back"); assertEquals("No death location saved.", last("Alice"));
        // Death at 5 65 5 sends Alice to spawn, and /back returns her to 5 65 5.
        run("move Alice 5 65 5", "die Alice", "as Alice /back"); server.tick(1); assertAt("Alice", 5, 65, 5);
    }
    @Test void rtpFindsASafeSpot() throws Exception {
        run("perm Alice safeteleport.rtp", "as Alice /rtp"); server.tick(1);
        Location l = p("Alice").getLocation(); double d = Math.hypot(l.getX(), l.getZ());
        // The world is flat grass up to y 64, so a safe spot has y 65. The .5 offsets show the
        // player is centred on the block, and the distance from 0,0 must lie between 98 and 5000.
        assertEquals(65, l.getY()); assertEquals(0.5, l.getX() - l.getBlockX()); assertEquals(0.5, l.getZ() - l.getBlockZ()); assertTrue(d >= 98 && d <= 5000, "distance " + d);
    }
    @Test void rtpErrors() throws Exception {
        run("as Alice /rtp"); assertEquals("No permission.", last("Alice"));
        run("perm Alice safeteleport.rtp", "as Alice /rtp nowhere"); assertEquals("Unknown world.", last("Alice"));
        // "world nether" creates the world without any rtp settings, so permission alone does not
        // allow it.
        run("world nether", "as Alice /rtp nether"); assertEquals("Random teleport is not configured for that world.", last("Alice"));
        // A radius alone under rtp.worlds.nether still leaves the world refused, with a different
        // message than the unconfigured case.
        plugin.getConfig().set("rtp.worlds.nether.radius", 10); run("as Alice /rtp nether"); assertEquals("You cannot random teleport to that world.", last("Alice"));
        run("world magma MAGMA_BLOCK", "perm Alice safeteleport.admin"); plugin.getConfig().set("rtp.allow-unconfigured-worlds", true);
        // The magma world's whole surface is MAGMA_BLOCK, and every try fails, so no safe spot is
        // ever found.
        run("as Alice /rtp magma"); assertEquals("No safe location found; try again.", last("Alice"));
        plugin.getConfig().set("rtp.worlds.world.radius", 100); plugin.getConfig().set("rtp.worlds.world.min-radius", 99);
        // A border of size 100 centred at 0,0 reaches only 50 blocks out. With min-radius 99 and
        // radius 100 every candidate lies outside it, so the search fails.
        run("border world 100", "as Alice /rtp"); assertEquals("No safe location found; try again.", last("Alice"));
        // The expected values fit an offset of cos·distance and sin·distance cut toward zero. cos
        // 0·100.9 gives 100, and cos π·3.7 = -3.7 gives -3, not floor's -4. sin π·3.7, about
        // 4.5e-16, gives 0.
        assertArrayEquals(new int[] {100, 0}, SafeTeleportPlugin.rtpCandidate(0, 0, 0, 100.9)); assertArrayEquals(new int[] {-3, 0}, SafeTeleportPlugin.rtpCandidate(0, 0, Math.PI, 3.7));
        // A first material of WATER makes the space unsafe even though the other two are AIR.
        assertFalse(SafeTeleportPlugin.isSafeRtpMaterialSpace(Material.WATER, Material.AIR, Material.AIR, List.of()));
    }
    @Test void safetpReloadAndCancel() throws Exception {
        run("as Alice /sethome", "move Alice 10 65 10", "as Bob /safetp reload"); assertEquals("No permission.", last("Bob"));
        // Reload takes the delay from the config file instead of the 0 that enable() set in
        // memory, so a 5-second warmup returns.
        run("/safetp reload", "as Alice /home"); assertEquals("Teleporting in 5 seconds; do not move.", last("Alice"));
        // 200 ticks is 10 seconds at 20 ticks a second, twice the warmup, yet the cancelled
        // teleport never happens.
        run("as Alice /safetp cancel"); server.tick(200); assertAt("Alice", 10, 65, 10);
        run("/safetp"); assertEquals("/safetp reload | cancel", server.console.messages.get(server.console.messages.size() - 1));
    }
    @Test void tabCompletion() throws Exception {
        run("as Alice /sethome base", "world nether"); Player alice = p("Alice");
        // Alice is left out of her own /tpa suggestions.
        assertEquals(List.of("Bob"), server.tab(alice, "/tpa "));
        assertEquals(List.of("base"), server.tab(alice, "/home b"));
        // The first /sharehome argument offers the accept and deny subcommands alongside online
        // players other than Alice.
        assertEquals(List.of("accept", "Bob", "deny"), server.tab(alice, "/sharehome "));
        assertEquals(List.of("base"), server.tab(alice, "/sharehome Bob "));
        run("as Alice /sharehome Bob base"); assertEquals(List.of("base"), server.tab(p("Bob"), "/sharehome accept "));
        // nether exists but has no rtp settings, so only "world" is offered.
        assertEquals(List.of("world"), server.tab(alice, "/rtp "));
        // Alice lacks the reload permission and the console cannot cancel, so each sees only its
        // own subcommand.
        assertEquals(List.of("cancel"), server.tab(alice, "/safetp "));
        assertEquals(List.of("reload"), server.tab(server.console, "/safetp "));
    }
    @Test void consoleGetsPlayersOnly() throws Exception {
        // The whole message list is compared, so the console gets exactly one line and nothing
        // else.
        run("/tpa Bob"); assertEquals(List.of("Players only."), server.console.messages);
    }
    @Test void homesAndDeathsSurviveARestart() throws Exception {
        run("as Alice /sethome", "move Alice 5 65 5", "die Alice");
        // The restarted server has no players, so Alice must join again; her home and death spot
        // come back from the plug-in's files.
        enable(); run("join Alice", "as Alice /homes"); assertEquals("Homes: home", last("Alice"));
        run("as Alice /back"); server.tick(1); assertAt("Alice", 5, 65, 5);
    }
    @Test void badStoredLocationsAreNoHome() throws Exception {
        String id = p("Alice").getUniqueId().toString();
        // a has five fields where b and c have six, b names a world that does not exist, and c has
        // a non-numeric coordinate.
        Files.writeString(new File(dir, "plugins/SafeTeleport/homes.yml").toPath(), id + ":\n  a: {location: 'world;1;2;3;4'}\n  b: {location: 'nowhere;1;2;3;4;5'}\n  c: {location: 'world;x;2;3;4;5'}\n");
        enable(); run("join Alice", "as Alice /home a", "as Alice /home b", "as Alice /home c");
        // The exact list also shows that joining produced no message of its own.
        assertEquals(List.of("Home not found.", "Home not found.", "Home not found."), p("Alice").messages);
    }
    @Test void warmupIsCancelledByMovingOrChangingWorldAndAllowsOnePending() throws Exception {
        plugin.getConfig().set("delay-seconds", 5);
        // The second /home is refused while the first warmup is still running.
        run("as Alice /sethome", "move Alice 10 65 10", "as Alice /home", "as Alice /home"); assertEquals("A teleport is already pending.", last("Alice"));
        // Moving to 10.3 stays within block 10 and is ignored; the move to 11 changes block and
        // cancels.
        run("move Alice 10.3 65 10", "move Alice 11 65 10"); assertEquals("You moved, so the teleport was cancelled.", last("Alice"));
        server.tick(100); assertAt("Alice", 11, 65, 10);
        // Same coordinates in another world still count as moving.
        run("world nether", "as Alice /home", "move Alice 11 65 10 nether"); assertEquals("You moved, so the teleport was cancelled.", last("Alice"));
    }
    @Test void combatTagsBlocksAndCancels() throws Exception {
        plugin.getConfig().set("delay-seconds", 5);
        // Alice is hit by Bob during her warmup, which cancels it. The tick and the frequency
        // check show it neither runs later nor warns twice.
        run("as Alice /sethome", "as Bob /sethome", "move Alice 5 65 5", "as Alice /home", "hit Alice Bob"); assertEquals("You are in combat.", last("Alice"));
        server.tick(100); assertAt("Alice", 5, 65, 5); assertEquals(1, Collections.frequency(p("Alice").messages, "You are in combat."));
        // The attacker Bob is tagged as well as the victim.
        run("as Bob /home"); assertEquals("You are in combat.", last("Bob"));
        // Carol hit Bob with an arrow, so the shooter behind a projectile is tagged.
        run("join Carol", "hit Bob Carol arrow", "as Carol /sethome", "as Carol /home"); assertEquals("You are in combat.", last("Carol"));
        // A cancelled hit from Bob on Dave does not tag Dave.
        run("join Dave"); EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(p("Bob"), p("Dave")); hit.setCancelled(true); server.callEvent(hit);
        run("as Dave /sethome", "as Dave /home"); assertTrue(last("Dave").startsWith("Teleporting"));
        // safeteleport.bypass lets Alice teleport while still tagged, after the 5-second warmup of
        // 100 ticks.
        run("perm Alice safeteleport.bypass", "as Alice /home"); server.tick(100); assertAt("Alice", 0, 65, 0);
        // The teleport that just completed starts the 30-second cooldown for the next one.
        Thread.sleep(2); run("as Alice /home"); assertEquals("Wait 30 seconds before teleporting again.", last("Alice"));
    }
    @Test void requestSafeTeleportForOtherPlugins() throws Exception {
        Location there = new Location(server.getWorld("world"), 3, 65, 3);
        // An unknown cause name is refused with false and nothing is scheduled.
        assertFalse(plugin.requestSafeTeleport(p("Alice"), there, "fly"));
        // Cause names match without case, so "HOME" is accepted.
        assertTrue(plugin.requestSafeTeleport(p("Alice"), there, "HOME")); server.tick(1); assertAt("Alice", 3, 65, 3);
        // A second request right after the first completed is refused.
        assertFalse(plugin.requestSafeTeleport(p("Alice"), there, "home"));
    }
}
