/*
 * Starts the punishment plugin jar in a new Launcher before every test and stops it afterwards. In
 * between, it checks bans, mutes, kicks, warnings, menus and saved records through scripted
 * console lines. Joins carry an address, so IP bans and reports of a second account on a banned
 * address can be tested. run joins the output with newlines, online asks the host whether a player
 * is present, and count tallies occurrences of a text.
 */
package de.obravan.ultra.punish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obravan.ultra.host.Launcher;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PunishTest {
	@TempDir
	File root;
	Launcher server;

	@BeforeEach
	void start() throws Exception {
		// A new Launcher on the per-test directory, so each test begins with no punishments on
		// record.
		server = new Launcher(root, null, List.of(), List.of(new File("target/UltraPunish.jar")));
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	String run(String... lines) {
		return String.join("\n", server.run(lines));
	}

	boolean online(String name) {
		return server.host.getPlayerExact(name) != null;
	}

	static int count(String out, String text) {
		// Pattern.quote stops brackets and other regex characters in text from being read as a
		// pattern. The limit -1 keeps trailing empty pieces, so a match at the very end still
		// counts. E.g. "ab ab" splits on "ab" into three pieces, giving a count of 2.
		return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	/**
	 * Error prefix that follows a receiver's name, as in "[Alice" + E + "…".
	 */
	static final String E = "] ✖ UltraPunish » ";

	@Test
	void bansKickAndRefuseJoining() {
		// The ban kicks Alice with her reason and "permanent", and her rejoin is refused.
		String out = run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "join Eve 127.0.0.3", "ban Alice cheating",
				"join Alice 127.0.0.2");
		assertTrue(out.contains("[console] ✦ Punish » Alice was banned by CONSOLE (permanent): cheating"));
		assertTrue(out.contains("[Alice kicked] Reason: cheating\n[Alice kicked] Remaining: permanent"));
		assertFalse(online("Alice"));
		out = run("banip Bob", "join Zed 127.0.0.3", "join Amy 127.0.0.4");
		assertTrue(out.contains("[Eve kicked] You are banned") && out.contains("[Zed kicked] You are banned"));
		assertFalse(online("Bob") || online("Eve") || online("Zed"));
		assertTrue(online("Amy"));
		// After "wait 1.2" the 1s tempban has run out and Amy can join again.
		out = run("tempban Amy 1s", "join Amy 127.0.0.4");
		assertTrue(out.contains("[Amy kicked] Remaining: 1s"));
		run("wait 1.2", "join Amy 127.0.0.4");
		assertTrue(online("Amy"));
	}

	@Test
	void laterBanOrMuteReplacesTheRunningOne() {
		// Each later tempban or tempmute replaces the permanent one, so once the 1s versions
		// expire, Alice can join and Bob can chat, and unban and unmute find nothing left to lift.
		run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "ban Alice", "tempban Alice 1s", "mute Bob", "tempmute Bob 1s",
				"wait 1.2", "join Alice 127.0.0.2");
		assertTrue(online("Alice"));
		assertTrue(run("say Bob hi").contains("[Alice] <Bob> hi"));
		assertTrue(run("unban Alice", "unmute Bob").contains("[console" + E + "Alice is not banned.\n[console"
				+ E + "Bob is not muted."));
	}

	@Test
	void mutesRefuseChatAndCommandsUntilLifted() {
		// The mute blocks the chat line and the namespaced, upper-case /minecraft:MSG, giving two
		// "You are muted" notices. /help is not blocked and gets the server's Unknown command
		// reply.
		String out = run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "tempmute Alice 1h rude", "say Alice hello",
				"say Alice /minecraft:MSG Bob hi", "say Alice /help");
		String muted = "[Alice" + E + "You are muted. Remaining: 1h, reason: rude";
		assertTrue(out.contains("[Alice" + E + "You were muted (1h): rude"));
		assertEquals(2, count(out, muted));
		assertFalse(out.contains("<Alice> hello"));
		assertTrue(out.contains("[Alice] Unknown command"));
		// After unmute, Alice chats again, and unbanning Bob lets him rejoin. The history still
		// lists the mute, now marked inactive.
		out = run("unmute Alice", "say Alice back", "ban Bob", "unban Bob", "join Bob 127.0.0.3", "history Alice");
		assertTrue(out.contains("[console] ✦ Punish » Alice was unmuted by CONSOLE."));
		assertTrue(out.contains("[Bob] <Alice> back") && online("Bob"));
		assertTrue(out.contains("by CONSOLE (1h, inactive): rude"));
	}

	@Test
	void kickAndWarnWithWarnActions() {
		// Kicking a player who has quit is refused. The kick screen shows a blank line between the
		// heading and the reason.
		String out = run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "quit Bob", "kick Bob", "kick Alice afk");
		assertTrue(out.contains("[console" + E + "Player Bob is not online."));
		assertTrue(out.contains("[Alice kicked] You were kicked\n[Alice kicked] \n[Alice kicked] Reason: afk"));
		// Two warnings only notify Alice and keep her online.
		out = run("join Alice 127.0.0.2", "warn Alice a", "warn Alice b");
		assertTrue(out.contains("[Alice" + E + "You were warned (warning 2): b"));
		assertTrue(online("Alice"));
		// The third warning triggers the automatic one-day ban with reason "Too many warnings".
		out = run("warn Alice c");
		assertTrue(out.contains("[console] ✦ Punish » Alice was banned by CONSOLE (1d): Too many warnings"));
		assertFalse(online("Alice"));
	}

	@Test
	void targetsOfflineUnknownAndExempt() {
		// A lower-case name finds an offline player who joined before, while a name never seen is
		// refused. ultrapunish.exempt protects Dora from Carl but not from the console.
		String out = run("join Alice 127.0.0.2", "quit Alice", "join Carl 127.0.0.4", "op Carl", "join Dora 127.0.0.5",
				"perm Dora ultrapunish.exempt", "say Carl /ban alice x", "say Carl /ban Zed", "say Carl /mute Dora",
				"say Dora hi", "mute Dora");
		assertTrue(out.contains("[console] ✦ Punish » Alice was banned by Carl (permanent): x"));
		assertTrue(out.contains("[Carl" + E + "Zed has never joined this server."));
		assertTrue(out.contains("[Carl" + E + "Dora cannot be punished.\n"));
		assertTrue(out.contains("[Carl] <Dora> hi"));
		assertTrue(out.contains("Dora was muted by CONSOLE"));
	}

	@Test
	void noticesReachStaffConsoleAndNotifyPlayers() {
		// The warning notice text appears exactly once in the output.
		String out = run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "perm Bob ultrapunish.warn", "warn Alice x");
		assertEquals(1, count(out, "Alice was warned"));
		// When Bob warns, the console gets the notice naming him, and Bob hears the success sound.
		out = run("say Bob /warn Alice y");
		assertTrue(out.contains("[console] ✦ Punish » Alice was warned by Bob: y"));
		assertTrue(server.host.getPlayerExact("Bob").sounds.contains("entity.experience_orb.pickup"));
	}

	@Test
	void historyMenuTextAndEmpty() {
		// The console gets text lines numbered from #1, while Carl gets a menu with the newest
		// entry, #2 Mute, in slot 10. Carl's own empty history is reported as such.
		String out = run("join Alice 127.0.0.2", "join Carl 127.0.0.4", "op Carl", "warn Alice a", "mute Alice b",
				"history Alice", "say Carl /history Alice", "inv Carl", "say Carl /history Carl");
		assertTrue(out.contains("[console] #1 WARN ") && out.contains("by CONSOLE (permanent, active): b"));
		assertTrue(out.contains("History of Alice\"\n"));
		assertTrue(out.contains("10: WRITABLE_BOOK x1 \"#2 Mute\"") && out.contains("11: PAPER x1 \"#1 Warning\""));
		assertTrue(out.contains("[Carl" + E + "Carl has no punishments."));
	}

	@Test
	void punishMenuEscalatesAndChecksPermission() {
		// The punish menu offers fixed reasons, e.g. Spam as a 30m mute in slot 10, and clicking
		// one applies it at once.
		String out = run("join Alice 127.0.0.2", "join Carl 127.0.0.4", "op Carl", "say Carl /punish Alice",
				"inv Carl", "click Carl 10");
		assertTrue(out.contains("10: WRITABLE_BOOK x1 \"Spam\" | Type: Mute | Duration: 30m"));
		assertTrue(out.contains("13: TNT x1 \"Griefing\" | Type: Ban | Duration: 3d"));
		assertTrue(out.contains("Alice was muted by Carl (30m): Spam"));
		// After two more Spam mutes, the Spam entry escalates to a 1d mute while Griefing stays at
		// 3d.
		out = run("mute Alice Spam", "mute Alice Spam", "say Carl /punish Alice", "inv Carl");
		assertTrue(out.contains("Type: Mute | Duration: 1d") && out.contains("Type: Ban | Duration: 3d"));
		// Slot 45 leads to the history, and slot 49 closes the menu, so the inventory view shows
		// Carl's own inventory.
		out = run("click Carl 45", "inv Carl", "say Carl /punish Alice", "click Carl 49", "inv Carl");
		assertTrue(out.contains("History of Alice") && out.contains("Carl's inventory"));
		// ultrapunish.gui opens the menu but does not cover the kick in slot 12, which also needs
		// ultrapunish.kick.
		out = run("join Bob 127.0.0.3", "perm Bob ultrapunish.gui", "say Bob /punish Alice", "click Bob 12");
		assertTrue(out.contains("[Bob" + E + "You do not have permission to do that."));
		assertTrue(online("Alice"));
		out = run("perm Bob ultrapunish.kick", "say Bob /punish Alice", "click Bob 12");
		assertTrue(out.contains("[Alice kicked] Reason: AFK farming"));
	}

	@Test
	void altJoiningFromBannedAddressIsReported() {
		// Only op Carl is told that Eve joined from banned Alice's address. Bob is not told, and
		// Eve is not stopped.
		String out = run("join Alice 127.0.0.2", "join Carl 127.0.0.4", "op Carl", "join Bob 127.0.0.3",
				"ban Alice", "join Eve 127.0.0.2");
		assertTrue(out.contains("[Carl] ✦ Punish » Eve joined from the address of the banned player Alice."));
		assertFalse(out.contains("[Bob] ✦"));
		assertTrue(online("Eve"));
	}

	@Test
	void punishmentsSurviveRestart() throws Exception {
		// Records made before the restart are read back by a new Launcher on the same directory.
		// The mute still blocks Alice, the address ban refuses Zoe on Bob's address, the warning
		// count goes on at 2, and "bob" finds Bob's ban.
		run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "quit Bob", "tempmute Alice 1h spam", "banip Bob",
				"warn Alice w");
		server.stop();
		server = new Launcher(root, null, List.of(), List.of(new File("target/UltraPunish.jar")));
		String out = run("join Alice 127.0.0.2", "say Alice hi", "join Zoe 127.0.0.3", "warn Alice v", "history bob");
		assertTrue(out.contains("[Alice" + E + "You are muted. Remaining: ") && out.contains(", reason: spam"));
		assertTrue(out.contains("[Zoe kicked] You are banned"));
		assertTrue(out.contains("You were warned (warning 2): v"));
		assertTrue(out.contains("[console] #2 BAN "));
		assertNotNull(server.host.getPlayerExact("Alice"));
	}
}
