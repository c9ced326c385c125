package de.obravan.ultra.ranks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obravan.ultra.host.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /ranks and /rankadmin, clicked and answered in chat as a player does. */
class GuiTest {
    @TempDir
    File root;
    /**
     * Created on the first run call, so a test must call run or edit before read or stop touch it.
     */
    Launcher server;

    @AfterEach
    void stop() {
        server.stop();
    }

    String run(String... lines) throws Exception {
        // Built only once per test, so every script line in a test acts on one server with one
        // temp folder.
        if (server == null) server = new Launcher(root, null, List.of("Vault"), List.of(new File("target/UltraRanks.jar")));
        return String.join("\n", server.run(lines));
    }

    /** Alice, an operator, opens the editor of the rank in that slot of /rankadmin (admin 10, mod 11, vip 12, default 13). */
    String edit(int slot, String... lines) throws Exception {
        run("join Alice", "op Alice", "join Bob", "rank set Bob vip", "say Alice /rankadmin", "click Alice " + slot);
        // The setup lines' output is dropped, so only the lines passed in are returned for
        // checking.
        return run(lines);
    }

    /**
     * Uses server.host, so a test must have called run first.
     */
    String read(String name) throws Exception {
        server.host.settle();
        return Files.readString(new File(root, "plugins/UltraRanks/" + name).toPath());
    }

    @Test
    void purchase() throws Exception {
        // Bob gets $6,000, enough for the $5,000 VIP rank with $1,000 left.
        String out = run("join Bob", "money Bob 6000", "say Bob /ranks", "inv Bob");
        assertTrue(out.contains("12: GOLD_INGOT x1 \"VIP\" | Supporter rank with extra homes and colours in chat. | "
                + "Price: $5,000.00 | Duration: 30d | Click to buy"));
        assertTrue(out.contains("13: LEATHER_HELMET x1 \"Player\" | Every new player starts here. | Price: $0.00 | "
                + "Duration: permanent | Your current rank | Not available"));
        // Clicking the VIP item at slot 12 opens a confirmation inventory instead of buying at
        // once.
        assertTrue(run("click Bob 12", "inv Bob").contains("Bob sees \"Ultra » Buy VIP for $5,000.00?\""));
        // Slot 11 confirms: 6,000 − 5,000 leaves the $1,000.00 that is checked next.
        out = run("click Bob 11", "money Bob", "show Bob");
        assertTrue(out.contains("Balance of Bob: $1,000.00") && out.contains("tab list: \"VIP | Bob\""));
        assertTrue(read("players.yml").contains("until:") && read("changes.log").contains("|Bob|buy|vip|$5,000.00\n"));
    }

    @Test
    void buyRules() throws Exception {
        // With only $100, the buy is refused at the confirm click.
        String out = run("join Bob", "money Bob 100", "say Bob /ranks", "click Bob 12", "click Bob 11");
        assertTrue(out.contains("[Bob] ✖ UltraRanks » You need $5,000.00 for this rank."));
        // Two purchases from $20,000 cost $10,000 and stack 30d + 30d. The regex also accepts 59d
        // 23h because time passes between the buy and rank info.
        out = run("money Bob 20000", "say Bob /ranks", "click Bob 12", "click Bob 11", "say Bob /ranks", "click Bob 12",
                "click Bob 11", "money Bob", "rank info Bob");
        assertTrue(out.contains("$10,000.00") && out.matches("(?s).*Bob: VIP \\((60d|59d 23h)\\).*"));
        assertTrue(run("rank set Bob vip", "say Bob /ranks", "inv Bob").contains("Duration: 30d | Your current rank | Not available"));
        // Mod weighs 50 and VIP 10, so VIP is shown as not available to a mod. Clicking it opens
        // no "Buy VIP" confirmation.
        out = run("rank set Bob mod", "say Bob /ranks", "inv Bob", "click Bob 12", "inv Bob");
        assertTrue(out.contains("Duration: 30d | Not available") && !out.contains("Buy VIP"));
    }

    @Test
    void create() throws Exception {
        // The first answer "Bad!" breaks the id rule. The create button is then clicked again and
        // "helper" is typed, which gives a new rank in slot 14 with weight 0.
        String out = run("join Alice", "op Alice", "say Alice /rankadmin", "click Alice 47", "say Alice Bad!", "wait 0.1",
                "click Alice 47", "say Alice helper", "wait 0.1", "inv Alice");
        assertTrue(out.contains("[Alice] ✦ Ranks » Id of the new rank Type it in chat, or cancel."));
        assertTrue(out.contains("Rank ids are 1 to 24") && out.contains("14: NAME_TAG x1 \"helper\" | Id: helper | Weight: 0"));
        assertTrue(read("ranks.yml").contains("  helper:") && read("changes.log").contains("|Alice|create|helper|\n"));
    }

