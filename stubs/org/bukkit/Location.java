// Bukkit API stand-in.
package org.bukkit;
import org.bukkit.block.Block;
import org.bukkit.util.Vector;
public class Location {
    private final World world; private double x, y, z; private final float yaw, pitch;
    public Location(World world, double x, double y, double z){ this(world, x, y, z, 0, 0); }
    public Location(World world, double x, double y, double z, float yaw, float pitch){ this.world=world; this.x=x; this.y=y; this.z=z; this.yaw=yaw; this.pitch=pitch; }
    public World getWorld(){ return world; }
    public double getX(){ return x; } public double getY(){ return y; } public double getZ(){ return z; }
    public float getYaw(){ return yaw; } public float getPitch(){ return pitch; }
    public Block getBlock(){ return world.getBlockAt(this); }
    public Location add(double x, double y, double z){ this.x+=x; this.y+=y; this.z+=z; return this; }
    /**
     * Ignores worlds, where Bukkit throws for a null or different world.
     */
    public double distanceSquared(Location o){ return (x-o.x)*(x-o.x)+(y-o.y)*(y-o.y)+(z-o.z)*(z-o.z); }
    public double distance(Location o){ return Math.sqrt(distanceSquared(o)); }
    public Vector toVector(){ return new Vector(x, y, z); }
    public Vector getDirection(){ double r=Math.toRadians(yaw), p=Math.toRadians(pitch); return new Vector(-Math.cos(p)*Math.sin(r), -Math.sin(p), Math.cos(p)*Math.cos(r)); }
    @Override public Location clone(){ return new Location(world, x, y, z, yaw, pitch); }
}
