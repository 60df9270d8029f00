// Stand-in for the game server's API: only what the plug-in calls, and what the stand-in server needs to run it.
package org.bukkit.entity;

public class Projectile extends Entity {
    private final Entity shooter;
    public Projectile(Entity shooter) { super("arrow", shooter.getLocation()); this.shooter = shooter; }
    /** Typed above Entity, as the shooter may also be a block in the real API. */
    public Object getShooter() { return shooter; }
}
