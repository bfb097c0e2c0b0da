// Bukkit API stand-in.
package org.bukkit.event.inventory;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
/**
 * Not cancellable, unlike Bukkit's.
 */
public class InventoryClickEvent extends Event {
    private final HumanEntity who;
    public InventoryClickEvent(HumanEntity who){ this.who=who; }
    public HumanEntity getWhoClicked(){ return who; }
}
