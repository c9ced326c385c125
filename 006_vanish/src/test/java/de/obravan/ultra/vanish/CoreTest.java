/*
 * Checks the shared core through built plug-in jars: each test starts a Launcher on a fresh
 * temporary root with the jars it needs, feeds it script lines, and checks the printed lines, tab
 * completions, open inventories and files written under plugins. Most tests start the server once,
 * but economy stops it and starts a second one in the same root, and the @AfterEach stop shuts
 * down whichever server is current. The file helper resolves plug-in data paths. edit rewrites one
 * of those files before a reload. has checks only the starts of lines, so tests can match menu
 * lines whose ends vary.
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

/** The shared core, through UltraVanish and through the sibling plug-ins that join its Teleporter, Menu and Eco. */
class CoreTest {
    /**
     * Paths are relative to the test's working directory; KITS and TELEPORTS point into the build
     * output of the sibling modules, so those jars have to exist before these tests can start
     * them.
     */
    static final String VANISH = "target/UltraVanish.jar", KITS = "../002_kits/target/UltraKits.jar",
            TELEPORTS = "../005_teleports/target/UltraTeleports.jar";
    /**
     * JUnit gives each test its own empty directory, so config, language and data files written by
     * one test never reach the next.
     */
    @TempDir
    File root;
    Launcher server;

    /**
     * standIns names extra plug-ins the launcher loads besides the jars; economy passes "Vault" so
     * that costs are charged as money.
     */
    void start(List<String> standIns, String... jars) throws Exception {
        server = new Launcher(root, null, standIns, List.of(jars).stream().map(File::new).toList());
    }

    /**
     * The null check covers a test that fails before start assigns server.
     */
    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    List<String> run(String... lines) {
        return server.run(lines);
    }

    Path file(String name) {
        return root.toPath().resolve("plugins/" + name);
    }

    /**
     * Each expected start must match at least one printed line; the assertion message is the
     * missing start, so a failure names the line that was not found.
     */
    static void has(List<String> out, String... starts) {
        for (String start : starts) assertTrue(out.stream().anyMatch(l -> l.startsWith(start)), start);
    }

    /**
     * This is a plain text replace on the whole file, followed by a write. If from is not present,
     * the file is written back unchanged, and the mistake only shows in a later assertion.
     */
    void edit(String name, String from, String to) throws Exception {
        Files.writeString(file(name), Files.readString(file(name)).replace(from, to));
    }

    @Test
    void helpAndGates() throws Exception {
        start(List.of(), VANISH);
        // Bob has only ultravanish.admin, so his help lists the admin entry but not /vanish. The
        // console cannot run fakejoin because it is not a player, and a bare "vanish" from the
        // console gets the usage line. Alice vanishes here.
        var out = run("join Bob", "perm Bob ultravanish.admin", "say Bob /ultravanish foo", "fakejoin", "vanish",
                "join Alice", "perm Alice ultravanish.vanish", "say Alice /vanish");
        assertTrue(out.contains("[Bob] UltraVanish » v1.0.0"));
        assertTrue(out.contains("[Bob] ▸ /ultravanish [help|reload|version|language] – Help, reload, version and language"));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[Bob] ▸ /vanish")));
        // The console passes every permission check, so its help includes the /vanish entry that
        // Bob's help lacks.
        assertTrue(run("ultravanish").contains("[console] ▸ /vanish [player] – Vanish or reappear"));
        assertTrue(out.contains("[console] ✖ UltraVanish » Only players can use this command."));
        assertTrue(out.contains("[console] ✖ UltraVanish » Usage: /vanish [player]"));

        var host = server.host;
        HostPlayer bob = host.getPlayerExact("Bob");
        // Completion ignores case: "RE" still offers "reload".
        assertEquals(List.of("reload"), host.complete(bob, "ultravanish RE"));
        assertEquals(List.of("de"), host.complete(bob, "ultravanish language d"));
        out = run("perm Bob ultravanish.admin false", "say Bob /ultravanish", "perm Bob ultravanish.vanish",
                "perm Bob ultravanish.vanish.others", "say Bob /vanish Alice");
        // Once admin is revoked, no subcommands are offered.
        assertEquals(List.of(), host.complete(bob, "ultravanish "));
        // Alice is vanished and Bob lacks the see permission, so player-name completion offers
        // only Bob. For the same reason, /vanish Alice reports her as not online.
        assertEquals(List.of("Bob"), host.complete(bob, "vanish "));
        // The perm lines print nothing, so the whole output is exactly these two refusals.
        assertEquals(List.of("[Bob] ✖ UltraVanish » You do not have permission to do that.",
                "[Bob] ✖ UltraVanish » Player Alice is not online."), out);
    }

