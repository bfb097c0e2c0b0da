// Bukkit API stand-in.
package org.bukkit.plugin.java;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;
public abstract class JavaPlugin implements Plugin {
    private Server server; private File dataFolder; private FileConfiguration config; private final Map<String, PluginCommand> commands=new HashMap<>();
    public final void init(Server server, File dataFolder, Collection<String> commandNames){ this.server=server; this.dataFolder=dataFolder; for(String n:commandNames) commands.put(n, new PluginCommand()); }
    public void onEnable(){} public void onDisable(){}
    public Server getServer(){ return server; } public File getDataFolder(){ return dataFolder; }
    public Logger getLogger(){ return Logger.getLogger(getClass().getSimpleName()); }
    public PluginCommand getCommand(String name){ return commands.get(name); }
    public void saveDefaultConfig(){
        File f=new File(dataFolder, "config.yml"); if(f.exists()) return; dataFolder.mkdirs();
        try(InputStream in=getClass().getClassLoader().getResourceAsStream("config.yml")){ Files.copy(in, f.toPath()); } catch(IOException e){ throw new UncheckedIOException(e); }
    }
    public FileConfiguration getConfig(){ if(config==null) reloadConfig(); return config; }
    /**
     * Throws on a missing file and sets no defaults; Bukkit logs, returns an empty config and adds
     * the jar's config.yml as defaults.
     */
    public void reloadConfig(){ try{ config=new FileConfiguration(new Yaml().load(Files.readString(new File(dataFolder, "config.yml").toPath()))); } catch(IOException e){ throw new UncheckedIOException(e); } }
}
