// Bukkit API stand-in.
package org.bukkit.event.player;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
/**
 * Not cancellable, unlike Bukkit's.
 */
public class PlayerInteractEvent extends PlayerEvent {
    private final Block clicked;
    public PlayerInteractEvent(Player who, Block clicked){ super(who); this.clicked=clicked; }
    public Block getClickedBlock(){ return clicked; }
}
