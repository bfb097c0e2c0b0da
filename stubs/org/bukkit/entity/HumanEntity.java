// Bukkit API stand-in.
package org.bukkit.entity;
import org.bukkit.GameMode;
public interface HumanEntity extends LivingEntity { GameMode getGameMode(); }