    @Test
    void reloadReadsConfigAndTexts() throws Exception {
        start(List.of(), VANISH);
        // Alice is op and vanished, so using the chest at 3 64 3 opens the silent-chest menu,
        // whose title carries the configured colour.
        run("join Alice", "op Alice", "say Alice /vanish", "block world 3 64 3 CHEST");
        edit("UltraVanish/lang/en.yml", "Configuration and language files reloaded.", "All fresh.");
        edit("UltraVanish/config.yml", "#8B5CF6", "#123456");
        // The reload message uses the edited text, which shows that the language file is read
        // again. The "✦ Vanish »" prefix differs from the "✖ UltraVanish »" prefix of errors.
        assertTrue(run("ultravanish reload", "use Alice 3 64 3").contains("[console] ✦ Vanish » All fresh."));
        // #123456 arrives in Bukkit's hex colour form, §x followed by §1 through §6, so the edited
        // config.yml is in effect.
        assertTrue(server.host.getPlayerExact("Alice").getOpenInventory().getTopInventory().getTitle()
                .startsWith("§x§1§2§3§4§5§6"));
        // The reload did not overwrite the edited language file with its defaults.
        assertTrue(Files.readString(file("UltraVanish/lang/en.yml")).contains("All fresh."));
    }

    @Test
    void language() throws Exception {
        start(List.of(), VANISH);
        // Bob's client locale de_de selects German for his messages even while the default
        // language is still en. "DE" is accepted in upper case. Only the reload after that change
        // answers the console in German.
        var out = run("ultravanish language", "ultravanish language xx", "join Bob", "locale Bob de_de",
                "say Bob /ultravanish", "perm Bob ultravanish.vanish", "perm Bob ultravanish.vanish.others",
                "say Bob /vanish Nobody", "ultravanish reload", "ultravanish language DE", "ultravanish reload");
        assertEquals(List.of("[console] ✦ Vanish » Default language: en",
                "[console] ✖ UltraVanish » Unknown language. Available: en, de, fr, nl, it",
                "[Bob] Bob joined the game", "[console] Bob joined the game",
                "[Bob] ✖ UltraVanish » Keine Rechte.",
                "[Bob] ✖ UltraVanish » Spieler Nobody ist nicht online.",
                "[console] ✦ Vanish » Configuration and language files reloaded.",
                "[console] ✦ Vanish » Standardsprache auf de gesetzt.",
                "[console] ✦ Vanish » Konfiguration und Sprachdateien neu geladen."), out);
        // The new default language is written back to config.yml.
        assertTrue(Files.readString(file("UltraVanish/config.yml")).contains("language: de"));
        assertTrue(Files.readString(file("UltraVanish/lang/de.yml")).contains("Keine Rechte."));
        assertTrue(Files.exists(file("UltraVanish/lang/en.yml")));
    }

    @Test
    void teleporterWarmupCooldownAndBypass() throws Exception {
        Files.createDirectories(file("UltraTeleports"));
        // The config is written before start, so the plug-in reads it on enable. It is the
        // module's own default file with the cooldown set to 7 and the "  back: 10" line removed.
        Files.writeString(file("UltraTeleports/config.yml"), Files.readString(Path.of("../005_teleports/src/main/resources/config.yml"))
                .replace("cooldown: 0", "cooldown: 7").replace("  back: 10\n", ""));
        start(List.of(), TELEPORTS, VANISH);
        // Alice dies at 10 64 10, which sets her /back point. The first /back is cancelled by the
        // move to 3 64 3 and the second by damage. The third survives the step to 3.5 and, after
        // 3.2 seconds, takes her to 10. The fourth hits the 7-second cooldown.
        var out = run("join Alice", "perm Alice ultrateleports.back", "perm Alice ultrateleports.bypass.warmup false",
                "perm Alice ultrateleports.bypass.cooldown false", "move Alice 10 64 10", "die Alice",
                "say Alice /back", "move Alice 3 64 3", "say Alice /back", "damage Alice",
                "say Alice /back", "move Alice 3.5 64 3.5", "wait 3.2", "say Alice /back");
        HostPlayer alice = server.host.getPlayerExact("Alice");
        // Exactly two cancellations are expected, so the step from 3 to 3.5 during the third
        // warmup does not cancel it.
        assertEquals(2, out.stream().filter(l -> l.equals(
                "[Alice] ✖ UltraTeleports » Teleport cancelled because you moved or took damage.")).count());
        assertEquals(10, alice.getLocation().getX());
        assertTrue(out.contains("[Alice] ✖ UltraTeleports » Please wait 7s before teleporting again."));
        assertTrue(alice.sounds.containsAll(List.of("block.note_block.hat", "entity.enderman.teleport")));
        run("perm Alice ultrateleports.bypass.warmup", "perm Alice ultrateleports.bypass.cooldown", "say Alice /back");
        // With both bypass permissions, /back runs at once and returns to 3.5, the point she left
        // on the previous teleport.
        assertEquals(3.5, alice.getLocation().getX());
    }

