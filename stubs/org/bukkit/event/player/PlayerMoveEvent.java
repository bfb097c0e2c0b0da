// Bukkit API stand-in.
package org.bukkit.event.player;
import org.bukkit.Location;
import org.bukkit.entity.Player;
/**
 * Not cancellable and the destination is fixed, unlike Bukkit's.
 */
public class PlayerMoveEvent extends PlayerEvent {
    private final Location from, to;
    public PlayerMoveEvent(Player who, Location from, Location to){ super(who); this.from=from; this.to=to; }
    public Location getFrom(){ return from; } public Location getTo(){ return to; }
    public boolean hasChangedPosition(){ return from.getX()!=to.getX()||from.getY()!=to.getY()||from.getZ()!=to.getZ()||from.getWorld()!=to.getWorld(); }
    public boolean hasChangedOrientation(){ return from.getYaw()!=to.getYaw()||from.getPitch()!=to.getPitch(); }
}
