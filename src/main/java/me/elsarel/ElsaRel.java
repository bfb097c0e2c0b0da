/*
 * Watches player movement, rotation, combat, block breaking and placing, inventory clicks and
 * block interaction for movement, aim, speed and X-Ray patterns, and adds violation levels (VL)
 * per check to a per-player Profile. Every detector ends in flag, which adds to the profile,
 * alerts permitted players and can kick for X-Ray VL. Profiles are created on first use, and a
 * repeating task decays their VL and drops profiles of players who are offline. On quit and on
 * disable, profiles with mining data are written as report files, and the kryvex command shows,
 * resets and reloads this state.
 */
package me.elsarel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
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
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public final class ElsaRel extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    /**
     * One profile per player UUID; a concurrent map lets the scheduler task iterate it while
     * events add and remove entries.
     */
    private final Map<UUID, Profile> profiles = new ConcurrentHashMap<>();
    private File reportDir;
    private boolean alerts;
    private double maxSpeed;
    private double maxReach;
    private int maxCps;
    private double xrayKickVl;
    private boolean punish;
    /**
     * Time in milliseconds of the last offline-profile sweep; starts at zero, so the first sweep
     * runs on the first timer tick.
     */
    private long lastCleanup;

    /**
     * Every ore counted by the X-Ray checks; RARE_ORES below is a subset of it.
     */
    private static final Set<Material> ORES = EnumSet.of(
            Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE, Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE,
            Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE, Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE,
            Material.REDSTONE_ORE, Material.DEEPSLATE_REDSTONE_ORE, Material.LAPIS_ORE, Material.DEEPSLATE_LAPIS_ORE,
            Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE, Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE,
            Material.ANCIENT_DEBRIS);
    private static final Set<Material> RARE_ORES = EnumSet.of(Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE,
            Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE, Material.ANCIENT_DEBRIS);

    @Override public void onEnable() {
        saveDefaultConfig(); loadCfg();
        reportDir = new File(getDataFolder(), "xray-reports"); reportDir.mkdirs();
        getServer().getPluginManager().registerEvents(this, this);
        // getCommand returns null when the command is not declared for the plugin, so enabling
        // fails here instead of later.
        Objects.requireNonNull(getCommand("kryvex")).setExecutor(this);
        Objects.requireNonNull(getCommand("kryvex")).setTabCompleter(this);
        getLogger().info("ElsaRel 2.0 enabled - prediction, rotation, combat, breaking, placement, timer and X-Ray analysis.");
        // Every second: decay violation levels; every 30s: drop profiles of players no longer online
        getServer().getScheduler().runTaskTimer(this, () -> {
            long now = System.currentTimeMillis();
            for (Profile p : profiles.values()) p.decay(now);
            // With a 20-tick delay and period, this runs about once a second at 20 ticks per
            // second, and the sweep runs on roughly every thirtieth run.
            if (now - lastCleanup > 30000) {
                profiles.entrySet().removeIf(e -> !Bukkit.getOfflinePlayer(e.getKey()).isOnline());
                lastCleanup = now;
            }
        }, 20L, 20L);
    }
    @Override public void onDisable() { for (Profile p : profiles.values()) saveReport(p); }

    private void loadCfg() {
        maxSpeed = getConfig().getDouble("checks.speed.max-horizontal-per-tick", 0.48);
        maxReach = getConfig().getDouble("checks.combat.reach.max", 3.25);
        maxCps = getConfig().getInt("checks.combat.autoclick.max-cps", 18);
        xrayKickVl = getConfig().getDouble("xray.kick-vl", 25.0);
        punish = getConfig().getBoolean("punishment.enabled", false);
        alerts = getConfig().getBoolean("alerts.enabled", true);
    }
    /**
     * Creates the profile on first use, so every handler below can call it without checking for a
     * prior join.
     */
    private Profile profileOf(Player p){ return profiles.computeIfAbsent(p.getUniqueId(), id -> new Profile(p.getUniqueId(), p.getName())); }

    private void flag(Player p, String check, double amount, String detail) {
        // add returns the check's new running total, which both the alert and the kick test use.
        Profile pr = profileOf(p); double vl = pr.add(check, amount);
        if (alerts) {
            for (Player online : Bukkit.getOnlinePlayers()) if (online.hasPermission("kryvex.alerts"))
                online.sendMessage("§8[§bElsaRel§8] §c"+p.getName()+" §7"+check+" §f+"+ String.format(Locale.US, "%.2f", amount)+" §8VL§f="+String.format(Locale.US,"%.2f",vl)+" §7"+detail);
        }
        // A kick needs all three: an XRAY check, its own VL at or above kick-vl (default 25), and
        // punishment enabled (default false).
        if (check.startsWith("XRAY") && vl >= xrayKickVl && punish) {
            p.kickPlayer("ElsaRel: suspicious mining behavior");
            saveReport(pr);
        }
    }

    @EventHandler public void join(PlayerJoinEvent e){ profileOf(e.getPlayer()).last=e.getPlayer().getLocation(); }
    @EventHandler public void quit(PlayerQuitEvent e){ saveReport(profileOf(e.getPlayer())); profiles.remove(e.getPlayer().getUniqueId()); }

    @EventHandler(ignoreCancelled = true)
    public void move(PlayerMoveEvent e) {
        // Pure look changes skip the movement checks and go straight to the rotation checks.
        Player p=e.getPlayer(); if(!e.hasChangedPosition()){ rotation(e); return; } Profile pr=profileOf(p);
        // Across worlds the two positions can't be compared, so only the history is reset.
        Location from=e.getFrom(), to=e.getTo(); if(from.getWorld()!=to.getWorld()){ pr.last=to.clone(); return; }
        double dx=to.getX()-from.getX(), dz=to.getZ()-from.getZ(), dy=to.getY()-from.getY(), h=Math.hypot(dx,dz);
        // Example with the default of 0.48: sprinting gives 0.60, and the flag fires above 0.70;
        // at h = 0.80 the amount is 1 + 0.20 × 5 = 2.0, capped at 2.5.
        double max=maxSpeed; if(p.isSprinting()) max*=1.25; if(p.isSneaking()) max*=0.60;
        if(p.isFlying()||p.getGameMode()==GameMode.CREATIVE||p.getAllowFlight()) max*=2.5;
        boolean swim=p.isSwimming()||p.getLocation().getBlock().isLiquid(); if(swim) max*=1.45;
        if(h > max+0.10 && !p.isInsideVehicle()) flag(p,"SPEED", Math.min(2.5,1+(h-max)*5), "pred="+fmt(max)+" obs="+fmt(h));
        if(!p.isOnGround() && !p.isFlying() && !p.isInsideVehicle() && !swim) {
            // Short-circuit order means the counter only rises on flat, fast airborne moves, and
            // it is reset only by the else branch, so it exceeds 5 from the sixth such move
            // onward.
            if(Math.abs(dy) < 0.003 && h > 0.12 && ++pr.flatAirTicks > 5) flag(p,"AIR-PREDICTION", 1.2, "flat airborne movement");
        } else pr.flatAirTicks=0;
        // lastH is the horizontal length of the previous move (prev to last), so this flags a jump
        // of more than 0.20 per move over the last step.
        if(pr.prev!=null){ double lastH=Math.hypot(pr.last.getX()-pr.prev.getX(), pr.last.getZ()-pr.prev.getZ()); if(h - lastH > 0.20 && !p.isSprinting() && !p.isFlying()) flag(p,"MOVEMENT-PREDICTION",0.5,"unexpected acceleration"); }
        // prev and last move forward one step; from is used when no last position exists yet.
        pr.prev=pr.last == null ? from.clone() : pr.last.clone(); pr.last=to.clone(); rotation(e);
    }
    private void rotation(PlayerMoveEvent e){
        // Called only for moves whose orientation changed, and deltas are measured against the
        // previous stored yaw and pitch.
        if(!e.hasChangedOrientation()) return; Player p=e.getPlayer(); Profile pr=profileOf(p);
        float yaw=e.getTo().getYaw(), pitch=e.getTo().getPitch(); float dyaw=norm(yaw-pr.lastYaw), dp=Math.abs(pitch-pr.lastPitch);
        // A run of at least three unchanged rotations is flagged only when a changed one ends it,
        // and the run then restarts.
        if(Math.abs(dyaw)<0.0001f&&dp<0.0001f){ pr.sameRot++; } else { if(pr.sameRot>=3) flag(p,"AIM-STABLE",0.7,"repeated identical rotation"); pr.sameRot=0; }
        // Identical non-zero yaw deltas over many moves hint at a fixed-step aim assist
        if(Math.abs(dyaw)>0.01f){ if(pr.lastYawStep!=0&&Math.abs(dyaw-pr.lastYawStep)<0.0005f) pr.sameStep++; else pr.sameStep=0; if(pr.sameStep>=8) flag(p,"AIM-MODULO",1.0,"repeated yaw step "+String.format(Locale.US,"%.4f",dyaw)); pr.lastYawStep=dyaw; }
        // Stored after the checks so the next call measures its deltas against this move.
        pr.lastYaw=yaw; pr.lastPitch=pitch;
    }
    /**
     * Wraps a yaw difference into the range -180 to 180, e.g. 350 becomes -10, so crossing the
     * 0/360 seam does not look like a huge turn.
     */
    private float norm(float a){ while(a>180)a-=360; while(a<-180)a+=360; return a; }

    @EventHandler(ignoreCancelled = true)
    public void damage(EntityDamageByEntityEvent e){
        if(!(e.getDamager() instanceof Player p) || !(e.getEntity() instanceof LivingEntity en)) return; Profile pr=profileOf(p); long now=System.currentTimeMillis();
        // attacks keeps only hits from the last 1000 ms, so its size is hits per second; with the
        // default it flags at 19 or more.
        pr.attacks.add(now); pr.attacks.removeIf(t -> t < now-1000); if(pr.attacks.size()>maxCps) flag(p,"AUTOCLICK",1.1,"cps="+pr.attacks.size());
        // Hitting a different entity within 100 ms of the previous hit is flagged.
        if(pr.lastTarget!=null && !pr.lastTarget.equals(en.getUniqueId()) && now-pr.lastTargetAt<100) flag(p,"COMBAT-MULTI",0.7,"rapid target switch");
        pr.lastTarget=en.getUniqueId(); pr.lastTargetAt=now;
        // Distance runs from the eyes to the target's mid-height; with the default 3.25 the flag
        // needs more than 3.40.
        double dist=p.getEyeLocation().distance(en.getLocation().add(0,en.getHeight()*0.5,0)); if(dist>maxReach+0.15) flag(p,"REACH",2.0,"distance="+String.format(Locale.US,"%.2f",dist));
        // The dot product of the two unit vectors is the cosine of the angle between look
        // direction and target; below 0.965 means roughly more than 15 degrees.
        Vector look=p.getEyeLocation().getDirection().normalize(); Vector targ=en.getLocation().add(0,en.getHeight()*0.5,0).toVector().subtract(p.getEyeLocation().toVector()).normalize(); double dot=look.dot(targ);
        if(dot<0.965&&dist>2.4) flag(p,"AIM",0.8,"angle="+fmt(dot));
        // lastAttack is updated after every hit, so the interval is measured between consecutive
        // hits by this player.
        if(now-pr.lastAttack<45 && pr.lastTarget!=null && pr.lastTarget.equals(en.getUniqueId())) flag(p,"COMBAT-TIMING",0.5,"attack interval="+(now-pr.lastAttack)+"ms"); pr.lastAttack=now;
    }

    @EventHandler(ignoreCancelled = true)
    public void breakBlock(BlockBreakEvent e){
        Player p=e.getPlayer(); Profile pr=profileOf(p); long now=System.currentTimeMillis(); Block b=e.getBlock(); Material m=b.getType();
        // More than 22 breaks within one second is flagged.
        pr.breaks.add(now); pr.breaks.removeIf(t->t<now-1000); if(pr.breaks.size()>22) flag(p,"FASTBREAK",0.9,"breaks/sec="+pr.breaks.size());
        // recentBlocks keeps 45 seconds of breaks and supplies the denominator for the ore ratio.
        pr.recentBlocks.add(now); pr.recentBlocks.removeIf(t->t<now-45000);
        if(ORES.contains(m)) xray(p,b,m,now);
    }
    private void xray(Player p, Block b, Material m, long now) {
        // ores and rare are lifetime counts for the profile and are never decayed, unlike the
        // 45-second lists.
        Profile pr=profileOf(p); pr.ores++; if(RARE_ORES.contains(m))pr.rare++;
        pr.recentOres.add(new OrePoint(b.getLocation().clone(), now, m)); pr.recentOres.removeIf(o->o.time<now-45000);
        // Example: 10 ores among 40 recent breaks gives 0.25, above 0.23 with a window of at least
        // 35, so XRAY-RATIO fires; max(1, …) avoids division by zero.
        double oreRatio = pr.recentOres.size() / (double)Math.max(1,pr.blocksWindow());
        if(RARE_ORES.contains(m)&&pr.rare>=4) flag(p,"XRAY-RARE",1.4,"rare="+pr.rare);
        if(oreRatio>0.23&&pr.blocksWindow()>=35) flag(p,"XRAY-RATIO",1.2,"oreRatio="+String.format(Locale.US,"%.2f",oreRatio));
        // Count consecutive recent ores that were close together and mined in quick succession
        int chain=0; for(int i=pr.recentOres.size()-1;i>0;i--){ OrePoint a=pr.recentOres.get(i), c=pr.recentOres.get(i-1); if(a.loc.distanceSquared(c.loc)<=25&&a.time-c.time<=9000) chain++; else break; }
        if(chain>=5) flag(p,"XRAY-VEIN-ROUTE",1.5,"ore chain="+chain);
        // Compares the newest ore with the sixth newest; a straight-line span over 6 blocks with
        // at least two rare ores is flagged.
        if(pr.recentOres.size()>=6){ OrePoint a=pr.recentOres.get(pr.recentOres.size()-1), c=pr.recentOres.get(Math.max(0,pr.recentOres.size()-6)); double span=a.loc.distance(c.loc); if(span>6&&pr.rare>=2) flag(p,"XRAY-DIRECTION",1.0,"ore path="+String.format(Locale.US,"%.1f",span)); }
    }

    @EventHandler(ignoreCancelled = true)
    public void place(BlockPlaceEvent e){ Player p=e.getPlayer(); Profile pr=profileOf(p); long now=System.currentTimeMillis(); pr.places.add(now); pr.places.removeIf(t->t<now-1000); if(pr.places.size()>25) flag(p,"FASTPLACE",0.9,"places/sec="+pr.places.size()); }
    /**
     * Flags clicks while sprinting at more than 0.5 above the highest block at that spot, i.e.
     * while in the air over the surface.
     */
    @EventHandler(ignoreCancelled=true) public void inv(InventoryClickEvent e){ if(e.getWhoClicked() instanceof Player p){ if(p.isSprinting() && p.getLocation().getY()-p.getWorld().getHighestBlockYAt(p.getLocation())>0.5) flag(p,"INVENTORY-MOVE",0.5,"inventory action while moving"); } }

    @EventHandler(ignoreCancelled=true)
    public void interact(PlayerInteractEvent e){ if(e.getPlayer().isSneaking()||e.getClickedBlock()==null) return; double d=e.getPlayer().getEyeLocation().distance(e.getClickedBlock().getLocation().add(.5,.5,.5)); if(d>maxReach+0.8) flag(e.getPlayer(),"INTERACT-REACH",1.0,"blockDistance="+String.format(Locale.US,"%.2f",d)); }

    private void saveReport(Profile p) {
        // Profiles with no ores and no X-Ray VL produce no file.
        if(p.ores==0 && p.vl("XRAY-RATIO")+p.vl("XRAY-RARE")+p.vl("XRAY-VEIN-ROUTE")+p.vl("XRAY-DIRECTION")==0) return;
        try {
            // The millisecond suffix keeps reports for the same name from sharing a file.
            File f=new File(reportDir, p.name+"-"+System.currentTimeMillis()+".log");
            try(PrintWriter w=new PrintWriter(new OutputStreamWriter(new FileOutputStream(f),StandardCharsets.UTF_8))){
                w.println("ElsaRel X-Ray report"); w.println("player="+p.name); w.println("uuid="+p.uuid); w.println("ores="+p.ores); w.println("rare="+p.rare); w.println("VL="+p.totalVl()); w.println("checks="+p.vlMap); w.println("generated="+Instant.now());
            }
        } catch(Exception ex){ getLogger().warning("Report save failed: "+ex.getMessage()); }
    }

    @Override public boolean onCommand(CommandSender s, Command c, String l, String[] a) {
        if(a.length==0){ s.sendMessage("§bElsaRel §f2.0 §7- /kryvex status, alerts, xray, reset, reload"); return true; }
        switch(a[0].toLowerCase()){
            // The first number is the count of profiles held, the second the sum of lifetime ores
            // over them.
            case "status" -> s.sendMessage("§bElsaRel §7enabled §fchecks="+profiles.size()+" profiles §7xray="+profiles.values().stream().mapToInt(p->p.ores).sum()+" ores tracked");
            // Toggles alerts in memory only; a reload reads the configured value again.
            case "alerts" -> { alerts=!alerts; s.sendMessage("§bElsaRel §7alerts: "+alerts); }
            case "reload" -> { reloadConfig(); loadCfg(); s.sendMessage("§aElsaRel configuration reloaded."); }
            // Replaces the profile with a fresh one, clearing VL, history and ore counts; it only
            // finds players who are online.
            case "reset" -> { if(a.length<2){s.sendMessage("§c/kryvex reset <player>");return true;} Player t=Bukkit.getPlayerExact(a[1]); if(t!=null){ profiles.put(t.getUniqueId(), new Profile(t.getUniqueId(), t.getName())); s.sendMessage("§aReset "+t.getName()); } else s.sendMessage("§cPlayer not found."); }
            // The player name is read from the third argument.
            case "xray" -> { if(a.length<3){s.sendMessage("§c/kryvex xray info <player>");return true;} Player t=Bukkit.getPlayerExact(a[2]); if(t==null){s.sendMessage("§cPlayer not found.");return true;} Profile p=profileOf(t); s.sendMessage("§bXRay §f"+t.getName()+" §7ores="+p.ores+" rare="+p.rare+" totalVL="+String.format(Locale.US,"%.2f",p.totalVl())); }
            default -> s.sendMessage("§7/kryvex status | alerts | xray info <player> | reset <player> | reload");
        }
        return true;
    }
    @Override public List<String> onTabComplete(CommandSender s, Command c, String l, String[] a){
        // Suggestions follow the argument position: subcommands first, then "info" for xray, then
        // online names.
        if(a.length==1) return Arrays.asList("status","alerts","xray","reset","reload");
        if(a.length==2&&(a[0].equalsIgnoreCase("xray")||a[0].equalsIgnoreCase("reset"))) return a[0].equalsIgnoreCase("xray")?Collections.singletonList("info"):Collections.emptyList();
        if(a.length==3&&a[0].equalsIgnoreCase("xray")&&a[1].equalsIgnoreCase("info")) return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
        return Collections.emptyList();
    }

    /**
     * Three decimals in the US locale, so a decimal point is always used.
     */
    private static String fmt(double v){ return String.format(Locale.US, "%.3f", v); }
    static final class Profile {
        /**
         * The deques hold millisecond timestamps; every event adds one and trims entries older
         * than its window.
         */
        final UUID uuid; final String name; Location last, prev; float lastYaw,lastPitch,lastYawStep; int sameRot,sameStep,flatAirTicks; final ArrayDeque<Long> attacks=new ArrayDeque<>(), breaks=new ArrayDeque<>(), places=new ArrayDeque<>(), recentBlocks=new ArrayDeque<>(); final ArrayList<OrePoint> recentOres=new ArrayList<>(); int ores,rare; long lastAttack,lastTargetAt; UUID lastTarget; final Map<String,Double> vlMap=new HashMap<>();
        Profile(UUID id, String n){uuid=id;name=n;}
        /**
         * Adds to the check's VL, treating a missing check as zero, and returns the new total.
         */
        double add(String k,double v){ double x=vlMap.getOrDefault(k,0.0)+v; vlMap.put(k,x); return x; }
        double vl(String k){ return vlMap.getOrDefault(k,0.0); }
        double totalVl(){ return vlMap.values().stream().mapToDouble(Double::doubleValue).sum(); }
        /**
         * Breaks in the last 45 seconds, ores included, since breakBlock records them before xray
         * runs.
         */
        int blocksWindow(){ return recentBlocks.size(); }
        void decay(long now){
            // Iterates a copy so entries can be removed during the loop; each run multiplies by
            // 0.995, so a VL of 1.0 falls to about 0.74 after 60 runs and is removed below 0.01.
            for(Map.Entry<String,Double> en:new ArrayList<>(vlMap.entrySet())){ double x=en.getValue()*0.995; if(x<0.01) vlMap.remove(en.getKey()); else vlMap.put(en.getKey(), x); }
            // Also trims the 45-second lists for players who have stopped mining.
            recentOres.removeIf(o->o.time<now-45000); recentBlocks.removeIf(t->t<now-45000);
        }
    }
    /**
     * One mined ore: its location, the time in milliseconds and the material.
     */
    static final class OrePoint { final Location loc; final long time; final Material mat; OrePoint(Location l,long t,Material m){loc=l;time=t;mat=m;} }
}
