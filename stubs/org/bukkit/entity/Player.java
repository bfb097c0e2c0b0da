// Bukkit API stand-in.
package org.bukkit.entity;
import org.bukkit.OfflinePlayer;
public interface Player extends HumanEntity, OfflinePlayer { boolean isSprinting(); boolean isSneaking(); boolean isFlying(); boolean getAllowFlight(); void kickPlayer(String message); }
