/*
 * Tests UltraWarps from its built jar. start writes config.yml before the server boots and always
 * loads the Vault plug-in, so costs are paid in money. data reads warps.yml from disk on every
 * call, so it reflects the last save. pos renders a player's world, x and z. menu pulls warp
 * names, in order, from the inventory dump printed by "inv". One test restarts over the same root
 * without Vault to check what survives in warps.yml.
 */
package de.obravan.ultra.warps;

import static org.junit.jupiter.api.Assertions.*;

import de.obravan.ultra.host.Launcher;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WarpsTest {
	@TempDir File root;
	Launcher server;

	void start(String config) throws Exception {
		// The given text becomes the whole config.yml, and every key it leaves out is left to the
		// plug-in.
		File file = new File(root, "plugins/UltraWarps/config.yml");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), config);
		server = new Launcher(root, null, List.of("Vault"), List.of(new File("target/UltraWarps.jar")));
	}

	@AfterEach
	void stop() {
		if (server != null) server.stop();
	}

	YamlConfiguration data() {
		// This is a new load each time; a YamlConfiguration kept from an earlier call does not see
		// later saves. For that reason, the gem checks call data() again.
		return YamlConfiguration.loadConfiguration(new File(root, "plugins/UltraWarps/warps.yml"));
	}

	String pos(String player) {
		var l = server.host.getPlayerExact(player).getLocation();
		// The y coordinate is left out; a player at the world spawn gives "world 0.5 0.5".
		return l.getWorld().getName() + " " + l.getX() + " " + l.getZ();
	}

	/** The warp names the open menu shows, in slot order. */
	static List<String> menu(List<String> out) {
		List<String> names = new ArrayList<>();
		for (String line : out) {
			// Matches a quoted name without spaces followed by " | Category", which is how a warp
			// item line reads in the dump.
			Matcher m = Pattern.compile("\"(\\S+)\" \\| Category").matcher(line);
			if (m.find()) names.add(m.group(1));
		}
		return names;
	}

	@Test
	void setWarpNameIconAndOverwriteRules() throws Exception {
		start("warmup: 0\n");
		// "Spawn" is stored as spawn, which is why /warp spawn finds it. The second /setwarp spawn
		// overwrites its position, category and icon but keeps its visit count of 1. Bob's player
		// warp home blocks Alice's /setwarp home. Alice's server warp spawn blocks Bob's /pwarp
		// create spawn, even with limit 2.
		List<String> out = server.run("join Alice", "join Bob", "op Alice", "move Alice 10 64 20", "hold Alice DIAMOND",
			"say Alice /setwarp Spawn market", "say Alice /setwarp bad.name", "say Alice /warp spawn",
			"move Alice 3 64 4", "hold Alice AIR", "say Alice /setwarp spawn", "say Bob /pwarp create home",
			"say Alice /setwarp home", "perm Bob ultrawarps.player.limit.2", "say Bob /pwarp create spawn");
		YamlConfiguration data = data();
		assertTrue(out.contains("[Alice] ✖ UltraWarps » Names are 1 to 24 letters, digits, _ or -."));
		// A dotted name would nest in YAML, so both the full name and its first part are checked
		// as absent.
		assertFalse(data.contains("bad.name") || data.contains("bad"));
		assertEquals(3.0, data.getDouble("spawn.x"));
		assertEquals("general", data.getString("spawn.category"));
		assertEquals(1, data.getInt("spawn.visits"));
		// Holding AIR at the overwrite clears the icon that the DIAMOND had set.
		assertNull(data.getString("spawn.icon"));
		assertTrue(out.contains("[Alice] ✖ UltraWarps » The warp home already exists."));
		assertTrue(out.contains("[Bob] ✖ UltraWarps » The warp spawn already exists."));
		assertEquals(server.host.getPlayerExact("Bob").getUniqueId().toString(), data.getString("home.owner"));
		assertEquals("player", data.getString("home.category"));
		server.run("move Alice 10 64 20", "hold Alice DIAMOND", "say Alice /setwarp gem");
		assertEquals("DIAMOND", data().getString("gem.icon"));
		assertEquals(20.0, data().getDouble("gem.z"));
	}

	@Test
	void warpWaitsCoolsDownAndCounts() throws Exception {
		start("warmup: 1\ncooldowns:\n  warp: 5\n");
		server.run("join Alice", "join Bob", "op Alice", "move Alice 5 64 5", "say Alice /setwarp spawn", "say Bob /warp spawn");
		// With a 1-second warmup, Bob is still at the world spawn right after /warp.
		assertEquals("world 0.5 0.5", pos("Bob"));
		server.run("wait 1.1");
		assertEquals("world 5.0 5.0", pos("Bob"));
		assertEquals(1, data().getInt("spawn.visits"));
		// The second /warp falls within the 5-second cooldown and is refused, so Bob stays at 0 0
		// and visits stay at 1. /warp with no name opens the menu.
		List<String> out = server.run("move Bob 0 64 0", "say Bob /warp spawn", "wait 1.1", "say Bob /warp nope", "say Bob /warp");
		assertEquals("world 0.0 0.0", pos("Bob"));
		assertTrue(out.contains("[Bob] ✖ UltraWarps » Please wait 5s before teleporting again."));
		assertTrue(out.contains("[Bob] ✖ UltraWarps » There is no warp nope."));
		assertEquals(List.of("spawn"), menu(server.run("inv Bob")));
		assertEquals(1, data().getInt("spawn.visits"));
	}

	@Test
	void perWarpPermission() throws Exception {
		start("warmup: 0\nper-warp-permission: true\n");
		List<String> out = server.run("join Alice", "join Bob", "op Alice", "move Alice 5 64 5", "say Alice /setwarp spawn",
			"say Alice /setwarp shop", "move Bob 1 64 1", "say Bob /pwarp create home", "say Bob /warp spawn");
		assertTrue(out.contains("[Bob] ✖ UltraWarps » You do not have permission to do that."));
		assertEquals("world 1.0 1.0", pos("Bob"));
		assertEquals(List.of("home"), menu(server.run("say Bob /warps", "inv Bob")));
		server.run("perm Bob ultrawarps.warp.spawn", "say Bob /warp spawn");
		assertEquals("world 5.0 5.0", pos("Bob"));
		// The new permission adds spawn; shop, whose permission he lacks, stays out of his menu.
		assertEquals(List.of("home", "spawn"), menu(server.run("say Bob /warps", "inv Bob")));
	}

	@Test
	void menuSortsFiltersAndWarps() throws Exception {
		start("warmup: 0\n");
		// The 0.05-second waits give the three warps distinct creation times. After the visits, a
		// has 2, c has 1 and b has 0.
		server.run("join Alice", "op Alice", "move Alice 1 64 1", "say Alice /setwarp b", "wait 0.05",
			"move Alice 2 64 2", "say Alice /setwarp a shop", "wait 0.05", "move Alice 3 64 3", "say Alice /setwarp c",
			"say Alice /warp a", "say Alice /warp a", "say Alice /warp c");
		assertEquals(List.of("a", "b", "c"), menu(server.run("say Alice /warps", "inv Alice")));
		// Each click on slot 51 changes the order: by visits (a 2, c 1, b 0), then newest first
		// (c, a, b), then back to names.
		assertEquals(List.of("a", "c", "b"), menu(server.run("click Alice 51", "inv Alice")));
		assertEquals(List.of("c", "a", "b"), menu(server.run("click Alice 51", "inv Alice")));
		assertEquals(List.of("a", "b", "c"), menu(server.run("click Alice 51", "inv Alice")));
		// Slot 47 steps through category filters: the general warps b and c, then shop with a,
		// then all again.
		assertEquals(List.of("b", "c"), menu(server.run("click Alice 47", "inv Alice")));
		assertEquals(List.of("a"), menu(server.run("click Alice 47", "inv Alice")));
		assertEquals(List.of("a", "b", "c"), menu(server.run("click Alice 47", "inv Alice")));
		// In the name-sorted full list, slot 11 holds b, so the click teleports to 1 64 1 and
		// counts a visit.
		server.run("click Alice 11");
		assertEquals("world 1.0 1.0", pos("Alice"));
		assertEquals(1, data().getInt("b.visits"));
	}

	@Test
	void delWarp() throws Exception {
		start("warmup: 0\n");
		// delwarp from the console deletes the warp; the second call reports it as missing.
		List<String> out = server.run("join Alice", "op Alice", "say Alice /setwarp spawn", "delwarp spawn", "delwarp spawn");
		assertFalse(data().contains("spawn"));
		assertTrue(out.contains("[console] ✖ UltraWarps » There is no warp spawn."));
	}

	@Test
	void playerWarpsLimitCostOwnerAndList() throws Exception {
		start("warmup: 0\nplayer-warps:\n  cost: 10\n");
		// The first create fails on $10. With $35, the dotted name is refused, a is created, and b
		// hits the limit of 1. After perm limit 2, b is created, and c hits the limit. Only the
		// two creates were charged: 35 − 2 × 10 = $15.
		List<String> out = server.run("join Alice", "join Bob", "op Alice", "say Bob /pwarp create a", "money Bob 35",
			"say Bob /pwarp create bad.name", "say Bob /pwarp create a", "say Bob /pwarp create b",
			"perm Bob ultrawarps.player.limit.2", "say Bob /pwarp create b", "say Alice /warp b",
			"say Bob /pwarp create c", "money Bob", "say Alice /pwarp delete a");
		assertTrue(out.contains("[Bob] ✖ UltraWarps » You need $10.00 for that."));
		assertTrue(out.contains("[Bob] ✖ UltraWarps » Player warp limit reached (1)."));
		assertTrue(out.contains("[Bob] ✖ UltraWarps » Player warp limit reached (2)."));
		assertTrue(out.contains("[console] Balance of Bob: $15.00"));
		assertTrue(out.contains("[Alice] ✖ UltraWarps » You do not own a warp named a."));
		// Alice, though op, could not delete Bob's warp a through /pwarp.
		assertTrue(data().contains("a"));
		assertEquals(List.of("b", "a"), menu(server.run("say Bob /pwarp list", "inv Bob")));
		server.run("say Bob /pwarp delete a");
		assertFalse(data().contains("a"));
		// The whole config is replaced, which also drops warmup and cost; only
		// player-warps.enabled is set.
		Files.writeString(new File(root, "plugins/UltraWarps/config.yml").toPath(), "player-warps:\n  enabled: false\n");
		out = server.run("ultrawarps reload", "say Bob /pwarp create d");
		assertTrue(out.contains("[Bob] ✖ UltraWarps » Player warps are disabled."));
	}

	@Test
	void importEssentialsAndRestart() throws Exception {
		start("warmup: 0\n");
		// Before any Essentials folder exists, import reports that no warps were found.
		assertTrue(server.run("ultrawarps import").contains("[console] ✖ UltraWarps » No Essentials warps found in plugins/Essentials/warps."));
		File dir = new File(root, "plugins/Essentials/warps");
		dir.mkdirs();
		Files.writeString(new File(dir, "market.yml").toPath(), "name: Market\nworld: world\nx: 7.5\ny: 65\nz: -3\n");
		Files.writeString(new File(dir, "deep.yml").toPath(),
			"world: " + server.host.world("world_nether").getUID() + "\nx: 1\ny: 70\nz: 2\n");
		Files.writeString(new File(dir, "spawn.yml").toPath(), "world: world\nx: 99\ny: 64\nz: 99\n");
		List<String> out = server.run("join Alice", "op Alice", "say Alice /setwarp spawn", "ultrawarps import");
		// spawn already exists, so only market and deep are imported. The existing spawn keeps x
		// 0.5, where Alice set it at the world spawn.
		assertTrue(out.contains("[console] ✦ Warps » Imported 2 warps."));
		assertEquals(0.5, data().getDouble("spawn.x"));
		server.stop();
		// The appended warp gone names a world that is not loaded, and it is added while no server
		// runs.
		Files.writeString(new File(root, "plugins/UltraWarps/warps.yml").toPath(), "gone: {world: mars, x: 0, y: 64, z: 0}\n",
			StandardOpenOption.APPEND);
		// A new Launcher is built directly rather than through start, so config.yml is not
		// rewritten and Vault is not loaded.
		server = new Launcher(root, null, List.of(), List.of(new File("target/UltraWarps.jar")));
		server.run("join Alice", "op Alice", "say Alice /warp deep");
		assertEquals("world_nether 1.0 2.0", pos("Alice"));
		server.run("say Alice /warp market");
		assertEquals("world 7.5 -3.0", pos("Alice"));
		assertTrue(server.run("say Alice /warp gone").contains("[Alice] ✖ UltraWarps » That world is not loaded."));
	}
}
