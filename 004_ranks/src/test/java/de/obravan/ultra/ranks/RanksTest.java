package de.obravan.ultra.ranks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obravan.ultra.host.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /rank jobs, the hooks and the rules they rest on. */
class RanksTest {
    @TempDir
    File root;
    Launcher server;
    /**
     * Read only when run creates the server, so a change takes effect only after server is set
     * back to null.
     */
    List<String> standIns = List.of("Vault", "PlaceholderAPI");

    @AfterEach
    void stop() {
        // The null check covers a test that finishes without a server, such as one reset to null
        // whose next run failed.
        if (server != null) server.stop();
    }

    String run(String... lines) throws Exception {
        if (server == null) server = new Launcher(root, null, standIns, List.of(new File("target/UltraRanks.jar")));
        return String.join("\n", server.run(lines));
    }

    boolean has(String player, String node) throws Exception {
        // Passes only when the reply ends in ": true". A false reply, or any other text, counts as
        // not having the node.
        return run("has " + player + " " + node).endsWith(": true");
    }

    File file(String name) {
        return new File(root, "plugins/UltraRanks/" + name);
    }

    String read(String name) throws Exception {
        server.host.settle();
        return Files.readString(file(name).toPath());
    }

    @Test
    void firstStartAndJoin() throws Exception {
        // The first run writes the bundled ranks.yml. The node added to default before Alice joins
        // still applies to her when she joins.
        run("rank perm default a.b");
        String ranks = read("ranks.yml");
        assertTrue(ranks.contains("  vip:") && ranks.contains("  mod:") && ranks.contains("- '*'"));
        String out = run("join Alice", "show Alice");
        assertTrue(out.contains("tab list: \"Player | Alice\"") && out.contains("team ur500default prefix \"Player | \""));
        assertTrue(has("Alice", "a.b"));
    }

    @Test
    void rankCommands() throws Exception {
        // Both "Bad!" and a second "helper" are refused. Deleting helper, Alice's rank, moves her
        // to default, while the default rank itself cannot be deleted.
        String out = run("join Alice", "rank create Bad!", "rank create helper", "rank create helper",
                "rank set Alice helper", "rank list", "rank info Alice", "rank delete helper", "rank delete default",
                "rank info Alice", "show Alice", "rank info Nobody");
        assertTrue(out.contains("Rank ids are 1 to 24") && out.contains("The rank helper already exists."));
        // Ranks are listed by weight, highest first. Helper, tied with default at 0, follows it.
        assertTrue(out.contains("Ranks: admin (100), mod (50), vip (10), default (0), helper (0)"));
        assertTrue(out.contains("Alice: helper (permanent)") && out.contains("The default rank cannot be deleted."));
        assertTrue(out.contains("Alice: Player (permanent)") && out.contains("tab list: \"Player | Alice\""));
        assertTrue(out.contains("Nobody has never joined"));
        assertFalse(read("ranks.yml").contains("helper:"));
        assertTrue(read("players.yml").contains("rank: default"));
        assertTrue(read("changes.log").contains("|CONSOLE|create|helper|\n") && read("changes.log").contains("|delete|helper|"));
    }

    @Test
    void timedRankExpiresToPreviousOnJoin() throws Exception {
        // Ranks are stacked as mod (permanent), then vip for 1d, then admin for 1s. The invalid
        // "3x" changes nothing. After more than a second offline, the join finds admin expired.
        String out = run("join Bob", "rank set Bob mod", "rank set Bob vip 1d", "rank set Bob admin 1s", "show Bob",
                "rank set Bob vip 3x", "quit Bob", "wait 1.1", "join Bob", "show Bob", "rank info Bob");
        assertTrue(out.contains("Bob now has the rank Admin (1s).") && out.contains("team ur400admin"));
        assertTrue(out.contains("3x is not a duration"));
        // The fallback is mod, not the 1d vip set in between.
        assertTrue(out.contains("[Bob] ✖ UltraRanks » Your rank has expired. You are Moderator again."));
        assertTrue(out.contains("tab list: \"MOD | Bob\"") && out.contains("Bob: Moderator (permanent)"));
        // Expiry is logged with "Server" as the actor.
        assertTrue(read("changes.log").contains("|CONSOLE|set|Bob|admin (1s)\n") && read("changes.log").contains("|Server|expire|Bob|mod"));
    }

