/*
 * Drives the plug-in end to end through StandInServer: each test feeds console lines, with an op
 * Admin and Steve always joined first, and checks the printed output, the config file or the
 * report folder. Alert lines are counted by check name, and each test gets its own empty temporary
 * plugins folder.
 */
package me.elsarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class ElsaRelTest {
    @TempDir Path dir;
    String run(String script) throws Exception { return run(new BufferedReader(new StringReader("join Admin op\njoin Steve\n"+script))); }
    /**
     * Runs to the end of input, onDisable included, and decodes as UTF-8 so the § colour codes
     * survive.
     */
    String run(BufferedReader in) throws Exception { ByteArrayOutputStream b=new ByteArrayOutputStream(); StandInServer.run(in, new PrintStream(b, true, StandardCharsets.UTF_8), dir.toFile()); return b.toString(StandardCharsets.UTF_8); }
    /**
     * The trailing space keeps AIM from also matching AIM-MODULO or AIM-STABLE lines.
     */
    static long n(String out, String check){ return out.lines().filter(l->l.contains("§7"+check+" ")).count(); }
    /**
     * Each step is a z value for Steve at x 0.5, y 64, optionally followed by yaw and pitch or by
     * state words.
     */
    static String moves(String... steps){ StringBuilder s=new StringBuilder(); for(String t:steps) s.append("move Steve 0.5 64 ").append(t).append('\n'); return s.toString(); }
    static String diamonds(int count){ StringBuilder s=new StringBuilder(); for(int i=0;i<count;i++) s.append("break Steve 0 20 ").append(i*2).append(" DIAMOND_ORE\n"); return s.toString(); }
    /**
     * Sorted, so files prefixed by player name come in alphabetical order; the folder must exist,
     * as File.list gives null otherwise.
     */
    String[] reports(){ String[] r=dir.resolve("ElsaRel/xray-reports").toFile().list(); Arrays.sort(r); return r; }

    @Test void enableWritesDefaultConfigAndReportFolder() throws Exception {
        run(""); assertTrue(Files.readString(dir.resolve("ElsaRel/config.yml")).contains("kick-vl: 25.0")); assertEquals(0, reports().length);
    }
    @Test void movementChecksAndSpeedLimitByState() throws Exception {
        // Only one SPEED line is expected, though two steps cover 3.0 blocks, one in a vehicle and
        // one plain; the later small and airborne steps feed the prediction checks.
        String o=run(moves("0.8", "1.45 sprint", "2.65 fly", "5.65 vehicle", "8.65", "8.75", "9.1", "9.4 air", "9.7 air", "10 air", "10.3 air", "10.6 air", "10.9 air"));
        assertEquals(1, n(o, "SPEED")); assertTrue(o.contains("obs=3.000")); assertEquals(1, n(o, "AIR-PREDICTION")); assertEquals(2, n(o, "MOVEMENT-PREDICTION"));
    }
    @Test void rotationChecks() throws Exception {
        // Nine 5-degree yaw steps, then flips between 0 and 360 and a jump to 90, must give
        // exactly one line for each aim check.
        String o=run(moves("0.5 5 0", "0.5 10 0", "0.5 15 0", "0.5 20 0", "0.5 25 0", "0.5 30 0", "0.5 35 0", "0.5 40 0", "0.5 45 0", "0.5 0 0", "0.5 360 0", "0.5 0 0", "0.5 360 0", "0.5 90 0"));
        assertEquals(1, n(o, "AIM-MODULO")); assertEquals(1, n(o, "AIM-STABLE"));
    }
    @Test void combatChecks() throws Exception {
        // Targets go Alex, Bob, Alex, Bob, three switches for the three COMBAT-MULTI lines
        // expected; the only far hit, on Alex at z 6.5, prints distance 6.04.
        String o=run("join Alex\njoin Bob\nattack Steve Alex\n"+"attack Steve Bob\n".repeat(19)+"move Alex 0.5 64 6.5\nattack Steve Alex\nmove Bob 3 64 0.5\nattack Steve Bob\n");
        assertTrue(n(o, "AUTOCLICK")>0 && n(o, "COMBAT-TIMING")>0); assertEquals(3, n(o, "COMBAT-MULTI")); assertTrue(o.contains("REACH §f+2.00 §8VL§f=2.00 §7distance=6.04")); assertEquals(1, n(o, "AIM"));
    }
    @Test void breakingAndXrayChecks() throws Exception {
        String o=run(diamonds(35)); for(String c:new String[]{"FASTBREAK", "XRAY-RARE", "XRAY-VEIN-ROUTE", "XRAY-DIRECTION", "XRAY-RATIO"}) assertTrue(n(o, c)>0, c);
        // Two hundred stone breaks come first, so the same diamond run must now give no XRAY-RATIO
        // line.
        assertEquals(0, n(run("break Steve 0 10 0 STONE\n".repeat(200)+diamonds(35)), "XRAY-RATIO"));
    }
    @Test void placeInventoryAndInteractChecks() throws Exception {
        // Twenty-six placements, a click after a sprinting move and two interacts on the far block
        // at 9,63,0 must give one flag per check.
        String o=run("place Steve\n".repeat(26)+"click Steve\n"+moves("0.6 sprint")+"click Steve\ninteract Steve 0 63 0\ninteract Steve 9 63 0\ninteract Steve\n"+moves("0.7 sneak")+"interact Steve 9 63 0\n");
        assertEquals(1, n(o, "FASTPLACE")); assertEquals(1, n(o, "INVENTORY-MOVE")); assertEquals(1, n(o, "INTERACT-REACH"));
    }
    @Test void alertsReachHoldersUntilToggledOff() throws Exception {
        String o=run("join Bob\n"+moves("3.5")+"kryvex alerts\n"+moves("6.5"));
        // The op Admin gets the first SPEED alert and Bob never does; after the console toggles
        // alerts off, the second 3-block step adds no SPEED line.
        assertEquals(1, n(o, "SPEED")); assertTrue(o.contains("[Admin] §8[§bElsaRel") && !o.contains("[Bob]") && o.contains("alerts: false"));
    }
    @Test void reportsOnQuitAndEndForMinersOnly() throws Exception {
        run("join Alex\nbreak Steve 0 20 0 DIAMOND_ORE\nquit Steve\nbreak Alex 0 20 0 COAL_ORE\nmove Admin 3.5 64 0.5\nquit Admin\n");
        // Steve's report comes from his quit and Alex's from disable; Admin, who only moved, gets
        // none.
        String[] r=reports(); assertEquals(2, r.length); assertTrue(r[0].startsWith("Alex-") && r[1].startsWith("Steve-"));
        assertTrue(Files.readString(dir.resolve("ElsaRel/xray-reports/"+r[1])).contains("ores=1\nrare=1\n"));
    }
    @Test void reloadTurnsOnPunishmentAndKicks() throws Exception {
        // Rewrites config.yml just as the reload line is read, turning punishment on with kick-vl
        // 1.0 so the diamond breaks after it kick Steve.
        String o=run(new BufferedReader(new StringReader("join Steve\nkryvex reload\n"+diamonds(4))){
            @Override public String readLine() throws IOException { String l=super.readLine(); if("kryvex reload".equals(l)) Files.writeString(dir.resolve("ElsaRel/config.yml"), "punishment:\n  enabled: true\nxray:\n  kick-vl: 1.0\n"); return l; }
        });
        assertTrue(o.contains("[Steve] ElsaRel: suspicious mining behavior")); assertTrue(reports().length>0);
    }
    @Test void timerDecaysViolationsAndKeepsOnlineProfiles() throws Exception {
        String o=run(moves("3.5")+"tick 19\nkryvex xray info Steve\ntick 1\nkryvex xray info Steve\nkryvex status\n");
        // One 3-block step leaves 2.50; the twentieth tick runs the decay once, lowering it by
        // 0.01.
        assertTrue(o.contains("totalVL=2.50\n") && o.contains("totalVL=2.49\n") && o.contains("checks=2 profiles"));
    }
    @Test void kryvexCommands() throws Exception {
        String o=run("break Steve 0 20 0 DIAMOND_ORE\nkryvex\nkryvex status\nkryvex xray info Steve\nkryvex reset Steve\nkryvex xray info Steve\nkryvex reset\nkryvex xray info\nkryvex xray info Bob\nkryvex reset Bob\nkryvex bogus\n");
        for(String s:new String[]{"§7- /kryvex status", "checks=2 profiles §7xray=1 ores", "ores=1 rare=1", "§aReset Steve", "ores=0 rare=0", "§c/kryvex reset <player>", "§c/kryvex xray info <player>", "§7/kryvex status | alerts"}) assertTrue(o.contains(s), s);
        // Both the xray info and reset lines for the offline Bob answer Player not found.
        assertEquals(2, o.split("Player not found").length-1);
    }
    @Test void tabCompletion() throws Exception {
        // Trailing spaces leave an empty last argument, which split with limit -1 keeps; names
        // come in join order.
        assertEquals("[console] [status, alerts, xray, reset, reload]\n[console] [info]\n[console] [Admin, Steve]\n[console] []\n", run("tab kryvex \ntab kryvex xray \ntab kryvex xray info \ntab kryvex reset \n"));
    }
}
