// Bukkit API stand-in.
package org.bukkit;
import java.util.Collection;
import java.util.UUID;
import org.bukkit.entity.Player;
public final class Bukkit {
    private static Server server;
    /**
     * Resets freely; Bukkit throws when set twice.
     */
    public static void setServer(Server s){ server=s; }
    public static Collection<? extends Player> getOnlinePlayers(){ return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name){ return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id){ return server.getOfflinePlayer(id); }
}
