/*
 * Runs the chat plugin jar in a Launcher rooted at a fresh temporary directory and checks what it
 * sends by feeding it scripted console lines. Each test calls start first, which writes an edited
 * copy of the bundled config.yml into the plugin folder, builds the Launcher and joins Alice, Bob
 * and Carol. run passes lines to the Launcher and returns the output lines, which has, lacks and
 * assertEquals then inspect. Every output line begins with its receiver in brackets, such as
 * "[Bob]" or "[console]", so a test can tell who saw what. stop shuts the Launcher down after each
 * test that got far enough to create one.
 */
package de.obravan.ultra.chat;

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

class ChatTest {
    /**
     * Sound key the tests expect on a player after a successful action, here after a bare /channel
     * and after being mentioned.
     */
    static final String SUCCESS = "entity.experience_orb.pickup";
    /**
     * JUnit injects a new directory for each test, so the Launcher and the written config never
     * carry over between tests.
     */
    @TempDir
    File root;
    /**
     * Stays null until start runs, which is why stop checks it first.
     */
    Launcher server;

    /** Starts with the bundled config.yml, each pair of texts replaced. */
    void start(String... edits) throws Exception {
        // The path is relative to the working directory, so the tests have to run from the module
        // folder.
        String config = Files.readString(Path.of("src/main/resources/config.yml"));
        // Edits come as (find, replacement) pairs applied with the literal String.replace, so "$"
        // needs no escaping and every occurrence changes. An odd count throws
        // ArrayIndexOutOfBoundsException on the last, unpaired entry.
        for (int i = 0; i < edits.length; i += 2) config = config.replace(edits[i], edits[i + 1]);
        // The edited config is written before the Launcher is constructed, so it is already in
        // place when the plugin starts.
        Files.createDirectories(config().getParent());
        Files.writeString(config(), config);
        // The jar is taken from target, so it has to be built before the tests run.
        server = new Launcher(root, null, List.of(), List.of(new File("target/UltraChat.jar")));
        // Later expectations such as "[Carol] …" lines rely on these three players being online in
        // every test.
        run("join Alice", "join Bob", "join Carol");
    }

