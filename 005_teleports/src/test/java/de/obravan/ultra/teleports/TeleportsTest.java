/*
 * Tests the teleport commands of UltraTeleports: requests, toggles and ignores, /back, random
 * teleport and staff teleports. Each test first calls start, which writes a patched copy of the
 * bundled config.yml and then builds the Launcher. So start must come before run, pos or
 * server.host. Timing is checked by calling server.host.tick() or by "wait" lines, and results are
 * read from player positions and output lines.
 */
package de.obravan.ultra.teleports;

import static org.junit.jupiter.api.Assertions.*;

import de.obravan.ultra.host.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeleportsTest {
    @TempDir
    File root;
    Launcher server;

    /** Starts with Vault and the jar; config = the bundled one with each "from", "to" pair replaced. */
    void start(String... edits) throws Exception {
        String config = Files.readString(Path.of("src/main/resources/config.yml"));
        // Edits must come in pairs; an odd count reads past the array's end. Each pair replaces
        // every match, and a "from" text not found in the file changes nothing.
        for (int i = 0; i < edits.length; i += 2) config = config.replace(edits[i], edits[i + 1]);
        Path file = root.toPath().resolve("plugins/UltraTeleports/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
        // Every start builds a new Launcher over the same root, so a second start after stop
        // reloads the files the first one saved.
        server = new Launcher(root, null, List.of("Vault"), List.of(new File("target/UltraTeleports.jar")));
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    List<String> run(String... lines) {
        return server.run(lines);
    }

    Location at(String name) {
        return server.host.getPlayerExact(name).getLocation();
    }

    /**
     * Gives the world name and coordinates as doubles, for example "world 0.5 64.0 0.5" for a
     * fresh join.
     */
    String pos(String name) {
        Location l = at(name);
        return l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ();
    }

    static void has(List<String> out, String... lines) {
        // Each expected line needs to be only a prefix of some output line. A failure shows the
        // whole output.
        for (String line : lines) assertTrue(out.stream().anyMatch(l -> l.startsWith(line)), line + " in " + out);
    }

    @Test
    void tpaMovesSenderAfterWarmupThenCooldown() throws Exception {
        // A warmup of 1 second means the accepted request moves Alice only after ticks pass.
        start("warmup: 3", "warmup: 1");
        var out = run("join Alice", "join Bob", "move Bob 10 64 10", "say Alice /tpa Alice", "say Alice /tpa Bob",
                "say Bob /tpaccept");
        has(out, "[Alice] ✖ UltraTeleports » You cannot send a request to yourself.",
                "[Bob] ✦ Teleports » Alice wants to teleport to you. /tpaccept or /tpdeny within 60s.");
        assertEquals("world 0.5 64.0 0.5", pos("Alice"));
        // At 20 ticks a second, 25 ticks cover the 1-second warmup.
        for (int i = 0; i < 25; i++) server.host.tick();
        assertEquals("world 10.0 64.0 10.0", pos("Alice"));
        out = run("move Alice 0 64 0", "say Alice /tpa Bob", "say Bob /tpaccept");
        // The remaining cooldown may print as 29 or 30 seconds, depending on the time that has
        // passed. Alice stays where she was moved.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[Alice] .* Please wait (29|30)s .*")), out.toString());
        assertEquals("world 0.0 64.0 0.0", pos("Alice"));
    }

    @Test
    void tpahereMovesTargetDenyTellsSenderRequestsExpire() throws Exception {
        // With no warmup, an accept moves a player at once. A 1-second request timeout lets the
        // last request lapse during the 1.1s wait.
        start("warmup: 3", "warmup: 0", "request-timeout: 60", "request-timeout: 1");
        run("join Alice", "join Bob", "move Bob 10 64 10", "say Bob /tpahere Alice", "say Alice /tpaccept");
        assertEquals("world 10.0 64.0 10.0", pos("Alice"));
        assertEquals("world 10.0 64.0 10.0", pos("Bob"));
        // A deny closes the request, so the next accept finds none. The second request then times
        // out, which gives the same message twice.
        var out = run("move Bob 20 64 20", "say Bob /tpa Alice", "say Alice /tpdeny", "say Alice /tpaccept",
                "say Bob /tpa Alice", "wait 1.1", "say Alice /tpaccept");
        has(out, "[Bob] ✖ UltraTeleports » Alice denied your teleport request.");
        assertEquals(2, out.stream().filter(l -> l.equals("[Alice] ✖ UltraTeleports » You have no open teleport request."))
                .count());
        assertEquals("world 20.0 64.0 20.0", pos("Bob"));
    }

    @Test
    void toggleAndIgnoreRefuseAndSurviveRestart() throws Exception {
        start();
        String bobOff = "[Alice] ✖ UltraTeleports » Bob does not accept your teleport requests.",
                carolOff = "[Alice] ✖ UltraTeleports » Carol does not accept your teleport requests.";
        // Bob refuses everyone, while Carol refuses only Alice. Bob's own request to Carol still
        // goes through.
        var out = run("join Alice", "join Bob", "join Carol", "say Bob /tptoggle", "say Carol /tpignore Alice",
                "say Alice /tpa Bob", "say Alice /tpahere Carol", "say Bob /tpa Carol");
        has(out, bobOff, carolOff, "[Carol] ✦ Teleports » Bob wants to teleport to you. /tpaccept or /tpdeny within 60s.");
        // The restart with a new Launcher shows that both refusals were saved.
        server.stop();
        start();
        out = run("join Alice", "join Bob", "join Carol", "say Alice /tpa Bob", "say Alice /tpa Carol");
        has(out, bobOff, carolOff);
        // Running the same commands again turns both refusals off.
        out = run("say Bob /tptoggle", "say Carol /tpignore Alice", "say Alice /tpa Bob", "say Alice /tpa Carol");
        assertFalse(out.contains(bobOff) || out.contains(carolOff), out.toString());
    }

    @Test
    void backToLastTeleportOrDeath() throws Exception {
        start();
        // Neither a fresh join nor a plain "move" gives /back a place to return to.
        var out = run("join Alice", "join Bob", "op Alice", "say Alice /back", "move Alice 5 64 5", "say Alice /back");
        assertEquals(2, out.stream().filter(l -> l.equals("[Alice] ✖ UltraTeleports » There is no location to go back to."))
                .count());
        run("move Bob 10 64 10", "tp Alice Bob", "say Alice /back");
        assertEquals("world 5.0 64.0 5.0", pos("Alice"));
        // The event is fired without moving Alice. She ends at Bob's spot 10,64,10 rather than at
        // the event's from point 5,64,5, so this UNKNOWN-cause event did not replace the point
        // stored by the previous teleport.
        server.host.callEvent(new PlayerTeleportEvent(server.host.getPlayerExact("Alice"), at("Alice"),
                at("Bob"), PlayerTeleportEvent.TeleportCause.UNKNOWN));
        run("say Alice /back");
        assertEquals("world 10.0 64.0 10.0", pos("Alice"));
        run("move Alice 30 64 -30", "die Alice", "say Alice /back");
        assertEquals("world 30.0 64.0 -30.0", pos("Alice"));
        Path config = root.toPath().resolve("plugins/UltraTeleports/config.yml");
        Files.writeString(config, Files.readString(config).replace("back-on-death: true", "back-on-death: false"));
        // After the reload with back-on-death off, /back does not return to the 40,64,40 death
        // spot. Alice stays at the join spot.
        run("ultrateleports reload", "move Alice 40 64 40", "die Alice", "say Alice /back");
        assertEquals("world 0.5 64.0 0.5", pos("Alice"));
    }

    @Test
    void rtpChecksWorldAndCostChargesOnArrivalInsideRadiiAndBorder() throws Exception {
        // Random teleport is allowed only in the nether, at a cost of 50, between radius 10 and
        // 40. It gets 2000 attempts so that a spot inside the small border is found.
        start("warmup: 3", "warmup: 1", "worlds: [world, world_nether]", "worlds: [world_nether]", "cost: 0", "cost: 50",
                "min-radius: 200", "min-radius: 10", "max-radius: 3000", "max-radius: 40", "max-attempts: 12",
                "max-attempts: 2000");
        // A border of size 20 limits x and z to ±10. Together with the minimum radius of 10, this
        // leaves only points near the square's edges.
        server.host.world("world_nether").getWorldBorder().setSize(20);
        // $10 is not enough for the $50 cost. With $100, the nether teleport starts.
        var out = run("join Alice", "money Alice 10", "say Alice /rtp", "say Alice /rtp world_nether",
                "money Alice 100", "say Alice /rtp world_nether");
        has(out, "[Alice] ✖ UltraTeleports » Random teleport is not enabled in that world.",
                "[Alice] ✖ UltraTeleports » You need $50.00 for that.");
        // 2100 ticks cover the warmup and the search. The charge then leaves 100 − 50 = 50.
        for (int i = 0; i < 2100; i++) server.host.tick();
        has(run("money Alice"), "[console] Balance of Alice: $50.00");
        Location l = at("Alice");
        double r = Math.hypot(l.getX(), l.getZ());
        assertEquals("world_nether", l.getWorld().getName());
        assertTrue(r >= 9 && Math.abs(l.getX()) <= 10 && Math.abs(l.getZ()) <= 10, pos("Alice"));
    }

    @Test
    void rtpSafeSpotsNetherScanAndFailure() throws Exception {
        // Both radii are 0 and only 3 attempts are allowed, so the search stays at the blocks
        // placed around the origin.
        start("cost: 0", "cost: 50", "min-radius: 200", "min-radius: 0", "max-radius: 3000", "max-radius: 0",
                "max-attempts: 12", "max-attempts: 3");
        List<String> lines = new java.util.ArrayList<>(List.of("join Alice", "op Alice", "money Alice 100"));
        String[] unsafe = {"magma_block", "lava", "cactus", "bedrock"};
        for (int i = 0; i < 4; i++) {
            // The low bit of i gives x and the high bit gives z, so i = 0..3 gives (0,0), (-1,0),
            // (0,-1) and (-1,-1).
            int x = -(i & 1), z = -(i >> 1);
            lines.add("block world_nether " + x + " 120 " + z + " netherrack");
            lines.add("block world " + x + " 64 " + z + " " + unsafe[i]);
        }
        run(lines.toArray(String[]::new));
        // In the nether, Alice ends at y 64, below the netherrack placed at y 120.
        run("say Alice /rtp world_nether", "wait 0.2");
        assertEquals("world_nether", at("Alice").getWorld().getName());
        assertEquals(64, at("Alice").getY());
        // Every overworld column holds an unsafe block, so the search fails. The balance stays at
        // $50, which shows that the failed teleport cost nothing.
        var out = run("say Alice /rtp world", "wait 0.3", "money Alice");
        has(out, "[Alice] ✖ UltraTeleports » No safe place found. Please try again.", "[console] Balance of Alice: $50.00");
        assertEquals("world_nether", at("Alice").getWorld().getName());
    }

    @Test
    void staffTeleports() throws Exception {
        start();
        // Bob has no permission for /tp, while Alice, made operator, teleports to Bob.
        var out = run("join Alice", "join Bob", "join Carol", "move Bob 10 64 10", "move Carol -10 64 -10",
                "say Bob /tp Carol", "op Alice", "say Alice /tp Bob");
        has(out, "[Bob] ✖ UltraTeleports » You do not have permission to do that.");
        assertEquals("world 10.0 64.0 10.0", pos("Alice"));
        // From the console, /tp needs both a player and a target. With only one name it prints the
        // usage.
        has(run("tp Carol Bob", "tp Carol"), "[console] ✦ Teleports » Teleported Carol to Bob.",
                "[console] ✖ UltraTeleports » Usage: /tp <player> [target]");
        assertEquals("world 10.0 64.0 10.0", pos("Carol"));
        run("move Alice 50 64 50", "say Alice /tphere Bob");
        assertEquals("world 50.0 64.0 50.0", pos("Bob"));
        // /tpall brings both Bob and Carol to Alice's new spot.
        run("move Alice -50 64 7", "say Alice /tpall");
        assertEquals("world -50.0 64.0 7.0", pos("Bob"));
        assertEquals("world -50.0 64.0 7.0", pos("Carol"));
    }
}