    void kits(int count) throws Exception {
        Files.createDirectories(file("UltraKits"));
        var text = new StringBuilder();
        // Kit names start at k10, so for up to 90 kits every name has two digits and text order
        // matches number order; for example, 30 kits gives k10 to k39, each costing 1234.5.
        for (int i = 10; i < 10 + count; i++) text.append("k").append(i).append(": {permission: false, cost: 1234.5}\n");
        Files.writeString(file("UltraKits/kits.yml"), text);
    }

    @Test
    void menus() throws Exception {
        kits(30);
        start(List.of(), KITS);
        // With 30 kits, clicking 53 moves to page two, whose first kit in slot 10 is k38, so page
        // one held k10 to k37, which is 28 kits. Slot 81 is the first hotbar slot below a 54-slot
        // top inventory, where the given STONE lies.
        var out = run("join Alice", "op Alice", "give Alice STONE", "say Alice /kits", "click Alice 53", "inv Alice");
        has(out, "[host]   10: CHEST x1 \"k38\"", "[host]   45: ARROW x1 \"« Previous page\"", "[host]   81: STONE x1 (own)");
        HostPlayer alice = server.host.getPlayerExact("Alice");
        assertEquals(List.of("ui.button.click"), alice.sounds);
        // Slot 45 goes back to page one, where a right click on slot 11 opens kit k11. The
        // shift-click on her own STONE leaves it in slot 81, and slot 45 of the kit view leads
        // back to the list.
        out = run("click Alice 45", "click Alice 11 right", "click Alice 81 shift", "inv Alice", "click Alice 45", "inv Alice");
        has(out, "[host] Alice sees \"Ultra » Kit k11\"", "[host]   45: ARROW x1 \"« Back\"",
                "[host]   53: ARROW x1 \"Next page »\"", "[host]   81: STONE x1 (own)");
        // A drag over the open menu is cancelled by the menu's own listener.
        var drag = new org.bukkit.event.inventory.InventoryDragEvent(alice.getOpenInventory());
        server.host.callEvent(drag);
        assertTrue(drag.isCancelled());
        run("click Alice 49");
        assertNull(alice.getOpenInventory());

        // /delkit opens a confirmation. Clicking 15 closes it and keeps k10 in kits.yml, while
        // clicking 11 removes it.
        run("say Alice /delkit k10", "click Alice 15");
        assertNull(alice.getOpenInventory());
        assertTrue(Files.readString(file("UltraKits/kits.yml")).contains("k10:"));
        run("say Alice /delkit k10", "click Alice 11");
        assertFalse(Files.readString(file("UltraKits/kits.yml")).contains("k10:"));
    }

    @Test
    void economy() throws Exception {
        kits(2);
        start(List.of(), KITS);
        // Without an economy plug-in, the cost shows as a plain number and /kit claims the kit
        // without any money check.
        var out = run("join Alice", "op Alice", "say Alice /kits", "inv Alice", "say Alice /kit k10");
        assertTrue(out.stream().anyMatch(l -> l.contains("Cost: 1,234.5 |")));
        assertFalse(out.stream().anyMatch(l -> l.contains("You need")));
        server.stop();

        start(List.of("Vault"), KITS, TELEPORTS);
        // With Vault, k11 is refused at first; after money is set to 2000, the claim leaves 2000 −
        // 1234.5 = $765.50.
        out = run("join Alice", "op Alice", "say Alice /kit k11", "money Alice 2000", "say Alice /kit k11", "money Alice",
                "say Alice /kits", "inv Alice");
        assertTrue(out.containsAll(List.of("[Alice] ✖ UltraKits » You need $1,234.50 for this kit.",
                "[console] Balance of Alice: $765.50")));
        assertTrue(out.stream().anyMatch(l -> l.contains("Cost: $1,234.50 |")));
        // The teleport cost is raised through the config file and a reload, so /rtp now asks for
        // $5,000.00.
        edit("UltraTeleports/config.yml", "cost: 0", "cost: 5000");
        assertTrue(run("ultrateleports reload", "say Alice /rtp").contains("[Alice] ✖ UltraTeleports » You need $5,000.00 for that."));
    }
}