    @Test
    void editField() throws Exception {
        // In the VIP editor, slot 13 edits the weight and slot 20 takes a duration. "abc" and "3x"
        // are refused, and 75 is stored.
        String out = edit(12, "inv Alice", "click Alice 13", "say Alice abc", "wait 0.1", "click Alice 13", "say Alice 75",
                "wait 0.1", "click Alice 20", "say Alice 3x", "wait 0.1", "show Bob");
        assertTrue(out.contains("13: ANVIL x1 \"Weight\" | Current: 10 | Click to change"));
        assertTrue(out.contains("abc is not a valid number.") && out.contains("3x is not a duration"));
        // The team number is 500 minus the weight: 500 − 75 = 425. This fits ur500default,
        // ur400admin and ur440staff in the other tests.
        assertTrue(out.contains("team ur425vip"));
        assertTrue(read("ranks.yml").contains("weight: 75") && read("changes.log").contains("|Alice|edit-weight|vip|75\n"));
    }

    @Test
    void permissions() throws Exception {
        // Slot 11 opens mod's editor. Slot 22 then opens the permission list, and slot 47 adds the
        // node typed in chat. Bob gains my.perm only after he moves from vip to mod.
        String out = edit(11, "click Alice 22", "click Alice 47", "say Alice my.perm", "wait 0.1", "has Bob my.perm",
                "rank set Bob mod", "has Bob my.perm", "inv Alice");
        assertTrue(out.contains("Bob has my.perm: false") && out.contains("Bob has my.perm: true"));
        // Nodes a rank gets from its parent are listed with their source. The rank's own nodes are
        // listed with a remove action.
        assertTrue(out.contains("11: BOOK x1 \"ultrachat.color\" | Value: true | Inherited from vip"));
        assertTrue(out.contains("20: PAPER x1 \"my.perm\" | Value: true | Click to remove"));
        assertTrue(read("ranks.yml").contains("- my.perm"));
        // Clicking the own node at slot 20 removes it both from Bob's permissions and from
        // ranks.yml.
        assertTrue(run("click Alice 20", "has Bob my.perm").endsWith("false") && !read("ranks.yml").contains("my.perm"));
        assertTrue(read("changes.log").contains("|Alice|perm-add|mod|my.perm\n") && read("changes.log").contains("|Alice|perm-remove|mod|my.perm\n"));
    }

    @Test
    void members() throws Exception {
        // Carl quits before the member list opens, yet he is still listed. Only Bob and Carl fill
        // slots 10 and 11.
        String out = edit(12, "join Carl", "rank set Carl vip", "quit Carl", "click Alice 23", "inv Alice");
        assertTrue(out.contains("10: PLAYER_HEAD x1 \"Bob\"") && out.contains("11: PLAYER_HEAD x1 \"Carl\"") && !out.contains("12: "));
    }

    @Test
    void voucher() throws Exception {
        // Slot 24 hands Alice a permanent VIP voucher, which is found in her inventory slot 0
        // after she closes the editor.
        String out = edit(12, "click Alice 24", "close Alice", "inv Alice");
        assertTrue(out.contains("0: PAPER x1 \"Rank voucher: VIP\" | Duration: permanent"));
        assertTrue(read("changes.log").contains("|Alice|voucher|vip|permanent → Alice\n"));
    }

    @Test
    void delete() throws Exception {
        // Slot 13 is the default rank, whose delete button at slot 40 is refused.
        assertTrue(edit(13, "click Alice 40").contains("[Alice] ✖ UltraRanks » The default rank cannot be deleted."));
        // Deleting vip takes slot 40 and then the confirm at slot 11. Bob, its only member, falls
        // back to the default "Player" rank.
        String out = run("say Alice /rankadmin", "click Alice 12", "click Alice 40", "click Alice 11", "rank info Bob", "show Bob");
        assertTrue(out.contains("Bob: Player (permanent)") && out.contains("tab list: \"Player | Bob\""));
        assertFalse(read("ranks.yml").contains("vip:"));
        assertTrue(read("changes.log").contains("|Alice|delete|vip|\n"));
    }

    @Test
    void changeLog() throws Exception {
        String out = run("join Alice", "op Alice", "rank create a", "rank delete a", "wait 0.05", "say Alice /rankadmin",
                "click Alice 51", "inv Alice");
        // Slot 51 lists the log newest first, so the delete entry comes before the create. The
        // empty "To:" field ends the line, and the next output line begins with the "[host]"
        // prefix.
        assertTrue(out.matches("(?s).*10: PAPER x1 \"delete\" \\| \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d \\| By: CONSOLE \\| From: a \\| To: \\n"
                + "\\[host]   11: PAPER x1 \"create\".*"));
    }
}