    @Test
    void inheritanceLoopsAndWildcards() throws Exception {
        // Vip negates foo and mod grants it. Rank x inherits from mod first, then vip, and Alice
        // holds x.
        run("join Alice", "rank perm vip foo false", "rank perm mod foo", "rank create x", "rank parent x add mod",
                "rank parent x add vip", "rank set Alice x");
        // With both parents, the grant from mod wins.
        assertTrue(has("Alice", "foo"));
        // A node set on x itself overrides what it inherits.
        run("rank perm x foo false");
        assertFalse(has("Alice", "foo"));
        // Once x's own node and the mod parent are gone, only vip's negation is left.
        run("rank perm x foo remove", "rank parent x remove mod");
        assertFalse(has("Alice", "foo"));
        // The first parent is refused because admin would then inherit itself through default, and
        // vip cannot be its own parent. Neither refused parent is saved.
        String out = run("rank parent default add admin", "rank parent vip add vip");
        assertTrue(out.contains("admin would make the inheritance go round") && out.contains("vip would make"));
        assertFalse(read("ranks.yml").contains("- admin"));
        // The wildcard on x covers ultraranks.admin. Admin's '*' then covers ultraranks.manage,
        // until wildcards is turned off in config.yml and the plugin reloads.
        run("rank perm x ultraranks.*");
        assertTrue(has("Alice", "ultraranks.admin"));
        run("rank set Alice admin");
        assertTrue(has("Alice", "ultraranks.manage"));
        Files.writeString(file("config.yml").toPath(), read("config.yml").replace("wildcards: true", "wildcards: false"));
        run("ultraranks reload");
        assertFalse(has("Alice", "ultraranks.manage"));
        assertTrue(read("changes.log").contains("|parent-add|x|vip\n") && read("changes.log").contains("|perm-negate|x|foo\n"));
    }

    @Test
    void vouchers() throws Exception {
        // Two 7d vouchers in one stack are used one after another and add up to 14d, or 13d 23h
        // once time passes. The emptied stack does not linger as "PAPER x0".
        String out = run("join Alice", "rank voucher vip 7d Alice 2", "inv Alice", "use Alice", "use Alice",
                "rank info Alice", "inv Alice");
        assertTrue(out.contains("0: PAPER x2 \"Rank voucher: VIP\" | Duration: 7d | Right click to redeem."));
        assertTrue(out.matches("(?s).*Alice: VIP \\((14d|13d 23h)\\).*") && !out.contains("PAPER x0"));
        // A permanent mod voucher is refused while Alice holds admin, which is higher. It is
        // refused again once she is permanently mod. Both vouchers therefore stay in the stack.
        out = run("rank set Alice admin", "rank voucher mod permanent Alice 2", "use Alice", "rank set Alice mod", "use Alice",
                "rank voucher nope", "inv Alice");
        assertTrue(out.contains("[Alice] ✖ UltraRanks » You already have the rank Admin, which is as high or higher."));
        assertTrue(out.contains("[Alice] ✖ UltraRanks » You already have the rank Moderator permanently."));
        assertTrue(out.contains("There is no rank nope.") && out.contains("0: PAPER x2 \"Rank voucher: Moderator\""));
        String log = read("changes.log");
        assertTrue(log.contains("|CONSOLE|voucher|vip|7d → Alice\n") && log.contains("|Alice|redeem|vip|7d\n"));
    }

    @Test
    void chatAndTabList() throws Exception {
        // The plugin folder and config.yml are written before the first run, so the server starts
        // with this tab-list setup.
        file("").mkdirs();
        Files.writeString(file("config.yml").toPath(), "tablist:\n  header: '<online>/<max> online'\n  footer: 'Hi <player>'\n");
        String out = run("join Alice", "join Bob", "rank set Bob vip", "say Bob hello", "show Alice");
        // Two players are online out of a maximum of 20. Chat lines carry the sender's rank
        // prefix.
        assertTrue(out.contains("[Alice] VIP | Bob » hello") && out.contains("header \"2/20 online\", footer \"Hi Alice\""));
        assertTrue(run("quit Bob", "show Alice").contains("header \"1/20 online\""));
    }

