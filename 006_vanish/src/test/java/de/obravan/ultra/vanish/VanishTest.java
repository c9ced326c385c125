/*
 * Drives UltraVanish alone through the launcher. Each test starts a server on a fresh temporary
 * root, scripts joins, permissions and commands, then checks who canSee whom, the printed lines
 * and config.yml. set edits config.yml and runs "ultravanish reload" so that later steps use the
 * new option. The persistence test stops the server and starts another over the same root, which
 * keeps the plug-in's files.
 */
package de.obravan.ultra.vanish;

import static org.junit.jupiter.api.Assertions.*;

import de.obravan.ultra.host.HostPlayer;
import de.obravan.ultra.host.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VanishTest {
    @TempDir
    File root;
    Launcher server;

    void start() throws Exception {
        // Only the UltraVanish jar is loaded; there are no extra plug-ins.
        server = new Launcher(root, null, List.of(), List.of(new File("target/UltraVanish.jar")));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    List<String> run(String... lines) {
        return server.run(lines);
    }

    HostPlayer p(String name) {
        return server.host.getPlayerExact(name);
    }

    Path config() {
        return root.toPath().resolve("plugins/UltraVanish/config.yml");
    }

    /**
     * The replace is literal, so from must match the default config text exactly. The reload is
     * issued as a console command.
     */
    void set(String from, String to) throws Exception {
        Files.writeString(config(), Files.readString(config()).replace(from, to));
        run("ultravanish reload");
    }

    @Test
    void vanishHidesByPermissionAndLevel() throws Exception {
        start();
        // Alice vanishes at level 2. Carol has see and level 2, so she still sees Alice. Dave has
        // see but no level, so he does not. Bob has neither.
        run("join Alice", "perm Alice ultravanish.vanish", "perm Alice ultravanish.level.2", "join Bob",
                "join Carol", "perm Carol ultravanish.see", "perm Carol ultravanish.level.2",
                "join Dave", "perm Dave ultravanish.see");
        var out = run("say Alice /vanish");
        assertFalse(p("Bob").canSee(p("Alice")));
        assertTrue(p("Carol").canSee(p("Alice")));
        assertFalse(p("Dave").canSee(p("Alice")));
        // Vanishing sends a fake leave line, printed as the raw translation key.
        assertTrue(out.containsAll(List.of("[Bob] multiplayer.player.left", "[console] multiplayer.player.left")));
        // The vanished player's UUID is stored in config.yml while she stays vanished, and removed
        // when she reappears.
        assertTrue(Files.readString(config()).contains(p("Alice").getUniqueId().toString()));

        out = run("say Alice /vanish");
        assertTrue(p("Bob").canSee(p("Alice")) && p("Dave").canSee(p("Alice")));
        assertTrue(out.contains("[Bob] multiplayer.player.joined"));
        assertFalse(Files.readString(config()).contains(p("Alice").getUniqueId().toString()));

        set("fake-messages-on-toggle: true", "fake-messages-on-toggle: false");
        // With fake messages off, the toggle prints nothing, yet Alice is hidden again.
        assertTrue(run("say Alice /vanish").isEmpty());
        assertFalse(p("Bob").canSee(p("Alice")));
    }

    @Test
    void stateSurvivesRestartAndJoinQuitLinesAreHidden() throws Exception {
        start();
        run("join Alice", "op Alice", "say Alice /vanish");
        // A vanished player's quit prints no leave line.
        assertTrue(run("quit Alice").isEmpty());
        server.stop();
        start();
        // After the restart, Alice's join prints nothing, since her vanished state was read back
        // from config.yml. Carol, who joins after her, is also kept from seeing her.
        var out = run("join Bob", "join Alice");
        assertEquals(List.of("[Bob] Bob joined the game", "[console] Bob joined the game"), out);
        run("join Carol");
        assertFalse(p("Bob").canSee(p("Alice")) || p("Carol").canSee(p("Alice")));
        assertTrue(run("quit Alice").isEmpty());
    }

    @Test
    void vanishOnJoin() throws Exception {
        start();
        set("vanish-on-join: false", "vanish-on-join: true");
        run("join Bob", "join Dave", "quit Dave");
        assertTrue(run("join Dave").contains("[Bob] Dave joined the game"));
        run("perm Dave ultravanish.vanish", "quit Dave");
        assertTrue(run("join Dave").isEmpty());
        assertFalse(p("Bob").canSee(p("Dave")));
    }

    @Test
    void vanishOthersAndList() throws Exception {
        start();
        // Bob is refused without vanish.others. With it, he is still refused because Alice's level
        // 3 exceeds his. Alice then vanishes Bob, the console lists him, "vanish Bob" from the
        // console makes him visible, and the list is empty again.
        var out = run("vanishlist", "join Alice", "perm Alice ultravanish.vanish", "perm Alice ultravanish.vanish.others",
                "perm Alice ultravanish.level.3", "join Bob", "perm Bob ultravanish.vanish", "join Carol",
                "say Bob /vanish Alice", "perm Bob ultravanish.vanish.others", "say Bob /vanish Alice",
                "say Alice /vanish Bob", "vanishlist", "vanish Bob", "vanishlist");
        assertTrue(out.containsAll(List.of("[console] ✦ Vanish » No one is vanished.",
                "[Bob] ✖ UltraVanish » You do not have permission to do that.",
                "[Bob] ✖ UltraVanish » Alice has a higher vanish level than you.",
                "[console] ✦ Vanish » Vanished (1): Bob", "[console] ✦ Vanish » Bob is visible again.")));
        // The empty-list line appears twice: once before anyone joins and once at the end.
        assertEquals(2, out.stream().filter(l -> l.equals("[console] ✦ Vanish » No one is vanished.")).count());
        assertTrue(p("Carol").canSee(p("Bob")) && p("Carol").canSee(p("Alice")));
    }

    @Test
    void fakeJoinAndQuit() throws Exception {
        start();
        var out = run("join Alice", "op Alice", "join Bob", "say Alice /fakejoin", "say Alice /fakequit");
        // The fake leave line also reaches Alice herself, not only the other players.
        assertTrue(out.containsAll(List.of("[Bob] multiplayer.player.joined", "[console] multiplayer.player.joined",
                "[Bob] multiplayer.player.left", "[Alice] multiplayer.player.left")));
    }

    @Test
    void pingLeavesOutVanished() throws Exception {
        start();
        // With Alice vanished, the ping counts one player out of the host's maximum of 20.
        assertTrue(run("join Alice", "op Alice", "join Bob", "say Alice /vanish", "ping")
                .contains("[host] ping: 1 of 20 players online"));
        set("hide-from-player-count: true", "hide-from-player-count: false");
        assertTrue(run("ping").contains("[host] ping: 2 of 20 players online"));
    }

    @Test
    void ghostsAreIgnoredPickNothingAndTriggerNothing() throws Exception {
        start();
        // Each action is tried first by vanished Alice, then by visible Bob. Only Bob is targeted,
        // picks up the item, and triggers the block below 0 64 0.
        var out = run("join Alice", "op Alice", "join Bob", "say Alice /vanish", "mob Alice", "pickup Alice STONE",
                "step Alice 0 63 0", "mob Bob", "pickup Bob STONE", "step Bob 0 63 0");
        assertTrue(out.containsAll(List.of("[host] The zombie ignores Alice", "[host] Alice does not pick up STONE",
                "[host] A zombie targets Bob", "[host] Bob picks up STONE", "[host] Bob triggers the GRASS_BLOCK at 0 63 0")));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[host] Alice triggers")));
        set("allow-item-pickup: false", "allow-item-pickup: true");
        assertTrue(run("pickup Alice STONE").contains("[host] Alice picks up STONE"));
    }

    @Test
    void silentChests() throws Exception {
        start();
        // The chest at 3 64 3 holds 5 diamonds. Alice, vanished, opens it without the open line,
        // and gets a view titled Silent chest.
        var out = run("join Alice", "op Alice", "join Bob", "say Alice /vanish", "block world 3 64 3 CHEST",
                "fill world 3 64 3 DIAMOND 5", "use Alice 3 64 3");
        assertFalse(out.contains("[host] The CHEST at 3 64 3 opens"));
        assertTrue(p("Alice").getOpenInventory().getTopInventory().getTitle().endsWith("Silent chest"));
        // Carol's copy, opened before Alice takes the diamonds, writes nothing back that she left alone.
        out = run("join Carol", "op Carol", "say Carol /vanish", "use Carol 3 64 3", "click Alice 0 shift", "close Alice",
                "close Carol", "use Bob 3 64 3", "inv Bob", "close Bob");
        // Bob's normal open shows a CHEST with no diamonds in it: Alice's removal was written
        // back, and Carol's untouched copy did not restore them.
        assertTrue(out.containsAll(List.of("[host] The CHEST at 3 64 3 opens", "[host] Bob sees \"CHEST\"")));
        assertFalse(out.stream().anyMatch(l -> l.contains("DIAMOND")));
        assertEquals(5, p("Alice").getInventory().getItem(0).getAmount());
        p("Alice").setSneaking(true);
        // While sneaking, Alice opens the chest normally, with the open line.
        assertTrue(run("use Alice 3 64 3").contains("[host] The CHEST at 3 64 3 opens"));
    }
}
