/*
 * Drives the kits plugin jar, with "Vault" passed to the Launcher beside it, through scripted
 * console lines, and checks both the output and the YAML files written under plugins/UltraKits.
 * The Launcher is created lazily on the first run call. This lets with write kits.yml before the
 * plugin ever starts, and lets a test stop the server and null the field to restart on the same
 * directory. run joins the output lines with newlines, so checks use String.contains across lines.
 * config rewrites one top-level key of config.yml and then reloads the plugin, so it only works
 * once the plugin has written that file.
 */
package de.obravan.ultra.kits;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obravan.ultra.host.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KitsTest {
	/**
	 * Start of one YAML list entry in Bukkit's serialized ItemStack form. Tests append a material
	 * and a closing brace, e.g. ITEM + "BREAD}" gives "- {==: org.bukkit.inventory.ItemStack,
	 * type: BREAD}".
	 */
	static final String ITEM = "- {==: org.bukkit.inventory.ItemStack, type: ";
	@TempDir
	File root;
	Launcher server;

	@AfterEach
	void stop() {
		if (server != null) server.stop();
	}

	String run(String... lines) throws Exception {
		// Lazy start: the first call creates the Launcher, so files written before it are present
		// when the plugin loads.
		if (server == null) server = new Launcher(root, null, List.of("Vault"), List.of(new File("target/UltraKits.jar")));
		return String.join("\n", server.run(lines));
	}

	/**
	 * file("") is the plugin folder itself.
	 */
	File file(String name) {
		return new File(root, "plugins/UltraKits/" + name);
	}

	String read(String name) throws Exception {
		return Files.readString(file(name).toPath());
	}

	/** Starts with kits.yml holding the given kits. */
	String with(String kits, String... lines) throws Exception {
		// Creates the plugin folder so kits.yml can be written before the first start.
		file("").mkdirs();
		Files.writeString(file("kits.yml").toPath(), kits);
		return run(lines);
	}

	void config(String key, String value) throws Exception {
		// (?m) makes ^ match at each line start, so only an unindented "key:" line is replaced, up
		// to its end. config("default-cooldown", "60") turns that whole line into
		// "default-cooldown: 60". The key is used as a regex as given.
		String text = Files.readString(file("config.yml").toPath()).replaceAll("(?m)^" + key + ":.*", key + ": " + value);
		Files.writeString(file("config.yml").toPath(), text);
		// The reload makes the running plugin read the rewritten file.
		run("ultrakits reload");
	}

	@Test
	void createKit() throws Exception {
		run("join Admin", "op Admin");
		config("default-cooldown", "60");
		// The first /createkit fails on the empty inventory and "Bad!" breaks the name rule. The
		// kit created as "Starter" then blocks "starter", which the error reports in lower case.
		String out = run("say Admin /createkit starter", "say Admin /createkit Bad!", "give Admin IRON_HELMET",
				"give Admin BREAD 5", "say Admin /createkit Starter", "say Admin /createkit starter");
		assertTrue(out.contains("Your inventory is empty."));
		assertTrue(out.contains("Kit names may only use"));
		assertTrue(out.contains("The kit starter already exists."));
		String kits = read("kits.yml");
		assertTrue(kits.contains("type: IRON_HELMET") && kits.contains("type: BREAD") && kits.contains("amount: 5"));
		// The new kit took the configured default cooldown of 60, and its icon comes from the
		// helmet.
		assertTrue(kits.contains("cooldown: 60") && kits.contains("icon: IRON_HELMET") && kits.contains("one-time: false"));
	}

	@Test
	void claim() throws Exception {
		run("join Admin", "op Admin", "give Admin IRON_HELMET", "give Admin BREAD", "say Admin /createkit starter",
				"say Admin /editkit starter cost 50", "say Admin /editkit starter cooldown 1h", "join Alice");
		// A kit needs ultrakits.kit.<name> unless it says otherwise, and the cost is checked after
		// the permission.
		assertTrue(run("say Alice /kit starter").contains("You do not have permission"));
		assertTrue(run("perm Alice ultrakits.kit.starter", "say Alice /kit starter").contains("You need $50.00 for this kit."));
		// Paying the cost of 50 from 120 leaves $70.00. The helmet goes to slot 39 (the head slot)
		// and the bread to slot 0, and the second claim falls inside the 1h cooldown.
		String out = run("money Alice 120", "say Alice /kit starter", "inv Alice", "money Alice", "say Alice /kit starter");
		assertTrue(out.contains("39: IRON_HELMET x1") && out.contains("0: BREAD x1"));
		assertTrue(out.contains("Balance of Alice: $70.00"));
		assertTrue(out.contains("You can claim starter again in 1h."));
		// Once one-time is set, a kit already claimed can never be claimed again, and an unknown
		// name is reported.
		out = run("say Admin /editkit starter onetime", "say Alice /kit starter", "say Alice /kit nope");
		assertTrue(out.contains("You have already claimed the kit starter."));
		assertTrue(out.contains("Unknown kit nope."));
		// The wildcard permission is enough, and a balance exactly equal to the cost of 50 pays
		// for the kit.
		assertTrue(run("join Bob", "perm Bob ultrakits.kit.*", "money Bob 50", "say Bob /kit starter", "inv Bob")
				.contains("39: IRON_HELMET x1"));
	}

	@Test
	void armourOverflowAndCommands() throws Exception {
		// Kit "big" needs no permission and runs "money %player% 7" for the claimer. 2240 dirt is
		// 35 stacks of 64, filling slots 0 to 34, so one stone stack lands in slot 35 and the
		// other does not fit.
		String out = with("big:\n  items:\n  " + ITEM + "STONE, amount: 64}\n  " + ITEM + "STONE, amount: 64}\n  " + ITEM + "IRON_HELMET}\n"
						+ "  " + ITEM + "WOLF_ARMOR}\n  permission: false\n  commands: ['money %player% 7']\n",
				"join Alice", "give Alice DIRT 2240", "say Alice /kit big", "inv Alice", "money Alice");
		assertTrue(out.contains("Your inventory is full"));
		assertTrue(out.contains("39: IRON_HELMET x1") && out.contains("35: STONE x64"));
		assertTrue(out.contains("Balance of Alice: $7.00"));
		// With auto-equip off, the helmet and wolf armour go into the ordinary slots 2 and 3 after
		// the two stone stacks.
		config("auto-equip", "false");
		out = run("join Bob", "say Bob /kit big", "inv Bob");
		assertTrue(out.contains("2: IRON_HELMET x1") && out.contains("3: WOLF_ARMOR x1") && !out.contains("39: IRON_HELMET"));
	}

	@Test
	void giveToPlayer() throws Exception {
		// Alice may not give a kit to Bob. The console's two "kit vip Alice" lines hand out two
		// breads, ignoring both the cooldown of 3600 and the cost of 100, since the balance stays
		// at $0.00.
		String out = with("vip:\n  items:\n  " + ITEM + "BREAD}\n  cost: 100\n  cooldown: 3600\n",
				"join Alice", "join Bob", "say Alice /kit vip Bob", "vip", "kit vip Alice", "kit vip Alice", "inv Alice",
				"money Alice");
		assertTrue(out.contains("[Alice] ✖ UltraKits » You do not have permission"));
		assertTrue(out.contains("Gave the kit vip to Alice."));
		assertTrue(out.contains("0: BREAD x2") && out.contains("$0.00"));
		// Passes when usage.yml is missing or holds no vip entry, so console gifts record no use.
		assertFalse(file("usage.yml").exists() && read("usage.yml").contains("vip"));
	}

	@Test
	void menus() throws Exception {
		// Kit a has an APPLE icon and a 60 second cooldown. Kit b has no icon and shows as a
		// CHEST.
		String kits = "a:\n  items:\n  " + ITEM + "BREAD}\n  cooldown: 60\n  icon: APPLE\nb:\n  items:\n  " + ITEM + "STONE}\n";
		String out = with(kits, "join Alice", "perm Alice ultrakits.kit.a", "say Alice /kits", "inv Alice");
		// List entries start at slot 10, and b shows as Locked because Alice only holds
		// ultrakits.kit.a.
		assertTrue(out.contains("10: APPLE x1 \"a\" | Status: Ready | Items: 1 | Cost: Free"));
		assertTrue(out.contains("11: CHEST x1 \"b\" | Status: Locked"));
		// A right click opens a preview with the kit's items from slot 10 and a LIME_CONCRETE
		// claim button at 53, and slot 45 returns to the list.
		out = run("click Alice 10 right", "inv Alice");
		assertTrue(out.contains("Kit a\"") && out.contains("10: BREAD x1") && out.contains("53: LIME_CONCRETE"));
		out = run("click Alice 45", "inv Alice");
		assertTrue(out.contains("Kits\"") && out.contains("Status: Ready"));
		// Claiming through slot 53 gives the bread. The list reopened by a bare /kit then shows
		// the 1m cooldown, and clicking a reports it.
		out = run("click Alice 10 right", "click Alice 53", "inv Alice", "say Alice /kit", "inv Alice", "click Alice 10");
		assertTrue(out.contains("[host]   0: BREAD x1") && out.contains("Status: 1m") && out.contains("again in 1m"));
		config("hide-locked-kits", "true");
		out = run("say Alice /kits", "inv Alice");
		// With hide-locked-kits on, b disappears from Alice's list.
		assertTrue(out.contains("\"a\"") && !out.contains("\"b\""));
	}

	@Test
	void editKit() throws Exception {
		run("join Admin", "op Admin", "give Admin DIAMOND_SWORD", "say Admin /createkit a", "give Admin BREAD 3");
		// Shift-clicking slot 82 of Admin's own inventory moves an item into the editor, and
		// shift-clicking editor slot 0 takes the sword out. After closing, the kit holds bread but
		// no sword.
		String out = run("say Admin /editkit a items", "inv Admin", "click Admin 82 shift", "click Admin 0 shift", "close Admin");
		assertTrue(out.contains("Edit a\"") && out.contains("0: DIAMOND_SWORD"));
		// "90m" is stored as 5400 seconds, "1x" and "x" are refused, and onetime and firstjoin
		// each switch their flag on. The icon command needs a held item, so it fails with AIR and
		// takes GOLDEN_APPLE.
		out = run("say Admin /editkit a cooldown 90m", "say Admin /editkit a cooldown 1x", "say Admin /editkit a cost 2.5",
				"say Admin /editkit a cost x", "say Admin /editkit a onetime", "say Admin /editkit a firstjoin",
				"hold Admin AIR", "say Admin /editkit a icon", "hold Admin GOLDEN_APPLE", "say Admin /editkit a icon");
		assertTrue(out.contains("1x is not a valid duration") && out.contains("x is not a valid number"));
		assertTrue(out.contains("Hold the item that should be the icon."));
		String kits = read("kits.yml");
		assertTrue(kits.contains("type: BREAD") && !kits.contains("type: DIAMOND_SWORD"));
		assertTrue(kits.contains("cooldown: 5400") && kits.contains("cost: 2.5") && kits.contains("one-time: true")
				&& kits.contains("first-join: true") && kits.contains("icon: GOLDEN_APPLE"));
		// Zero is an accepted cooldown and is written as such.
		run("say Admin /editkit a cooldown 0");
		assertTrue(read("kits.yml").contains("cooldown: 0"));
	}

	@Test
	void deleteKit() throws Exception {
		String kits = "a:\n  items:\n  " + ITEM + "BREAD}\n  permission: false\nb:\n  items:\n  " + ITEM + "STONE}\n";
		// /delkit opens a confirmation menu instead of deleting, with the confirm button at slot
		// 11.
		String out = with(kits, "join Admin", "op Admin", "say Admin /kit a", "say Admin /delkit a", "inv Admin");
		assertTrue(out.contains("Delete a?") && out.contains("11: LIME_CONCRETE"));
		// The click confirms deleting a, while the console deletes b at once. Afterwards a is
		// unknown to /kit.
		out = run("click Admin 11", "delkit b", "say Admin /kit a", "kit b Admin");
		assertTrue(out.contains("[console] ✦ Kits » The kit b was deleted.") && out.contains("Unknown kit a."));
		// No kit and no items are left in kits.yml, and usage.yml loses the entry for a, which
		// Admin claimed earlier.
		assertFalse(read("kits.yml").contains("items") || read("usage.yml").contains("  a:"));
	}

	@Test
	void firstJoinAndRestart() throws Exception {
		// Bob joined before firstjoin was set, so he only gets the kit by claiming it. Alice,
		// joining afterwards, receives it on join.
		String out = run("join Admin", "op Admin", "give Admin BREAD 2", "say Admin /createkit a", "join Bob",
				"say Admin /editkit a firstjoin", "join Alice", "inv Alice", "perm Bob ultrakits.kit.a", "say Bob /kit a");
		assertTrue(out.contains("Alice's inventory\n[host]   0: BREAD x2"));
		// Rejoining does not hand out the first-join kit a second time.
		assertFalse(run("quit Alice", "join Alice", "inv Alice").contains("BREAD x4"));
		// Stopping the server and clearing the field makes the next run start a new Launcher on
		// the same directory, which tests what the plugin kept on disk.
		server.stop();
		server = null;
		out = run("join Alice", "perm Alice ultrakits.kit.a", "say Alice /kit a", "kit a Alice", "inv Alice",
				"join Bob", "perm Bob ultrakits.kit.a", "say Bob /kit a");
		// After the restart, both Alice's first-join grant and Bob's claim still hold their
		// cooldown, while the console's "kit a Alice" still gives the bread.
		assertTrue(out.contains("[Alice] ✖ UltraKits » You can claim a again in") && out.contains("[Bob] ✖ UltraKits » You can claim a"));
		assertTrue(out.contains("0: BREAD x2"));
	}
}
