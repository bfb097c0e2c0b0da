// Bukkit API stand-in.
package org.bukkit.configuration.file;
import java.util.Map;
public class FileConfiguration {
    private final Object root;
    public FileConfiguration(Map<?, ?> root){ this.root=root; }
    private Object get(String path){ Object o=root; for(String k:path.split("\\.")) o=o instanceof Map<?, ?> m ? m.get(k) : null; return o; }
    public double getDouble(String path, double def){ return get(path) instanceof Number n ? n.doubleValue() : def; }
    public int getInt(String path, int def){ return get(path) instanceof Number n ? n.intValue() : def; }
    public boolean getBoolean(String path, boolean def){ return get(path) instanceof Boolean b ? b : def; }
}