    @Test
    void vaultServices() throws Exception {
        // Bob quits before the queries, so the Vault calls about him act on an offline player.
        run("join Bob", "rank set Bob mod", "quit Bob", "join Alice");
        // Each result matches one query, in order. Bob as mod is in group vip through inheritance
        // but not in admin. Groups are listed by weight, highest first.
        assertEquals(List.of("[console] false", "[console] true", "[console] true", "[console] false", "[console] mod",
                "[console] admin, mod, vip, default", "[console] true", "[console] MOD | ", "[console] ADMIN | "),
            server.run("vault playerHas Alice ultrachat.color", "vault playerHas Bob ultravanish.see",
                "vault playerInGroup Bob vip", "vault playerInGroup Bob admin", "vault getPrimaryGroup Bob",
                "vault getGroups", "vault groupHas vip ultrachat.color", "vault getPlayerPrefix Bob", "vault getGroupPrefix admin"));
        // Adding a group through Vault sets the player's rank. Removing it sends Alice back to
        // default.
        assertTrue(run("vault playerAddGroup Alice vip", "show Alice").contains("tab list: \"VIP | Alice\""));
        assertTrue(has("Alice", "ultrachat.color"));
        assertTrue(run("vault playerRemoveGroup Alice vip", "vault getPrimaryGroup Alice").endsWith("default"));
        run("vault groupAdd default x.y");
        assertTrue(has("Alice", "x.y"));
        run("vault groupRemove default x.y");
        assertFalse(has("Alice", "x.y"));
        String log = read("changes.log");
        // Changes made through Vault are logged with "Vault" as the actor.
        assertTrue(log.contains("|Vault|set|Alice|vip\n") && log.contains("|Vault|set|Alice|default\n"));
        assertTrue(log.contains("|Vault|perm-add|default|x.y\n") && log.contains("|Vault|perm-remove|default|x.y\n"));
    }

    @Test
    void placeholders() throws Exception {
        // Vip for 2h is set, then the placeholders are expanded for Alice. Setting a permanent mod
        // rank afterwards turns the expiry placeholder into "-".
        String out = run("join Alice", "rank set Alice vip 2h", "papi Alice %ultraranks_rank% %ultraranks_rank_name% "
                + "[%ultraranks_prefix%] [%ultraranks_suffix%] %ultraranks_weight% %ultraranks_expires%",
                "rank set Alice mod", "papi Alice %ultraranks_expires%");
        // The suffix is empty, so it prints as "[]". The expiry shows 2h, or 1h 59m once time has
        // passed.
        assertTrue(out.matches("(?s).*\\[console] vip VIP \\[VIP \\| ] \\[] 10 (2h|1h 59m)\n.*") && out.endsWith("[console] -"));
    }

    @Test
    void luckPermsImport() throws Exception {
        assertTrue(run("ultraranks import").contains("LuckPerms is not installed or not enabled."));
        server.stop();
        File data = new File(root, "plugins/LuckPerms/data.yml");
        data.getParentFile().mkdirs();
        // The data holds four groups (default, staff, vip+, elite) and two users. Staff has a
        // negated node, a node bound to a world context and a node with an expiry.
        String yaml = "groups:\n  default: {weight: 1}\n  staff:\n    weight: 60\n    display-name: '&cStaff'\n"
                + "    prefix: '&c[S] '\n    suffix: ' &7*'\n    parents: [default]\n    permissions:\n      - a.b\n"
                + "      - {node: c.d, value: false}\n      - {node: e.f, context: {world: nether}}\n"
                + "      - {node: g.h, expiry: 1900000000}\n  vip+: {weight: 10, permissions: [plus.perk]}\n"
                + "  elite: {parents: [vip+]}\nusers:\n"
                + "  10920508-d5d8-3eed-93d2-92f193afe7d7: {name: Alice, primary-group: staff}\n"
                + "  0af3f783-cbb9-32f0-953c-0d7e29e82d58: {name: Carol, primary-group: vip+}\n";
        Files.writeString(data.toPath(), yaml);
        server = null;
        standIns = List.of("LuckPerms");
        String out = run("join Alice", "ultraranks import", "wait 0.1", "show Alice", "rank info Carol");
        // The id "vip+" is stored as "vip_", and Carol's primary group follows it.
        assertTrue(out.contains("Imported 4 groups and 2 players from LuckPerms.") && out.contains("Carol: vip_ (permanent)"));
        assertTrue(out.contains("tab list: \"[S] Alice *\"") && out.contains("team ur440staff"));
        // Alice gets only the plain node a.b, not the context-bound or the expiring one.
        assertTrue(has("Alice", "a.b") && !has("Alice", "e.f") && !has("Alice", "g.h"));
        // The & colour codes become <red> and <gray> tags, and the false node is stored with a
        // leading "-".
        assertTrue(read("ranks.yml").contains("    display: <red>Staff\n    prefix: '<red>[S] '\n    suffix: ' <gray>*'\n"
                + "    weight: 60\n") && read("ranks.yml").contains("- default\n    permissions:\n    - a.b\n    - -c.d\n")
                && read("ranks.yml").contains("    parents:\n    - vip_\n"));
        assertTrue(read("changes.log").contains("|CONSOLE|import|4|2\n"));
        Files.writeString(data.toPath(), yaml.replace("1900000000", "soon"));
        // An expiry that is not a number aborts the import, and the parse error is shown.
        assertTrue(run("ultraranks import", "wait 0.1").contains("✖ UltraRanks » The LuckPerms import failed: For input string: \"soon\""));
    }
}
