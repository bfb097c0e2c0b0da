// Bukkit API stand-in.
package org.bukkit.util;
public class Vector {
    private double x, y, z;
    public Vector(double x, double y, double z){ this.x=x; this.y=y; this.z=z; }
    public Vector subtract(Vector v){ x-=v.x; y-=v.y; z-=v.z; return this; }
    public Vector normalize(){ double l=Math.sqrt(dot(this)); x/=l; y/=l; z/=l; return this; }
    public double dot(Vector v){ return x*v.x+y*v.y+z*v.z; }
}
