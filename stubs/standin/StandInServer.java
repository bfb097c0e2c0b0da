// Stand-in for a Paper server: loads the plug-in from plugin.yml, runs a flat world of stand-in players from console lines.
package standin;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler, World, CommandSender {
    private final PrintStream out; private final Map<String, StandInPlayer> players=new LinkedHashMap<>(); private final Map<Method, Listener> handlers=new LinkedHashMap<>();
    private final List<Timer> timers=new ArrayList<>(); private long ticks; private JavaPlugin plugin;
    private record Timer(Runnable task, long start, long period) {}
    private StandInServer(PrintStream out){ this.out=out; }

    public static void main(String[] args) throws Exception { run(new BufferedReader(new InputStreamReader(System.in)), System.out, new File(args.length>0 ? args[0] : "plugins")); }
    public static void run(BufferedReader in, PrintStream out, File pluginsFolder) throws Exception {
        StandInServer s=new StandInServer(out); Bukkit.setServer(s);
        Map<String, Object> yml=new Yaml().load(StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml"));
        s.plugin=(JavaPlugin)Class.forName((String)yml.get("main")).getDeclaredConstructor().newInstance();
        s.plugin.init(s, new File(pluginsFolder, (String)yml.get("name")), ((Map<String, ?>)yml.get("commands")).keySet()); s.plugin.onEnable();
        for(String line; (line=in.readLine())!=null; ) if(!line.isBlank()) try{ s.step(line); } catch(RuntimeException e){ s.sendMessage(""+e); }
        s.plugin.onDisable();
    }
    private void step(String line){
        String[] w=line.trim().split(" +"); StandInPlayer p=players.get(w.length>1 ? w[1] : "");
        switch(w[0]){
            case "join" -> { p=new StandInPlayer(w[1], w.length>2 && w[2].equals("op")); players.put(w[1], p); callEvent(new PlayerJoinEvent(p)); }
            case "quit" -> quit(p);
            case "move" -> {
                Location from=p.location; float yaw=from.getYaw(), pitch=from.getPitch(); int i=5;
                if(w.length>6 && !Character.isLetter(w[5].charAt(0))){ yaw=Float.parseFloat(w[5]); pitch=Float.parseFloat(w[6]); i=7; }
                Location to=new Location(this, num(w[2]), num(w[3]), num(w[4]), yaw, pitch); p.state=Arrays.asList(w).subList(i, w.length);
                callEvent(new PlayerMoveEvent(p, from.clone(), to.clone())); p.location=to;
            }
            case "attack" -> callEvent(new EntityDamageByEntityEvent(p, players.get(w[2])));
            case "break" -> callEvent(new BlockBreakEvent(new StandInBlock(getBlockAt(at(w)).getLocation(), Material.valueOf(w[5])), p));
            case "place" -> callEvent(new BlockPlaceEvent(p));
            case "click" -> callEvent(new InventoryClickEvent(p));
            case "interact" -> callEvent(new PlayerInteractEvent(p, w.length>4 ? getBlockAt(at(w)) : null));
            case "tick" -> { for(long n=Long.parseLong(w[1]); n>0; n--){ ticks++; for(Timer t:timers) if(ticks>=t.start && (ticks-t.start)%t.period==0) t.task.run(); } }
            case "tab" -> { String[] a=line.stripLeading().substring(4).split(" ", -1); sendMessage(""+plugin.getCommand(a[0]).tabComplete(this, a[0], Arrays.copyOfRange(a, 1, a.length))); }
            default -> { PluginCommand c=plugin.getCommand(w[0]); if(c==null) sendMessage("Unknown command: "+w[0]); else c.execute(this, w[0], Arrays.copyOfRange(w, 1, w.length)); }
        }
    }
    private static double num(String s){ return Double.parseDouble(s); }
    private Location at(String[] w){ return new Location(this, num(w[2]), num(w[3]), num(w[4])); }
    private void quit(StandInPlayer p){ if(players.containsValue(p)){ callEvent(new PlayerQuitEvent(p)); players.remove(p.name); } }

    public Collection<? extends Player> getOnlinePlayers(){ return players.values(); }
    public Player getPlayerExact(String name){ return players.get(name); }
    public OfflinePlayer getOfflinePlayer(UUID id){ return () -> players.values().stream().anyMatch(p -> p.id.equals(id)); }
    public PluginManager getPluginManager(){ return this; }
    public BukkitScheduler getScheduler(){ return this; }
    /**
     * Takes public handler methods only, in reflection order; Bukkit also takes private ones and
     * orders them by priority.
     */
    public void registerEvents(Listener l, Plugin plugin){ for(Method m:l.getClass().getMethods()) if(m.isAnnotationPresent(EventHandler.class)) handlers.put(m, l); }
    public void callEvent(Event e){
        // A failing handler stops the rest of the event and the whole input line, which run prints
        // as an error; Bukkit logs it and goes on to the next listener.
        handlers.forEach((m, l) -> { if(m.getParameterTypes()[0].isInstance(e)) try{ m.invoke(l, e); } catch(IllegalAccessException | InvocationTargetException x){ throw new IllegalStateException(x.getCause()); } });
    }
    /**
     * Runs only as tick lines advance the count, and a delay of zero puts the first run a full
     * period later, where Bukkit runs it on the next tick.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period){ timers.add(new Timer(task, ticks+delay, period)); return new BukkitTask(){}; }
    /**
     * Stone below y 64 and air elsewhere, whatever the world.
     */
    public Block getBlockAt(Location l){ Location b=new Location(this, Math.floor(l.getX()), Math.floor(l.getY()), Math.floor(l.getZ())); return new StandInBlock(b, b.getY()<64 ? Material.STONE : Material.AIR); }
    /**
     * Fixed flat-world height, where Bukkit looks up the column.
     */
    public int getHighestBlockYAt(Location l){ return 63; }
    public void sendMessage(String message){ out.println("[console] "+message); }
    public boolean hasPermission(String name){ return true; }

    private record StandInBlock(Location location, Material type) implements Block {
        public Material getType(){ return type; } public Location getLocation(){ return location.clone(); } public boolean isLiquid(){ return false; }
    }
    private final class StandInPlayer implements Player {
        final String name; final UUID id; final boolean op; Location location=new Location(StandInServer.this, 0.5, 64, 0.5, 0, 0); List<String> state=List.of();
        StandInPlayer(String name, boolean op){ this.name=name; this.op=op; id=UUID.nameUUIDFromBytes(("OfflinePlayer:"+name).getBytes()); }
        public UUID getUniqueId(){ return id; } public String getName(){ return name; } public Location getLocation(){ return location.clone(); } public World getWorld(){ return location.getWorld(); }
        public double getHeight(){ return 1.8; } public Location getEyeLocation(){ return getLocation().add(0, 1.62, 0); }
        public boolean isInsideVehicle(){ return state.contains("vehicle"); } public boolean isOnGround(){ return !state.contains("air"); } public boolean isSwimming(){ return state.contains("swim"); }
        public boolean isSprinting(){ return state.contains("sprint"); } public boolean isSneaking(){ return state.contains("sneak"); }
        /**
         * Allow-flight mirrors flying here; Bukkit keeps them as separate flags.
         */
        public boolean isFlying(){ return state.contains("fly"); } public boolean getAllowFlight(){ return isFlying(); }
        public GameMode getGameMode(){ return state.contains("creative") ? GameMode.CREATIVE : GameMode.SURVIVAL; }
        public boolean isOnline(){ return players.containsValue(this); }
        public void kickPlayer(String message){ sendMessage(message); quit(this); }
        public void sendMessage(String message){ out.println("["+name+"] "+message); }
        public boolean hasPermission(String permission){ return op; }
    }
}