    Path config() {
        return root.toPath().resolve("plugins/UltraChat/config.yml");
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    List<String> run(String... lines) {
        return server.run(lines);
    }

    HostPlayer player(String name) {
        return server.host.getPlayerExact(name);
    }

    static void has(List<String> out, String... lines) {
        // The expected line itself is the failure message, so a failing assertion names the
        // missing text.
        for (String line : lines) assertTrue(out.contains(line), line);
    }

    static void lacks(List<String> out, String... starts) {
        // Matches by prefix, so lacks(out, "[Bob]") proves that Bob received no line at all.
        for (String start : starts) assertFalse(out.stream().anyMatch(l -> l.startsWith(start)), start);
    }

    @Test
    void publicChatFormatsAndReplacesBroadcast() throws Exception {
        // The first pair puts name and world in front of the muted part of the default format. The
        // second inserts a mod format line just above the vip entry.
        start("default: \"<muted>", "default: \"<name>@<world> <muted>",
                "  vip:", "  mod: \"[Mod] <player>: <message>\"\n  vip:");
        // Alice is not op yet, so her "&c" stays literal for every player, while the console gets
        // its own "[global]" line.
        assertEquals(List.of("[Alice] Alice@world Alice » &chi", "[Bob] Alice@world Alice » &chi",
                "[Carol] Alice@world Alice » &chi", "[console] [global] Alice: &chi"), run("say Alice &chi"));
        // Once Alice is op, "&c" no longer shows in "hey". A Bob holding both vip and mod gets the
        // mod format, and taking mod away falls back to vip.
        var out = run("op Alice", "say Alice &chey", "perm Bob ultrachat.format.vip", "say Bob yo",
                "perm Bob ultrachat.format.mod", "say Bob both", "perm Bob ultrachat.format.mod false", "say Bob vip");
        has(out, "[Carol] Alice@world Alice » hey", "[Carol] [VIP] Bob » yo", "[Carol] [Mod] Bob: both",
                "[Carol] [VIP] Bob » vip");
    }

    @Test
    void channels() throws Exception {
        start();
        // /channel with no argument only plays SUCCESS for Alice, and no other sound is recorded.
        run("say Alice /channel");
        assertEquals(List.of(SUCCESS), player("Alice").sounds);
        // An unknown name and a channel Alice may not use produce the same "Unknown channel"
        // error, and "LOCAL" matches in any case. Bob, moved 500 blocks away, misses the local
        // message, while Carol at 50 blocks gets it.
        var out = run("say Alice /channel nope", "say Alice /channel staff", "say Alice /channel LOCAL",
                "move Bob 500 64 0", "move Carol 50 64 0", "say Alice near");
        has(out, "[Alice] ✖ UltraChat » Unknown channel nope.", "[Alice] ✖ UltraChat » Unknown channel staff.",
                "[Alice] [Local] Alice » near", "[Carol] [Local] Alice » near");
        lacks(out, "[Bob]");
        // Moving Carol to another world at the same coordinates takes her out of local range, and
        // the sender still sees her own message.
        out = run("move Carol 50 64 0 world_nether", "say Alice far");
        has(out, "[Alice] [Local] Alice » far");
        lacks(out, "[Bob]", "[Carol]");
        // Alice joins staff as op. Her "still" message keeps reaching the channel after her staff
        // permission is set to false, and Bob, who lacks the permission, sees none of it.
        out = run("op Alice", "perm Carol ultrachat.channel.staff", "say Alice /channel staff", "say Alice psst",
                "perm Alice ultrachat.channel.staff false", "say Alice still");
        has(out, "[Carol] [Staff] Alice » psst", "[Alice] [Staff] Alice » still", "[Carol] [Staff] Alice » still");
        lacks(out, "[Bob]");
    }

    @Test
    void filters() throws Exception {
        // Blocks the word da$rn and shrinks the repeat window to one second, so the later "wait
        // 1.1" lets the refused text through again.
        start("blocked: []", "blocked: [da$rn]", "repeat-seconds: 30", "repeat-seconds: 1");
        var out = run("say Alice go play.server.net", "say Alice or 1.2.3.4", "say Alice see shop.example.com",
                "say Alice shop.comedy", "say Alice THIS IS LOUD", "say Alice NOT loud text", "say Alice SHORT!",
                "say Alice oh DA$RN it", "say Alice oh da$rn IT", "wait 1.1", "say Alice oh da$rn IT");
        // Of the first four lines only the server host and the bare IP count as advertising, while
        // shop.example.com and shop.comedy pass.
        assertEquals(2, out.stream().filter("[Alice] ✖ UltraChat » Advertising is not allowed."::equals).count());
        // An all-caps line is lowercased, but a mixed-case line and the short "SHORT!" keep their
        // case. The repeat warning can only come from the ninth line, which differs from the
        // eighth in case alone, and the blocked word is starred whatever its case.
        has(out, "[Bob] Alice » see shop.example.com", "[Bob] Alice » shop.comedy", "[Bob] Alice » this is loud",
                "[Bob] Alice » NOT loud text", "[Bob] Alice » SHORT!", "[Alice] ✖ UltraChat » Please do not repeat yourself.",
                "[Bob] Alice » oh *** it", "[Bob] Alice » oh *** IT");
        // With ultrachat.bypass.filter, the advertising, caps, repeat and word filters all stop
        // applying, so the loud duplicate arrives twice unchanged.
        out = run("perm Alice ultrachat.bypass.filter", "say Alice go play.server.net", "say Alice THIS IS LOUD",
                "say Alice THIS IS LOUD", "say Alice da$rn");
        has(out, "[Bob] Alice » go play.server.net", "[Bob] Alice » da$rn");
        assertEquals(2, out.stream().filter("[Bob] Alice » THIS IS LOUD"::equals).count());
    }

    @Test
    void mentions() throws Exception {
        start();
        // Alice hides Carol, so "@carol" keeps its spelling and Carol hears nothing, while "@bob"
        // is rewritten to "@Bob" and Bob hears SUCCESS.
        player("Alice").hidePlayer(server.host.getPlugin("UltraChat"), player("Carol"));
        var out = run("say Alice hi @bob and @carol");
        has(out, "[Bob] Alice » hi @Bob and @carol");
        assertEquals(List.of(SUCCESS), player("Bob").sounds);
        assertEquals(List.of(), player("Carol").sounds);
    }

    @Test
    void item() throws Exception {
        start();
        // Only the first [item] in a message is replaced. The ×16 count shows for a stack of 16
        // but not for a single item, and holding AIR leaves the tag as typed.
        has(run("hold Alice DIAMOND 16", "say Alice my [item] [item]", "hold Alice DIAMOND", "say Alice [item]",
                        "hold Alice AIR", "say Alice no [item]"),
                "[Bob] Alice » my [item.minecraft.diamond ×16] [item]", "[Bob] Alice » [item.minecraft.diamond]",
                "[Bob] Alice » no [item]");
    }

    @Test
    void privateMessages() throws Exception {
        start();
        // Carol, as op, turns social spy on. Player messages pass through the caps filter ("LOUD
        // SECRET TEXT" arrives lowercased) and the advertising filter, while a message sent from
        // the console keeps its caps.
        var out = run("op Carol", "say Carol /socialspy", "say Alice /r hi", "say Alice /msg Alice me",
                "say Alice /msg Bob LOUD SECRET TEXT", "say Bob /r ok", "say Alice /msg Bob play.server.net",
                "msg Bob LOUD CONSOLE TEXT");
        has(out, "[Alice] ✖ UltraChat » You have nobody to reply to.", "[Alice] ✖ UltraChat » You cannot message yourself.",
                "[Alice] [me → Bob] loud secret text", "[Bob] [Alice → me] loud secret text",
                "[Carol] [Spy] Alice → Bob: loud secret text", "[Bob] [me → Alice] ok", "[Alice] [Bob → me] ok",
                "[Carol] [Spy] Bob → Alice: ok", "[Alice] ✖ UltraChat » Advertising is not allowed.",
                "[Bob] [CONSOLE → me] LOUD CONSOLE TEXT", "[Carol] [Spy] CONSOLE → Bob: LOUD CONSOLE TEXT");
        // The message refused for advertising must never reach Bob.
        lacks(out, "[Bob] [Alice → me] play");
    }

    @Test
    void socialSpyToggles() throws Exception {
        start();
        // The second /socialspy turns spying off again. The exact list also shows that the spy
        // gets no copy of her own message, and that the order is sender line, receiver line, then
        // spy line.
        var out = run("op Carol", "say Carol /socialspy", "say Carol /msg Alice one", "say Alice /msg Bob two",
                "say Carol /socialspy", "say Alice /msg Bob three");
        assertEquals(List.of("[Carol] [me → Alice] one", "[Alice] [Carol → me] one", "[Alice] [me → Bob] two",
                "[Bob] [Alice → me] two", "[Carol] [Spy] Alice → Bob: two", "[Alice] [me → Bob] three",
                "[Bob] [Alice → me] three"), out);
    }

    @Test
    void chatClear() throws Exception {
        start();
        // Alice lacks the permission, while op Bob and the console each clear the chat, so Alice
        // and Carol get two sets of 100 blank lines. Bob receives no line at all.
        var out = run("op Bob", "say Alice /chatclear", "say Bob /chatclear", "chatclear");
        // A blank line appears as the receiver prefix followed by a line holding one space.
        assertEquals(200, out.stream().filter("[Alice]  "::equals).count());
        assertEquals(200, out.stream().filter("[Carol]  "::equals).count());
        lacks(out, "[Bob]");
        has(out, "[Alice] ✖ UltraChat » You do not have permission to do that.",
                "[console] ✦ Chat » The chat was cleared by CONSOLE.");
    }

    @Test
    void muteChat() throws Exception {
        start();
        // While the chat is locked, op Bob and Carol, who holds ultrachat.bypass.mutechat, can
        // still talk. Bob's own /mutechat unlocks the chat again, so Alice's "free" goes through.
        var out = run("mutechat", "say Alice hi", "op Bob", "say Bob op", "perm Carol ultrachat.bypass.mutechat",
                "say Carol me too", "say Bob /mutechat", "say Alice free");
        has(out, "[console] ✦ Chat » The chat was locked by CONSOLE.", "[Alice] ✖ UltraChat » The chat is locked right now.",
                "[Alice] Bob » op", "[Alice] Carol » me too", "[Bob] Alice » free");
        lacks(out, "[Bob] Alice » hi");
    }

    @Test
    void slowmode() throws Exception {
        start();
        // "abc" is refused. Slowmode 1 blocks Alice's second message but not op Bob's, and after
        // "wait 1" Alice can talk again.
        var out = run("slowmode abc", "slowmode 1", "op Bob", "say Alice one", "say Alice two", "say Bob one",
                "say Bob two", "wait 1", "say Alice three");
        has(out, "[console] ✖ UltraChat » abc is not a valid number.", "[console] ✦ Chat » Slowmode set to 1s.",
                "[Alice] ✖ UltraChat » Slowmode is active. Wait 1s.", "[Carol] Bob » two", "[Carol] Alice » three");
        lacks(out, "[Carol] Alice » two");
        // The slowmode value is written back into config.yml, both here and when it is turned off.
        assertTrue(Files.readString(config()).contains("slowmode: 1"));
        // Slowmode 0 turns the limit off, so two messages in a row both pass.
        out = run("slowmode 0", "say Alice four", "say Alice five");
        has(out, "[console] ✦ Chat » Slowmode disabled.", "[Carol] Alice » four", "[Carol] Alice » five");
        assertTrue(Files.readString(config()).contains("slowmode: 0"));
    }

    @Test
    void quitForgets() throws Exception {
        start();
        // With slowmode 60 Alice's second "same" would be refused. Quitting and rejoining clears
        // her slowmode timer and her reply target, and the second "same" passes despite the
        // default repeat-seconds of 30. Her next message is then refused, with the wait shown as
        // 1m.
        var out = run("slowmode 60", "say Alice /msg Bob hi", "say Alice same", "quit Alice", "join Alice",
                "say Alice same", "say Alice /r back", "say Alice more");
        assertEquals(2, out.stream().filter("[Bob] Alice » same"::equals).count());
        has(out, "[Alice] ✖ UltraChat » You have nobody to reply to.", "[Alice] ✖ UltraChat » Slowmode is active. Wait 1m.");
    }
}
