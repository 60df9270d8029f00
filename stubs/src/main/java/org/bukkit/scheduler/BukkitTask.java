// Stand-in for the game server's API: only what the plug-in calls, and what the stand-in server needs to run it.
package org.bukkit.scheduler;

/** A task the server runs at tick next, then every period ticks when period is above 0, until cancelled. */
public class BukkitTask {
    public final Runnable task; public final long period; public long next; private boolean cancelled;
    public BukkitTask(Runnable task, long next, long period) { this.task = task; this.next = next; this.period = period; }
    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
