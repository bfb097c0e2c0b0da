// Bukkit API stand-in.
package org.bukkit.entity;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
public interface Entity extends CommandSender {
    UUID getUniqueId(); String getName(); Location getLocation(); World getWorld(); double getHeight(); boolean isInsideVehicle(); boolean isOnGround();
}
